/*
 * Lets the user enter US phone numbers with optional names in a bottom-sheet form, stores each as
 * an ImportedContact of type PhoneNumberContactMethod in Realm, and lists them live. A
 * RealmResults query made in onStart drives the adapter, the empty view and the Add button through
 * a change listener, so saves and deletes refresh the screen by themselves. The phone field is
 * reformatted and validated on every edit, which also toggles both save buttons. Add keeps the
 * rows and returns RESULT_OK; back wipes all ImportedContact rows.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.model.ImportedContact;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.adapter.ImportedContactAdapter;
import io.quarafen.quarafen.view.customview.HudView;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class ImportPhonesActivity extends BaseActivity implements View.OnClickListener {

    private ViewGroup rootLayout;
    /**
     * Receives focus when the sheet closes, so no form field keeps focus behind the hidden sheet.
     */
    private View defaultFocusView;
    private View bottomSheetBackground;
    private View addPhoneSheet;
    private HudView hudView;

    private RecyclerView recyclerView;
    private View emptyView;

    private ImageView clearPhoneButton;
    private ImageView clearFirstnameButton;
    private ImageView clearLastnameButton;

    private TextView savePhoneButton;
    private TextView savePlusPhoneButton;

    private EditText editPhoneView;
    private EditText editFirstnameView;
    private EditText editLastnameView;

    /**
     * Mirrors whether showBottomSheet last showed or hid the sheet; onBackPressed uses it to close
     * the sheet before leaving the screen.
     */
    private boolean bottomSheetIsShowing;

    /**
     * Live query of phone contacts, replaced on every onStart; it is null before the first start,
     * hence the null checks in the other methods.
     */
    private RealmResults<ImportedContact> realmContacts;
    private ImportedContactAdapter adapter;

    private View menuAddView;
    /**
     * Makes onStart wipe all ImportedContact rows only on the first start of this instance, so
     * entered numbers survive the screen going to the background.
     */
    private boolean shouldClearAll = true;
    /**
     * Digit count seen by the previous validatePhoneNumber call, used to tell whether the number
     * grew or shrank when placing the cursor.
     */
    private int currentPhoneNumberDigitsCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Slide transitions are set before super.onCreate; any exception is swallowed so the
        // screen still opens without them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.BOTTOM));
                getWindow().setReturnTransition(new Slide(Gravity.BOTTOM));
            } catch (Exception ignored) { }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_phones);

        // Toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        rootLayout = findViewById(R.id.root_layout);
        defaultFocusView = findViewById(R.id.default_focus_view);

        recyclerView = findViewById(R.id.recyclerview);
        emptyView = findViewById(R.id.empty_view);

        bottomSheetBackground = findViewById(R.id.bottom_sheet_background);
        addPhoneSheet = findViewById(R.id.add_phone_sheet);
        hudView = findViewById(R.id.hud);

        editPhoneView = findViewById(R.id.edit_phone);
        editFirstnameView = findViewById(R.id.edit_firstname);
        editLastnameView = findViewById(R.id.edit_lastname);

        clearPhoneButton = findViewById(R.id.clear_phone);
        clearFirstnameButton = findViewById(R.id.clear_firstname);
        clearLastnameButton = findViewById(R.id.clear_lastname);

        savePhoneButton = findViewById(R.id.save_button);
        savePlusPhoneButton = findViewById(R.id.save_plus_button);

        editPhoneView.addTextChangedListener(new MyTextWatcher(editPhoneView));
        editFirstnameView.addTextChangedListener(new MyTextWatcher(editFirstnameView));
        editLastnameView.addTextChangedListener(new MyTextWatcher(editLastnameView));

        findViewById(R.id.add_button).setOnClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(this);

        bottomSheetBackground.setOnClickListener(this);
        addPhoneSheet.setOnClickListener(this);
        savePhoneButton.setOnClickListener(this);
        savePlusPhoneButton.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);
        clearFirstnameButton.setOnClickListener(this);
        clearLastnameButton.setOnClickListener(this);

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        // The adapter starts without data and receives the live query in onStart. A delete tap
        // looks the contact up by id inside a transaction and skips it if it is already gone; the
        // change listener then refreshes the empty view and the Add button.
        adapter = new ImportedContactAdapter(this, null, new IDClickListener() {
            @Override
            public void onClick(View view, final String id, int position) {
                if (realmIsValid()) {
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            ImportedContact contact = ImportedContact.findById(id, realm);
                            if (contact != null) {
                                contact.deleteFromRealm();
                            }
                        }
                    });
                }
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows the empty view when Realm is unusable, the query is missing or it has no rows.
     */
    private void showOrHideEmptyView() {
        if (!realmIsValid() || realmContacts == null || realmContacts.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (shouldClearAll) {
            shouldClearAll = false;
            // Deletes every ImportedContact, including email ones, once per instance.
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.delete(ImportedContact.class);
                }
            });
        }

        realmContacts = ImportedContact.findAllByType("PhoneNumberContactMethod", getRealm());

        // The adapter exists from onCreate on, so each start hands it the newly made query.
        if (adapter != null) {
            adapter.updateData(realmContacts);
        }

        // A fresh listener is added on each start and all of them are removed in onStop, so at
        // most one is active at a time.
        realmContacts.addChangeListener(new RealmChangeListener<RealmResults<ImportedContact>>() {
            @Override
            public void onChange(RealmResults<ImportedContact> element) {
                showOrHideEmptyView();
                updateMenuNextButton();
            }
        });

        showOrHideEmptyView();

        // With no stored numbers the form opens by itself half a second later, posted to the main
        // thread's Handler.
        if (realmContacts == null || realmContacts.size() == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBottomSheet(true);
                }
            }, 500);
        }
    }

    @Override
    protected void onStop() {
        if (realmContacts != null) {
            realmContacts.removeChangeListeners();
        }

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_option, menu);
        menuAddView = menu.findItem(R.id.custom_action).getActionView();
        TextView actionText = menuAddView.findViewById(R.id.action_text);
        actionText.setText(R.string.add);
        actionText.setTextColor(ContextCompat.getColor(this, R.color.textColorAccent));
        menuAddView.findViewById(R.id.next_arrow).setVisibility(View.GONE);

        // Add keeps the stored contacts for the caller and only closes; updateMenuNextButton
        // enables it once at least one phone contact exists.
        menuAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitActivity(RESULT_OK);
            }
        });

        updateMenuNextButton();

        return true;
    }

    private void updateMenuNextButton() {
        boolean isValid = realmContacts != null && realmContacts.size() > 0;

        if (menuAddView != null) {
            menuAddView.setAlpha(isValid ? 1 : 0.3F);
            menuAddView.setClickable(isValid);
            menuAddView.setEnabled(isValid);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The toolbar close returns RESULT_CANCELED and, unlike back, leaves the stored
                // rows in Realm.
                quitActivity(RESULT_CANCELED);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showBottomSheet(boolean show) {
        bottomSheetIsShowing = show;

        // When hiding, focus moves to defaultFocusView before the keyboard is dismissed; when
        // showing, the form is cleared first so the watchers reset the buttons, then the phone
        // field takes focus.
        if (!show) {
            defaultFocusView.requestFocus();
            LayoutUtils.dismissKeyboard(this);
        } else {
            resetForm();
            editPhoneView.requestFocus();
        }

        TransitionSet transitionSet = new TransitionSet()
                .addTransition(new Fade().addTarget(bottomSheetBackground));

        transitionSet.addTransition(new com.transitionseverywhere.Slide(Gravity.BOTTOM)
                .addTarget(addPhoneSheet));

        // beginDelayedTransition must run before the visibility changes so that they animate: the
        // backdrop fades and the sheet slides in from the bottom.
        TransitionManager.beginDelayedTransition(rootLayout, transitionSet);

        bottomSheetBackground.setVisibility(show ? View.VISIBLE : View.GONE);
        addPhoneSheet.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.close_button:
            case R.id.bottom_sheet_background:
                // An empty form closes at once; text in any field first asks whether to discard
                // it, and the sheet closes only on confirm.
                if (editPhoneView.length() <= 0 && editFirstnameView.length() <= 0 &&
                        editLastnameView.length() <= 0) {
                    showBottomSheet(false);
                } else {
                        LayoutUtils.showDiscardChangesDialog(ImportPhonesActivity.this,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showBottomSheet(false);
                            }
                        });
                }
                break;
            case R.id.add_button:
                showBottomSheet(true);
                break;
            // On a valid number the contact is saved and the sheet closes; otherwise the save
            // buttons stay disabled.
            case R.id.save_button:
                if (createContactFromForm()) {
                    showBottomSheet(false);
                } else {
                    enableSaveButtons(false);
                }
                break;
            case R.id.save_plus_button:
                // Saves the contact and keeps the sheet open with a cleared form, confirming with
                // a short DONE hud, so several numbers can be entered in a row.
                if (createContactFromForm()) {
                    resetForm();
                    AlertUtils.showHud(hudView, HudView.DONE, null, getString(R.string.number_added), false,
                            AlertUtils.HUD_DISMISS_DELAY_SHORT, null);
                } else {
                    enableSaveButtons(false);
                }
                break;
            // Clearing a field fires its watcher, which hides the matching clear button and, for
            // the phone, disables saving again.
            case R.id.clear_phone:
                editPhoneView.setText("");
                break;
            case R.id.clear_firstname:
                editFirstnameView.setText("");
                break;
            case R.id.clear_lastname:
                editLastnameView.setText("");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (bottomSheetIsShowing) {
            // Reuses the close logic, including the discard prompt, while the sheet is open.
            bottomSheetBackground.performClick();
        } else if (realmIsValid() && realmContacts != null && realmContacts.size() > 0) {
            LayoutUtils.showDiscardChangesDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    quitWithoutSaving();
                }
            });
        } else {
            quitWithoutSaving();
        }
    }

    /**
     * Deletes every ImportedContact, not just phone ones, then closes with 0, which equals
     * RESULT_CANCELED.
     */
    private void quitWithoutSaving() {
        if (realmIsValid()) {
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.delete(ImportedContact.class);
                }
            });
        }

        quitActivity(0);
    }

    private boolean createContactFromForm() {
        // Revalidates and reformats the current text instead of relying on the button state.
        if (!validatePhoneNumber()) {
            return false;
        }

        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Names are stored as typed, possibly empty; the number is the sanitized text
                // prefixed by "1", so ten sanitized characters become an eleven-character value.
                // copyToRealmOrUpdate updates a row with the same primary key instead of adding
                // another one.
                ImportedContact contact = new ImportedContact(editFirstnameView.getText().toString(),
                        editLastnameView.getText().toString(), "PhoneNumberContactMethod",
                        "1" + TextUtils.sanitizePhoneNumber(
                                editPhoneView.getText().toString()));

                realm.copyToRealmOrUpdate(contact);
            }
        });

        return true;
    }

    private void enableSaveButtons(boolean enable) {
        savePhoneButton.setAlpha(enable ? 1 : 0.3F);
        savePhoneButton.setEnabled(enable);
        savePhoneButton.setClickable(enable);

        savePlusPhoneButton.setAlpha(enable ? 1 : 0.3F);
        savePlusPhoneButton.setEnabled(enable);
        savePlusPhoneButton.setClickable(enable);
    }

    private void resetForm() {
        // Clearing each field fires its watcher, which hides the clear buttons; the save buttons
        // end up disabled either way.
        currentPhoneNumberDigitsCount = 0;
        editPhoneView.setText("");
        editFirstnameView.setText("");
        editLastnameView.setText("");

        enableSaveButtons(false);
    }

    private boolean validatePhoneNumber() {
        // Cursor and length are read before any reformatting, because the setText below moves the
        // cursor and changes the length.
        int selectionStart = editPhoneView.getSelectionStart();
        int oldLength = editPhoneView.getText().length();
        String sanitized = TextUtils.sanitizePhoneNumber(editPhoneView.getText().toString());
        int digitCount = sanitized.length();
        // Compared with the previous call's count: 6 after 5 is growing, and 5 after 6 is a
        // deletion.
        boolean isGrowing = digitCount > currentPhoneNumberDigitsCount;
        currentPhoneNumberDigitsCount = digitCount;
        String formatted = TextUtils.formatUsPhoneNumber(sanitized, false);

        // setText re-enters this method through the watcher; that inner run finds the text already
        // formatted and skips this block, which ends the recursion, and this outer run then places
        // the cursor.
        if (!editPhoneView.getText().toString().equals(formatted)) {
            editPhoneView.setText(formatted);
            int formattedLength = editPhoneView.getText().length();

            // An edit in the middle keeps the cursor near its place through
            // getNewPhoneCursorPosition, clamped to the new length; an edit at the end, where
            // selectionStart equals oldLength, puts it at the end.
            if (selectionStart < oldLength && selectionStart <= formattedLength) {
                int newPosition = TextUtils.getNewPhoneCursorPosition(isGrowing, digitCount,
                        selectionStart);
                editPhoneView.setSelection(newPosition < formattedLength ? newPosition : formattedLength);
            } else {
                editPhoneView.setSelection(formattedLength);
            }
        }

        clearPhoneButton.setVisibility(sanitized.isEmpty() ? View.GONE : View.VISIBLE);

        boolean isValid = sanitized.length() == 10; // Only 10-digit US numbers are allowed

        if (isValid) {
            // Also check the number with libphonenumber
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // Parsed with US as the default region; a parse failure counts as invalid.
                PhoneNumber phoneNumber = phoneUtil.parse(sanitized, "US");
                isValid = phoneUtil.isValidNumber(phoneNumber);
            } catch (NumberParseException ignored) {
                isValid = false;
            }
        }

        // The error color appears only once ten or more characters are entered, so partial numbers
        // look normal: 9 digits shows the primary color, 11 digits shows monza.
        editPhoneView.setTextColor(ContextCompat.getColor(this,
                !isValid && sanitized.length() >= 10 ? R.color.monza : R.color.textColorPrimary));

        // Both save buttons follow the result on every edit, not only on save.
        enableSaveButtons(isValid);
        return isValid;
    }

    private void validateFirstname() {
        // A whitespace-only name counts as empty, so the clear button stays hidden.
        if (editFirstnameView.getText().toString().trim().isEmpty()) {
            clearFirstnameButton.setVisibility(View.GONE);
        } else {
            clearFirstnameButton.setVisibility(View.VISIBLE);
        }
    }

    private void validateLastname() {
        if (editLastnameView.getText().toString().trim().isEmpty()) {
            clearLastnameButton.setVisibility(View.GONE);
        } else {
            clearLastnameButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One watcher class serves all three fields and dispatches on the id of the view it was built
     * for; only the phone branch reformats text and toggles the save buttons.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.edit_firstname:
                    validateFirstname();
                    break;

                case R.id.edit_lastname:
                    validateLastname();
                    break;

                case R.id.edit_phone:
                    validatePhoneNumber();
                    break;
            }
        }
    }

    /**
     * Request code REQUEST_BULK_IMPORT is also used by ImportEmailsActivity.
     */
    public static void startForResultUsing(Activity activity) {
        // The scene transition options let the Slide window transitions set in onCreate play.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, ImportPhonesActivity.class);
        ActivityCompat.startActivityForResult(activity, intent, RequestCodes.REQUEST_BULK_IMPORT, options.toBundle());
    }
}
