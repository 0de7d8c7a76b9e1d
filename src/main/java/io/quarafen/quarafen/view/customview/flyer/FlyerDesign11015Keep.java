/*
 * Formats the current event into a flyer layout that groups its date lines in one row. Each
 * constructor runs init after super to bind the inherited FlyerBase fields plus the date row and
 * to apply one Rokkitt face. The overridden formatters then fill the name, date and location views
 * from the shared event field. Dates use an abbreviated month and an ' @ ' between date and time.
 * A same-day event fits on one line.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign11015Keep extends FlyerBase {

    public static final int DESIGN_NUMBER = 11015;
    /**
     * Container for both date lines; formatDate hides the whole row, not the individual lines,
     * when there is no start time.
     */
    private View eventDateRow;

    public FlyerDesign11015Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11015Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11015Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_11015_keep, this, true);
        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        eventDateRow = findViewById(R.id.event_date_row);

        if (getContext() != null) {
            // One face is used for the name, both date lines and both location lines.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Rokkitt-Regular.otf");
            eventName.setTypeface(tf);
            eventDate1.setTypeface(tf);
            eventDate2.setTypeface(tf);
            eventLocation1.setTypeface(tf);
            eventLocation2.setTypeface(tf);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null && event.getName() != null && eventName != null) {
            // Splitting on single spaces, a name of exactly two words, each longer than one
            // character, is shown on two lines; 'Jazz Night' becomes 'Jazz' over 'Night', while
            // 'DJ X' or 'Late Jazz Night' stay on one line.
            String[] eventNameSplit = event.getName().split(" ");
            if (eventNameSplit.length == 2 && eventNameSplit[0].length() > 1 && eventNameSplit[1].length() > 1) {
                eventName.setText(eventNameSplit[0] + "\n" + eventNameSplit[1]);
            } else {
                eventName.setText(event.getName());
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // Locale.US with 'MMM. d' gives text like 'Mar. 5', and 'h:mma' gives '7:30PM'.
            SimpleDateFormat monthDate = new SimpleDateFormat("MMM. d", Locale.US);
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);

            if (event.getStartsAt() != null) {
                // Showing the row does not set eventDate1 itself visible, and leaves eventDate2's
                // visibility to the branches below.
                eventDateRow.setVisibility(VISIBLE);
                String date1 = "";
                String date2 = "";
                if (event.getEndsAt() == null) {
                    // With no end, one line reads like 'Mar. 5 @ 7:30PM' and the second line is
                    // hidden.
                    date1 = monthDate.format(event.getStartsAt()) + " @ " + timeFormat.format(event.getStartsAt());
                    eventDate1.setText(date1);
                    eventDate2.setVisibility(GONE);
                } else {

                    // Same-day events fit on one line, start time then R.string.till then end
                    // time. Multi-day events split into start and end lines, with the till text
                    // ending the first line.
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        date1 = monthDate.format(event.getStartsAt()) + " @ " + timeFormat.format(event.getStartsAt()) + " " + getResources().getString(R.string.till) + " " + timeFormat.format(event.getEndsAt());
                        eventDate2.setVisibility(GONE);
                    } else {
                        date1 = monthDate.format(event.getStartsAt()) + " @ " + timeFormat.format(event.getStartsAt()) + " " + getResources().getString(R.string.till);
                        date2 = monthDate.format(event.getEndsAt()) + " @ " + timeFormat.format(event.getEndsAt());
                        eventDate2.setText(date2);
                        eventDate2.setVisibility(VISIBLE);
                    }

                    eventDate1.setText(date1);
                }
            } else {
                // Hiding the row covers both date lines at once.
                eventDateRow.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationDisplayName = event.getLocationDisplayName();
            StringBuilder locationBuilder = new StringBuilder();
            Location address = event.getVenue();
            if (address != null) {
                String street = address.getStreet();
                String city = address.getCity();
                String state = address.getState();
                if (TextUtils.safeNullCheck(street)) {
                    locationBuilder.append(street.toLowerCase());
                    locationBuilder.append(", ");
                }
                if (TextUtils.safeNullCheck(city)) {
                    locationBuilder.append(city.toLowerCase());
                    locationBuilder.append(", ");
                }
                if (TextUtils.safeNullCheck(state)) {
                    locationBuilder.append(state);
                } else if (locationBuilder.length() > 0) {
                    locationBuilder.setLength(locationBuilder.length() - 2);
                }
            }

            String fullAddress = locationBuilder.toString();
            // The venue name is lowercased and shown on its own line, independent of whether an
            // address line was built.
            if (TextUtils.safeNullCheck(locationDisplayName)) {
                eventLocation1.setText(locationDisplayName.toLowerCase());
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }
            if (TextUtils.safeNullCheck(fullAddress)) {
                eventLocation2.setText(fullAddress);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                eventLocation2.setVisibility(GONE);
            }
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_chrome";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
