/*
 * Shows a confirmation dialog with a title, a message and the AlertDialog's positive and negative
 * buttons. Three newInstance overloads differ only in whether the title and message are given as
 * resource ids or strings. All texts go in the argument Bundle, and the two listeners are kept in
 * fields. onCreateDialog prefers a string over a resource id and hides a view that has neither.
 */
package io.quarafen.quarafen.view.customview.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;

public class YesNoDialog extends DialogFragment {

    /**
     * Writes only the int keys, so "titleString" and "messageString" are absent and read back as
     * null.
     */
    public static YesNoDialog newInstance(
            int title,
            int message,
            int positiveText,
            int negativeText,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener
    ) {
        YesNoDialog fragment = new YesNoDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("positiveText", positiveText);
        args.putInt("negativeText", negativeText);

        fragment.setArguments(args);

        fragment.setPositiveListener(positiveListener);
        fragment.setNegativeListener(negativeListener);

        return fragment;
    }

    /**
     * Title by resource id, message by string; "message" is absent and reads back as 0.
     */
    public static YesNoDialog newInstance(
            int title,
            String messageString,
            int positiveText,
            int negativeText,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener
    ) {
        YesNoDialog fragment = new YesNoDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("messageString", messageString);
        args.putInt("positiveText", positiveText);
        args.putInt("negativeText", negativeText);

        fragment.setArguments(args);

        fragment.setPositiveListener(positiveListener);
        fragment.setNegativeListener(negativeListener);

        return fragment;
    }

    /**
     * Both as strings; "title" and "message" are absent and read back as 0.
     */
    public static YesNoDialog newInstance(
            String titleString,
            String messageString,
            int positiveText,
            int negativeText,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener
    ) {
        YesNoDialog fragment = new YesNoDialog();
        Bundle args = new Bundle();
        args.putString("titleString", titleString);
        args.putString("messageString", messageString);
        args.putInt("positiveText", positiveText);
        args.putInt("negativeText", negativeText);

        fragment.setArguments(args);

        fragment.setPositiveListener(positiveListener);
        fragment.setNegativeListener(negativeListener);

        return fragment;
    }

    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing int keys default to 0, which the checks below treat as no resource.
        int titleResId = getArguments().getInt("title");
        int messageResId = getArguments().getInt("message");
        String titleString = getArguments().getString("titleString");
        String messageString = getArguments().getString("messageString");
        int positiveText = getArguments().getInt("positiveText");
        int negativeText = getArguments().getInt("negativeText");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_simple, null);

        final TextView title = view.findViewById(R.id.title);
        final TextView message = view.findViewById(R.id.message);

        // Example: the string overload with "Delete?" shows that string. The int overload with a
        // non-zero id shows that resource. With neither, the view is GONE, so no empty gap
        // remains.
        if (TextUtils.safeNullCheck(titleString)) {
            title.setText(titleString);
        } else if (titleResId != 0) {
            title.setText(titleResId);
        } else {
            title.setVisibility(View.GONE);
        }

        if (TextUtils.safeNullCheck(messageString)) {
            message.setText(messageString);
        } else if (messageResId != 0) {
            message.setText(messageResId);
        } else {
            message.setVisibility(View.GONE);
        }

        builder.setView(view);

        // Button labels are always resource ids. The AlertDialog closes the dialog after a
        // button's listener runs, or right away when the listener is null.
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Listeners are read only when onCreateDialog builds the buttons, so a change after the dialog
     * is created has no effect on them.
     */
    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }
}
