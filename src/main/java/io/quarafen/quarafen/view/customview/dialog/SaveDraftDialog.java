/*
 * Confirmation shown for unsaved changes, built from the shared simple title-and-message layout.
 * Save calls cancelCreationFlow(false) and delete calls cancelCreationFlow(true) on the host, so
 * the hosting activity must be a CreateEventActivity or the cast throws ClassCastException; cancel
 * only closes the dialog.
 */
package io.quarafen.quarafen.view.customview.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.view.activity.CreateEventActivity;

public class SaveDraftDialog extends DialogFragment {

    public static SaveDraftDialog newInstance() {
        return new SaveDraftDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());

        // Inflate the actual view from XML
        @SuppressLint("InflateParams")
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_simple, null);

        TextView titleView = dialogView.findViewById(R.id.title);
        TextView messageView = dialogView.findViewById(R.id.message);

        // Title and message are set on the inflated views rather than through the builder's
        // setTitle and setMessage, so they render inside the custom layout.
        titleView.setText(R.string.unsaved_changes_title);
        messageView.setText(R.string.unsaved_changes_message);

        mBuilder.setView(dialogView);

        mBuilder.setPositiveButton(R.string.save_draft, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((CreateEventActivity) getActivity()).cancelCreationFlow(false);
            }
        });

        mBuilder.setNegativeButton(R.string.delete_draft, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((CreateEventActivity) getActivity()).cancelCreationFlow(true);
            }
        });

        // A null listener still adds the neutral button; tapping it just dismisses and calls
        // nothing on the activity.
        mBuilder.setNeutralButton(R.string.cancel, null);

        return mBuilder.create();
    }
}
