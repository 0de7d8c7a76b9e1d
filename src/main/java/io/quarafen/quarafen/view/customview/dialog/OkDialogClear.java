/*
 * Shows the dialog_simple_clear layout with a title, a message and one positive button routed to
 * the given listener. Unlike OkDialog, it has no variant without a title: the title id is always
 * applied.
 */
package io.quarafen.quarafen.view.customview.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.quarafen.quarafen.R;

public class OkDialogClear extends DialogFragment {

    private DialogInterface.OnClickListener positiveListener;

    public static OkDialogClear newInstance(int title, String message, int positiveText, DialogInterface.OnClickListener positiveListener) {
        OkDialogClear fragment = new OkDialogClear();

        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putString("message", message);
        bundle.putInt("positiveText", positiveText);
        fragment.setArguments(bundle);
        fragment.setPositiveListener(positiveListener);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are required, so the fragment must come from newInstance. title and
        // positiveText must be valid string resource ids, since they go straight to setText and
        // setPositiveButton.
        int title = getArguments().getInt("title");
        String message = getArguments().getString("message");
        int positiveText = getArguments().getInt("positiveText");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_simple_clear, null);
        TextView titleView = dialogLayout.findViewById(R.id.title);
        TextView messageView = dialogLayout.findViewById(R.id.message);

        titleView.setText(title);
        messageView.setText(message);
        builder.setView(dialogLayout);
        builder.setPositiveButton(positiveText, positiveListener);

        return builder.create();
    }

    /**
     * The listener is read once in onCreateDialog, so it must be set before the dialog is created.
     */
    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }
}
