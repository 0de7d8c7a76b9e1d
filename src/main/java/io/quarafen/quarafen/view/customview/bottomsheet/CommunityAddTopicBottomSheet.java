/*
 * Shows a fully expanded bottom sheet for creating a community topic, built by newInstance with
 * empty arguments and a stored host activity. The layout has close, name-delete and save buttons
 * that all route to onClick, which dismisses the sheet on close when an activity is set.
 */
package io.quarafen.quarafen.view.customview.bottomsheet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.quarafen.quarafen.R;

public class CommunityAddTopicBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    private FragmentActivity activity;

    /**
     * The bundle carries no values; only the activity field holds state.
     */
    public static CommunityAddTopicBottomSheet newInstance(final FragmentActivity activity) {
        final CommunityAddTopicBottomSheet instance = new CommunityAddTopicBottomSheet();
        final Bundle bundle = new Bundle();
        instance.setArguments(bundle);
        instance.setActivity(activity);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Forces the Material sheet container to the expanded state when the dialog shows, so the
        // form opens at full height.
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
        final View view = inflater.inflate(R.layout.bottom_sheet_community_add_topic, container, false);
        // All three buttons share this fragment as their click listener, and onClick tells them
        // apart by view id.
        view.findViewById(R.id.new_topic_close_button).setOnClickListener(this);
        view.findViewById(R.id.new_topic_name_delete_button).setOnClickListener(this);
        view.findViewById(R.id.new_topic_save_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(final View v) {
        // With no activity set, no click does anything, the close button included.
        if(activity != null) {
            switch (v.getId()) {
                case R.id.new_topic_close_button: {
                    dismiss();
                    break;
                }
            }
        }
    }

    public void setActivity(final FragmentActivity activity) {
        this.activity = activity;
    }

}
