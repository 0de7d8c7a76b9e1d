/*
 * Shows a dialog with an optional title, a message and one positive button whose tap goes to the
 * given listener. The title id, the message and the button text id travel in the arguments bundle,
 * and the listener is kept in a field set through newInstance or setPositiveListener.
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

public class OkDialog extends DialogFragment {

    private DialogInterface.OnClickListener positiveListener;

    /**
     * Passes -1 as the title, which onCreateDialog treats as no title and answers by hiding the
     * title view.
     */
    public static OkDialog newInstance(String message, int positiveText, DialogInterface.OnClickListener positiveListener) {
        return newInstance(-1, message, positiveText, positiveListener);
    }

    public static OkDialog newInstance(int title, String message, int positiveText, DialogInterface.OnClickListener positiveListener) {
        OkDialog fragment = new OkDialog();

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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_simple, null);

        TextView titleView = dialogLayout.findViewById(R.id.title);
        TextView messageView = dialogLayout.findViewById(R.id.message);

        // R.string.ok is used only when there are no arguments; with arguments, the button text
        // comes from the positiveText entry, which is 0 if absent.
        int positiveTextId = R.string.ok;
        if (getArguments() != null) {
            // The -1 default makes a missing title key behave like an explicit -1.
            int title = getArguments().getInt("title", -1);
            String message = getArguments().getString("message");
            positiveTextId = getArguments().getInt("positiveText");

            if (title != -1) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            // The message is set even when it is null.
            messageView.setText(message);

        }

        builder.setView(dialogLayout);
        // The listener is read once here, at creation, so it must be set before the dialog is
        // built.
        builder.setPositiveButton(positiveTextId, positiveListener);

        return builder.create();
    }

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }
}
