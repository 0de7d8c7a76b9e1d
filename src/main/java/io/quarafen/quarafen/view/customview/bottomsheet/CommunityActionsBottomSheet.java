/*
 * Shows a fully expanded bottom sheet of actions for one community: message its admin or leave it.
 * newInstance packs the community id, name and admin user id into the fragment arguments, and
 * onCreate reads them back under the same keys. The host activity and the leave listener are held
 * only in fields set by newInstance. After either action runs, onClick dismisses the sheet.
 */
package io.quarafen.quarafen.view.customview.bottomsheet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;

public class CommunityActionsBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Filled in onCreate from the argument bundle and left null if there are no arguments;
     * communityName sets the title and adminUserId picks the chat partner.
     */
    private String communityId, communityName, adminUserId;
    /**
     * Unlike the strings, these two values are plain fields rather than arguments, so they exist
     * only on the instance built by newInstance.
     */
    private FragmentActivity activity;
    private View.OnClickListener leaveCommunityClickListener;

    /**
     * Call this instead of the constructor so the arguments and both fields are set before the
     * fragment is shown; the bundle keys here must match those read in onCreate.
     */
    public static CommunityActionsBottomSheet newInstance(final FragmentActivity activity, final String communityId, final String communityName, final String adminUserId, final View.OnClickListener leaveCommunityClickListener) {
        final CommunityActionsBottomSheet instance = new CommunityActionsBottomSheet();
        final Bundle bundle = new Bundle();
        bundle.putString("extra_community_id", communityId);
        bundle.putString("extra_community_name", communityName);
        bundle.putString("extra_user_id", adminUserId);
        instance.setArguments(bundle);
        instance.setActivity(activity);
        instance.setLeaveCommunityClickListener(leaveCommunityClickListener);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each lookup falls back to null, so a missing key leaves that field null rather than
        // throwing.
        final Bundle bundle = getArguments();
        if(bundle != null) {
            communityId = bundle.getString("extra_community_id", null);
            communityName = bundle.getString("extra_community_name", null);
            adminUserId = bundle.getString("extra_user_id", null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The show listener runs once the dialog's views exist and forces the Material sheet
        // container into the expanded state, so it opens at full height instead of its peek
        // height.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                final FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
                if(bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.bottom_sheet_community_actions, container, false);
        final TextView title = view.findViewById(R.id.title);
        final View messageAdminAction = view.findViewById(R.id.action_message_admin);
        final View leaveCommunityAction = view.findViewById(R.id.action_leave_community);

        messageAdminAction.setOnClickListener(this);
        leaveCommunityAction.setOnClickListener(this);
        // When safeNullCheck rejects the name, the title keeps whatever text the layout gives it.
        if(TextUtils.safeNullCheck(communityName)) {
            title.setText(communityName);
        }
        return view;
    }

    @Override
    public void onClick(final View v) {
        // With no activity set, neither action runs, but the sheet is still dismissed below.
        if(activity != null) {
            switch (v.getId()) {
                case R.id.action_message_admin: {
                    if (TextUtils.safeNullCheck(adminUserId)) {
                        // The chat only opens when safeNullCheck accepts the admin id; otherwise
                        // this click just closes the sheet.
                        ChatActivity.startUsingUser(activity, adminUserId);
                    }
                    break;
                }
                case R.id.action_leave_community: {
                    // The listener gets a null view, so it must not depend on its argument.
                    leaveCommunityClickListener.onClick(null);
                    break;
                }
            }
        }
        // Runs for every click, whatever action was taken or skipped.
        dismiss();
    }

    public void setActivity(final FragmentActivity activity) {
        this.activity = activity;
    }

    public void setLeaveCommunityClickListener(final View.OnClickListener leaveCommunityClickListener) {
        this.leaveCommunityClickListener = leaveCommunityClickListener;
    }

}
