/*
 * Renders flyer design 61: each constructor inflates this design's layout into the view and binds
 * the inherited FlyerBase view fields to it. The formatting overrides then fill those views from
 * the inherited event. Dates take two lines: a compact numeric date first, then the weekday with
 * times. Location also takes two lines: the display name, then a pipe-separated address. A view
 * whose value is missing is set to GONE rather than left blank.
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

public class FlyerDesign61Marker extends FlyerBase {

    public static final int DESIGN_NUMBER = 61;

    public FlyerDesign61Marker(Context context) {
        super(context);
        init();
    }

    public FlyerDesign61Marker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign61Marker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this after super, so the inherited fields are assigned before any
     * formatting override reads them. Inflating with attachToRoot true adds the layout's tree as
     * children of this view.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_61_marker, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // Typefaces are applied only when a context exists. The first face goes to the name and
        // first date line, the serif face to the second date line and both location lines.
        if (getContext() != null) {
            Typeface rissa = Typeface.createFromAsset(getContext().getAssets(), "fonts/RissaTypeface.otf");
            eventName.setTypeface(rissa);
            eventDate1.setTypeface(rissa);

            Typeface serif = Typeface.createFromAsset(getContext().getAssets(), "fonts/DroidSerif.ttf");
            eventDate2.setTypeface(serif);
            eventLocation1.setTypeface(serif);
            eventLocation2.setTypeface(serif);
        }
    }

    @Override
    protected void formatDate() {
        // Nothing changes unless the event and both date views exist, so the views keep their
        // earlier text and visibility.
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // The date has no zero padding and a two-digit year, so month 3, day 5 of a year
            // ending in 24 prints as 3.5.24. The pattern cccc gives the full weekday name, such as
            // Friday.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("M.d.yy", Locale.US);
            SimpleDateFormat dayFormatter = new SimpleDateFormat("cccc", Locale.US);
            // Without a start time both date lines are hidden, whatever the end time holds.
            if (event.getStartsAt() == null) {
                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            } else { //has a start time
                String dateString1, dateString2;
                if (event.getEndsAt() == null) {
                    dateString1 = dateFormatter.format(event.getStartsAt());
                    dateString2 = dayFormatter.format(event.getStartsAt()) + ", " + DateUtils.formatTime(event.getStartsAt());
                } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    dateString1 = dateFormatter.format(event.getStartsAt());
                    dateString2 = dayFormatter.format(event.getStartsAt()) + ", " + DateUtils.formatTime(event.getStartsAt()) + " - " + DateUtils.formatTime(event.getEndsAt());
                } else {
                    dateString1 = dateFormatter.format(event.getStartsAt()) + " - " + dateFormatter.format(event.getEndsAt());
                    dateString2 = DateUtils.formatTime(event.getStartsAt()) + " - " + DateUtils.formatTime(event.getEndsAt());
                }
                eventDate1.setText(dateString1);
                eventDate2.setText(dateString2);
                eventDate1.setVisibility(VISIBLE);
                eventDate2.setVisibility(VISIBLE);
            }

        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationName = event.getLocationDisplayName();
            // The address parts are joined by a wide pipe separator because they share one line.
            String address = event.getFormattedAddress("    |    ");
            // Each line is handled on its own, so a flyer may show only the name, only the
            // address, both or neither.
            if (TextUtils.safeNullCheck(locationName)) {
                eventLocation1.setText(locationName);
                eventLocation1.setVisibility(VISIBLE);
            } else {
                // Clearing the text as well as hiding the view keeps text from an earlier event
                // out of it.
                eventLocation1.setText(null);
                eventLocation1.setVisibility(GONE);
            }
            if (TextUtils.safeNullCheck(address)) {
                eventLocation2.setText(address);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                eventLocation2.setText(null);
                eventLocation2.setVisibility(GONE);
            }
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_none";
    }
}
