/*
 * Renders an event as a flyer with one date line and one location line. init inflates the layout
 * and sets Hattori Hanzo on the date and location and Montserrat Bold on the name. The format
 * hooks write everything in upper case: the name split over two lines, the date in a long or short
 * form depending on whether the event spans days, and the location through the at_location string
 * resource.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign4Beer extends FlyerBase {

    public final static int DESIGN_NUMBER = 4;

    public FlyerDesign4Beer(Context context) {
        super(context);
        init();
    }

    public FlyerDesign4Beer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign4Beer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_4_beer, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        // This layout has one location view and one date view, bound to the first-line fields; the
        // second-line fields are not assigned here.
        eventLocation1 = findViewById(R.id.event_location);
        eventDate1 = findViewById(R.id.event_date);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // Apply fonts
        if (getContext() != null) {
            Typeface HATTORI = Typeface.createFromAsset(getContext().getAssets(), "fonts/Hattori_Hanzo.otf");
            eventDate1.setTypeface(HATTORI);
            eventLocation1.setTypeface(HATTORI);

            Typeface MONTSERRAT_BOLD = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Bold.ttf");
            eventName.setTypeface(MONTSERRAT_BOLD);
        }
    }

    @Override
    protected void formatEventName() {
        if (eventName != null) {
            // Upper-casing after the split keeps the line break from
            // TextUtils.splitTextOn2LinesOneThirdTwoThird, because only letters change case.
            eventName.setText(TextUtils.splitTextOn2LinesOneThirdTwoThird(event.getName()).toUpperCase());
        }
    }

    @Override
    protected void formatDate() {
        if (event != null) {
            // Long form example: a start on Saturday 4 March gives "Saturday, March 04". The dd
            // pattern pads single-digit days with a zero.
            SimpleDateFormat longDayOfWeekLongMonthMonth = new SimpleDateFormat("EEEE, MMMM dd", Locale.US);
            SimpleDateFormat shortDayOfWeekShortMonth = new SimpleDateFormat("EEE, MMM dd", Locale.US);

            if (event.getStartsAt() != null) {
                String date;

                if (event.getEndsAt() == null) {
                    date = longDayOfWeekLongMonthMonth.format(event.getStartsAt()) + ", "
                            + DateUtils.formatTime(event.getStartsAt());
                } else {
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        // Same day: one line with the long date, the start time, a hyphen, then
                        // the end time.
                        date = longDayOfWeekLongMonthMonth.format(event.getStartsAt()) + ", "
                                + DateUtils.formatTime(event.getStartsAt()) + "-"
                                + DateUtils.formatTime(event.getEndsAt());
                    } else {
                        // Multi-day uses the short weekday and month. After upper-casing, an
                        // example reads "SAT, MAR 04, " plus the start time, then " - ", then
                        // "MON, MAR 06, " plus the end time.
                        date = shortDayOfWeekShortMonth.format(event.getStartsAt()) + ", "
                                + DateUtils.formatTime(event.getStartsAt())
                                + " - " + shortDayOfWeekShortMonth.format(event.getEndsAt()) + ", "
                                + DateUtils.formatTime(event.getEndsAt());
                    }
                }

                // Upper-casing happens once here for every branch, including the times from
                // DateUtils.formatTime.
                eventDate1.setText(date.toUpperCase());
                eventDate1.setVisibility(View.VISIBLE);
            } else {
                eventDate1.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (eventLocation1 != null) {
            String locationName = event.formatLocationForDisplay();
            if (TextUtils.safeNullCheck(locationName)) {
                // The display name is inserted into the at_location string resource and the result
                // is upper-cased. When TextUtils.safeNullCheck rejects the name, the view keeps
                // whatever text it already had.
                eventLocation1.setText(String.format(getContext().getString(R.string.at_location), locationName).toUpperCase());
            }
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_transfer";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
