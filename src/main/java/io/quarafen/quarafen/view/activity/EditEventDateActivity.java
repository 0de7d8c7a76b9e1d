/*
 * Lets the user edit an event's start, end and timezone, where the event is loaded from Realm by
 * the id in the intent extra. Picked values are kept in working fields, apart from the Realm
 * object, until saving. dataHasBeenEdited compares those fields with the stored event; the result
 * enables or dims the Save action and decides whether Back asks to discard changes. On save, the
 * old values are snapshotted and the new ones written in a Realm transaction. For a non-draft
 * event the activity then waits for an EventHasBeenUpdated message with this event's id, rolling
 * back on error or closing with RESULT_OK on success.
 */
package io.quarafen.quarafen.view.activity;

import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.EventHasBeenUpdated;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.SocialUtils;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.customview.dialog.TimezoneSelectionDialog;
import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditEventDateActivity extends BaseActivity {

  private EditText editEventStartDate, editEventEndDate, editEventTimezone;
  private ImageView eventStartDeleteButton, eventEndDeleteButton;
  private View menuNextView, addToCalendar, containerView;

  private HudAlert hudView;

  private Event event;
  /**
   * startDate, endDate and timezone are the on-screen working values; the previous* fields hold
   * the stored values captured just before a save, used only to roll back when the update reports
   * an exception.
   */
  private Date startDate, endDate, previousStartDate, previousEndDate;
  private String timezone, previousTimezone;

  /**
   * Maps timezone key to display name; stays null when the two resource arrays differ in length,
   * and then the timezone field is left blank on load.
   */
  private Map<String, String> timezoneList;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Window transitions exist only from API 21, and any failure setting them is ignored, so the
    // screen still opens without the slide.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // slide in from the end edge:
      try {
        getWindow().setEnterTransition(new Slide(Gravity.END));
        getWindow().setReturnTransition(new Slide(Gravity.END));
      } catch (Exception ignored) {
      }
    }

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_edit_event_date);

    Toolbar toolbar = findViewById(R.id.toolbar);
    editEventStartDate = findViewById(R.id.edit_event_start);
    editEventEndDate = findViewById(R.id.edit_event_end);
    eventStartDeleteButton = findViewById(R.id.event_start_delete);
    eventEndDeleteButton = findViewById(R.id.event_end_delete);
    editEventTimezone = findViewById(R.id.edit_event_timezone);
    addToCalendar = findViewById(R.id.event_add_to_calendar_row);
    containerView = findViewById(R.id.container);
    hudView = findViewById(R.id.hud);

    // Watchers are attached before fillInDetails sets the text, so the initial fill also runs
    // validation and updateMenuNextButton; the menu view may not exist yet, which
    // updateMenuNextButton tolerates.
    editEventStartDate.addTextChangedListener(new MyTextWatcher(editEventStartDate));
    editEventEndDate.addTextChangedListener(new MyTextWatcher(editEventEndDate));

    setSupportActionBar(toolbar);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
    }

    String eventId = getIntent().getStringExtra("extra_event_id");

    // A missing extra is queried as an empty id; findFirst can then give null, and every later use
    // checks event for null, leaving the fields empty.
    event = getRealm().where(Event.class).equalTo("id", eventId == null ? "" : eventId).findFirst();

    initTimezones();

    fillInDetails();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registered until onDestroy, so an update result that arrives while the activity is stopped
    // is still delivered here.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  @Override
  protected void onDestroy() {
    // Paired with the isRegistered check in onStart, which runs again after every stop, so the
    // activity is registered once and dropped only here.
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(final EventHasBeenUpdated busMessage) {
    // Messages for other events, or without an id, are ignored.
    if (event != null && busMessage != null && busMessage.eventId != null && busMessage.eventId.equals(event.getId())) {
      if (busMessage.exception != null) {
        // Restores the snapshot so the stored event again matches what was there before the failed
        // save; the working fields still hold the user's picks, so the refresh below re-enables
        // Save for a retry.
        if (realmIsValid()) getRealm().executeTransaction(new Realm.Transaction() {
          @Override
          public void execute(@NonNull Realm realm) {
            event.setStartsAt(previousStartDate);
            event.setEndsAt(previousEndDate);
            event.setTimezone(previousTimezone);
          }
        });
        updateMenuNextButton();

        AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_updating_date), false, null);
      } else {
        quitActivity(RESULT_OK);
      }
    }
  }

  private void initTimezones() {
    String[] timezoneKeyNamesList = getResources().getStringArray(R.array.timezone_key_names);
    String[] timezoneDisplayNamesList = getResources().getStringArray(R.array.timezone_display_names);

    // Keys and display names are paired by index, so the arrays must be the same length and order.
    if (timezoneKeyNamesList.length == timezoneDisplayNamesList.length) {
      timezoneList = new HashMap<>();

      for (int i = 0; i < timezoneKeyNamesList.length; i++) {
        timezoneList.put(timezoneKeyNamesList[i], timezoneDisplayNamesList[i]);
      }
    }
  }

  private void fillInDetails() {

    // isValid guards against a Realm object that has been deleted or whose Realm is closed.
    if (event != null && event.isValid()) {

      if (event.getStartsAt() != null) {
        startDate = event.getStartsAt();
        editEventStartDate.setText(DateUtils.formatDateTimeForDisplay(startDate));
        eventStartDeleteButton.setVisibility(View.VISIBLE);
      }
      if (event.getEndsAt() != null) {
        endDate = event.getEndsAt();
        editEventEndDate.setText(DateUtils.formatDateTimeForDisplay(endDate));
        eventEndDeleteButton.setVisibility(View.VISIBLE);
      }

      if (event.getTimezone() != null) {
        timezone = event.getTimezone();
        if (timezoneList != null) editEventTimezone.setText(timezoneList.get(timezone));
      }
    }

    // Moves focus off the fields so none starts focused; each field's focus listener opens a
    // picker and hands focus straight back here, so tapping the same field again refocuses it and
    // reopens the picker.
    containerView.requestFocus();

    editEventStartDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(final View v, boolean hasFocus) {
        if (hasFocus) {
          containerView.requestFocus();
          // The picker opens at the current start; a null date in the callback leaves the start
          // unchanged.
          LayoutUtils.showDateTimePicker(EditEventDateActivity.this, startDate, new ResultCallback<Date, Exception>() {
            @Override
            public void done(Date date, Exception exception) {
              if (date != null) {
                startDate = date;
                editEventStartDate.setText(DateUtils.formatDateTimeForDisplay(startDate));
                eventStartDeleteButton.setVisibility(View.VISIBLE);
              }
            }
          });
        }
      }
    });

    editEventEndDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(final View v, boolean hasFocus) {
        if (hasFocus) {
          containerView.requestFocus();
          // Picks the picker's initial value: with start 18:00 and no end it opens at 19:00; with
          // an end set it opens there; with neither it opens at the current time.
          Date enddate = new Date();
          if (endDate == null && startDate != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            c.add(Calendar.HOUR, 1);
            enddate = c.getTime();
          } else if (endDate != null) enddate = endDate;

          LayoutUtils.showDateTimePicker(EditEventDateActivity.this, enddate, new ResultCallback<Date, Exception>() {
            @Override
            public void done(Date date, Exception exception) {
              if (date != null) {
                endDate = date;
                editEventEndDate.setText(DateUtils.formatDateTimeForDisplay(endDate));
                eventEndDeleteButton.setVisibility(View.VISIBLE);
              }
            }
          });
        }
      }
    });

    eventStartDeleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startDate = null;
        // Clearing the text fires MyTextWatcher, which revalidates and refreshes the Save state.
        editEventStartDate.setText("");
        eventStartDeleteButton.setVisibility(View.GONE);
      }
    });

    eventEndDeleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        endDate = null;
        editEventEndDate.setText("");
        eventEndDeleteButton.setVisibility(View.GONE);
      }
    });

    editEventTimezone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          containerView.requestFocus();
          TimezoneSelectionDialog.newInstance(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The chosen index is used in both arrays, so the dialog's rows must follow the
              // order of timezone_display_names; the timezone field has no text watcher, hence the
              // direct Save refresh.
              editEventTimezone.setText(getResources().getStringArray(R.array.timezone_display_names)[which]);
              timezone = getResources().getStringArray(R.array.timezone_key_names)[which];
              updateMenuNextButton();
            }
          }).show(getSupportFragmentManager(), "timezonePicker");
        }
      }
    });

    addToCalendar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (event == null) return;
        // Passes the unsaved working values, so the calendar entry matches what is on screen, not
        // what is stored.
        SocialUtils.addEventToCalendar(EditEventDateActivity.this, event.getName(), event.getLocationDisplayName(), startDate, endDate, timezone);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.custom_option, menu);
    MenuItem item = menu.findItem(R.id.custom_action);
    // menuNextView exists only from here on; earlier calls to updateMenuNextButton skip the view.
    menuNextView = item.getActionView();
    TextView menuItemText = menuNextView.findViewById(R.id.action_text);
    menuItemText.setText(R.string.save);
    menuNextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveChangesAndQuit();
      }
    });
    // Sets the initial Save state, dimmed unless the fill already differs from the stored event.
    updateMenuNextButton();
    return true;
  }

  private void updateMenuNextButton() {
    final boolean modified = dataHasBeenEdited();
    if (menuNextView != null) {
      // Unchanged data dims Save to 30% and makes it unclickable.
      menuNextView.setAlpha(modified ? 1f : 0.3f);
      menuNextView.setClickable(modified);
      menuNextView.setEnabled(modified);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void saveChangesAndQuit() {

    // Short-circuits: when the start check fails, the end field is not revalidated or tinted.
    if (!validateEventStartDate() || !validateEventEndDate()) return;

    // When the event is gone, not the user's own, or unchanged, no write happens and the activity
    // closes with RESULT_CANCELED.
    if (realmIsValid() && event != null && event.isValid() && event.isMyEvent(this) && dataHasBeenEdited()) {
      AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.updating_date), true, null);

      // Snapshot taken before the transaction, for the rollback in onMessageEvent.
      previousStartDate = event.getStartsAt();
      previousEndDate = event.getEndsAt();
      previousTimezone = event.getTimezone();

      getRealm().executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(@NonNull Realm realm) {
          event.setStartsAt(startDate);
          event.setEndsAt(endDate);
          event.setTimezone(timezone);
          // Stamps the time of this change of date or timezone.
          event.setCriticalInfoUpdatedAt(new Date());
        }
      });
      // After the write the working values equal the stored ones, so Save is disabled while the
      // update is pending.
      updateMenuNextButton();

      if (!event.isLocalDraft()) {
        // If the event is a local draft it is not yet saved on the API, no need to update it
        Api.updateEvent(event.getId(), true, this);
      } else {
        quitActivity(RESULT_OK);
      }

      // Keeps the activity open for non-drafts until the bus message arrives, instead of falling
      // through to cancel.
      return;
    }

    quitActivity(RESULT_CANCELED);
  }

  private boolean dataHasBeenEdited() {
    if (event == null || !event.isValid()) return false;

    // Each value counts as edited when exactly one side is null or both differ; Date.equals
    // compares milliseconds, so re-picking the same instant is not a change.
    return ((startDate == null && event.getStartsAt() != null) || (startDate != null && !startDate.equals(event.getStartsAt()))
             || (endDate == null && event.getEndsAt() != null) || (endDate != null && !endDate.equals(event.getEndsAt()))
             || (timezone == null && event.getTimezone() != null) || (timezone != null && !timezone.equals(event.getTimezone())));
  }

  @Override
  public void onBackPressed() {
    // Only the owner with unsaved changes is asked to confirm; otherwise Back closes immediately.
    if (event != null && event.isValid() && event.isMyEvent(EditEventDateActivity.this) && dataHasBeenEdited()) {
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

  private boolean validateEventStartDate() {
    // Reads the start field's text rather than startDate; an empty start is an error only when an
    // end is set, e.g. start cleared with end 10:00 turns the field red.
    if (editEventStartDate.getText().toString().trim().isEmpty() && endDate != null) {
      LayoutUtils.tintView(editEventStartDate, Color.RED);
      return false;
    }

    LayoutUtils.tintView(editEventStartDate, getResources().getColor(R.color.edittext_line_color_default));

    return true;
  }

  private boolean validateEventEndDate() {
    // An end needs a start and must be strictly later: start 10:00 with end 10:00 or 09:30 fails;
    // no end always passes.
    if (endDate != null && (startDate == null || endDate.before(startDate) || endDate.equals(startDate))) {
      LayoutUtils.tintView(editEventEndDate, Color.RED);
      return false;
    }

    LayoutUtils.tintView(editEventEndDate, getResources().getColor(R.color.edittext_line_color_default));

    return true;
  }

  /**
   * One watcher class serves both date fields, choosing the validator by the watched view's id.
   */
  private class MyTextWatcher implements TextWatcher {
    private View view;

    private MyTextWatcher(View view) {
      this.view = view;
    }

    public void afterTextChanged(Editable s) {
      switch (view.getId()) {
        case R.id.edit_event_start:
          validateEventStartDate();
          updateMenuNextButton();
          break;
        case R.id.edit_event_end:
          validateEventEndDate();
          updateMenuNextButton();
          break;
      }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  }
}
