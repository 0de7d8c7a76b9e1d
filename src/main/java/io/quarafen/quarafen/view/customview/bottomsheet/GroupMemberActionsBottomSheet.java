/*
 * Shows a bottom sheet for one chat group member whose only action is deleting that member, titled
 * with the member's name. A tap on the delete row opens a warning dialog, and the sheet dismisses
 * right away. On confirm, the group and member are looked up in the default Realm and changed in
 * one transaction. For a draft group the member row is deleted and a GroupHasBeenUpdated event is
 * posted. Otherwise the member is flagged for deletion, Api.updateChatGroup is called and the
 * optional callback gets null.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.GroupHasBeenUpdated;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;

public class GroupMemberActionsBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * The group id and user id keys are written as literals here and in onCreate, so both places
     * must keep the same strings.
     */
    public static final String EXTRA_MEMBER_NAME = "extra_member_name";

    private String memberName;
    private String groupId;
    private String memberUserId;
    /**
     * Not stored in the arguments bundle, so a fragment re-created from saved state has this field
     * null; it is called only on the non-draft path.
     */
    private DoneCallback<Exception> callback;

    /**
     * Ids and name go into the arguments so onCreate can read them back; the callback is only kept
     * in a field.
     */
    public static GroupMemberActionsBottomSheet newInstance(String groupId, String userId, String memberName, DoneCallback<Exception> callback) {
        GroupMemberActionsBottomSheet fragment = new GroupMemberActionsBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putString("extra_group_id", groupId);
        bundle.putString("extra_user_id", userId);
        bundle.putString(EXTRA_MEMBER_NAME, memberName);
        fragment.setArguments(bundle);
        fragment.setCallback(callback);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments all three fields stay null, and the title falls back to the generic
        // actions string.
        if (bundle != null) {
            groupId = bundle.getString("extra_group_id", null);
            memberUserId = bundle.getString("extra_user_id", null);
            memberName = bundle.getString(EXTRA_MEMBER_NAME, null);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The show listener forces the sheet fully open rather than at its peek height;
        // design_bottom_sheet is the Material container id, and the null check covers a dialog
        // without it.
        BottomSheetDialog dialog = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                BottomSheetDialog dialog = (BottomSheetDialog)dialogInterface;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bottom_sheet_group_member_actions, container, false);
        TextView title = view.findViewById(R.id.member_name);
        // When safeNullCheck accepts the name it becomes the title, otherwise the generic actions
        // string is shown.
        if (TextUtils.safeNullCheck(memberName)) {
            title.setText(memberName);
        } else {
            title.setText(R.string.actions);
        }

        // setup onclick
        View deleteMemberItem = view.findViewById(R.id.action_delete_member);
        deleteMemberItem.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {

        // The warning dialog needs an activity; when the fragment is detached only dismiss runs.
        if (view.getId() == R.id.action_delete_member && getActivity() != null) {
            LayoutUtils.showDeleteMemberWarningDialog(getActivity(), memberName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, final int i) {

                    // set it to delete
                    final Realm realm = Realm.getDefaultInstance();
                    try {
                        final ChatGroup group = ChatGroup.findById(groupId, realm);
                        // If the group or member cannot be found, nothing is written and the
                        // callback is not called.
                        if (group != null) {
                            final ChatGroupMember member = group.findMemberByUserId(memberUserId, realm);
                            if (member != null) {
                                // The captured group and member belong to this same Realm
                                // instance, which the transaction runs on, so they can be changed
                                // inside it.
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm transactionRealm) {

                                        // if in draft, just delete it
                                        if (group.isDraft()) {
                                            // Draft path: the row is removed locally with no
                                            // server call and no callback, only the event.
                                            member.deleteFromRealm();

                                            // draft has already been updated
                                            EventBus.getDefault().post(new GroupHasBeenUpdated(groupId, null));

                                        } else {
                                            // if not draft, set to deletion to true
                                            member.setToDelete(true);
                                            // Both flags are set so the member ends in the delete
                                            // state even if it was marked for adding.
                                            member.setToAdd(false);

                                            // Uses the warning dialog's context because the sheet
                                            // has already been dismissed when this runs.
                                            Api.updateChatGroup(groupId, false, ((Dialog) dialogInterface).getContext());

                                            if (callback != null) {
                                                // Null means no error.
                                                callback.done(null);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    } finally {
                        realm.close();
                    }
                }
            });
        }

        // Runs for every click, right after the warning is shown; the warning dialog then stays up
        // on its own.
        dismiss();
    }

    public void setCallback(DoneCallback<Exception> callback) {
        this.callback = callback;
    }
}
