/*
 * Renders an event as a flyer with a stacked name and a separate end-date block. init inflates the
 * layout, binds inherited and design-specific views, and applies the Bushcraft font to the name
 * and Oswald Light to every date and location line. formatEventName breaks a two- or three-word
 * name into stacked lines. formatDate fills up to three date views and toggles the eventDateEnd
 * block to match whether and how the event has an end. Location formatting is inherited unchanged.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign48Burst extends FlyerBase {

    public final static int DESIGN_NUMBER = 48;

    /**
     * Holds either the end time or the full end date and time; it is shown inside the eventDateEnd
     * block.
     */
    private AutoTextView eventDate3;
    /**
     * Container whose visibility is toggled as a unit. It is hidden when the event has no start or
     * no end.
     */
    private View eventDateEnd;

    public FlyerDesign48Burst(Context context) {
        super(context);
        init();
    }

    public FlyerDesign48Burst(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign48Burst(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_48_burst, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        // Kept local because it is only styled here and never filled by formatDate.
        AutoTextView eventDate4 = findViewById(R.id.event_date_till);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // Other sub views
        eventDateEnd = findViewById(R.id.event_date_end);

        // Apply fonts
        if (getContext() != null) {
            Typeface BUSHCRAFT_FONT = Typeface.createFromAsset(getContext().getAssets(), "fonts/Bushcraft-Distress.otf");
            eventName.setTypeface(BUSHCRAFT_FONT);

            Typeface OSWALD_LIGHT = Typeface.createFromAsset(getContext().getAssets(), "fonts/Oswald-Light.ttf");
            eventDate1.setTypeface(OSWALD_LIGHT);
            eventDate2.setTypeface(OSWALD_LIGHT);
            eventDate3.setTypeface(OSWALD_LIGHT);
            eventDate4.setTypeface(OSWALD_LIGHT);
            eventLocation1.setTypeface(OSWALD_LIGHT);
            eventLocation2.setTypeface(OSWALD_LIGHT);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null && eventName != null) {
            String eventName = event.getName();

            // Splitting on single spaces means repeated spaces yield empty tokens, which change
            // the count. Names of one word, or of more than three tokens, fall through the switch
            // and are shown as given.
            String[] eventNameSplit = eventName.trim().split(" ");
            switch (eventNameSplit.length) {
                case 2: {
                    // Split after 1st word
                    eventName = eventNameSplit[0] + "\n" + eventNameSplit[1];
                    break;
                }
                case 3: {
                    String eventWord1 = eventNameSplit[0];
                    String eventWord2 = eventNameSplit[1];
                    String eventWord3 = eventNameSplit[2];

                    // Example: in "Party at 8", the second and third words are shorter than three
                    // characters, giving "Party" then "at 8". "Summer Beach Party" has no short
                    // pair and gets three lines. When both conditions hold, as in "A b c", this
                    // first branch wins.
                    if (eventWord2.length() < 3 && eventWord3.length() < 3) {
//                        Split after first word as long other words are short, in that case 2nd and 3rd words are so short they are right on top of each other
                        eventName = eventWord1 + "\n" + eventWord2 + " " + eventWord3;
                    } else if (eventWord1.length() < 3 && eventWord2.length() < 3) {
//                        Split after 2nd word as long other words are short, in that case 1st and 2nd words are so short they are right on top of each other
                        eventName = eventWord1 + " " + eventWord2 + "\n" + eventWord3;
                    } else {
//                        Give each word a line
                        eventName = eventWord1 + "\n" + eventWord2 + "\n" + eventWord3;
                    }
                    break;
                }
            }

            // The local string shadows the field, so this.eventName is needed to reach the view.
            this.eventName.setText(eventName);
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // The ccc pattern gives the stand-alone short weekday. After upper-casing, a Saturday
            // 4 March start reads "SAT MAR 4", with the DateUtils.getDayOfMonthSuffix output
            // appended straight after the day.
            SimpleDateFormat shortMonth = new SimpleDateFormat("ccc MMM d", Locale.US);

            if (event.getStartsAt() != null) {
                // Made visible first because the no-start branch below hides it, and an earlier
                // call may have taken that branch.
                eventDate1.setVisibility(View.VISIBLE);
                if (event.getEndsAt() == null) {
                    String date = shortMonth.format(event.getStartsAt()).toUpperCase()
                            + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + ", "
                            + DateUtils.formatTime(event.getStartsAt());
                    eventDate1.setText(date);
                    // Without an end, the single start line carries both the date and the time.
                    eventDateEnd.setVisibility(View.GONE);
                } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    String date = shortMonth.format(event.getStartsAt()).toUpperCase()
                            + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                    eventDate1.setText(date);
                    // Same day: eventDate1 keeps only the date, eventDate2 holds the start time,
                    // eventDate3 holds the end time, and the end block is shown.
                    eventDate2.setText(DateUtils.formatTime(event.getStartsAt()));
                    eventDate2.setVisibility(View.VISIBLE);
                    eventDate3.setText(DateUtils.formatTime(event.getEndsAt()));
                    eventDateEnd.setVisibility(View.VISIBLE);
                } else {
                    String date = shortMonth.format(event.getStartsAt()).toUpperCase()
                            + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + ", "
                            + DateUtils.formatTime(event.getStartsAt());
                    eventDate1.setText(date);

                    // Multi-day: the separate start time is hidden because the time is already
                    // part of eventDate1. eventDate3 gets the end date and time in the same shape.
                    eventDate2.setVisibility(View.GONE);

                    String dateEnd = shortMonth.format(event.getEndsAt()).toUpperCase()
                            + DateUtils.getDayOfMonthSuffix(event.getEndsAt()) + ", "
                            + DateUtils.formatTime(event.getEndsAt());
                    eventDate3.setText(dateEnd);
                    eventDateEnd.setVisibility(View.VISIBLE);
                }
            } else {
                // Without a start time, the start line and the end block are both hidden, and
                // their texts keep their earlier values.
                eventDate1.setVisibility(View.GONE);
                eventDateEnd.setVisibility(View.GONE);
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
