/*
 * Builds flyer design 3 as a view that inflates its layout into itself, binds the inherited views
 * plus a second name view, and applies one asset font to all six text views. A TextUtils helper
 * splits the name across eventName and eventName2. Dates always take two lines, split differently
 * depending on whether the event has an end and whether it ends on its start day. The venue and
 * the full formatted address each get their own padded line, hidden when absent, and the design
 * number and image-effect key are constants.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign3Bottles extends FlyerBase {

    public final static int DESIGN_NUMBER = 3;

    /**
     * A second name line owned by this design; only formatEventName writes to it, through the
     * TextUtils split helper.
     */
    private AutoTextView eventName2;

    public FlyerDesign3Bottles(Context context) {
        super(context);
        init();
    }

    public FlyerDesign3Bottles(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign3Bottles(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.flyer_design_3_bottles, this, true);


        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventName2 = findViewById(R.id.event_name_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null) {
            Typeface tf = Typeface.createFromAsset(this.getContext().getAssets(),
                    "fonts/Fajardo-James-Paul.ttf");
            eventName.setTypeface(tf);
            eventName2.setTypeface(tf);
            eventDate1.setTypeface(tf);
            eventDate2.setTypeface(tf);
            eventLocation1.setTypeface(tf);
            eventLocation2.setTypeface(tf);
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_saturate_vignette";
    }

    @Override
    protected void formatEventName() {
        // All three must be non-null. The helper receives the raw name, both views and true, and
        // decides itself how the text is divided between the two views.
        if (event != null && eventName != null && eventName2 != null) {
            TextUtils.splitTextOn2LinesOneThirdTwoThird(event.getName(), eventName, eventName2, true);
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {

            // The pattern gives the short weekday, the full month and the unpadded day.
            // DateUtils.getDayOfMonthSuffix is appended directly after the day, with no space.
            SimpleDateFormat df = new SimpleDateFormat("ccc, MMMM d", Locale.US);

            if (event.getStartsAt() != null) {
                // Both lines are made visible before the branches, so each branch only has to set
                // text.
                eventDate1.setVisibility(VISIBLE);
                eventDate2.setVisibility(VISIBLE);
                // Without an end, line one holds the date and line two the time. On the same day,
                // line two becomes "start-end" times. Across days, each line holds one full date
                // and time: the start on line one, the end on line two.
                if (event.getEndsAt() == null) {

                    // Every date string here is padded with one space at each end, in the same way
                    // as the location lines below.
                    String part1 = " " + df.format(event.getStartsAt()) +
                            DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " ";
                    String part2 = " " + DateUtils.formatTime(event.getStartsAt()) + " ";

                    eventDate1.setText(part1);
                    eventDate2.setText(part2);

                } else {

                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {

                        String part1 = " " + df.format(event.getStartsAt()) +
                                DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " ";
                        String part2 = " " + DateUtils.formatTime(event.getStartsAt()) + "-" +
                                DateUtils.formatTime(event.getEndsAt()) + " ";

                        eventDate1.setText(part1);
                        eventDate2.setText(part2);

                    } else {

                        String part1 = " " + df.format(event.getStartsAt()) +
                                DateUtils.getDayOfMonthSuffix(event.getStartsAt()) +
                                " " + DateUtils.formatTime(event.getStartsAt()) + " ";
                        String part2 = " " + df.format(event.getEndsAt()) +
                                DateUtils.getDayOfMonthSuffix(event.getEndsAt()) + " " +
                                DateUtils.formatTime(event.getEndsAt()) + " ";

                        eventDate1.setText(part1);
                        eventDate2.setText(part2);
                    }
                }
            } else {

                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {

            String venue = event.getLocationDisplayName();
            // This design reads getFormattedAddress, while the other designs here read
            // getFormattedSimpleAddress.
            String addressLine = event.getFormattedAddress();

            if (TextUtils.safeNullCheck(venue)) {
                String buffer = " " + venue + " ";
                eventLocation1.setText(buffer);
                eventLocation1.setVisibility(VISIBLE);
            } else {
                // The text is cleared as well as hidden, so a venue from an earlier bound event
                // does not linger in the view.
                eventLocation1.setText(null);
                eventLocation1.setVisibility(GONE);
            }

            if (TextUtils.safeNullCheck(addressLine)) {
                String buffer  = " " + addressLine + " ";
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
