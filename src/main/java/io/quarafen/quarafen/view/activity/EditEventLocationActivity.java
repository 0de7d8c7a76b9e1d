/*
 * Lets the owner of an event edit its location as a free-text custom name plus a venue picked on a
 * separate search screen, and shows that venue on a map. onCreate loads the event from Realm by
 * the id in the intent and fillInDetails fills the fields. Picking an address returns through
 * onActivityResult into the location field, and every edit re-runs dataHasBeenEdited to enable or
 * dim the save action. Saving writes to Realm, remembers the old values and pushes to the server.
 * onMessageEvent then either closes the screen or rolls back to the remembered values.
 */
package io.quarafen.quarafen.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.EventHasBeenUpdated;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.realm.Realm;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditEventLocationActivity extends BaseActivity implements OnMapReadyCallback {

    private ActionBar actionBar;
    private View menuNextView;

    /**
     * Managed Realm object found in onCreate; stays null when no event matches the intent id, and
     * every later use checks for that.
     */
    private Event event;
    /**
     * The venue currently chosen on screen, kept apart from event.getVenue() until save; null
     * means no street address is set.
     */
    private Location location;
    /**
     * Together with previousCustomLocation, holds what the event had before the last save so a
     * failed server update can be rolled back.
     */
    private Location previousLocation;
    private String previousCustomLocation;
    private static final String STATE_PREVIOUS_CUSTOM_LOCATION = "state_previous_custom_location";
    /**
     * Only the place id is saved, and onCreate rebuilds previousLocation by querying googlePlaceId
     * with it.
     */
    private static final String STATE_PREVIOUS_PLACE_ID = "state_previous_place_id";

    private boolean locationClicked = false;     //Whether the location fields have been opened for editing
    /**
     * Set from an intent extra; true makes the screen read-only, the same as viewing someone
     * else's event.
     */
    private boolean isPreview = false;

    private View location2Box;
    private View defaultFocusView;
    private View eventLocation1DeleteButton;
    private View eventLocation2DeleteButton;
    private EditText editEventLocation1;
    private TextView editEventLocation2;
    /**
     * mapView holds the map and is shown only with coordinates; noMapView is a placeholder shown
     * only in read-only mode.
     */
    private View mapView;
    private GoogleMap map;
    private View noMapView;

    private View editFields;
    private HudAlert hudView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Transitions are set before super.onCreate, and any exception is swallowed so the screen
        // still opens with the default animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = getWindow();
                window.setEnterTransition(new Slide(Gravity.END));
                window.setReturnTransition(new Slide(Gravity.END));
            } catch (Exception ex) {
            }
        }
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            previousCustomLocation = savedInstanceState.getString(STATE_PREVIOUS_CUSTOM_LOCATION);
            String placeId = savedInstanceState.getString(STATE_PREVIOUS_PLACE_ID);
            // If no Location has the saved place id, findFirst yields null, and a rollback would
            // then clear the venue.
            previousLocation = placeId != null ? getRealm().where(Location.class).equalTo("googlePlaceId", placeId).findFirst() : null;
        }
        setContentView(R.layout.activity_edit_event_location);

        Toolbar toolbar = findViewById(R.id.toolbar);

        editEventLocation1 = findViewById(R.id.location_1_text);
        editEventLocation2 = findViewById(R.id.location_2_text);
        eventLocation1DeleteButton = findViewById(R.id.location_1_clear);
        eventLocation2DeleteButton = findViewById(R.id.location_2_clear);
        location2Box = findViewById(R.id.location_2_box);
        defaultFocusView = findViewById(R.id.default_focus_view);
        editFields = findViewById(R.id.edit_fields);
        mapView = findViewById(R.id.map_view);
        noMapView = findViewById(R.id.no_map_view);
        hudView = findViewById(R.id.hud);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady; until then map is null and
        // displayLocationOnMap only hides the map view.
        mapFragment.getMapAsync(this);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        editEventLocation1.addTextChangedListener(new MyTextWatcher(editEventLocation1));

        Intent intent = getIntent();
        String extraEventId = intent.getStringExtra("extra_event_id");
        isPreview = intent.getBooleanExtra("extra_event_is_preview", false);
        // A missing extra is passed as an empty string so equalTo gets a non-null argument; with
        // no match, event stays null and the fields stay unfilled.
        event = getRealm().where(Event.class).equalTo("id", extraEventId == null ? "" : extraEventId).findFirst();

        fillInDetails();
    }

    @Override
    protected void onStart() {
        // The activity listens for update results from onStart until onDestroy.
        super.onStart();
        // onStart runs each time the screen becomes visible, and EventBus refuses a second
        // registration of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here rather than in onStop keeps update results flowing while the screen
        // is in the background.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PREVIOUS_CUSTOM_LOCATION, previousCustomLocation);
        outState.putString(STATE_PREVIOUS_PLACE_ID, previousLocation != null ? previousLocation.getGooglePlaceId() : null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventHasBeenUpdated busMessage) {

        // Results for other events are ignored; only the event shown here is handled.
        if (busMessage != null && busMessage.eventId != null && event != null && busMessage.eventId.equals(event.getId())) {

            //If exception had occured then revert changes and pop message to screen
            if (busMessage.exception != null) {

                // Restores the values captured in saveChangesAndQuit; the screen stays open with
                // the error HUD so the user can retry.
                if (realmIsValid()) {
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            event.setCustomVenueName(previousCustomLocation);
                            event.setVenue(previousLocation);
                        }
                    });
                }

                AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_updating_location), false, null);

            } else {
                //Exit screen
                quitActivity(RESULT_OK);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // Covers the case where the map becomes ready after fillInDetails already ran.
        displayLocationOnMap();
    }

    private void fillInDetails() {

        // Moves focus to a neutral view so the custom name field does not grab focus and trigger
        // its listener at start.
        defaultFocusView.requestFocus();
        location2Box.setVisibility(View.GONE);      //Hide location 2 box

        editEventLocation1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Before the fields are opened, focusing the custom name field instead sends
                    // focus away and opens the address search through the second field's click
                    // listener.
                    if (!locationClicked) {
                        defaultFocusView.requestFocus();
                        editEventLocation2.performClick();
                    }

                    // safeNullCheck is used throughout as a has-content test, so the clear button
                    // appears only when the field has text.
                    if (TextUtils.safeNullCheck(editEventLocation1.getText().toString())) {
                        eventLocation1DeleteButton.setVisibility(View.VISIBLE);
                    } else {
                        eventLocation1DeleteButton.setVisibility(View.GONE);
                    }
                } else {
                    eventLocation1DeleteButton.setVisibility(View.GONE);
                }
            }
        });

        editEventLocation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String existingValue = "";
                if (location != null) {
                    // Prefills the search with the venue name if it has one, otherwise with its
                    // street.
                    existingValue = TextUtils.safeNullCheck(location.getName()) ? location.getName() : location.getStreet();
                }
                SearchLocationActivity.startUsingForResult(EditEventLocationActivity.this, existingValue, true);
            }
        });

        eventLocation1DeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires MyTextWatcher, which hides this button and refreshes the save
                // action.
                editEventLocation1.setText("");
            }
        });

        eventLocation2DeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops only the venue; the custom name text is kept.
                location = null;
                refreshLocationFields();
                displayLocationOnMap();
                updateMenuNextButton();
            }
        });

        // isValid guards against a Realm object deleted since it was loaded.
        if (event != null && event.isValid()) {
            //Fill in location
            location = event.getVenue();
            // Once the event has a venue or a custom name, both fields open right away and
            // locationClicked skips the focus redirect.
            if (location != null || TextUtils.safeNullCheck(event.getCustomVenueName())) {
                locationClicked = true;
                editEventLocation1.setHint(R.string.custom_location_label);
                location2Box.setVisibility(View.VISIBLE);
            }

            if (location != null) {
                editEventLocation2.setText(location.getFormattedAddress());
                editEventLocation2.setTextColor(ContextCompat.getColor(this, R.color.bombay));
                editEventLocation2.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                eventLocation2DeleteButton.setVisibility(View.VISIBLE);

                // The venue name is written first, so a custom name set further down overwrites it
                // and wins.
                if (TextUtils.safeNullCheck(location.getName())) {
                    editEventLocation1.setText(location.getName());
                }

            } else {
                editEventLocation2.setText(R.string.add_street_address);
                editEventLocation2.setTextColor(ContextCompat.getColor(this, R.color.shamrock));
                editEventLocation2.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                eventLocation2DeleteButton.setVisibility(View.GONE);
            }

            if (TextUtils.safeNullCheck(event.getCustomVenueName())) {
                editEventLocation1.setText(event.getCustomVenueName());
            }

            //Preview mode or not the owner: read-only
            if (isPreview || !event.isMyEvent(this)) {

                editFields.setVisibility(View.GONE);

                if (actionBar != null) {
                    actionBar.setTitle(R.string.location);
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
                }
            } else {
                editFields.setVisibility(View.VISIBLE);
            }

            displayLocationOnMap();
        }
    }

    /**
     * Keeps the watched view so afterTextChanged can switch on its id; only the custom name field
     * is handled.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;
        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {

            switch (view.getId()) {
                case R.id.location_1_text:
                    // Emptiness here is judged on trimmed text, unlike dataHasBeenEdited, which
                    // compares the raw text.
                    if (editEventLocation1.getText().toString().trim().isEmpty()) {
                        eventLocation1DeleteButton.setVisibility(View.GONE);
                    } else {
                        eventLocation1DeleteButton.setVisibility(View.VISIBLE);
                    }
                    // Every keystroke re-evaluates whether there is anything to save.
                    updateMenuNextButton();
                    break;
            }
        }
    }

    /**
     * Applies the current location to the address field; the first call also opens both fields, as
     * fillInDetails does for an existing location.
     */
    private void refreshLocationFields() {
        if (!locationClicked) {
            locationClicked = true;
            editEventLocation1.setHint(R.string.custom_location_label);
            location2Box.setVisibility(View.VISIBLE);
        }
        if (location != null) {

            editEventLocation2.setText(location.getFormattedAddress());
            editEventLocation2.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
            editEventLocation2.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            eventLocation2DeleteButton.setVisibility(View.VISIBLE);

            //Update custom address IF empty and we have a name
            if (!TextUtils.safeNullCheck(editEventLocation1.getText().toString())) {
                if (TextUtils.safeNullCheck(location.getName())) {
                    editEventLocation1.setText(location.getName());
                }
            }

        } else {
            editEventLocation2.setText(R.string.add_street_address);
            editEventLocation2.setTextColor(ContextCompat.getColor(this, R.color.shamrock));
            editEventLocation2.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            // INVISIBLE, not GONE, so the button keeps its layout space after a venue is cleared.
            eventLocation2DeleteButton.setVisibility(View.INVISIBLE);
        }
    }

    private void displayLocationOnMap() {
        // Coordinates of 0,0 count as none; either axis being nonzero is enough, so latitude 0
        // with longitude 12.5 still gets a map.
        if (map != null && location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
            //Got a location to display map for
            mapView.setVisibility(View.VISIBLE);
            LatLng eventLocation = new LatLng(location.getLatitude(), location.getLongitude());
            // Clearing first leaves a single marker when the venue changes.
            map.clear();
            map.addMarker(new MarkerOptions()
                            .position(eventLocation)
                            .title(location.getFormattedAddress()));

            // Move the camera.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(eventLocation, 15);
            // Zoom level 15 is applied together with the marker position in one camera move.
            map.moveCamera(cameraUpdate);
        } else {
            mapView.setVisibility(View.GONE);
            // The placeholder appears only in read-only mode; an editor without a venue sees
            // neither view, and nothing here hides the placeholder again.
            if ((event != null && !event.isMyEvent(this)) || this.isPreview) {
                noMapView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.custom_option, menu);

        MenuItem menuItem = menu.findItem(R.id.custom_action);
        // The save button is a custom action view, so clicks go to its own listener rather than
        // onOptionsItemSelected.
        menuNextView = menuItem.getActionView();
        TextView titleTextView = menuNextView.findViewById(R.id.action_text);
        titleTextView.setText(R.string.save);

        menuNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChangesAndQuit();
            }
        });

        boolean menuItemIsVisible = false;
        // Visible only to the owner outside preview, matching the read-only rule in fillInDetails.
        if (!this.isPreview && event != null && event.isMyEvent(this)) {
            menuItemIsVisible = true;
        }
        menuItem.setVisible(menuItemIsVisible);

        // menuNextView stays null until this method runs, so earlier calls to updateMenuNextButton
        // change nothing and this call sets the first state.
        updateMenuNextButton();

        return true;
    }

    private void updateMenuNextButton() {
        boolean dataHasChanged = dataHasBeenEdited();
        if (menuNextView != null) {
            // Unchanged data dims the button to 30% opacity and disables it.
            menuNextView.setAlpha(dataHasChanged ? 1.0f : 0.3f);
            menuNextView.setClickable(dataHasChanged);
            menuNextView.setEnabled(dataHasChanged);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routes the close icon through onBackPressed so unsaved edits trigger the discard
                // prompt.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void saveChangesAndQuit() {

        LayoutUtils.dismissKeyboard(this);

        // Any failed condition, including having nothing changed, just closes the screen as
        // cancelled.
        if (realmIsValid() && !isPreview && event != null && event.isMyEvent(this) && dataHasBeenEdited()) {
            AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.updating_location), true, null);

            // Captured before the transaction so onMessageEvent can restore them if the server
            // rejects the update.
            previousCustomLocation = event.getCustomVenueName();
            previousLocation = event.getVenue();

            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    //Update event location
                    String customName = editEventLocation1.getText().toString().trim();
                    // The trimmed name is stored, and empty text becomes null rather than an empty
                    // string.
                    event.setCustomVenueName(!TextUtils.safeNullCheck(customName) ? null : customName);
                    // A null location clears the venue.
                    event.setVenue(location);

                    event.setCriticalInfoUpdatedAt(new Date());
                }
            });

            //Push to server
            if (!event.isLocalDraft()) {
                // The HUD stays up until an EventHasBeenUpdated for this event arrives in
                // onMessageEvent; local drafts skip the server and close at once.
                Api.updateEvent(event.getId(), true, this);
            } else {
                //Exit screen
                quitActivity(RESULT_OK);
            }
        } else {
            quitActivity(RESULT_CANCELED);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code REQUEST_LOCATION with RESULT_OK is handled. A cancelled search leaves the fields
        // unchanged.
        if (requestCode == RequestCodes.REQUEST_LOCATION && resultCode == RESULT_OK) {

            try {
                // Any exception in this block is logged and shown as a snackbar, and the save
                // action and map are still refreshed below.
                String locationId = data.getStringExtra("extra_location_id");

                // A place id selects a stored Location; if none matches, location becomes null.
                if (realmIsValid() && locationId != null) {

                    //Got a specific location selected
                    location = getRealm().where(io.quarafen.quarafen.model.Location.class).equalTo("googlePlaceId", locationId).findFirst();

                    if (location != null) {
                        // The venue name fills the custom name field only when that field is
                        // empty.
                        if (TextUtils.safeNullCheck(location.getName()) && !TextUtils.safeNullCheck(editEventLocation1.getText().toString())) {
                            //rather update custom location name
                            editEventLocation1.setText(location.getName());
                        }
                    }
                } else if (data.getBooleanExtra("extra_location_no_address", false)) {
                    // The search reported no address, so the venue is cleared.
                    this.location = null;
                } else {
                    // Neither id nor no-address flag: the returned text becomes the custom name
                    // and the venue is left as it was.
                    editEventLocation1.setText(data.getStringExtra("extra_location_custom_name"));
                }

                //Refresh location 2 text
                refreshLocationFields();

            } catch (Exception ex) {
                ex.printStackTrace();
                CrashReport.logException(ex);
                //Error getting location
                Snackbar.make(editEventLocation1, getString(R.string.get_location_error), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }

            // Runs after the try block, so both the success and the error paths update the save
            // action and map.
            updateMenuNextButton();
            displayLocationOnMap();
        }
    }

    /**
     * Reports an edit when the venue differs from the event's, or when the custom name text
     * differs from what fillInDetails would have shown. Example: stored custom name "Hall" with
     * the field reading "Hall " counts as edited.
     */
    private boolean dataHasBeenEdited() {

        if (event == null) {
            return false;
        }

        String originalEventLocation = "";
        // Same precedence as fillInDetails: the custom name first, then the venue name.
        if (TextUtils.safeNullCheck(event.getCustomVenueName())) {
            originalEventLocation = event.getCustomVenueName();
        } else if (event.getVenue() != null && TextUtils.safeNullCheck(event.getVenue().getName())) {
            originalEventLocation = event.getVenue().getName();
        }
        // A venue change is decided before the text is looked at.
        if ((location == null && event.getVenue() != null) || (location != null && !location.equals(event.getVenue()))) {
            return true;
        }
        // The raw text, untrimmed, is compared with the stored name, or else with the venue name,
        // or with "" when neither passes safeNullCheck. Adding spaces alone counts as an edit.
        return !editEventLocation1.getText().toString().equals(originalEventLocation);
    }

    @Override
    public void onBackPressed() {

        // Leaves without asking when nothing can or need be discarded.
        if (isPreview || event == null || !event.isMyEvent(this) || !dataHasBeenEdited()) {
            quitActivity(RESULT_CANCELED);
            return;
        }

        // Nothing has reached Realm before save, so discarding needs only a cancelled exit.
        LayoutUtils.showDiscardChangesDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                quitActivity(RESULT_CANCELED);
            }
        });
    }
}
