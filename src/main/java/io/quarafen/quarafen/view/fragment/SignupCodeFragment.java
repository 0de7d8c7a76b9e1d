package io.quarafen.quarafen.view.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.SignupActivity;

/**
 * Fragment of input of the six digit signup code received in a text message.
 * Use the {@link #newInstance} factory method to create an instance of this fragment.
 */
public class SignupCodeFragment extends BaseFragment {

    public static final String TAG = "SignupCodeFragment";

    /***********************************************************************************************
     * Members
     **********************************************************************************************/

    // View
    private EditText editSignupCode;

    // Parent
    private SignupActivity activity;

    // User
    private String phoneNumber;

    /***********************************************************************************************
     * Factory method
     **********************************************************************************************/

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param phoneNumber The phone number of the user, with the country code.
     * @return A new instance of fragment SignupCodeFragment.
     */
    public static SignupCodeFragment newInstance(String phoneNumber) {
        SignupCodeFragment fragment = new SignupCodeFragment();
        Bundle args = new Bundle();
        args.putString("extra_user_phone", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /***********************************************************************************************
     * Constructor
     **********************************************************************************************/

    public SignupCodeFragment() {
        // Required empty public constructor
    }

    /**************************************************************************
     * Life cycle
     **************************************************************************/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails at attach time, so sendSMSCode and handleNextButton can rely on the
            // parent type. The rethrow replaces the default cast message.
            activity = (SignupActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Fragment must be attached to SignupActivity.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Defaults to an empty string when the key is absent. phoneNumber stays null only when
            // there are no arguments at all.
            phoneNumber = bundle.getString("extra_user_phone", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_signup_code, container, false);

        TextView signupPhoneView = fragmentView.findViewById(R.id.signup_phone);
        View resendCodeLink = fragmentView.findViewById(R.id.resend_code_link);
        editSignupCode = fragmentView.findViewById(R.id.edit_signup_code);

        // Text
        if (TextUtils.safeNullCheck(phoneNumber)) {
            // The first character is dropped and "+1 " is prefixed. For example, "15551234567" is
            // shown as "+1 " followed by the formatted "5551234567".
            signupPhoneView.setText("+1 " + TextUtils.formatUsPhoneNumber(
                    phoneNumber.substring(1), false));
        }

        // Validation and next button
        editSignupCode.addTextChangedListener(new MyTextWatcher(editSignupCode));

        // Keyboard
        LayoutUtils.showKeyboard(activity, editSignupCode);

        // Listener
        resendCodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive after detach, so the parent is checked before resending.
                if (activity != null) {
                    // Send a new code
                    activity.sendSMSCode();

                    // Warn user
                    Toast.makeText(activity, R.string.confirmation_code_sent, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        // Analytics
        Mixpanel.getInstance(activity).track("Confirmation Code Page Loaded");

        return fragmentView;
    }

    /***********************************************************************************************
     * Editor
     **********************************************************************************************/

    /**
     * Method used to retrieve the signup code entered by the user.
     *
     * @return The signup code entered by the user.
     */
    public String retrieveSignupCode() {
        // Trimmed the same way as in validateCode, so the returned value matches what was
        // validated.
        return editSignupCode.getText().toString().trim();
    }

    /***********************************************************************************************
     * Validation
     **********************************************************************************************/

    /**
     * Method that checks the state of the signup code.
     *
     * @return True if the signup code is valid.
     */
    public boolean validateForm() {
        // Dismiss keyboard
        LayoutUtils.dismissKeyboard(activity);

        // Validation
        return validateCode();
    }

    /**
     * Method that tints the view in error in red.
     */
    public void highlightSignupCodeError() {
        LayoutUtils.tintView(editSignupCode, Color.RED);
    }

    /***********************************************************************************************
     * Helper
     **********************************************************************************************/

    /**
     * Helper method used to verify the state of the code.
     *
     * @return True if the signup code is valid.
     */
    private boolean validateCode() {
        String code = editSignupCode.getText().toString().trim();

        // The code must be exactly six characters after trimming. Only the length is checked, not
        // whether the characters are digits. Through the text watcher, each keystroke before the
        // sixth character tints the field red.
        if (code.isEmpty() || code.length() != 6) {
            highlightSignupCodeError();
            return false;
        }

        if (activity != null) {

            // A valid code resets the tint to the default line color. This is skipped when not
            // attached.
            LayoutUtils.tintView(editSignupCode,
                    activity.getResources().getColor(R.color.edittext_line_color_default));
        }

        return true;
    }

    /***********************************************************************************************
     * Listeners
     **********************************************************************************************/

    /***************************************
     * TextWatcher
     **************************************/

    private class MyTextWatcher implements TextWatcher {

        // View
        private View view;

        /**
         * Keeps the watched view so afterTextChanged can switch on its id.
         */
        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the signup code field is handled, and other ids are ignored.
            switch (view.getId()) {
                case R.id.edit_signup_code:
                    // Reaching six characters advances without a separate tap on next. Each later
                    // edit that still leaves six characters calls handleNextButton again.
                    if (validateCode() && activity != null) {
                        // Move on once the code is complete
                        activity.handleNextButton();
                    }
                    break;
            }
        }
    }
}
