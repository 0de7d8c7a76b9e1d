/*
 * Shows one fixed flyer layout for the inherited event. init inflates the layout into this view,
 * binds the inherited text and image fields, and sets two asset typefaces. formatDate spreads
 * start and end times over two date lines. formatLocation puts the display name on one line and a
 * comma-joined venue address on another, hiding empty lines. Both rely on init's bindings and
 * return early while no event is set.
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

public class FlyerDesign10022Stella extends FlyerBase {
    public static final int DESIGN_NUMBER = 10022;

    /**
     * Contains both location lines; formatLocation toggles it as one unit.
     */
    private View eventLocationRow;

    /**
     * All constructors call init after super, so the views are bound for both code and XML
     * creation.
     */
    public FlyerDesign10022Stella(Context context) {
        super(context);
        init();
    }

    public FlyerDesign10022Stella(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign10022Stella(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the layout to this view has to come before findViewById, which only searches
        // this view's children.
        inflater.inflate(R.layout.flyer_design_10022_stella, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);

        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        eventLocationRow = findViewById(R.id.event_location_row);

        if (getContext() != null) {
            // Bold face for the event name; medium face for the date and location lines.
            Typeface boldFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/HalisR-Bold.otf");
            eventName.setTypeface(boldFont);

            Typeface mediumFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/HalisR-Medium.otf");
            eventDate1.setTypeface(mediumFont);
            eventDate2.setTypeface(mediumFont);
            eventLocation1.setTypeface(mediumFont);
            eventLocation2.setTypeface(mediumFont);
        }
    }

    @Override
    protected void formatDate() {
        // While no event is set, the views keep their earlier content.
        if (event == null) {
            return;
        }

        if (eventDate1 == null || eventDate2 == null) {
            return;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("ccc, MMMM d", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);
        String text1;
        String text2;
        if (event.getStartsAt() != null) {
            eventDate1.setVisibility(VISIBLE);
            if (event.getEndsAt() == null) {
                // With only a start time there is a single line, e.g. "Sat, June 7, 8:00PM", and
                // the second line is hidden.
                text1 = dateFormat.format(event.getStartsAt()) + ", " + timeFormat.format(event.getStartsAt());
                eventDate1.setText(text1);
                eventDate2.setVisibility(GONE);
            } else {
                // Same-day events show the date on line one and "8:00PM - 11:00PM" on line two.
                // Otherwise each line shows a full date and time, with " -" ending line one.
                if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    text1 = dateFormat.format(event.getStartsAt());
                    text2 = timeFormat.format(event.getStartsAt()) + " - " + timeFormat.format(event.getEndsAt());
                } else {
                    text1 = dateFormat.format(event.getStartsAt()) + ", " + timeFormat.format(event.getStartsAt()) + " -";
                    text2 = dateFormat.format(event.getEndsAt()) + ", " + timeFormat.format(event.getEndsAt());
                }

                eventDate1.setText(text1);
                eventDate2.setText(text2);
                eventDate2.setVisibility(VISIBLE);
            }
        } else {
            // No start time hides both lines even if an end time exists.
            eventDate1.setVisibility(GONE);
            eventDate2.setVisibility(GONE);
        }
    }

    @Override
    protected void formatLocation() {
        if (event == null) {
            return;
        }

        if (eventLocation1 == null || eventLocation2 == null) {
            return;
        }

        // Line one is the display name, lowercased when shown; line two joins the venue's parts.
        String text1 = event.getLocationDisplayName();
        StringBuilder sb = new StringBuilder();
        Location venue = event.getVenue();
        if (venue != null) {
            if (TextUtils.safeNullCheck(venue.getStreet())) {
                // The street is added lowercased with no separator. Later parts add ", " only when
                // text precedes them, so no trailing separator is left to trim.
                sb.append(venue.getStreet().toLowerCase());
            }

            if (TextUtils.safeNullCheck(venue.getCity())) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(venue.getCity().toLowerCase());
            }

            if (TextUtils.safeNullCheck(venue.getState())) {
                // City "Austin" and state "TX" with no street give "austin, TX"; the state keeps
                // its case.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(venue.getState());
            }
        }

        String text2 = sb.toString();

        if (TextUtils.safeNullCheck(text1)) {
            eventLocation1.setText(text1.toLowerCase());
            eventLocation1.setVisibility(VISIBLE);
        } else {
            eventLocation1.setVisibility(GONE);
        }

        if (TextUtils.safeNullCheck(text2)) {
            eventLocation2.setText(text2);
            eventLocation2.setVisibility(VISIBLE);
        } else {
            eventLocation2.setVisibility(GONE);
        }

        // The row is hidden only when both lines are empty.
        if (TextUtils.safeNullCheck(text1) || TextUtils.safeNullCheck(text2)) {
            eventLocationRow.setVisibility(VISIBLE);
        } else {
            eventLocationRow.setVisibility(GONE);
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_chrome";
    }
}
