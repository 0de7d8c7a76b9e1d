/*
 * Builds flyer design 56: it inflates its layout into this view, binds the shared FlyerBase fields
 * and sets two asset fonts, one for the name and one for dates and locations. Three overrides then
 * fill the bound views from the event. The name is split and upper-cased. The start and end times
 * become a weekday line and a detail line. The location code decides which line carries the
 * display name or the address. Only the date override changes visibility; the name and location
 * overrides only set text.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign56Blackout extends FlyerBase {

    public static final int DESIGN_NUMBER = 56;

    public FlyerDesign56Blackout(Context context) {
        super(context);
        init();
    }

    public FlyerDesign56Blackout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign56Blackout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated views its children, so findViewById below
        // resolves them.
        inflater.inflate(R.layout.flyer_design_56_blackout, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null) {
            // The name gets one face; the second Typeface is shared by both date lines and both
            // location lines.
            Typeface type = Typeface.createFromAsset(getContext().getAssets(), "fonts/Blackout-Midnight.ttf");
            eventName.setTypeface(type);
            type = Typeface.createFromAsset(getContext().getAssets(), "fonts/Blackout-2am.ttf");
            eventDate1.setTypeface(type);
            eventDate2.setTypeface(type);
            eventLocation1.setTypeface(type);
            eventLocation2.setTypeface(type);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null && eventName != null) {
            String nameText = event.getName();

            // The split result is upper-cased as a whole after splitting, using the default locale
            // of toUpperCase().
            String splitName = TextUtils.splitTextOn2LinesOneThirdTwoThird(nameText, true);
            eventName.setText(splitName.toUpperCase());
        }
    }

    @Override
    protected void formatDate() {
        // Both date lines are required; if either is missing, the method leaves every view as it
        // was.
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // date format
            SimpleDateFormat weekdayDateFormat = new SimpleDateFormat("cccc", Locale.US);
            SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.US);
            SimpleDateFormat shortMonthDayDateFormat = new SimpleDateFormat("MMM d", Locale.US);
            SimpleDateFormat longMonthDayDateFormat = new SimpleDateFormat("MMMM d", Locale.US);
            String dateText;
            String timeText;
            if (event.getStartsAt() != null) {
                if (event.getEndsAt() == null) {
                    // no end time
                    dateText = weekdayDateFormat.format(event.getStartsAt());
                    // No end: the weekday goes on the first line, and the abbreviated month and
                    // day plus the start time go on the second.
                    timeText = shortMonthDayDateFormat.format(event.getStartsAt()) + " "
                            + DateUtils.formatTime(event.getStartsAt());
                } else {
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        // same day
                        dateText = weekdayDateFormat.format(event.getStartsAt());
                        // Same day: the start goes through formatTimeWithoutAmPm and the end
                        // through formatTime, joined by a hyphen with no spaces.
                        timeText = shortMonthDayDateFormat.format(event.getStartsAt()) + " "
                                + DateUtils.formatTimeWithoutAmPm(event.getStartsAt()) + "-"
                                + DateUtils.formatTime(event.getEndsAt());
                    } else {
                        // different day
                        dateText = weekdayDateFormat.format(event.getStartsAt()) + " - " +
                                weekdayDateFormat.format(event.getEndsAt());
                        // On different days, the first line names both weekdays, e.g. "Friday -
                        // Sunday". The second line gives the full start month and day, the "to"
                        // string, then the end's day of month, with its month when that differs.
                        SimpleDateFormat monthKeyFormat = new SimpleDateFormat("yyyyMM", Locale.US);
                        // The yyyyMM key includes the year, so the same month in different years
                        // counts as a different month, and the end keeps its month name.
                        boolean sameMonth = monthKeyFormat.format(event.getStartsAt()).equals(monthKeyFormat.format(event.getEndsAt()));
                        // Example: a start on day 28 and an end on day 30 of the same month give
                        // the start's full month and 28, the to string, then just 30; an end on
                        // day 2 of the next month puts its month name before the 2.
                        timeText = longMonthDayDateFormat.format(event.getStartsAt()) + " "
                                + getContext().getString(R.string.to) + " " + (sameMonth ? dayFormat : longMonthDayDateFormat).format(event.getEndsAt());
                    }
                }
                // Every case with a start time sets and shows both lines.
                eventDate1.setText(dateText);
                eventDate2.setText(timeText);
                eventDate1.setVisibility(VISIBLE);
                eventDate2.setVisibility(VISIBLE);
            } else {
                // Without a start time both lines are hidden, even if an end time exists.
                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            // get data
            String locationName = event.getLocationDisplayName();
            String formattedAddress = event.getFormattedAddress();

            // set location
            if (TextUtils.safeNullCheck(locationName)) {
                eventLocation1.setText(locationName);
                eventLocation2.setText(formattedAddress);
            } else {
                eventLocation1.setText(formattedAddress);
                eventLocation2.setText(null);
            }
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_fade";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
