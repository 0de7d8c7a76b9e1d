/*
 * Renders one flyer design. init inflates its layout into this view, binds the inherited text and
 * image fields and sets two asset fonts. The two format overrides then fill the date and location
 * text from the inherited event. formatDate writes one or two date lines, and formatLocation
 * writes the location name and a street, city, state address on separate lines. Each writer hides
 * any line, or the whole location row, that has nothing to show. Every constructor calls init
 * after super, so the views are bound once the object exists.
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

/**
 *************************************
 * Display event details using text in the image
 * Location on 2 lines
 *************************************
 */
public class FlyerDesign10028Stella extends FlyerBase {

    /**
     * Design number returned by getDesignNumber.
     */
    public static final int DESIGN_NUMBER = 10028;

    /**
     * Wraps both location lines. formatLocation uses it without a null check, so the layout needs
     * event_location_row.
     */
    private View eventLocationRow;

    public FlyerDesign10028Stella(Context context) {
        super(context);
        init();
    }

    public FlyerDesign10028Stella(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign10028Stella(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view lets the findViewById calls below find the inflated ids; an id
        // missing from the layout leaves its field null.
        inflater.inflate(R.layout.flyer_design_10028_stella, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        eventLocationRow = findViewById(R.id.event_location_row);

        // Typeface.createFromAsset throws if a font file is not in the assets.
        if (getContext() != null) {
            Typeface boldFont = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/HalisR-Book.otf");
            eventName.setTypeface(boldFont);

            Typeface regularFont = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/HalisR-Light.otf");
            eventDate1.setTypeface(regularFont);
            eventDate2.setTypeface(regularFont);
            eventLocation1.setTypeface(regularFont);
            eventLocation2.setTypeface(regularFont);
        }
    }

    /**
     * Does nothing unless the event and both date views are set. Example with no end: a start of
     * Friday March 3 at 7:30PM gives "Friday, March 3", then the DateUtils suffix, then " 7:30PM"
     * on line one, and line two hides.
     */
    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // Locale.US keeps day and month names in English on any device; no year is shown.
            SimpleDateFormat dateFormat = new SimpleDateFormat("cccc, MMMM d", Locale.US);
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);
            if (event.getStartsAt() != null) {
                eventDate1.setVisibility(VISIBLE);
                if (event.getEndsAt() == null) {
                    // Start datetime but no end datetime
                    String startDateTime = dateFormat.format(event.getStartsAt())
                            + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " "
                            + timeFormat.format(event.getStartsAt());
                    eventDate1.setText(startDateTime);
                    eventDate2.setVisibility(GONE);
                } else {
                    // When DateUtils.sameDay holds, line one has the date and line two a time
                    // range such as "7:30PM - 11:00PM". Otherwise each line carries its own date
                    // and time, and line one ends with the till string.
                    if (DateUtils.sameDay(
                            event.getStartsAt(), event.getEndsAt())) {
                        // Start and end datetime on the same day
                        String startDateTime1 = dateFormat.format(event.getStartsAt())
                                + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                        String startDateTime2 = timeFormat.format(event.getStartsAt())
                                + " - " + timeFormat.format(event.getEndsAt());
                        eventDate1.setText(startDateTime1);
                        eventDate2.setText(startDateTime2);
                    } else {
                        // Start and end datetime on different day
                        String startDateTime1 = dateFormat.format(event.getStartsAt())
                                + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " "
                                + timeFormat.format(event.getStartsAt()) + " "
                                + getContext().getString(R.string.till);
                        String startDateTime2 = dateFormat.format(event.getEndsAt())
                                + DateUtils.getDayOfMonthSuffix(event.getEndsAt()) + " "
                                + timeFormat.format(event.getEndsAt());
                        eventDate1.setText(startDateTime1);
                        eventDate2.setText(startDateTime2);
                    }
                    // Both two-line cases fill line two, so it is shown once after either of them.
                    eventDate2.setVisibility(VISIBLE);
                }
            } else {
                // Without a start both lines hide, even when an end is set.
                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        // Does nothing unless the event and both location lines are set.
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationDisplayName = event.getLocationDisplayName();
            StringBuilder venueAddressStringBuilder = new StringBuilder();
            Location venue = event.getVenue();
            if (venue != null) {
                if (TextUtils.safeNullCheck(venue.getStreet())) {
                    // Street and city are lowercased and followed by ", "; the state keeps its
                    // case.
                    venueAddressStringBuilder.append(venue.getStreet().toLowerCase());
                    venueAddressStringBuilder.append(", ");
                }
                if (TextUtils.safeNullCheck(venue.getCity())) {
                    venueAddressStringBuilder.append(venue.getCity().toLowerCase());
                    venueAddressStringBuilder.append(", ");
                }
                if (TextUtils.safeNullCheck(venue.getState())) {
                    venueAddressStringBuilder.append(venue.getState());
                } else if (venueAddressStringBuilder.length() > 0) {
                    venueAddressStringBuilder.setLength(venueAddressStringBuilder.length() - 2);
                }
            }
            // Empty when there is no venue or no part passes the check, which hides line two.
            String venueAddress = venueAddressStringBuilder.toString();

            if (TextUtils.safeNullCheck(locationDisplayName)) {
                eventLocation1.setText(locationDisplayName.toLowerCase());
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }

            if (TextUtils.safeNullCheck(venueAddress)) {
                eventLocation2.setText(venueAddress);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                eventLocation2.setVisibility(GONE);
            }

            // The row shows if either line has text.
            if (TextUtils.safeNullCheck(locationDisplayName)
                    || TextUtils.safeNullCheck(venueAddress)) {
                eventLocationRow.setVisibility(VISIBLE);
            } else {
                eventLocationRow.setVisibility(GONE);
            }
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    /**
     * Fixed effect key for this design.
     */
    @Override
    public String getCustomImageEffect() {
        return "effect_chrome";
    }
}
