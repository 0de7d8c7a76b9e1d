/*
 * Shows an email field prefilled with a masked address from the arguments and revalidates it on
 * every edit. retrieveContactMethod turns the field into an email ContactMethod. If the masked
 * text is left as it is, the hash supplied with it is reused; otherwise the typed address is
 * hashed locally. validateForm and retrieveContactMethod both read editEmail, so the host may call
 * them only after onCreateView has run.
 */
package io.quarafen.quarafen.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;

public class ClaimEmailFragment extends BaseFragment {

    public static final String TAG = "ClaimEmailFragment";

    private static final String EXTRA_MASKED_EMAIL = "extra_masked_email";
    private static final String EXTRA_HASHED_EMAIL = "extra_hashed_email";

    private ContactMethod contactMethod;

    /**
     * Null when no arguments were given. It is compared with the field text both in validation and
     * in retrieveContactMethod.
     */
    private String maskedEmail;
    private String hashedEmail;


    private EditText editEmail;


    public ClaimEmailFragment() {
        // Required empty public constructor
    }


    /**
     * Both strings go into the arguments bundle, so onCreate reads them back, including after the
     * fragment is recreated.
     */
    public static ClaimEmailFragment newInstance(String maskedEmail, String hashedEmail) {
        ClaimEmailFragment fragment = new ClaimEmailFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_MASKED_EMAIL, maskedEmail);
        args.putString(EXTRA_HASHED_EMAIL, hashedEmail);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The null default leaves the fields null when a key is absent.
            this.maskedEmail = arguments.getString(EXTRA_MASKED_EMAIL, null);
            this.hashedEmail = arguments.getString(EXTRA_HASHED_EMAIL, null);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_claim_email, container, false);

        editEmail = rootView.findViewById(R.id.edit_email);

        // The watcher is added before the prefill, so appending the masked text runs validateEmail
        // once. The masked string passes that check because validateEmail lets it through.
        editEmail.addTextChangedListener(new MyTextWatcher(editEmail));

        if (TextUtils.safeNullCheck(maskedEmail)) {
            editEmail.append(maskedEmail);
        }


        return rootView;
    }

    /**
     * Reuses one ContactMethod across calls and overwrites its fields each time. If the mask is
     * unchanged, the given hash is kept. After any edit, the trimmed text is hashed
     * locally.
     */
    public ContactMethod retrieveContactMethod() {
        if (this.contactMethod == null) {
            this.contactMethod = new ContactMethod();
        }

        if (TextUtils.safeNullCheck(hashedEmail)
                && TextUtils.safeNullCheck(maskedEmail)
                && maskedEmail.equals(editEmail.getText().toString().trim())) {
            this.contactMethod.setHash(hashedEmail);
            this.contactMethod.setValue(maskedEmail);
        } else {
            String email = editEmail.getText().toString().trim();
            this.contactMethod.setValue(email);
            this.contactMethod.setHash(TextUtils.hash(email));
        }

        this.contactMethod.setType("EmailContactMethod");

        return contactMethod;
    }

    public boolean validateForm() {
        // The keyboard is dismissed before the check runs, whatever the result.
        LayoutUtils.dismissKeyboard(activity);
        return validateEmail();
    }


    private boolean validateEmail() {
        String email = editEmail.getText().toString().trim();
        // The exact masked string passes even if TextUtils.isValidEmail rejects it.
        if (email.isEmpty() || (!TextUtils.isValidEmail(email) && !email.equals(maskedEmail))) {
            // A failed check tints the field red. A later valid edit restores the default line
            // color through the watcher.
            LayoutUtils.tintView(editEmail, Color.RED);
            return false;
        }
        LayoutUtils.tintView(editEmail, ContextCompat.getColor(activity, R.color.edittext_line_color_default));
        return true;
    }


    /**
     * Runs validateEmail after each change. The switch on the view id limits this to the email
     * field; any other id does nothing.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {this.view = view;}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.edit_email:
                    validateEmail();
                    break;
            }
        }
    }
}
