/*
 * Shows a bottom sheet of actions for one chat message: copy text, save image, feature or
 * unfeature, and delete. The factory puts the message type, text and permission flags in the
 * arguments bundle, and sets the activity and three click listeners directly. onCreate unpacks the
 * bundle, and onCreateView sets the title and shows only the actions that the type and flags
 * allow. onClick runs the chosen action and then dismisses. Copying happens here; the other three
 * actions go to the caller's listeners, each called with a null view.
 */
package io.quarafen.quarafen.view.customview.bottomsheet;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;

public class ChatActionsBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Keys for the arguments bundle, written in newInstance and read back in onCreate.
     */
    public static final String EXTRA_MESSAGE_TYPE = "extra_message_type";
    public static final String EXTRA_MESSAGE_TEXT = "extra_message_text";
    public static final String EXTRA_CAN_DELETE = "extra_can_delete";
    public static final String EXTRA_CAN_FEATURE = "extra_can_feature";
    public static final String EXTRA_IS_FEATURED = "extra_is_featured";

    /**
     * Provides the clipboard service; when null, onClick skips every action and only dismisses.
     */
    private FragmentActivity activity;
    private String messageType;
    private String messageText;
    private boolean canDelete = false;
    private boolean canFeature = false;
    private boolean featured = false;
    private View.OnClickListener saveImageClickListener;
    private View.OnClickListener featureMessageClickListener;
    private View.OnClickListener deleteClickListener;

    /**
     * Plain values travel in the arguments bundle, while the activity and the listeners, which a
     * bundle cannot hold, are set through setters.
     */
    public static ChatActionsBottomSheet newInstance(FragmentActivity activity, String messageType, String messageText, boolean canDelete, boolean canFeature, boolean featured,
                                                     View.OnClickListener saveImageClickListener, View.OnClickListener featureMessageClickListener, View.OnClickListener deleteClickListener) {

        ChatActionsBottomSheet chatActionsBottomSheet = new ChatActionsBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_MESSAGE_TYPE, messageType);
        bundle.putString(EXTRA_MESSAGE_TEXT, messageText);
        bundle.putBoolean(EXTRA_CAN_DELETE, canDelete);
        bundle.putBoolean(EXTRA_CAN_FEATURE, canFeature);
        bundle.putBoolean(EXTRA_IS_FEATURED, featured);
        chatActionsBottomSheet.setArguments(bundle);
        chatActionsBottomSheet.setActivity(activity);
        chatActionsBottomSheet.setDeleteClickListener(deleteClickListener);
        chatActionsBottomSheet.setFeatureMessageClickListener(featureMessageClickListener);
        chatActionsBottomSheet.setSaveImageClickListener(saveImageClickListener);
        return chatActionsBottomSheet;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getArguments();
        if(data != null) {
            // "text" is the fallback when the key is absent; the type also decides whether copy or
            // save is visible.
            messageType = data.getString(EXTRA_MESSAGE_TYPE, "text");
            messageText = data.getString(EXTRA_MESSAGE_TEXT, null);
            // The text passes through parseMentionsAndLinks and is kept as a plain string, so both
            // the title and the copied text show its result; a null result becomes "".
            Editable displayedText = TextUtils.parseMentionsAndLinks(messageText,null);
            messageText = displayedText != null ? displayedText.toString() : "";
            canDelete = data.getBoolean(EXTRA_CAN_DELETE, false);
            canFeature = data.getBoolean(EXTRA_CAN_FEATURE, false);
            featured = data.getBoolean(EXTRA_IS_FEATURED, false);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout frameLayout =
                        ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (frameLayout != null) {
                    BottomSheetBehavior.from(frameLayout)
                            .setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.bottom_sheet_chat_actions, container, false);

        TextView title = v.findViewById(R.id.title);
        TextView featureMessageTextView = v.findViewById(R.id.feature_message_text);
        ImageView featureMessageIconView = v.findViewById(R.id.feature_message_icon);

        View actionCopyText = v.findViewById(R.id.action_copy_text);
        View actionSaveImage = v.findViewById(R.id.action_save_image);
        View actionFeatureMessage = v.findViewById(R.id.action_feature_message);
        View actionDelete = v.findViewById(R.id.action_delete);

        // Image and location messages get a fixed title; any other type shows the message text, or
        // a generic label when safeNullCheck rejects it.
        switch(messageType) {
            case "image":
                title.setText(R.string.image);
                break;
            case "location":
                title.setText(R.string.location);
                break;
            default:
                if (TextUtils.safeNullCheck(messageText)) {
                    title.setText(messageText);
                }
                else {
                    title.setText(R.string.message);
                }
                break;
        }

        // The featured flag switches both the label and the star icon, so one row serves to
        // feature and to unfeature.
        featureMessageTextView.setText(featured ? R.string.unfeature_message : R.string.feature_message);
        featureMessageIconView.setImageResource(featured ? R.drawable.ic_unfeature_star_24dp : R.drawable.ic_feature_star_24dp);

        actionCopyText.setOnClickListener(this);
        actionSaveImage.setOnClickListener(this);
        actionFeatureMessage.setOnClickListener(this);
        actionDelete.setOnClickListener(this);

        // Copy appears only for "text" and save only for "image", so a location message shows
        // neither, leaving feature and delete as its flags allow.
        actionCopyText.setVisibility("text".equals(messageType) ? View.VISIBLE : View.GONE);
        actionSaveImage.setVisibility("image".equals(messageType) ? View.VISIBLE : View.GONE);
        actionFeatureMessage.setVisibility(canFeature ? View.VISIBLE : View.GONE);
        actionDelete.setVisibility(canDelete ? View.VISIBLE : View.GONE);

        return v;

    }

    @Override
    public void onClick(View v) {

        // Each action runs only while an activity is set; delegated actions are skipped quietly
        // when their listener is null.
        if(activity != null) {

            switch(v.getId()) {
                case R.id.action_copy_text:
                    copyTextToClipboard();
                    break;
                case R.id.action_save_image:
                    if(saveImageClickListener != null) {
                        saveImageClickListener.onClick(null);
                    }
                    break;
                case R.id.action_feature_message:
                    if(featureMessageClickListener != null) {
                        featureMessageClickListener.onClick(null);
                    }
                    break;
                case R.id.action_delete:
                    if(deleteClickListener != null) {
                        deleteClickListener.onClick(null);
                    }
                    break;
            }

        }

        // Every tap ends in dismissal, after the action has run.
        dismiss();

    }

    private void copyTextToClipboard() {

        // Places the plain text as the primary clip under the label "message", replacing the
        // previous clip.
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("message", messageText);
        clipboard.setPrimaryClip(clip);

    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setSaveImageClickListener(View.OnClickListener saveImageClickListener) {
        this.saveImageClickListener = saveImageClickListener;
    }

    public void setFeatureMessageClickListener(View.OnClickListener featureMessageClickListener) {
        this.featureMessageClickListener = featureMessageClickListener;
    }

    public void setDeleteClickListener(View.OnClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

}
