/*
 * Shows a bottom sheet of photo actions: delete, report or unreport, and save. Ownership and flag
 * state come in through the arguments bundle and decide which rows show and the report row's text.
 * The activity and three listeners are only held in fields set by newInstance. A tap forwards to
 * the matching listener only when an activity is set, then dismisses the sheet.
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
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.quarafen.quarafen.R;

public class PhotoActionsBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Defaults used when there are no arguments; onCreate overwrites them from the bundle.
     */
    private boolean isMyPhoto = false;
    private boolean isMyEvent = false;
    private boolean isFlagged = false;
    /**
     * Only checked for null in onClick; not stored in the arguments, so it is null after
     * re-creation.
     */
    private FragmentActivity activity;
    private View.OnClickListener deletePhotoClickListener;
    private View.OnClickListener reportPhotoClickListener;
    private View.OnClickListener saveImageClickListener;

    /**
     * The booleans go into the arguments under literal keys that onCreate must read back with the
     * same strings.
     */
    public static PhotoActionsBottomSheet newInstance(FragmentActivity activity,
                                                      boolean isMyPhoto,
                                                      boolean isMyEvent,
                                                      boolean isFlagged,
                                                      View.OnClickListener deletePhotoClickListener,
                                                      View.OnClickListener reportPhotoClickListener,
                                                      View.OnClickListener saveImageClickListener) {
        PhotoActionsBottomSheet fragment = new PhotoActionsBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_is_my_photo", isMyPhoto);
        bundle.putBoolean("extra_event_is_my_event", isMyEvent);
        bundle.putBoolean("extra_is_flagged", isFlagged);
        fragment.setArguments(bundle);
        fragment.setActivity(activity);
        fragment.setDeletePhotoClickListener(deletePhotoClickListener);
        fragment.setReportPhotoClickListener(reportPhotoClickListener);
        fragment.setSaveImageClickListener(saveImageClickListener);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            isMyPhoto = bundle.getBoolean("extra_is_my_photo", false);
            isMyEvent = bundle.getBoolean("extra_event_is_my_event", false);
            isFlagged = bundle.getBoolean("extra_is_flagged", false);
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

        View view = inflater.inflate(R.layout.bottom_sheet_photo_actions, container, false);
        View deletePhotoItem = view.findViewById(R.id.action_delete_photo);
        View reportPhotoItem = view.findViewById(R.id.action_report_photo);
        View savePhotoItem = view.findViewById(R.id.action_save_photo);
        TextView reportPhotoText = view.findViewById(R.id.action_report_photo_text);

        // Delete and report are mutually exclusive: with isMyPhoto false and isMyEvent true,
        // delete shows and report hides; with both false only report shows. The save row's
        // visibility is never changed here.
        deletePhotoItem.setVisibility(isMyPhoto || isMyEvent ? View.VISIBLE : View.GONE);
        reportPhotoItem.setVisibility(isMyPhoto || isMyEvent ? View.GONE : View.VISIBLE);

        // buttons
        deletePhotoItem.setOnClickListener(this);
        reportPhotoItem.setOnClickListener(this);
        savePhotoItem.setOnClickListener(this);
        // The same report row and listener serve flag and unflag; only the text depends on
        // isFlagged.
        reportPhotoText.setText(isFlagged ? R.string.unflag_inappropriate : R.string.flag_inappropriate);

        return view;
    }

    @Override
    public void onClick(View view) {
        // With no activity, every tap only dismisses.
        if (activity != null) {
            switch (view.getId()) {
                case R.id.action_delete_photo:
                    // Each listener is called with null instead of the tapped view.
                    deletePhotoClickListener.onClick(null);
                    break;
                case R.id.action_report_photo:
                    reportPhotoClickListener.onClick(null);
                    break;
                case R.id.action_save_photo:
                    saveImageClickListener.onClick(null);
                    break;
            }
        }
        // Dismiss runs after the chosen listener returns, on every tap.
        dismiss();
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setDeletePhotoClickListener(View.OnClickListener deletePhotoClickListener) {
        this.deletePhotoClickListener = deletePhotoClickListener;
    }

    public void setReportPhotoClickListener(View.OnClickListener reportPhotoClickListener) {
        this.reportPhotoClickListener = reportPhotoClickListener;
    }

    public void setSaveImageClickListener(View.OnClickListener saveImageClickListener) {
        this.saveImageClickListener = saveImageClickListener;
    }
}
