/*
 * Lets the event's host change its description and custom host name. The new values go into the
 * local Realm event first and are rolled back if the server reports a failure. onCreate loads the
 * event from the id extra, decides canEdit and fills both fields, and one shared TextWatcher keeps
 * the Save action in step with dataHasBeenEdited. saveChangesAndQuit remembers the stored values,
 * writes the new ones, then either calls Api.updateEvent and waits for an EventHasBeenUpdated
 * message, or quits at once for a local draft. The bus handler, registered only between onStart
 * and onStop, restores the remembered values on error or closes with RESULT_OK on success.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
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

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.EventHasBeenUpdated;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.HudAlert;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The event's description and host name. The host edits them; guests, and the host in preview
 * mode, only read them.
 */
public class EditEventDescriptionActivity extends BaseActivity {

    private EditText editDescription, editHostName;
    private View menuNextView;

    /**
     * The live Realm object for the id extra, or null when no event has that id; every write to it
     * runs inside a Realm transaction.
     */
    private Event event;
    /**
     * True only when the event exists, isMyEvent says it belongs to this user, and the preview
     * extra is absent or false; it gates the fields, the Save action and every edit check.
     */
    private boolean canEdit;
    /**
     * The stored values just before the last save, kept so that a failed server update can put
     * them back; they are carried through recreation by onSaveInstanceState.
     */
    private String previousDescription, previousHostName;
    private static final String STATE_PREVIOUS_DESCRIPTION = "state_previous_description";
    private static final String STATE_PREVIOUS_HOST_NAME = "state_previous_host_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The slide transitions are set before super.onCreate and setContentView so they apply to
        // this window; any exception just leaves the default transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));
            } catch (Exception ignored) {
            }
        }

        super.onCreate(savedInstanceState);
        // Restoring these lets a failure message that arrives after a rotation still roll the
        // event back.
        if (savedInstanceState != null) {
            previousDescription = savedInstanceState.getString(STATE_PREVIOUS_DESCRIPTION);
            previousHostName = savedInstanceState.getString(STATE_PREVIOUS_HOST_NAME);
        }
        setContentView(R.layout.activity_edit_event_description);

        Toolbar toolbar = findViewById(R.id.toolbar);
        editDescription = findViewById(R.id.edit_event_description);
        editHostName = findViewById(R.id.edit_host_name);
        hudView = findViewById(R.id.hud);

        Intent intent = getIntent();
        event = Event.findById(intent.getStringExtra("extra_event_id"), getRealm());
        // Example: the host opening their own event normally gets true, and the same host with
        // extra_event_is_preview set to true gets false.
        canEdit = event != null && event.isMyEvent(this) && !intent.getBooleanExtra("extra_event_is_preview", false);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A close icon marks an editing screen and a back arrow marks a read-only one.
            actionBar.setHomeAsUpIndicator(canEdit ? R.drawable.ic_close_black_24dp : R.drawable.ic_arrow_back_black_24dp);
        }

        // With no event both fields stay empty, and canEdit is false, so nothing can be saved.
        if (event != null) {
            editDescription.setText(event.getDescription());
            editHostName.setText(event.getCustomHostName());
        }
        editDescription.setEnabled(canEdit);
        editHostName.setEnabled(canEdit);

        // Both fields share one watcher, so any edit in either one re-checks whether Save should
        // be active.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateMenuNextButton();
            }
        };
        editDescription.addTextChangedListener(watcher);
        editHostName.addTextChangedListener(watcher);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PREVIOUS_DESCRIPTION, previousDescription);
        outState.putString(STATE_PREVIOUS_HOST_NAME, previousHostName);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so the update result is only handled while
        // the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventHasBeenUpdated busMessage) {
        // A message about another event is ignored, and so is one that arrives after the Realm
        // object became invalid, for example when it has been deleted.
        if (busMessage != null && event != null && event.isValid() && event.getId().equals(busMessage.eventId)) {
            if (busMessage.exception != null) {
                // The server did not accept the change, so the local event gets back the values
                // snapshotted in saveChangesAndQuit.
                getRealm().executeTransaction(realm -> {
                    event.setDescription(previousDescription);
                    event.setCustomHostName(previousHostName);
                });
                // The activity stays open after the error so the user can try again.
                AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_updating), false, null);
            } else {
                quitActivity(RESULT_OK);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_option, menu);
        MenuItem item = menu.findItem(R.id.custom_action);
        item.setVisible(canEdit);
        // menuNextView exists only from here on, which is why updateMenuNextButton checks it for
        // null when the watcher fires earlier.
        menuNextView = item.getActionView();
        ((TextView) menuNextView.findViewById(R.id.action_text)).setText(R.string.save);
        menuNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChangesAndQuit();
            }
        });
        // Sets the initial dimmed or active look, since the watcher has not fired yet.
        updateMenuNextButton();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button goes through onBackPressed so unsaved edits still get the discard
            // dialog.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dims the Save action to 30% opacity and makes it unclickable while nothing differs from the
     * stored event.
     */
    private void updateMenuNextButton() {
        boolean edited = dataHasBeenEdited();
        if (menuNextView != null) {
            menuNextView.setAlpha(edited ? 1f : 0.3f);
            menuNextView.setClickable(edited);
            menuNextView.setEnabled(edited);
        }
    }

    /**
     * Blank text stands for no value, so a null stored field and an empty field are the same.
     */
    private static String valueOf(EditText editText) {
        String text = editText.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * When the field is blank, the result is whatever TextUtils.safeNullCheck returns for the
     * stored value. Otherwise any inequality counts as a change: stored "Party" and typed " Party
     * " give no change once trimmed.
     */
    private static boolean differ(String value, String stored) {
        return value == null ? TextUtils.safeNullCheck(stored) : !value.equals(stored);
    }

    /**
     * canEdit is tested first, so a null event is never dereferenced here.
     */
    private boolean dataHasBeenEdited() {
        return canEdit && event.isValid()
                && (differ(valueOf(editDescription), event.getDescription())
                || differ(valueOf(editHostName), event.getCustomHostName()));
    }

    private void saveChangesAndQuit() {
        LayoutUtils.dismissKeyboard(this);

        // When nothing differs or Realm is no longer usable, the screen simply closes as
        // cancelled.
        if (realmIsValid() && dataHasBeenEdited()) {
            AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.saving_changes), true, null);

            // The snapshot must be taken before the transaction below overwrites these fields.
            previousDescription = event.getDescription();
            previousHostName = event.getCustomHostName();
            // Trimmed, with blank text stored as null, matching how dataHasBeenEdited compares.
            final String description = valueOf(editDescription);
            final String hostName = valueOf(editHostName);
            // The local write comes before the API call, which is given only the event id.
            getRealm().executeTransaction(realm -> {
                event.setDescription(description);
                event.setCustomHostName(hostName);
            });

            // A local draft has no server copy to update, so the edit is final once stored.
            if (!event.isLocalDraft()) {
                Api.updateEvent(event.getId(), false, this);
            } else {
                quitActivity(RESULT_OK);
            }
            return;
        }

        quitActivity(RESULT_CANCELED);
    }

    @Override
    public void onBackPressed() {
        if (dataHasBeenEdited()) {
            LayoutUtils.showDiscardChangesDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    quitActivity(RESULT_CANCELED);
                }
            });
        } else {
            quitActivity(RESULT_CANCELED);
        }
    }

    /**
     * This starts without a preview extra and not for a result, so canEdit depends on ownership
     * alone and the caller gets no result code.
     */
    public static void startUsing(Activity activity, String eventId) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, EditEventDescriptionActivity.class);
        intent.putExtra("extra_event_id", eventId);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
