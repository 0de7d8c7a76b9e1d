/*
 * Lets the host rename an event. A blank name is refused, and a valid one is written, with a fresh
 * critical-info timestamp, into the local Realm event before the server is told. Each text change
 * runs validateEventName, which tints the field red when it is blank, and then
 * updateMenuNextButton, which enables Save only for a non-blank name that differs from the stored
 * one. saveChangesAndQuit snapshots the old name, writes the new one, then either calls
 * Api.updateEvent or quits at once for a local draft. The EventHasBeenUpdated handler, registered
 * between onStart and onStop, closes with RESULT_OK or restores the old name and shows an error.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.view.customview.HudAlert;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Renames an event. The name is drawn on the flyer, so the update asks the server for a new flyer
 * too, and the caller re-renders its flyer on RESULT_OK.
 */
public class EditEventNameActivity extends BaseActivity {

    private EditText editEventName;
    private View menuNextView;

    /**
     * Null when the id extra matches no stored event; every check on it tests for null first.
     */
    private Event event;
    /**
     * Survives recreation through onSaveInstanceState, so a failure message after a rotation can
     * still restore the name.
     */
    private String previousName;
    private static final String STATE_PREVIOUS_NAME = "state_previous_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate and setContentView; a failure only leaves the default
        // transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));
            } catch (Exception ignored) {
            }
        }

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            previousName = savedInstanceState.getString(STATE_PREVIOUS_NAME);
        }
        setContentView(R.layout.activity_edit_event_name);

        Toolbar toolbar = findViewById(R.id.toolbar);
        editEventName = findViewById(R.id.edit_event_name);
        hudView = findViewById(R.id.hud);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // There is no read-only mode here, so the icon is always a close icon; ownership is
            // checked only when saving.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        event = Event.findById(getIntent().getStringExtra("extra_event_id"), getRealm());
        if (event != null) {
            editEventName.setText(event.getName());
            // Puts the cursor after the loaded name so typing appends to it.
            editEventName.setSelection(editEventName.length());
        }

        // Validation runs before the button update, so the red tint and the disabled Save appear
        // together for a blank name.
        editEventName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateEventName();
                updateMenuNextButton();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PREVIOUS_NAME, previousName);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventHasBeenUpdated busMessage) {
        // Messages for other events, or arriving after the event object became invalid, are
        // ignored.
        if (busMessage != null && event != null && event.isValid() && event.getId().equals(busMessage.eventId)) {
            if (busMessage.exception != null) {
                // The server kept the old name, so the stored event gets it back too.
                getRealm().executeTransaction(realm -> event.setName(previousName));
                // The screen stays open with the error so the rename can be retried.
                AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_updating), false, null);
            } else {
                quitActivity(RESULT_OK);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_option, menu);
        // The Save action is always visible here; only its enabled state changes.
        menuNextView = menu.findItem(R.id.custom_action).getActionView();
        ((TextView) menuNextView.findViewById(R.id.action_text)).setText(R.string.save);
        menuNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChangesAndQuit();
            }
        });
        // Gives the action its initial state, since the watcher has not fired yet.
        updateMenuNextButton();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button reuses the back logic so the discard dialog still applies.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateMenuNextButton() {
        // Example: stored "Party" and a field holding only spaces count as edited, because the
        // trimmed text "" differs, but the blank check keeps Save disabled.
        boolean enabled = dataHasBeenEdited() && !editEventName.getText().toString().trim().isEmpty();
        if (menuNextView != null) {
            menuNextView.setAlpha(enabled ? 1f : 0.3f);
            menuNextView.setClickable(enabled);
            menuNextView.setEnabled(enabled);
        }
    }

    /**
     * Returns whether the trimmed name is non-blank and, as a side effect, tints the field red or
     * back to the default line color.
     */
    private boolean validateEventName() {
        if (editEventName.getText().toString().trim().isEmpty()) {
            LayoutUtils.tintView(editEventName, Color.RED);
            return false;
        }
        LayoutUtils.tintView(editEventName, getResources().getColor(R.color.edittext_line_color_default));
        return true;
    }

    /**
     * Compares the trimmed text with the stored name, so "Party " against "Party" is no edit; a
     * null stored name counts as edited.
     */
    private boolean dataHasBeenEdited() {
        return event != null && event.isValid()
                && !editEventName.getText().toString().trim().equals(event.getName());
    }

    private void saveChangesAndQuit() {
        LayoutUtils.dismissKeyboard(this);

        // A blank name stops here and leaves the screen open with the red tint, without closing as
        // cancelled.
        if (!validateEventName()) return;

        // Ownership is checked here rather than in onCreate; failing any condition, including no
        // change, closes as cancelled.
        if (realmIsValid() && event != null && event.isValid() && event.isMyEvent(this) && dataHasBeenEdited()) {
            AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.saving_changes), true, null);

            // Kept so that a failed update reported on the bus can put it back.
            previousName = event.getName();
            final String name = editEventName.getText().toString().trim();
            getRealm().executeTransaction(realm -> {
                event.setName(name);
                event.setCriticalInfoUpdatedAt(new Date());
            });

            // A local draft is not on the server yet: it is sent with everything else later.
            if (!event.isLocalDraft()) {
                // The flag is true here, while the description and settings editors pass false.
                Api.updateEvent(event.getId(), true, this);
            } else {
                quitActivity(RESULT_OK);
            }
            return;
        }

        // Reached when nothing changed, the event is missing or invalid, or it is not this user's
        // event.
        quitActivity(RESULT_CANCELED);
    }

    @Override
    public void onBackPressed() {
        // Only unsaved differences trigger the discard dialog, whose confirm button closes as
        // cancelled.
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
     * Unlike the other editors this one is started for a result, so the caller learns whether the
     * name changed.
     */
    public static void startUsingForResult(Activity activity, String eventId) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, EditEventNameActivity.class);
        intent.putExtra("extra_event_id", eventId);
        // REQUEST_EDIT_FLYER is the code under which the caller re-renders the flyer after an edit.
        ActivityCompat.startActivityForResult(activity, intent, RequestCodes.REQUEST_EDIT_FLYER, options.toBundle());
    }
}
