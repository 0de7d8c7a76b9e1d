/*
 * Shows a bottom sheet for picking a new RSVP answer for one guest, and returns that answer as a
 * string through a callback. The factory stores the guest and the callback on the fragment.
 * onCreateView disables the row for the guest's current answer. onClick maps the tapped row to
 * "accepted", "declined" or "undecided", dismisses the sheet and passes that string to the
 * callback with a null error.
 */
package io.quarafen.quarafen.view.customview.bottomsheet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.model.Guest;

public class ChangeRsvpBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Supplies the name for the title and the state that picks which row to disable; when null,
     * all three rows stay active and the title keeps its layout text.
     */
    private Guest guest;
    /**
     * Receives the chosen status; when null, a tap only closes the sheet.
     */
    private ResultCallback<String, Exception> callback;

    public static ChangeRsvpBottomSheet newInstance(Guest guest, ResultCallback<String, Exception> callback) {

        ChangeRsvpBottomSheet changeRsvpBottomSheet = new ChangeRsvpBottomSheet();
        changeRsvpBottomSheet.setGuest(guest);
        changeRsvpBottomSheet.setCallback(callback);
        return changeRsvpBottomSheet;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The show listener runs once the dialog's layout exists, so the sheet container can be
        // found and forced fully open instead of resting at its peek height.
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
        View root = inflater.inflate(R.layout.bottom_sheet_change_rsvp, container, false);

        TextView tvTitle = root.findViewById(R.id.title);
        TextView attending = root.findViewById(R.id.attending);
        TextView notAttending = root.findViewById(R.id.not_attending);
        TextView undecided = root.findViewById(R.id.undecided);
        ImageView attendingCheck = root.findViewById(R.id.attending_checked);
        ImageView notAttendingCheck = root.findViewById(R.id.not_attending_checked);
        ImageView undecidedCheck = root.findViewById(R.id.undecided_checked);

        // Every row starts enabled at full opacity with its check hidden, and the switch below
        // then overrides exactly one of them.
        attending.setAlpha(1f);
        attendingCheck.setVisibility(View.GONE);
        attending.setOnClickListener(this);

        notAttending.setAlpha(1f);
        notAttendingCheck.setVisibility(View.GONE);
        notAttending.setOnClickListener(this);

        undecided.setAlpha(1f);
        undecidedCheck.setVisibility(View.GONE);
        undecided.setOnClickListener(this);

        if(guest != null) {

            tvTitle.setText(String.format(getString(R.string.change_rsvp_title), guest.getFullname()));

            if(guest.getState() != null) {
                // Example: state "accepted" dims the attending row to 0.4, shows its check and
                // removes its listener, so the current answer can't be sent again. Any state other
                // than "accepted" or "declined" marks the undecided row.
                switch (guest.getState()) {
                    case "accepted":
                        attending.setAlpha(0.4f);
                        attendingCheck.setVisibility(View.VISIBLE);
                        attending.setOnClickListener(null);
                        break;
                    case "declined":
                        notAttending.setAlpha(0.4f);
                        notAttendingCheck.setVisibility(View.VISIBLE);
                        notAttending.setOnClickListener(null);
                        break;
                    default:
                        undecided.setAlpha(0.4f);
                        undecidedCheck.setVisibility(View.VISIBLE);
                        undecided.setOnClickListener(null);
                        break;
                }
            }

        }

        return root;
    }

    @Override
    public void onClick(View v) {

        // The undecided row has no case of its own, so it keeps this default value.
        String status = "undecided";
        switch (v.getId()) {
            case R.id.attending:
                status = "accepted";
                break;
            case R.id.not_attending:
                status = "declined";
                break;
        }

        // Dismissal is requested before the callback runs.
        dismiss();

        if(callback != null) {

            callback.done(status, null);

        }

    }

    public void setGuest(Guest guest) {
        this.guest = guest;
    }

    public void setCallback(ResultCallback<String, Exception> callback) {
        this.callback = callback;
    }

}
