/*
 * Lets the user edit a community's description in a text field, with a live character counter and
 * validity reported to the hosting activity through DataValidationListener. The community id comes
 * from the fragment arguments or from setCommunityId, and onStart copies the stored description
 * into the field once per created view. Every text change runs validateDescription. When the host
 * calls validateStep, the text is checked again and the trimmed description is written to the
 * Community in a Realm transaction. The field can only be prefilled after onCreateView has created
 * it, so initializeData depends on that order.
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
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

public class EditCommunityDescriptionFragment extends BaseFragment {

    public static final String TAG = "EditCommunityDescriptionFragment";

    /**
     * Upper bound on the untrimmed length: 2000 characters pass, 2001 make validateDescription
     * fail.
     */
    public static final int MAX_CHAR_COUNT = 2000;

    private DataValidationListener dataValidationListener;
    private String communityId;
    /**
     * Guards initializeData so the field is prefilled only once per view; without it every onStart
     * would overwrite what the user typed with the stored description.
     */
    private boolean dataHasBeenInitialized = false;
    private Community community;

    private EditText editDescription;
    private TextView charCount;

    /**
     * Stores the id under "extra_community_id", the same key onCreate reads back.
     */
    public static EditCommunityDescriptionFragment newInstance(String communityId) {
        EditCommunityDescriptionFragment fragment = new EditCommunityDescriptionFragment();
        Bundle args = new Bundle();
        args.putString("extra_community_id", communityId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets the host change community after creation and loads it at once, though the field is only
     * refilled while dataHasBeenInitialized is still false.
     */
    public void setCommunityId(String communityId) {
        this.communityId = communityId;
        initializeData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both validation paths call the listener, so a host that doesn't implement
        // DataValidationListener fails here with a clearer message instead of later.
        try {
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
        View view = inflater.inflate(R.layout.fragment_edit_community_description, container, false);
        editDescription = view.findViewById(R.id.edit_description);
        charCount = view.findViewById(R.id.char_count);
        editDescription.addTextChangedListener(new MyTextWatcher(editDescription));

        // Appends a fixed suffix to the hint text taken from the string resource.
        String hintTotal = getString(R.string.create_community_description_hint).concat(" \uD83D\uDCC5\uD83C\uDF89\uD83D\uDCAF");
        editDescription.setHint(hintTotal);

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
        LayoutUtils.showKeyboard(activity, editDescription);
        // Moves the cursor after any prefilled text so typing continues at the end.
        editDescription.setSelection(editDescription.length());
    }

    /**
     * Looks the community up on every call but copies the description only while the flag is
     * false; a description rejected by safeNullCheck leaves the field as it is. If this runs
     * before onCreateView, the field is null, the exception is only printed and the flag stays
     * false, so onStart loads it later. The setText call also fires the text watcher, which
     * refreshes the counter.
     */
    public void initializeData() {
        try {
            community = Community.findById(communityId, getRealm());
            if (community != null && !dataHasBeenInitialized) {
                if (TextUtils.safeNullCheck(community.getDescription())) {
                    editDescription.setText(community.getDescription());
                }
                dataHasBeenInitialized = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the host to finish the step. Returns false without saving when realmIsValid fails,
     * the text is too long, the community can't be found or the write throws; otherwise it stores
     * the text and returns true.
     */
    public boolean validateStep() {
        // Close the keyboard
        LayoutUtils.dismissKeyboard(activity);

        if (!realmIsValid())
            return false;

        if (!validateDescription())
            return false;

        try {

            // Looked up again in case initializeData never found the community.
            if (community == null) {
                community = Community.findById(communityId, getRealm());
            }

            if (community == null)
                return false;

            // Trimmed before saving, so a whitespace-only description is stored as an empty
            // string.
            String communityDescription = editDescription.getText().toString().trim();
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    community.setDescription(communityDescription);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Shows the untrimmed length against the limit, e.g. 12 characters give "12/2000", then
     * reports to the listener. Blank text passes with updateUI(true, true), so an empty
     * description is accepted. Over 2000 characters, the counter switches to the monza color,
     * updateUI(false, false) is sent and the check fails.
     */
    private boolean validateDescription() {
        String charCountStr = String.valueOf(editDescription.getText().length()) + "/" + MAX_CHAR_COUNT;
        charCount.setText(charCountStr);
        if (editDescription.getText().toString().trim().isEmpty()) {
            charCount.setTextColor(ContextCompat.getColor(activity, R.color.gray_chateau));
            dataValidationListener.updateUI(true, true);
        } else {
            if (editDescription.getText().length() > MAX_CHAR_COUNT) {
                charCount.setTextColor(ContextCompat.getColor(activity, R.color.monza));
                dataValidationListener.updateUI(false, false);
                return false;
            } else {
                charCount.setTextColor(ContextCompat.getColor(activity, R.color.gray_chateau));
                dataValidationListener.updateUI(true, false);
                return true;
            }
        }
        return true;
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
            // Only the description field is registered, so validation runs for that id after each
            // edit.
            switch (view.getId()) {
                case R.id.edit_description:
                    validateDescription();
                    break;
            }
        }
    }
}
