/*
 * Shows a bottom sheet for one link, titled with the URL, offering to copy it or delete it. The
 * URL goes through the arguments bundle, while the activity and delete listener are only held in
 * fields set by newInstance. A tap runs the chosen action only when an activity is set, then
 * dismisses the sheet. Copying places the URL on the system clipboard as plain text.
 */
package io.quarafen.quarafen.view.customview.bottomsheet;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;

public class LinkActionsBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {
    public static final String EXTRA_URL = "extra_url";

    private String url;
    /**
     * Not in the arguments, so after re-creation this is null and taps only dismiss the sheet;
     * also supplies the clipboard service.
     */
    private FragmentActivity activity;
    private View.OnClickListener deleteClickListener;

    public static LinkActionsBottomSheet newInstance(FragmentActivity activity, String url, View.OnClickListener deleteClickListener) {
        LinkActionsBottomSheet fragment = new LinkActionsBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        fragment.setArguments(bundle);
        fragment.setActivity(activity);
        fragment.setDeleteClickListener(deleteClickListener);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Stays null without arguments, and the title then falls back to the generic link
            // string.
            url = bundle.getString(EXTRA_URL);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Opens the sheet fully when shown, if the Material container id is found.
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

        View view = inflater.inflate(R.layout.bottom_sheet_link_actions, container, false);
        TextView title = view.findViewById(R.id.title);
        View copyTextItem = view.findViewById(R.id.action_copy_text);
        View deleteItem = view.findViewById(R.id.action_delete);

        if (TextUtils.safeNullCheck(url)) {
            title.setText(url);
        } else {
            title.setText(R.string.link);
        }

        // buttons
        copyTextItem.setOnClickListener(this);
        deleteItem.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Both actions are gated on the activity, even delete, which does not use it.
        if (activity != null) {
            switch (view.getId()) {
                case R.id.action_copy_text:
                    copyTextToClipboard();
                    break;
                case R.id.action_delete:
                    // The listener receives null rather than the tapped view, so it must not read
                    // its argument.
                    deleteClickListener.onClick(null);
                    break;
            }
        }
        dismiss();
    }

    private void copyTextToClipboard() {
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // link is the clip's label; the URL is the copied text.
        ClipData clip = ClipData.newPlainText("link", url);
        clipboard.setPrimaryClip(clip);
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setDeleteClickListener(View.OnClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }
}
