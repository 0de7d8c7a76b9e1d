/*
 * Builds flyer design 39 as a view that inflates its layout into itself, binds the inherited name,
 * two location, two date and image views plus an extra weekDay view, and sets three asset fonts.
 * formatDate writes a padded weekday into the first date line and numeric dates with times into
 * the second, showing or hiding weekDay together with the second line. formatLocation puts the
 * venue and a tilde-wrapped address on separate lines and hides each one that is absent. The
 * design number and image-effect key are constants.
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

public class FlyerDesign39WaterJug extends FlyerBase {

    public final static int DESIGN_NUMBER = 39;

    // special
    private View weekDay;


    public FlyerDesign39WaterJug(Context context) {
        super(context);
        init();
    }

    public FlyerDesign39WaterJug(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign39WaterJug(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.flyer_design_39_water_jug, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // special
        weekDay = findViewById(R.id.event_date_week_day);

        if (getContext() != null) {
            Typeface tf = Typeface.createFromAsset(this.getContext().getAssets(),
                    "fonts/JennaSue.ttf");
            eventDate1.setTypeface(tf);
            eventLocation2.setTypeface(tf);
            Typeface tf2 = Typeface.createFromAsset(this.getContext().getAssets(),
                    "fonts/JosefinSans-Bold.ttf");
            eventDate2.setTypeface(tf2);
            eventLocation1.setTypeface(tf2);
            Typeface tf3 = Typeface.createFromAsset(this.getContext().getAssets(),
                    "fonts/Trocchi-Bold.otf");
            eventName.setTypeface(tf3);
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_fade";
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {

            // ccc supplies the weekday for eventDate1. MM-dd and MM-dd-yy are zero-padded numeric
            // dates, and the year is kept only when a single date is shown.
            SimpleDateFormat df = new SimpleDateFormat("ccc", Locale.US);
            SimpleDateFormat df2 = new SimpleDateFormat("MM-dd", Locale.US);
            SimpleDateFormat df3 = new SimpleDateFormat("MM-dd-yy", Locale.US);

            if (event.getStartsAt() != null) {
                // Open-ended and same-day events share one padded weekday and a line "<MM-dd-yy> |
                // <time>", with same-day events adding "-<end time>". Multi-day events show the
                // start and end weekdays and drop the year, pairing each date with its time on
                // either side of " | ".
                if (event.getEndsAt() == null) {

                    String day = " " + df.format(event.getStartsAt()) + " ";
                    String date = df3.format(event.getStartsAt()) + " | " +
                            DateUtils.formatTime(event.getStartsAt());
                    eventDate1.setText(day);
                    eventDate2.setText(date);

                } else {

                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {

                        String day = " " + df.format(event.getStartsAt()) + " ";
                        String date = df3.format(event.getStartsAt()) + " | " +
                                DateUtils.formatTime(event.getStartsAt()) + "-" +
                                DateUtils.formatTime(event.getEndsAt());
                        eventDate1.setText(day);
                        eventDate2.setText(date);

                    } else {

                        // The two weekdays are joined by "-" inside the padding, for example "
                        // Fri-Sun ".
                        String day = " " + df.format(event.getStartsAt()) + "-" +
                                df.format(event.getEndsAt()) + " ";
                        String date = df2.format(event.getStartsAt()) + " " +
                                DateUtils.formatTime(event.getStartsAt()) + " | " +
                                df2.format(event.getEndsAt()) + " " +
                                DateUtils.formatTime(event.getEndsAt());
                        eventDate1.setText(day);
                        eventDate2.setText(date);
                    }
                }
                // weekDay and eventDate2 are shown or hidden together; eventDate1's visibility is
                // not changed in either branch.
                weekDay.setVisibility(VISIBLE);
                eventDate2.setVisibility(VISIBLE);
            } else {
                weekDay.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            }

        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {

            String venue = event.getLocationDisplayName();
            String addressLine = event.getFormattedSimpleAddress();

            if (TextUtils.safeNullCheck(venue)) {
                eventLocation1.setText(venue);
                eventLocation1.setVisibility(VISIBLE);
            } else {
                // Clearing the text as well as hiding the view means no venue from an earlier
                // bound event stays in it.
                eventLocation1.setText(null);
                eventLocation1.setVisibility(GONE);
            }

            if (TextUtils.safeNullCheck(addressLine)) {
                // Only the address line is wrapped, so an address X is shown as "~X~".
                String buffer = "~" + addressLine + "~";
                eventLocation2.setText(buffer);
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
}
