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

import androidx.core.content.ContextCompat;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.view.activity.ClaimEmailActivity;

/**
 * Second step of claiming an email address: the six character code sent to it. This is the email
 * twin of SignupCodeFragment and uses its layout; the address takes the place of the phone
 * number.
 */
public class ClaimEmailCodeFragment extends BaseFragment {

    public static final String TAG = "ClaimEmailCodeFragment";

    private EditText editCode;

    // Parent
    private ClaimEmailActivity activity;

    private String email;

    public static ClaimEmailCodeFragment newInstance(String email) {
        ClaimEmailCodeFragment fragment = new ClaimEmailCodeFragment();
        Bundle args = new Bundle();
        args.putString(User.EXTRA_USER_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    public ClaimEmailCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The resend link and the auto-submit both call the claim screen.
            activity = (ClaimEmailActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Fragment must be attached to ClaimEmailActivity.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            email = bundle.getString(User.EXTRA_USER_EMAIL, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_signup_code, container, false);

        TextView sentToView = fragmentView.findViewById(R.id.signup_phone);
        View resendCodeLink = fragmentView.findViewById(R.id.resend_code_link);
        editCode = fragmentView.findViewById(R.id.edit_signup_code);

        sentToView.setText(email);

        editCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A complete code is submitted without a tap on next.
                if (validateCode() && activity != null) {
                    activity.handleNextButton();
                }
            }
        });

        LayoutUtils.showKeyboard(activity, editCode);

        resendCodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null && activity.getNewContactMethod() != null) {
                    // Starting the claim again sends a new code; the screen is already on this
                    // step, so no event is wanted for it.
                    Api.initiateClaimContactMethod(activity.getNewContactMethod(), false, activity);
                    Toast.makeText(activity, R.string.confirmation_code_sent, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return fragmentView;
    }

    public String retrieveConfirmationCode() {
        return editCode.getText().toString().trim();
    }

    public boolean validateForm() {
        LayoutUtils.dismissKeyboard(activity);
        return validateCode();
    }

    /**
     * The code must be six characters after trimming, as in SignupCodeFragment.
     */
    private boolean validateCode() {
        if (editCode.getText().toString().trim().length() != 6) {
            LayoutUtils.tintView(editCode, Color.RED);
            return false;
        }
        if (activity != null) {
            LayoutUtils.tintView(editCode, ContextCompat.getColor(activity, R.color.edittext_line_color_default));
        }
        return true;
    }
}
