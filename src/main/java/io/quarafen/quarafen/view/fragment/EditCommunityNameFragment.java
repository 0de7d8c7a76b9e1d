/*
 * Lets the user edit a community's name with a live counter limited to 30 characters, and reports
 * validity to the host through DataValidationListener. The id comes from the arguments or
 * setCommunityId, and onStart fills the field once per created view. Each edit runs validateName.
 * When the host calls validateStep, it records an analytics event, checks the name again and saves
 * it trimmed in a Realm transaction. Unlike the description step, an empty name is rejected.
 */
package io.quarafen.quarafen.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.DataValidationListener;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

public class EditCommunityNameFragment extends BaseFragment {

    public static final String TAG = "EditCommunityNameFragment";

    /**
     * Checked against the untrimmed length: 30 characters pass, 31 fail.
     */
    public static final int NAME_MAX_CHAR_COUNT = 30;

    private DataValidationListener dataValidationListener;
    private String communityId;
    /**
     * Keeps the stored name from overwriting the user's typing on later onStart calls;
     * onCreateView resets it for each new view.
     */
    private boolean dataHasBeenInitialized = false;
    private Community community;

    private EditText editName;
    private TextView charCount;

    /**
     * The id is read back from "extra_community_id" in onCreate.
     */
    public static EditCommunityNameFragment newInstance(String communityId) {
        EditCommunityNameFragment fragment = new EditCommunityNameFragment();
        Bundle args = new Bundle();
        args.putString("extra_community_id", communityId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads the new community at once; the field only changes if it hasn't been filled for this
     * view yet.
     */
    public void setCommunityId(String communityId) {
        this.communityId = communityId;
        initializeData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement DataValidationListener, because validateName reports every
            // result to it.
            dataValidationListener = (DataValidationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement DataValidationListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            this.communityId = args.getString("extra_community_id", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_edit_community_name, container, false);
        editName = view.findViewById(R.id.edit_name);
        charCount = view.findViewById(R.id.char_count);
        editName.addTextChangedListener(new MyTextWatcher(editName));
        dataHasBeenInitialized = false; // the new views need the data loaded again
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        initializeData();
    }

    @Override
    public void onResume() {
        super.onResume();
        //Show the keyboard
        LayoutUtils.showKeyboard(activity, editName);
        // Places the cursor after the prefilled name.
        editName.setSelection(editName.length());
    }

    /**
     * Fetches the community on each call but fills the field only once per view. A call before
     * onCreateView throws on the null field, only prints the error and leaves the flag false, so
     * onStart retries. The setText call also triggers validateName through the watcher.
     */
    public void initializeData() {
        try {
            community = Community.findById(communityId, getRealm());
            if (community != null && !dataHasBeenInitialized) {
                if (TextUtils.safeNullCheck(community.getName())) {
                    editName.setText(community.getName());
                }
                dataHasBeenInitialized = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the Mixpanel event only when an activity is attached, then returns false without
     * saving if realmIsValid or validateName fails, the community is missing or the write throws.
     */
    public boolean validateStep() {
        if (activity != null) {
            Mixpanel.getInstance(activity).track("Create community (1st step) - Clicked next button");
        }

        // Close the keyboard
        LayoutUtils.dismissKeyboard(activity);

        if (!realmIsValid())
            return false;

        if (!validateName())
            return false;

        try {
            // Looked up again in case initializeData didn't find the community.
            if (community == null) {
                community = Community.findById(communityId, getRealm());
            }

            if (community == null)
                return false;

            // Surrounding spaces are dropped before saving, so "  Club  " is stored as "Club".
            String communityName = editName.getText().toString().trim();
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    community.setName(communityName);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The counter uses the raw length, so "  Hi  " shows "6/30" and passes because its trimmed
     * text isn't empty. Whitespace-only text fails with updateUI(false, true). More than 30
     * characters turn the counter to the monza color and send updateUI(false, false).
     */
    private boolean validateName() {
        String charCountStr = String.valueOf(editName.getText().length()) + "/" + NAME_MAX_CHAR_COUNT;
        charCount.setText(charCountStr);
        if (editName.getText().toString().trim().isEmpty()) {
            charCount.setTextColor(ContextCompat.getColor(activity, R.color.gray_chateau));
            dataValidationListener.updateUI(false, true);
            return false;
        } else {
            if (editName.getText().length() > NAME_MAX_CHAR_COUNT) {
                charCount.setTextColor(ContextCompat.getColor(activity, R.color.monza));
                dataValidationListener.updateUI(false, false);
                return false;
            } else {
                charCount.setTextColor(ContextCompat.getColor(activity, R.color.gray_chateau));
                dataValidationListener.updateUI(true, false);
                return true;
            }
        }
    }

    private class MyTextWatcher implements TextWatcher {

        private View view;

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
            // Only the name field is watched; its id triggers validation after each edit.
            switch (view.getId()) {
                case R.id.edit_name:
                    validateName();
                    break;
            }
        }
    }

}
