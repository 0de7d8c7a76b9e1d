package io.quarafen.quarafen.view.customview.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.quarafen.quarafen.R;

/**
 * Tells that a picked contact's phone number or e-mail address is not in a usable format. When the
 * address book entry is known, the positive button opens it in the contacts app for editing.
 */
public class ContactMethodFormatDialog extends DialogFragment {

    /**
     * @param contactUri the contact's address book URI, or null
     * @param contactMethodType "EmailContactMethod" or "PhoneNumberContactMethod"
     */
    public static ContactMethodFormatDialog newInstance(Uri contactUri, String contactMethodType) {
        ContactMethodFormatDialog fragment = new ContactMethodFormatDialog();
        Bundle args = new Bundle();
        args.putParcelable("contactUri", contactUri);
        args.putString("contactMethodType", contactMethodType);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Uri contactUri = getArguments().getParcelable("contactUri");
        boolean isEmail = "EmailContactMethod".equals(getArguments().getString("contactMethodType"));

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_simple, null);

        ((TextView) view.findViewById(R.id.title)).setText(isEmail
                ? R.string.contact_method_format_email_title
                : R.string.contact_method_format_phone_title);
        ((TextView) view.findViewById(R.id.message)).setText(isEmail
                ? R.string.contact_method_format_email_message
                : R.string.contact_method_format_phone_message);

        builder.setView(view);

        if (contactUri != null) {
            builder.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_EDIT, contactUri));
                    } catch (ActivityNotFoundException ignored) {
                        // No contacts app to edit with; the dialog just closes.
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
        } else {
            builder.setPositiveButton(R.string.ok, null);
        }

        return builder.create();
    }
}
