/*
 * Shows six on/off event options as switches and handles them as one boolean array in a fixed
 * order shared by switches, storedPreferences, checkedPreferences and setPreferences. Comparing
 * the stored array with the checked one decides whether Save is active, whether back asks to
 * discard, and whether saving does anything. On save the stored array is kept in
 * previousPreferences, the checked one is written to Realm, and the change is sent with
 * Api.updateEvent only when the event is neither being created nor a local draft. The
 * EventHasBeenUpdated handler, registered between onStart and onStop, restores the kept array on
 * error or closes on success.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.EventHasBeenUpdated;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.view.customview.HudAlert;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The event's guest-facing options: visible guest list, guest chat, guest and child counts, photo
 * requests and reminders. While the event is being created it is not on the server yet, so the
 * options are only stored locally and sent with the event.
 */
public class EditEventSettingsActivity extends BaseActivity {

    /**
     * Six switches, one per option, always handled in the order returned by switches().
     */
    private SwitchCompat switchGuestList, switchGuestChat, switchGuestCount, switchChildCount,
            switchRequestMedia, switchReminders;
    private View menuNextView;

    private Event event;
    /**
     * isCreatingEvent comes from the intent and both widens canEdit and skips the server call when
     * saving.
     */
    private boolean canEdit, isCreatingEvent;
    /**
     * The stored values, in switches() order, captured just before the last save so the bus
     * handler can put them back after a failure.
     */
    private boolean[] previousPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate and setContentView; a failure just leaves the default
        // transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));
            } catch (Exception ignored) {
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        switchGuestList = findViewById(R.id.switch_guest_list);
        switchGuestChat = findViewById(R.id.switch_guest_chat);
        switchGuestCount = findViewById(R.id.switch_guest_count);
        switchChildCount = findViewById(R.id.switch_child_count);
        switchRequestMedia = findViewById(R.id.switch_request_media);
        switchReminders = findViewById(R.id.switch_reminders);
        hudView = findViewById(R.id.hud);

        Intent intent = getIntent();
        event = Event.findById(intent.getStringExtra(Event.EXTRA_EVENT_ID), getRealm());
        isCreatingEvent = intent.getBooleanExtra(Event.EXTRA_IS_CREATING_EVENT, false);
        // An event still being created has no host yet, so isMyEvent can't tell it is ours.
        canEdit = event != null && !intent.getBooleanExtra(Event.EXTRA_EVENT_IS_PREVIEW, false)
                && (isCreatingEvent || event.isMyEvent(this));

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A close icon marks an editable screen and a back arrow marks a read-only one.
            actionBar.setHomeAsUpIndicator(canEdit ? R.drawable.ic_close_black_24dp : R.drawable.ic_arrow_back_black_24dp);
        }

        // The switches are set before the listener is attached below, so loading the stored values
        // does not trigger updateMenuNextButton.
        if (event != null) {
            switchGuestList.setChecked(event.isGuestListEnabled());
            switchGuestChat.setChecked(event.isGuestChatEnabled());
            switchGuestCount.setChecked(event.isGuestCountEnabled());
            switchChildCount.setChecked(event.isChildCountEnabled());
            switchRequestMedia.setChecked(event.isRequestMediaEnabled());
            switchReminders.setChecked(event.isRemindersEnabled());
        }

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateMenuNextButton();
            }
        };
        // Disabled switches also show a read-only screen; the listener re-checks Save on every
        // toggle.
        for (SwitchCompat view : switches()) {
            view.setEnabled(canEdit);
            view.setOnCheckedChangeListener(listener);
        }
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
        // Results for other events, or arriving after the Realm object became invalid, are
        // ignored.
        if (busMessage != null && event != null && event.isValid() && event.getId().equals(busMessage.eventId)) {
            if (busMessage.exception != null) {
                // Writes back the array captured in saveChangesAndQuit, since the server did not
                // accept the new values.
                getRealm().executeTransaction(realm -> setPreferences(previousPreferences));
                // The screen stays open with the error so the user can retry.
                AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_updating), false, null);
            } else {
                quitActivity(RESULT_OK);
            }
        }
    }

    private SwitchCompat[] switches() {
        // The order is that of Event.setPreferences' parameters.
        return new SwitchCompat[]{switchGuestList, switchGuestChat, switchGuestCount, switchChildCount,
                switchRequestMedia, switchReminders};
    }

    /**
     * Index 0 is the guest list, 1 guest chat, 2 guest count, 3 child count, 4 media requests and
     * 5 reminders, matching switches().
     */
    private boolean[] storedPreferences() {
        return new boolean[]{event.isGuestListEnabled(), event.isGuestChatEnabled(), event.isGuestCountEnabled(),
                event.isChildCountEnabled(), event.isRequestMediaEnabled(), event.isRemindersEnabled()};
    }

    /**
     * Reads the switches in the same order, so this array lines up index by index with
     * storedPreferences.
     */
    private boolean[] checkedPreferences() {
        SwitchCompat[] views = switches();
        boolean[] values = new boolean[views.length];
        for (int i = 0; i < views.length; i++) {
            values[i] = views[i].isChecked();
        }
        return values;
    }

    /**
     * Expects at least six values and passes indexes 0 to 5 positionally, so the array order must
     * match the parameter order.
     */
    private void setPreferences(boolean[] values) {
        event.setPreferences(values[0], values[1], values[2], values[3], values[4], values[5]);
    }

    /**
     * canEdit is tested first, so a null event is never reached. Example: flipping only guest chat
     * from on to off makes the arrays differ at index 1, which counts as edited.
     */
    private boolean dataHasBeenEdited() {
        return canEdit && event.isValid()
                && !Arrays.equals(storedPreferences(), checkedPreferences());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_option, menu);
        MenuItem item = menu.findItem(R.id.custom_action);
        // The Save action is hidden entirely when the options are read-only.
        item.setVisible(canEdit);
        menuNextView = item.getActionView();
        ((TextView) menuNextView.findViewById(R.id.action_text)).setText(R.string.save);
        menuNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChangesAndQuit();
            }
        });
        // Gives the action its initial state, since no switch has changed yet.
        updateMenuNextButton();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button reuses the back logic so unsaved toggles still get the discard dialog.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dims the action to 30% opacity and makes it unclickable while the switches match the stored
     * event.
     */
    private void updateMenuNextButton() {
        boolean edited = dataHasBeenEdited();
        if (menuNextView != null) {
            menuNextView.setAlpha(edited ? 1f : 0.3f);
            menuNextView.setClickable(edited);
            menuNextView.setEnabled(edited);
        }
    }

    private void saveChangesAndQuit() {
        // With nothing changed or Realm unusable, the screen closes as cancelled.
        if (realmIsValid() && dataHasBeenEdited()) {
            // Taken before the write below, which would otherwise overwrite these values.
            previousPreferences = storedPreferences();
            final boolean[] values = checkedPreferences();
            getRealm().executeTransaction(realm -> setPreferences(values));

            // Only the server path shows the loading message, because the other path closes
            // immediately after the local write.
            if (!isCreatingEvent && !event.isLocalDraft()) {
                AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.saving_changes), true, null);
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
        // A discard dialog appears only when a switch differs; its confirm button closes as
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
     * The three arguments become the id, preview and creating extras that onCreate reads to find
     * the event and decide canEdit.
     */
    public static void startUsing(Activity activity, String eventId, boolean isPreview, boolean isCreatingEvent) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, EditEventSettingsActivity.class);
        intent.putExtra(Event.EXTRA_EVENT_ID, eventId);
        intent.putExtra(Event.EXTRA_EVENT_IS_PREVIEW, isPreview);
        intent.putExtra(Event.EXTRA_IS_CREATING_EVENT, isCreatingEvent);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
