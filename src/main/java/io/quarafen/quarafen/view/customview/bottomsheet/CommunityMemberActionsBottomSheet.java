/*
 * Shows a fully expanded bottom sheet of actions on one member of a community, titled with the
 * member's name. newInstance stores the community id, member id and name as arguments and the
 * callback in a field. Choosing delete opens a confirmation dialog on the host activity;
 * confirming sends the delete request through Api and then notifies the callback. Every click also
 * dismisses the sheet.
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
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;

public class CommunityMemberActionsBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Argument keys for the member id and name; the community id uses a literal key that onCreate
     * must match.
     */
    public static final String EXTRA_MEMBER_ID = "extra_member_id", EXTRA_MEMBER_NAME = "extra_member_name";

    private String communityId, memberId, memberName;
    /**
     * Receives done(null) after a confirmed delete; it is a plain field, not an argument.
     */
    private DoneCallback<Exception> callback;

    /**
     * Builds the sheet with its arguments and callback; use this rather than the constructor so
     * the callback is set.
     */
    public static CommunityMemberActionsBottomSheet newInstance(final String communityId, final String memberId, final String memberName, final DoneCallback<Exception> callback) {
        final CommunityMemberActionsBottomSheet instance = new CommunityMemberActionsBottomSheet();
        final Bundle bundle = new Bundle();
        bundle.putString("extra_community_id", communityId);
        bundle.putString(EXTRA_MEMBER_ID, memberId);
        bundle.putString(EXTRA_MEMBER_NAME, memberName);
        instance.setArguments(bundle);
        instance.setCallback(callback);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys fall back to null, so delete can run with a null community or member id.
        final Bundle bundle = getArguments();
        if(bundle != null) {
            communityId = bundle.getString("extra_community_id", null);
            memberId = bundle.getString(EXTRA_MEMBER_ID, null);
            memberName = bundle.getString(EXTRA_MEMBER_NAME, null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Forces the Material sheet container to the expanded state when the dialog shows.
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
        final View view = inflater.inflate(R.layout.bottom_sheet_community_member_actions, container, false);
        final TextView title = view.findViewById(R.id.member_name);
        // Falls back to the generic actions string when safeNullCheck rejects the member name.
        if(TextUtils.safeNullCheck(memberName)) {
            title.setText(memberName);
        }
        else {
            title.setText(R.string.actions);
        }
        view.findViewById(R.id.action_delete_member).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(final View v) {
        // The activity comes from getActivity at click time rather than from a stored field, and
        // no warning appears if the fragment is detached.
        switch (v.getId()) {
            case R.id.action_delete_member: {
                final FragmentActivity activity = getActivity();
                if(activity != null) {
                    LayoutUtils.showDeleteCommunityMemberWarningDialog(activity, memberName, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Runs only when the user confirms the warning, which can happen after
                            // the sheet itself has been dismissed.
                            Api.deleteCommunityMember(communityId, memberId, activity);
                            if(callback != null) {
                                // done is called with null right after deleteCommunityMember
                                // returns; no exception from the request is passed here.
                                callback.done(null);
                            }
                        }
                    });
                }
                break;
            }
        }
        // Dismisses immediately after the warning dialog is requested, so the confirmation
        // outlives this sheet.
        dismiss();
    }

    public void setCallback(final DoneCallback<Exception> callback) {
        this.callback = callback;
    }

}
