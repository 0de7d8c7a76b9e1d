/*
 * Inflates a flyer layout into this view, binds the inherited FlyerBase view fields to its
 * children, and writes the event's date and location into them. Every constructor runs init after
 * the superclass constructor, so the bound fields exist before formatDate and formatLocation run.
 * formatDate chooses between a single line and two lines by whether an end time is set and whether
 * start and end share a day. formatLocation puts the lowercased display name on one line and a
 * lowercased street, city and state on another, hiding empty lines and the row when both are
 * empty.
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

public class FlyerDesign10018Stella extends FlyerBase {

    /**
     * Returned by getDesignNumber to identify this design.
     */
    public static final int DESIGN_NUMBER = 10018;
    /**
     * Row holding both location lines; only this class looks it up, and formatLocation toggles it.
     */
    private View eventLocationRow;

    public FlyerDesign10018Stella(Context c) {
        super(c);
        init();
    }

    public FlyerDesign10018Stella(Context c, AttributeSet attrs) {
        super(c, attrs);
        init();
    }

    public FlyerDesign10018Stella(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        init();
    }

    private void init() {
        // inflate flyer layout.
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root and attachToRoot true places the layout inside this view for
        // the lookups that follow.
        inflater.inflate(R.layout.flyer_design_10018_stella, this, true);

        // retrieve views.
        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        eventLocationRow = findViewById(R.id.event_location_row);

        // The bold asset font styles the event name; the medium one styles the date and location
        // lines.
        if (getContext() != null) {
            Typeface typefaceBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/HalisR-Bold.otf");
            eventName.setTypeface(typefaceBold);

            Typeface typefaceMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/HalisR-Medium.otf");
            eventDate1.setTypeface(typefaceMedium);
            eventDate2.setTypeface(typefaceMedium);
            eventLocation1.setTypeface(typefaceMedium);
            eventLocation2.setTypeface(typefaceMedium);
        }
    }

    @Override
    protected void formatDate() {
        // Skips all work when the event or either date view is null.
        if (event == null || eventDate1 == null || eventDate2 == null) {
            return;
        }
        // Built per call rather than shared; Locale.US pins English month names and the AM/PM
        // suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("ccc, MMMM d", Locale.US);
        SimpleDateFormat sdtf = new SimpleDateFormat("h:mma", Locale.US);
        String line1, line2;
        if (event.getStartsAt() != null) {
            eventDate1.setVisibility(View.VISIBLE);
            // Without an end, one line shows date and start time, e.g. "Fri, June 7, 8:00PM".
            if (event.getEndsAt() == null) {
                line1 = sdf.format(event.getStartsAt()) + ", " + sdtf.format(event.getStartsAt());
                eventDate1.setText(line1);
                eventDate2.setVisibility(View.GONE);
            } else {
                // Same-day events give a date line and a time-range line, e.g. "Fri, June 7" then
                // "8:00PM - 11:30PM".
                if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    line1 = sdf.format(event.getStartsAt());
                    line2 = sdtf.format(event.getStartsAt()) + " - " + sdtf.format(event.getEndsAt());
                } else {
                    // Events crossing days repeat date and time on both lines, joined by the " -"
                    // ending line one.
                    line1 = sdf.format(event.getStartsAt()) + ", " + sdtf.format(event.getStartsAt()) + " -";
                    line2 = sdf.format(event.getEndsAt()) + ", " + sdtf.format(event.getEndsAt());
                }
                eventDate1.setText(line1);
                eventDate2.setText(line2);
                eventDate2.setVisibility(View.VISIBLE);
            }
        } else {
            // A missing start hides both date lines even when an end is set.
            eventDate1.setVisibility(View.GONE);
            eventDate2.setVisibility(View.GONE);
        }
    }

    @Override
    protected void formatLocation() {
        if (event == null || eventLocation1 == null || eventLocation2 == null) {
            return;
        }
        // Shown lowercased as line one; line two comes from the venue below.
        String line1 = event.getLocationDisplayName();
        StringBuilder sb = new StringBuilder();
        Location venue = event.getVenue();
        if (venue != null) {
            // Street ends with a newline, so the city and state appear beneath it in the same
            // view.
            if (TextUtils.safeNullCheck(venue.getStreet())) {
                sb.append(venue.getStreet().toLowerCase());
                sb.append("\n");
            }
            if (TextUtils.safeNullCheck(venue.getCity())) {
                sb.append(venue.getCity().toLowerCase());
                // Separator only when a state comes next: "Austin" alone stays "austin", "Austin"
                // with "TX" gives "austin, TX".
                if (TextUtils.safeNullCheck(venue.getState())) {
                    sb.append(", ");
                }
            }
            // State text is kept in its original case.
            if (TextUtils.safeNullCheck(venue.getState())) {
                sb.append(venue.getState());
            }
        }
        String line2 = sb.toString();
        if (TextUtils.safeNullCheck(line1)) {
            eventLocation1.setText(line1.toLowerCase());
            eventLocation1.setVisibility(View.VISIBLE);
        } else {
            eventLocation1.setVisibility(View.GONE);
        }
        if (TextUtils.safeNullCheck(line2)) {
            eventLocation2.setText(line2);
            eventLocation2.setVisibility(View.VISIBLE);
        } else {
            eventLocation2.setVisibility(View.GONE);
        }
        // Row hides only when name and address lines are both empty.
        if (TextUtils.safeNullCheck(line1) || TextUtils.safeNullCheck(line2)) {
            eventLocationRow.setVisibility(View.VISIBLE);
        } else {
            eventLocationRow.setVisibility(View.GONE);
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
