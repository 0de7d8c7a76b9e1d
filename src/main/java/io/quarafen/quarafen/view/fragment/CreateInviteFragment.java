/*
 * Drives the first step of creating an event invite: name, start and end time, timezone, venue and
 * an optional community, prefilled from a draft Event held in Realm and written back to it when
 * the step is validated. onCreateView wires every field, and onStart calls initializeData, which
 * fills the fields once per created view from the event found by eventId. Input reaches the fields
 * startDate, endDate, location, timezone and communityId through picker callbacks, the location
 * search result and text watchers. Each change re-runs the matching validator to recolour that
 * row's check mark and icon, and validateStep copies everything into the event in one Realm
 * transaction.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.snackbar.Snackbar;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.CommunityClickListener;
import io.quarafen.quarafen.interfaces.DesignStepListener;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.SearchLocationActivity;
import io.quarafen.quarafen.view.customview.dialog.TimezoneSelectionDialog;
import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The host activity must implement DesignStepListener. The members activity, getRealm and
 * realmIsValid come from BaseFragment.
 */
public class CreateInviteFragment extends BaseFragment {

    public static final String TAG = "CreateInviteFragment";

    /**
     * Whole rows and sub-rows whose visibility or background colour is switched, as opposed to the
     * fields the user types into or taps.
     */
    private View rootLayout, defaultFocusView, eventEnd, eventTimezone, eventLocation2, nameRow, dateRow, locationRow;
    private EditText editEventName, editEventStartDate, editEventLocation1, editCommunity;
    /**
     * These three only react to clicks and show what a picker or the location search returned, so
     * they are TextViews rather than EditTexts.
     */
    private TextView editEventEndDate, editEventLocation2, editEventTimezone;
    private ImageView eventNameDeleteButton, eventStartDeleteButton, eventEndDeleteButton, eventLocation1DeleteButton,
            eventLocation2DeleteButton, eventNameCheck, eventDateCheck, eventLocationCheck,
            eventNameIcon, eventDateIcon, eventLocationIcon;
    private View communityRow, communityRowDivider;
    private ImageView communityIcon, communityCheck, communityDeleteButton;
    /**
     * location is a Realm Location or null. timezone holds an entry of timezone_key_names, never a
     * display name. The dates stay null until a picker returns one.
     */
    private Location location;
    private String timezone;
    private Date startDate, endDate;
    private String eventId, communityId;
    private Event event;
    private DesignStepListener designStepListener;
    /**
     * locationClicked turns true the first time refreshLocationFields runs and then stops the
     * custom-name field from redirecting to the location search. dataHasBeenInitialized stops
     * initializeData from overwriting edits. The two shouldShow flags remember a picker that threw
     * so onActivityPostResume can open it again.
     */
    private boolean locationClicked = false,
            keyboardListenersAttached = false, dataHasBeenInitialized = false,
            shouldShowDatePicker = false, shouldShowCommunityPicker = false;

    /**
     * Receives the start date picker's result. A null date leaves every field untouched. A real
     * one stores it, then reveals the end date and timezone rows. The end date's delete button is
     * shown only if an end date already exists.
     */
    private ResultCallback<Date, Exception> timePickerCallback = new ResultCallback<Date, Exception>() {
        @Override
        public void done(Date dateTime, Exception e) {
            if (dateTime != null) {
                startDate = dateTime;
                editEventStartDate.setText(DateUtils.formatDateTimeForDisplay(startDate));
                eventStartDeleteButton.setVisibility(View.VISIBLE);
                eventEnd.setVisibility(View.VISIBLE);
                eventEndDeleteButton.setVisibility(endDate != null ? View.VISIBLE : View.GONE);
                eventTimezone.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Stores the picked community only when TextUtils.safeNullCheck accepts its id. The text
     * change then fires the watcher, which runs validateCommunity.
     */
    private CommunityClickListener communityPickerListener = new CommunityClickListener() {
        @Override
        public void onClick(View view, String positionCommunityId, String communityName) {
            if (TextUtils.safeNullCheck(positionCommunityId)) {
                communityId = positionCommunityId;
                editCommunity.setText(communityName);
            }
        }
    };

    /**
     * The id is stored under "extra_event_id", the same key onCreate reads back.
     */
    public static CreateInviteFragment newInstance(String eventId) {
        CreateInviteFragment fragment = new CreateInviteFragment();
        Bundle args = new Bundle();
        args.putString("extra_event_id", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails with a clear message when the activity does not implement
            // DesignStepListener. Every validator and the text watcher call into
            // designStepListener.
            designStepListener = (DesignStepListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement DesignStepListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            // With no arguments, eventId stays null until setEventId supplies one.
            eventId = args.getString("extra_event_id", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_invite, container, false);

        rootLayout = view.findViewById(R.id.root_layout);

        SimpleDraweeView background = view.findViewById(R.id.background);

        // Initialize views
        editEventName = view.findViewById(R.id.edit_event_name);
        editEventLocation1 = view.findViewById(R.id.edit_event_location_1);
        editEventLocation2 = view.findViewById(R.id.edit_event_location_2);
        editEventStartDate = view.findViewById(R.id.edit_event_start);
        editEventEndDate = view.findViewById(R.id.edit_event_end);
        editEventTimezone = view.findViewById(R.id.edit_event_timezone);
        eventNameDeleteButton = view.findViewById(R.id.event_name_delete);
        eventStartDeleteButton = view.findViewById(R.id.event_start_delete);
        eventEndDeleteButton = view.findViewById(R.id.event_end_delete);
        eventLocation1DeleteButton = view.findViewById(R.id.event_location_1_delete);
        eventLocation2DeleteButton = view.findViewById(R.id.event_location_2_delete);

        eventNameCheck = view.findViewById(R.id.event_name_check);
        eventDateCheck = view.findViewById(R.id.event_date_check);
        eventLocationCheck = view.findViewById(R.id.event_location_check);

        eventNameIcon = view.findViewById(R.id.event_name_icon);
        eventDateIcon = view.findViewById(R.id.event_date_icon);
        eventLocationIcon = view.findViewById(R.id.event_location_icon);

        defaultFocusView = view.findViewById(R.id.default_focus_view);
        eventEnd = view.findViewById(R.id.event_end);
        eventTimezone = view.findViewById(R.id.event_timezone);
        eventLocation2 = view.findViewById(R.id.event_location_2);

        nameRow = view.findViewById(R.id.row_name);
        dateRow = view.findViewById(R.id.row_date);
        locationRow = view.findViewById(R.id.row_location);
        communityRow = view.findViewById(R.id.row_community);
        communityRowDivider = view.findViewById(R.id.community_divider);

        editCommunity = view.findViewById(R.id.edit_community);
        communityIcon = view.findViewById(R.id.community_icon);
        communityCheck = view.findViewById(R.id.community_check);
        communityDeleteButton = view.findViewById(R.id.community_delete);

        // A focus point of (0, 0) anchors the background placeholder image at its top-left corner
        // when it is cropped.
        PointF focusPoint = new PointF(0, 0);
        background.getHierarchy().setPlaceholderImageFocusPoint(focusPoint);

        // Set listeners
        editEventName.addTextChangedListener(new MyTextWatcher(editEventName));
        editEventStartDate.addTextChangedListener(new MyTextWatcher(editEventStartDate));
        editEventEndDate.addTextChangedListener(new MyTextWatcher(editEventEndDate));
        editEventLocation1.addTextChangedListener(new MyTextWatcher(editEventLocation1));
        editCommunity.addTextChangedListener(new MyTextWatcher(editCommunity));

        // The name row starts highlighted, matching onResume, which opens the keyboard on the name
        // field.
        highlightRow(nameRow);

        // The street address line stays hidden until refreshLocationFields reveals it.
        eventLocation2.setVisibility(View.GONE);

        // The delete button for the custom venue name is only visible while the field has focus
        // and holds text.
        editEventLocation1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    highlightRow(locationRow);
                    // Until a location flow has run once, focusing the custom-name field sends
                    // focus back to defaultFocusView and opens the location search instead of
                    // typing.
                    if (!locationClicked) {
                        defaultFocusView.requestFocus();
                        editEventLocation2.performClick();
                    }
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

        // Opens the location search, seeded with the current location's name. If that name is
        // empty, the street is used instead, and with no location the query is "".
        editEventLocation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    Mixpanel.getInstance(activity).track("Create invite (1st step) - Clicked on location");
                }
                highlightRow(locationRow);
                String query = "";
                if (location != null) {
                    if (TextUtils.safeNullCheck(location.getName())) {
                        query = location.getName();
                    } else {
                        query = location.getStreet();
                    }
                }
                // A REQUEST_LOCATION result is handled in onActivityResult.
                SearchLocationActivity.startUsingForResult(activity, query, true);
            }
        });

        // The name field has no branch for losing focus, so its delete button stays as the last
        // focus gain or validateEventName left it.
        editEventName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (activity != null) {
                        Mixpanel.getInstance(activity).track("Create invite (1st step) - Clicked on name");
                    }
                    highlightRow(nameRow);
                    if (TextUtils.safeNullCheck(editEventName.getText().toString())) {
                        eventNameDeleteButton.setVisibility(View.VISIBLE);
                    } else {
                        eventNameDeleteButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The isVisible check keeps the picker from opening when the field gains focus while the
        // fragment is not shown.
        editEventStartDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, boolean hasFocus) {
                if (hasFocus && isVisible()) {
                    if (activity != null) {
                        Mixpanel.getInstance(activity).track("Create invite (1st step) - Clicked on start date");
                    }
                    // Moving focus away at once means the field never keeps focus. The next tap on
                    // it fires this listener again and reopens the picker.
                    defaultFocusView.requestFocus();
                    highlightRow(dateRow);
                    // If showing the picker throws, the flag is raised and onActivityPostResume
                    // tries again. A successful show clears any earlier flag.
                    try {
                        LayoutUtils.showDateTimePicker(activity, startDate, timePickerCallback);
                        shouldShowDatePicker = false;
                    } catch (Exception e) {
                        shouldShowDatePicker = true;
                    }
                }
            }
        });

        editEventEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    Mixpanel.getInstance(activity).track("Create invite (1st step) - Clicked on end date");
                }
                highlightRow(dateRow);
                // The picker opens at the existing end date, or one hour after the start, or now.
                // For example, with a start of 18:00 and no end date it opens at 19:00. With no
                // dates at all it opens at the current time.
                Date dateTime = new Date();
                if (endDate == null && startDate != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(startDate);
                    cal.add(Calendar.HOUR, 1);
                    dateTime = cal.getTime();
                } else if (endDate != null) {
                    dateTime = endDate;
                }

                // A chosen end date swaps the placeholder styling (shamrock, 12sp) for the value
                // styling (mine_shaft, 14sp). The end-date delete button reverses this.
                LayoutUtils.showDateTimePicker(activity, dateTime, new ResultCallback<Date, Exception>() {
                    @Override
                    public void done(Date date, Exception e) {
                        if (date != null) {
                            endDate = date;
                            editEventEndDate.setText(DateUtils.formatDateTimeForDisplay(endDate));
                            editEventEndDate.setTextColor(ContextCompat.getColor(activity, R.color.mine_shaft));
                            editEventEndDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            eventEndDeleteButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        editEventTimezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    Mixpanel.getInstance(activity).track("Create invite (1st step) - Clicked on timezone");
                }
                highlightRow(dateRow);
                if (activity != null) {
                    TimezoneSelectionDialog.newInstance(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int index) {
                            // The dialog's index is used in both timezone_display_names and
                            // timezone_key_names, so the two arrays must list the same zones in
                            // the same order.
                            editEventTimezone.setText(getResources().getStringArray(R.array.timezone_display_names)[index]);
                            editEventTimezone.setTextColor(ContextCompat.getColor(activity, R.color.mine_shaft));
                            editEventTimezone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            timezone = getResources().getStringArray(R.array.timezone_key_names)[index];
                        }
                    }).show(activity.getSupportFragmentManager(), "timezonePicker");
                }
            }
        });

        // Works like the start date field: focus is moved away so every tap reopens the picker. If
        // the picker throws, a retry is scheduled through shouldShowCommunityPicker.
        editCommunity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, boolean hasFocus) {
                if (hasFocus) {
                    defaultFocusView.requestFocus();
                    highlightRow(communityRow);
                    try {
                        LayoutUtils.showCommunityPicker(activity, communityPickerListener);
                        shouldShowCommunityPicker = false;
                    } catch (Exception e) {
                        shouldShowCommunityPicker = true;
                    }
                }
            }
        });

        eventNameDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher, and validateEventName then disables the
                // Next button.
                editEventName.setText("");
            }
        });

        eventStartDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the start date is cleared. If an end date remains, validateEventStartDate,
                // run by the watcher, marks the date row red until a start is chosen again.
                startDate = null;
                editEventStartDate.setText("");
                eventStartDeleteButton.setVisibility(View.GONE);
            }
        });

        eventEndDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDate = null;
                // Restores the placeholder label and its smaller shamrock styling, the opposite of
                // what the end date picker's callback applies.
                editEventEndDate.setText(R.string.when_end_label);
                editEventEndDate.setTextColor(ContextCompat.getColor(activity, R.color.shamrock));
                editEventEndDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                eventEndDeleteButton.setVisibility(View.GONE);
            }
        });

        eventLocation1DeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editEventLocation1.setText("");
            }
        });

        eventLocation2DeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // refreshLocationFields then shows the "add street address" prompt and hides this
                // delete button.
                location = null;
                refreshLocationFields();
            }
        });

        communityDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // communityId must be cleared along with the text, because validateStep writes
                // communityId to the event whatever the field shows.
                editCommunity.setText("");
                communityId = null;
                communityDeleteButton.setVisibility(View.GONE);
            }
        });

        // The flags are reset here so that a freshly created view is filled again by
        // initializeData and starts the location flow over. Resetting timezone to null lets
        // initializeData tell whether a matching key was found.
        attachKeyboardListeners();
        dataHasBeenInitialized = false;
        locationClicked = false;
        timezone = null;

        if (activity != null) {
            Mixpanel.getInstance(activity).track("New Invite Viewed");
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Data is loaded in onStart rather than onCreateView, so every start rechecks the
        // community count. The draft's fields are still only copied into the view once.
        initializeData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the name field the keyboard each time the fragment resumes.
        LayoutUtils.showKeyboard(activity, editEventName);
    }

    /**
     * Reopens a picker whose earlier attempt threw, then clears the flag so it opens only once.
     */
    public void onActivityPostResume() {
        if (shouldShowDatePicker) {
            LayoutUtils.showDateTimePicker(activity, startDate, timePickerCallback);
            shouldShowDatePicker = false;
        }

        if (shouldShowCommunityPicker) {
            LayoutUtils.showCommunityPicker(activity, communityPickerListener);
            shouldShowCommunityPicker = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove keyboard listeners
        if (keyboardListenersAttached) {
            // Before API 16 the removal method had the older name removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < 16) {
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
            } else {
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
            }
        }
    }

    /**
     * Guesses whether the soft keyboard is open. It takes the root height minus toolbar, status
     * bar and the visible window frame. With root 1920, toolbar 168, status bar 72 and a 1680
     * frame, the difference is 0, so the keyboard counts as hidden. A 900 frame gives 780 and
     * counts as shown.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (activity != null) {
                int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
                int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);

                Rect r = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                int heightDiff = rootLayout.getRootView().getHeight() - (toolbarHeight + statusBarHeight + r.height());
                if (heightDiff <= 0) {
                    onHideKeyboard();
                } else {
                    onShowKeyboard();
                }
            }
        }
    };

    /**
     * Called from onStart and setEventId. Any exception is printed and swallowed, leaving the
     * fields as they were.
     */
    public void initializeData() {
        try {
            // Show community row if the user has communities
            long numOfCommunities = Community.countAllMine(getRealm());
            if (numOfCommunities > 0) {
                communityRow.setVisibility(View.VISIBLE);
                communityRowDivider.setVisibility(View.VISIBLE);
            } else {
                communityRow.setVisibility(View.GONE);
                communityRowDivider.setVisibility(View.GONE);
            }

            // Find draft event
            event = Event.findById(eventId, getRealm());
            if (event != null) {
                // Fields are copied from the draft only once per created view, so a later onStart
                // does not overwrite what the user has edited.
                if (!dataHasBeenInitialized) {
                    if (TextUtils.safeNullCheck(event.getName())) {
                        editEventName.setText(event.getName());
                    }

                    // The venue is loaded before the custom name is checked. This way
                    // refreshLocationFields sees both and can fill the name from the venue when no
                    // custom name exists.
                    location = event.getVenue();
                    if (TextUtils.safeNullCheck(event.getCustomVenueName())) {
                        editEventLocation1.setText(event.getCustomVenueName());
                    }
                    if (TextUtils.safeNullCheck(event.getCustomVenueName()) || location != null) {
                        refreshLocationFields();
                    }

                    // If either date is set, the end and timezone rows are revealed. A missing
                    // start with an existing end still shows the end row.
                    if (event.getStartsAt() != null || event.getEndsAt() != null) {
                        eventEnd.setVisibility(View.VISIBLE);
                        eventTimezone.setVisibility(View.VISIBLE);

                        if (event.getStartsAt() != null) {
                            startDate = event.getStartsAt();
                            editEventStartDate.setText(DateUtils.formatDateTimeForDisplay(startDate));
                            eventStartDeleteButton.setVisibility(View.VISIBLE);
                        } else {
                            eventStartDeleteButton.setVisibility(View.GONE);
                        }

                        if (event.getEndsAt() != null) {
                            endDate = event.getEndsAt();
                            editEventEndDate.setText(DateUtils.formatDateTimeForDisplay(endDate));
                            editEventEndDate.setTextColor(ContextCompat.getColor(activity, R.color.mine_shaft));
                            editEventEndDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            eventEndDeleteButton.setVisibility(View.VISIBLE);
                        } else {
                            eventEndDeleteButton.setVisibility(View.GONE);
                        }

                        // The end date is only checked when the start passes. Both validators
                        // colour the same check mark, so running the end check after a failed
                        // start would overwrite its red state.
                        if (validateEventStartDate()) {
                            validateEventEndDate();
                        }
                    }

                    // Set timezone
                    String eventTimeZone = event.getTimezone();
                    if (!TextUtils.safeNullCheck(eventTimeZone)) {
                        eventTimeZone = TimeZone.getDefault().getID();
                    }

                    String[] timezoneKeyNames = getResources().getStringArray(R.array.timezone_key_names);
                    String[] timezoneDisplayNames = getResources().getStringArray(R.array.timezone_display_names);
                    if (TextUtils.safeNullCheck(eventTimeZone)) {
                        // Picks the first key equal to the zone id and shows the display name at
                        // the same index.
                        for (int i = 0; i < timezoneKeyNames.length; i++) {
                            if (eventTimeZone.equals(timezoneKeyNames[i])) {
                                timezone = timezoneKeyNames[i];
                                editEventTimezone.setText(timezoneDisplayNames[i]);
                                break;
                            }
                        }
                    }

                    // When no key matched, the third entry of both arrays is used. Both arrays
                    // need at least three entries.
                    if (!TextUtils.safeNullCheck(timezone)) {
                        timezone = timezoneKeyNames[2];
                        editEventTimezone.setText(timezoneDisplayNames[2]);
                    }

                    // The community name is looked up in Realm. If the community is not found,
                    // communityId is still kept while the field stays empty.
                    if (TextUtils.safeNullCheck(event.getCommunityId())) {
                        communityId = event.getCommunityId();
                        Community community = Community.findById(communityId, getRealm());
                        if (community != null) {
                            editCommunity.setText(community.getName());
                        }
                    }

                    dataHasBeenInitialized = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets all four rows to the alabaster background and then marks the given row white. Calling
     * it with communityRow works even when that row is hidden.
     */
    private void highlightRow(View activeRow) {
        int bgColor = ContextCompat.getColor(activity, R.color.alabaster);
        nameRow.setBackgroundColor(bgColor);
        dateRow.setBackgroundColor(bgColor);
        locationRow.setBackgroundColor(bgColor);
        communityRow.setBackgroundColor(bgColor);
        activeRow.setBackgroundColor(Color.WHITE);
    }

    /*************************
     ***** Step Methods ******
     *************************/

    public boolean validateStep() {
        if (activity != null) {
            Mixpanel.getInstance(activity).track("Create invite (1st step) - Clicked next button");
        }

        // The keyboard is dismissed before validation, so a failing step leaves the user looking
        // at the coloured check marks.
        LayoutUtils.dismissKeyboard(activity);

        // Checks run in order and stop at the first failure. validateEventLocation always returns
        // true, so a location never blocks the step, and only a missing name or a bad date pair
        // can.
        if (!realmIsValid() || !validateEventName() || !validateEventStartDate()
                || !validateEventEndDate() || !validateEventLocation()) {
            return false;
        }

        // An exception while saving is printed and, like a missing event, makes the save path
        // return false.
        try {
            // The event may still be null if initializeData failed or ran before eventId was set.
            // In that case it is queried again, and the step fails if no draft exists.
            if (event == null) {
                event = getRealm().where(Event.class).equalTo("id", eventId).findFirst();
            }
            if (event == null) {
                return false;
            }

            // The host is the signed-in user's Realm record. It may be missing, in which case host
            // and state are left as they are.
            final User host = getRealm().where(User.class).equalTo("id", AuthUtils.get(activity).getAuthUserId()).findFirst();
            final String eventName = this.editEventName.getText().toString().trim();
            // An empty custom venue name is stored as null rather than "", so the comparison below
            // and the saved event treat "no name" the same way.
            final String customVenueName;
            if (TextUtils.safeNullCheck(this.editEventLocation1.getText().toString())) {
                customVenueName = this.editEventLocation1.getText().toString();
            } else {
                customVenueName = null;
            }

            // Each clause is true when the new value and the stored one are both null or equal.
            // For example, startDate null with stored null passes, and 18:00 against stored 19:00
            // fails. A null stored name never equals the trimmed text. communityId is not
            // compared, so changing only the community does not stamp the critical-info time.
            boolean nothingHasChanged = eventName.equals(event.getName()) && !(customVenueName == null && event.getCustomVenueName() != null)
                    && !(customVenueName != null && !customVenueName.equals(event.getCustomVenueName()))
                    && !((startDate != null || event.getStartsAt() != null) && (startDate == null || !startDate.equals(event.getStartsAt())))
                    && !((endDate != null || event.getEndsAt() != null) && (endDate == null || !endDate.equals(event.getEndsAt())))
                    && !((location != null || event.getVenue() != null) && (location == null || !location.equals(event.getVenue())))
                    && !((timezone != null || event.getTimezone() != null) && (timezone == null || !timezone.equals(event.getTimezone())));

            // All fields are written in one transaction, so the draft never holds a mix of old and
            // new values.
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    event.setName(eventName);
                    event.setCustomVenueName(customVenueName);
                    event.setStartsAt(startDate);
                    event.setEndsAt(endDate);
                    event.setVenue(location);
                    event.setTimezone(timezone);
                    event.setCommunityId(communityId);
                    // The critical-info timestamp moves only when a compared field differs from
                    // the stored draft.
                    if (!nothingHasChanged) {
                        event.setCriticalInfoUpdatedAt(new Date());
                    }
                    // A found host also resets the event's state to "local_draft" on every
                    // successful save.
                    if (host != null) {
                        event.setHost(host);
                        event.setState("local_draft");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful location search result is handled. Anything that throws is logged,
        // reported and shown to the user in a snackbar.
        if (requestCode == RequestCodes.REQUEST_LOCATION && resultCode == Activity.RESULT_OK) {
            try {
                String locationId = data.getStringExtra("extra_location_id");
                // There are three outcomes. A place id loads the matching Location from Realm, and
                // may leave it null if none is found. The no-address flag clears the location.
                // Anything else puts the custom name into the text field and keeps the current
                // location.
                if (realmIsValid() && locationId != null) {
                    this.location = getRealm().where(Location.class).equalTo("googlePlaceId", locationId).findFirst();
                    if (this.location != null) {
                        // A custom name the user already typed is never replaced by the place's
                        // name.
                        if (TextUtils.safeNullCheck(this.location.getName()) && !TextUtils.safeNullCheck(this.editEventLocation1.getText().toString())) {
                            this.editEventLocation1.setText(this.location.getName());
                        }
                    }
                } else if (data.getBooleanExtra("extra_location_no_address", false)) {
                    location = null;
                } else {
                    editEventLocation1.setText(data.getStringExtra("extra_location_custom_name"));
                }

                // Refreshing in every branch reveals the street address line and updates the
                // location check mark, even when no place was found.
                refreshLocationFields();
            } catch (Exception e) {
                e.printStackTrace();
                CrashReport.logException(e);
                Snackbar.make(editEventLocation1, getString(R.string.get_location_error), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        }
    }

    /**
     * The first call switches the custom-name hint and reveals the street address line. Later
     * calls skip this, and locationClicked keeps the name field from redirecting to the search
     * again.
     */
    private void refreshLocationFields() {
        if (!locationClicked) {
            locationClicked = true;
            editEventLocation1.setHint(R.string.custom_location_label);
            eventLocation2.setVisibility(View.VISIBLE);
        }

        if (location != null) {
            editEventLocation2.setText(location.getSimplifiedAddress());
            editEventLocation2.setTextColor(ContextCompat.getColor(activity, R.color.mine_shaft));
            editEventLocation2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            eventLocation2DeleteButton.setVisibility(View.VISIBLE);

            // Fills the custom name from the place only when the field is empty and the place has
            // a name.
            if (!TextUtils.safeNullCheck(editEventLocation1.getText().toString()) && TextUtils.safeNullCheck(location.getName())) {
                editEventLocation1.setText(location.getName());
            }
        } else {
            editEventLocation2.setText(R.string.add_street_address);
            editEventLocation2.setTextColor(ContextCompat.getColor(activity, R.color.shamrock));
            editEventLocation2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            eventLocation2DeleteButton.setVisibility(View.GONE);
        }

        validateEventLocation();
    }

    /*********************************
     ***** Validation functions ******
     *********************************/

    private boolean validateEventName() {
        // A name of only spaces counts as empty. This is the only validator that enables or
        // disables the host's Next button.
        if (editEventName.getText().toString().trim().isEmpty()) {
            eventNameCheck.setColorFilter(ContextCompat.getColor(activity, R.color.radical_red));
            eventNameCheck.setAlpha(0.5f);
            eventNameIcon.setColorFilter(ContextCompat.getColor(activity, R.color.gray_chateau));
            eventNameDeleteButton.setVisibility(View.GONE);
            designStepListener.setNextEnabled(false);
            return false;
        }

        eventNameCheck.setColorFilter(ContextCompat.getColor(activity, R.color.mine_shaft));
        eventNameCheck.setAlpha(1f);
        eventNameIcon.setColorFilter(ContextCompat.getColor(activity, R.color.mine_shaft));
        eventNameDeleteButton.setVisibility(View.VISIBLE);
        designStepListener.setNextEnabled(true);
        return true;
    }

    private boolean validateEventStartDate() {
        // Only an end date without a start counts as invalid. A missing start on its own gives the
        // neutral bombay colour.
        if (startDate == null && endDate != null) {
            eventDateCheck.setColorFilter(ContextCompat.getColor(activity, R.color.radical_red));
            eventDateCheck.setAlpha(0.5f);
            eventDateIcon.setColorFilter(ContextCompat.getColor(activity, R.color.gray_chateau));
            return false;
        }

        if (startDate == null) {
            eventDateCheck.setColorFilter(ContextCompat.getColor(activity, R.color.bombay));
            eventDateCheck.setAlpha(1f);
            eventDateIcon.setColorFilter(ContextCompat.getColor(activity, R.color.gray_chateau));
        } else {
            eventDateCheck.setColorFilter(ContextCompat.getColor(activity, R.color.mine_shaft));
            eventDateCheck.setAlpha(1f);
            eventDateIcon.setColorFilter(ContextCompat.getColor(activity, R.color.mine_shaft));
        }
        return true;
    }

    private boolean validateEventEndDate() {
        // The end must be strictly after the start. With start and end both at 10:00 the row turns
        // red, and 10:01 passes.
        if (endDate != null && (startDate == null || endDate.before(startDate) || endDate.equals(startDate))) {
            eventDateCheck.setColorFilter(ContextCompat.getColor(activity, R.color.radical_red));
            eventDateCheck.setAlpha(0.5f);
            eventDateIcon.setColorFilter(ContextCompat.getColor(activity, R.color.gray_chateau));
            return false;
        }

        if (startDate == null && endDate == null) {
            eventDateCheck.setColorFilter(ContextCompat.getColor(activity, R.color.bombay));
            eventDateCheck.setAlpha(1f);
            eventDateIcon.setColorFilter(ContextCompat.getColor(activity, R.color.gray_chateau));
        } else {
            eventDateCheck.setColorFilter(ContextCompat.getColor(activity, R.color.mine_shaft));
            eventDateCheck.setAlpha(1f);
            eventDateIcon.setColorFilter(ContextCompat.getColor(activity, R.color.mine_shaft));
        }
        return true;
    }

    private boolean validateEventLocation() {
        // Any custom name or any picked location marks the row complete. The result is always
        // true, so it only changes colours.
        if (TextUtils.safeNullCheck(editEventLocation1.getText().toString()) || location != null) {
            eventLocationCheck.setColorFilter(ContextCompat.getColor(activity, R.color.mine_shaft));
            eventLocationCheck.setAlpha(1f);
            eventLocationIcon.setColorFilter(ContextCompat.getColor(activity, R.color.mine_shaft));
        } else {
            eventLocationCheck.setColorFilter(ContextCompat.getColor(activity, R.color.bombay));
            eventLocationCheck.setAlpha(1f);
            eventLocationIcon.setColorFilter(ContextCompat.getColor(activity, R.color.gray_chateau));
        }
        return true;
    }

    private void validateEventCustomLocation() {
        // Unlike validateEventLocation, this check trims the text, so a name of only spaces hides
        // the delete button.
        if (editEventLocation1.getText().toString().trim().isEmpty()) {
            eventLocation1DeleteButton.setVisibility(View.GONE);
        } else {
            eventLocation1DeleteButton.setVisibility(View.VISIBLE);
        }
        validateEventLocation();
    }

    private void validateCommunity() {
        // The delete button follows the text. Clearing the field through any path therefore hides
        // it.
        if (TextUtils.safeNullCheck(editCommunity.getText().toString())) {
            communityCheck.setColorFilter(ContextCompat.getColor(activity, R.color.mine_shaft));
            communityCheck.setAlpha(1f);
            communityIcon.setColorFilter(ContextCompat.getColor(activity, R.color.mine_shaft));
            communityDeleteButton.setVisibility(View.VISIBLE);
        } else {
            communityCheck.setColorFilter(ContextCompat.getColor(activity, R.color.bombay));
            communityCheck.setAlpha(1f);
            communityIcon.setColorFilter(ContextCompat.getColor(activity, R.color.gray_chateau));
            communityDeleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Changing the id reloads the fields. Because of dataHasBeenInitialized, they are only
     * refilled if this view has not been filled before.
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
        initializeData();
    }

    private void onShowKeyboard() {
        // Scrolls the root so the bottom fields stay above the keyboard.
        rootLayout.scrollTo(0, rootLayout.getBottom());
    }

    private void onHideKeyboard() {
    }

    protected void attachKeyboardListeners() {
        // The flag keeps the listener from being added twice and lets onDestroy remove it only
        // when it was added.
        if (keyboardListenersAttached) {
            return;
        }

        if (rootLayout != null) {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
            keyboardListenersAttached = true;
        }
    }

    /**
     * A single watcher class serves every field. It dispatches on the id of the view it was built
     * with.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Ids that are not listed here, such as edit_event_location_2, match no case, so those
            // views are never validated by this watcher.
            switch (view.getId()) {
                case R.id.edit_event_name:
                    validateEventName();
                    break;
                case R.id.edit_event_start:
                    validateEventStartDate();
                    break;
                case R.id.edit_event_end:
                    validateEventEndDate();
                    break;
                case R.id.edit_event_location_1:
                    validateEventCustomLocation();
                    break;
                case R.id.edit_community:
                    validateCommunity();
                    break;
            }

            // Every edit of any watched field, including the ones made by code, tells the host to
            // regenerate thumbnails.
            designStepListener.shouldGenerateThumbnails(true);
        }
    }
}
