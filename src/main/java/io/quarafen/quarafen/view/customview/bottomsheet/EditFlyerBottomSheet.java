/*
 * Shows a fully expanded bottom sheet offering to edit an event's name or its flyer. newInstance
 * stores the event id and a flyer-support flag as arguments, plus the host activity in a field.
 * onClick starts the matching edit activity for a result, or, when flyers are not supported, shows
 * an error dialog for the name or a warning dialog for the flyer. The sheet dismisses itself after
 * each click.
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
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.view.activity.EditEventFlyerActivity;
import io.quarafen.quarafen.view.activity.EditEventNameActivity;

public class EditFlyerBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    private String eventId;
    /**
     * Defaults to false, both in the constructor and when the argument is missing, so the
     * unsupported dialogs are the fallback path.
     */
    private boolean flyerIsSupported;
    private FragmentActivity activity;

    public EditFlyerBottomSheet() {
        this.flyerIsSupported = false;
    }

    /**
     * Build through this method so the activity field is set; without it onClick starts nothing.
     */
    public static EditFlyerBottomSheet newInstance(final FragmentActivity activity, final String eventId, final boolean flyerIsSupported) {
        final EditFlyerBottomSheet instance = new EditFlyerBottomSheet();
        final Bundle bundle = new Bundle();
        bundle.putString("extra_event_id", eventId);
        bundle.putBoolean("extra_event_flyer_is_supported", flyerIsSupported);
        instance.setArguments(bundle);
        instance.setActivity(activity);
        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        // Keys must match those written in newInstance, or the id stays null and the flag false.
        if(bundle != null) {
            eventId = bundle.getString("extra_event_id", null);
            flyerIsSupported = bundle.getBoolean("extra_event_flyer_is_supported", false);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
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
        final View view = inflater.inflate(R.layout.bottom_sheet_edit_flyer, container, false);
        view.findViewById(R.id.edit_event_name).setOnClickListener(this);
        view.findViewById(R.id.edit_flyer).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(final View v) {
        // With no activity set, clicks only dismiss the sheet.
        if(activity != null) {
            switch (v.getId()) {
                case R.id.edit_event_name: {
                    // Without flyer support, editing the name is refused with an error dialog and
                    // no activity starts.
                    if (!flyerIsSupported) {
                        LayoutUtils.showFlyerNotSupportedErrorDialog(activity, null);
                        break;
                    }
                    EditEventNameActivity.startUsingForResult(activity, eventId);
                    break;
                }
                // Covers the flyer row and any other clicked view id.
                default: {
                    if (!flyerIsSupported) {
                        // Without flyer support, the user is warned first, and the flyer editor
                        // starts only from the dialog's click callback.
                        LayoutUtils.showFlyerNotSupportedWarningDialog(activity,
                                new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // Uses the captured activity, so this can start after the
                                    // sheet has been dismissed.
                                    EditEventFlyerActivity.startUsingForResult(activity, eventId);
                                }
                            });
                        break;
                    }
                    EditEventFlyerActivity.startUsingForResult(activity, eventId);
                    break;
                }
            }
        }
        // Runs on every click, after any dialog has been requested.
        dismiss();
    }

    public void setActivity(final FragmentActivity activity) {
        this.activity = activity;
    }

}
