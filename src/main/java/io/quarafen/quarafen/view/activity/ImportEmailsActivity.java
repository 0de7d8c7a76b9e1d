/*
 * Collects a block of typed email addresses, sends it to Api.validateBulkEmails, then waits for an
 * EmailsValidated event on the EventBus to decide what happens next. If the event carries failed
 * addresses, they replace the text and are shown in the monza color until the next edit. Otherwise
 * the screen closes. Stored ImportedContact rows are wiped on the first start. Closing returns
 * RESULT_OK only when at least one EmailContactMethod contact is then found in Realm.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.EmailsValidated;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ImportedContact;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.HudView;
import io.realm.Realm;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImportEmailsActivity extends BaseActivity implements View.OnClickListener {

    private HudView hudView;
    private EditText editEmailsView;
    private View menuAddView;
    /**
     * Makes onStart wipe ImportedContact rows only on the first start of this instance; later
     * restarts, such as coming back from the FAQ web page, keep the stored rows.
     */
    private boolean shouldClearAll = true;
    /**
     * True while the text shows addresses that failed validation in the monza color; the first
     * edit afterwards restores the primary color and clears it.
     */
    private boolean hasFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The slide transitions are set before super.onCreate and setContentView, and any
        // exception is swallowed so the screen still opens without them; they play when the screen
        // is started with the scene transition options from startForResultUsing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.BOTTOM));
                getWindow().setReturnTransition(new Slide(Gravity.BOTTOM));
            } catch (Exception ignored) { }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_emails);

        // Toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        hudView = findViewById(R.id.hud);
        editEmailsView = findViewById(R.id.edit_emails);
        editEmailsView.addTextChangedListener(new MyTextWatcher(editEmailsView));
        findViewById(R.id.banner).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so EmailsValidated results posted while this
        // screen is stopped are not delivered here.
        EventBus.getDefault().register(this);

        if (shouldClearAll) {
            shouldClearAll = false;
            // Deletes every ImportedContact, email or not, inside one transaction.
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.delete(ImportedContact.class);
                }
            });
        }

        editEmailsView.requestFocus();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EmailsValidated busMessage) {
        // When the event carries an exception the text is left as typed; in every case the hud
        // shown by the Add action is hidden below.
        if (busMessage.exception == null) {
            if (TextUtils.safeNullCheck(busMessage.failedEmails)) {
                // The failed addresses replace the whole input and the cursor moves to its end;
                // hasFailed is set only after setText, so the watcher run triggered by setText
                // does not immediately restore the primary color.
                editEmailsView.setText(busMessage.failedEmails);
                editEmailsView.setSelection(editEmailsView.getText().length());
                editEmailsView.setTextColor(ContextCompat.getColor(this, R.color.monza));
                hasFailed = true;
            } else {
                quitAfterChecking();
            }
        }

        AlertUtils.hideHud(hudView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_option, menu);
        // menuAddView stays null until the menu exists, which is why updateMenuNextButton checks
        // it.
        menuAddView = menu.findItem(R.id.custom_action).getActionView();
        TextView actionText = menuAddView.findViewById(R.id.action_text);
        actionText.setText(R.string.add);
        actionText.setTextColor(ContextCompat.getColor(this, R.color.textColorAccent));
        menuAddView.findViewById(R.id.next_arrow).setVisibility(View.GONE);

        menuAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the raw text as typed; the outcome comes back through onMessageEvent,
                // which hides this hud.
                AlertUtils.showHud(hudView, HudView.LOADING, getString(R.string.validating_emails), false, null);
                Api.validateBulkEmails(editEmailsView.getText().toString(),
                        ImportEmailsActivity.this);
            }
        });

        updateMenuNextButton();

        return true;
    }

    private void updateMenuNextButton() {
        // Any non-empty text enables Add, even a single space; the content is only checked by
        // Api.validateBulkEmails.
        boolean isValid = editEmailsView.length() > 0;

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
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.banner:
                WebviewActivity.startUsing(this, "http://bulk-email-import.faq.example");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back discards nothing: it closes with RESULT_OK whenever email contacts are stored, the
        // same as after a successful validation.
        quitAfterChecking();
    }

    private void quitAfterChecking() {
        LayoutUtils.dismissKeyboard(this);

        if (realmIsValid()) {
            RealmResults<ImportedContact> realmContacts = ImportedContact.findAllByType(
                    "EmailContactMethod", getRealm());
            // 0 equals Activity.RESULT_CANCELED, so the caller sees a cancel when no
            // EmailContactMethod contact is stored or Realm is unusable.
            quitActivity(realmContacts.size() > 0 ? Activity.RESULT_OK : 0);
        } else {
            quitActivity(0);
        }
    }

    /**
     * Request code REQUEST_BULK_IMPORT is also used by ImportPhonesActivity.
     */
    public static void startForResultUsing(Activity activity) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, ImportEmailsActivity.class);
        ActivityCompat.startActivityForResult(activity, intent, RequestCodes.REQUEST_BULK_IMPORT,
                options.toBundle());
    }

    private class MyTextWatcher implements TextWatcher {
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable editable) {
            if (view.getId() == R.id.edit_emails) {
                updateMenuNextButton();

                // Any edit after a failed validation, whether typing or deleting, returns the text
                // to the primary color.
                if (hasFailed) {
                    hasFailed = false;
                    editEmailsView.setTextColor(ContextCompat.getColor(ImportEmailsActivity.this,
                            R.color.textColorPrimary));
                }
            }
        }
    }
}
