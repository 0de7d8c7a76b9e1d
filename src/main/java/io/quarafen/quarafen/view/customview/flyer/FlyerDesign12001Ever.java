/*
 * Builds the flyer for design 12001 by inflating its layout into this FlyerBase subclass and
 * binding the inherited name, date, location and image fields to the inflated views. Every
 * constructor finishes by calling init. The overrides then turn the inherited event into text: a
 * name possibly split onto two lines, a date line plus a time line, and a venue name line plus an
 * address line. Each of these lines is shown or hidden individually.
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

public class FlyerDesign12001Ever extends FlyerBase {
    public static final int DESIGN_NUMBER = 12001;

    public FlyerDesign12001Ever(Context context) {
        super(context);
        init();
    }

    public FlyerDesign12001Ever(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign12001Ever(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Attaching the inflated children to this view is what lets the findViewById lookups succeed.
     * Typefaces are set only when a context is present: one face for the name and another for the
     * four date and location lines.
     */
    private void init() {
        // Inflate the flyer layout into this view
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_12001_ever, this, true);

        fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);

        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null) {
            Typeface fontBold = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/FreightBigProMedium.otf");
            eventName.setTypeface(fontBold);

            Typeface font = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/HurmeGeometricSans-SemiBold.otf");
            eventDate1.setTypeface(font);
            eventDate2.setTypeface(font);
            eventLocation1.setTypeface(font);
            eventLocation2.setTypeface(font);
        }

    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
    @Override
    protected void formatEventName() {
        if (event != null
                && event.getName() != null
                && eventName != null) {
            // Only a name of exactly two space-separated words, each over one character, is broken
            // into two lines. For example, "Jazz Night" becomes two lines, while "A Show" is left
            // unchanged.
            String[] eventNames = event.getName().split(" ");
            if (eventNames.length == 2 && eventNames[0].length() > 1 && eventNames[1].length() > 1) {
                eventName.setText(eventNames[0] + "\n" + eventNames[1]);
            } else {
                eventName.setText(event.getName());
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event == null) {
            return;
        }

        String startsAt;
        String endsAt;

        // Date and time use separate Locale.US formats: the full weekday name with
        // month/day/four-digit year, and a 12-hour time like 7:30PM.
        SimpleDateFormat date = new SimpleDateFormat("cccc, M/d/yyyy", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("h:mma", Locale.US);

        if (event.getStartsAt() != null) {

            if (event.getEndsAt() == null) {
                startsAt = date.format(event.getStartsAt());
                eventDate1.setText(startsAt);

                startsAt = time.format(event.getStartsAt());
                eventDate2.setText(startsAt);
            } else {
                // On the same day as the start, the second line holds a time range such as "7:30PM
                // - 10:00PM". Otherwise each line carries both date and time, and the second is
                // prefixed with the till string.
                if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    startsAt = date.format(event.getStartsAt());
                    eventDate1.setText(startsAt);

                    startsAt = time.format(event.getStartsAt());
                    endsAt = time.format(event.getEndsAt());

                    eventDate2.setText(startsAt + " - " + endsAt);
                } else {
                    startsAt = date.format(event.getStartsAt()) + " " + time.format(event.getStartsAt());
                    eventDate1.setText(startsAt);

                    startsAt = getContext().getString(R.string.till) + " " + date.format(event.getEndsAt()) + " " + time.format(event.getEndsAt());
                    eventDate2.setText(startsAt);
                }
            }

            // Both lines are made visible after any branch, so lines hidden by an earlier call for
            // an event without a start time come back.
            eventDate1.setVisibility(VISIBLE);
            eventDate2.setVisibility(VISIBLE);
        } else {
            eventDate1.setVisibility(GONE);
            eventDate2.setVisibility(GONE);
        }

    }

    @Override
    protected void formatLocation() {
        if (event == null
                || eventLocation1 == null
                || eventLocation2 == null) {
            return;
        }

        String locationName = event.getLocationDisplayName();
        // The address text is requested from the event with a newline argument. No enclosing row
        // is toggled here, so each line's visibility depends only on its own value passing
        // TextUtils.safeNullCheck.
        String fullAddress = event.getFormattedAddress("\n");

        if (TextUtils.safeNullCheck(locationName)) {
            eventLocation1.setText(locationName);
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

    @Override
    public String getCustomImageEffect() {
        return "effect_none";
    }
}
