/*
 * Renders event flyer design 10003 as a custom view. init inflates the design's layout into this
 * view, points the inherited view fields and three date labels at the inflated children, and sets
 * bundled fonts. formatEventName writes the event name in lowercase, stacked on two lines when it
 * is exactly two words. formatDate writes the start and end text and hides labels that have no
 * value. Both hooks rely on the fields that init assigns.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign10003Stella extends FlyerBase {
    /**
     * Reported through getDesignNumber to identify this layout.
     */
    public static final int DESIGN_NUMBER = 10003;

    //Flyer design specific
    private TextView eventDate1, eventDate2, eventDateTill;

    public FlyerDesign10003Stella(Context context) {
        super(context);

        // All three standard view constructors finish with init, so the layout is inflated
        // whichever one is used.
        init();
    }

    public FlyerDesign10003Stella(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FlyerDesign10003Stella(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The third argument true attaches the inflated children to this view, which is what lets
        // the findViewById calls below find them.
        inflater.inflate(R.layout.flyer_design_10003_stella, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventDateTill = findViewById(R.id.event_date_till);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        backgroundImage = findViewById(R.id.flyer_background);

        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // Fonts load only when a context exists. The italic serif face styles the name and the
        // connector, and the regular face styles the dates and the locations.
        if (getContext() != null) {
            Typeface bodoniType = Typeface.createFromAsset(getContext().getAssets(), "fonts/BodoniRecut-Italic.otf");
            eventName.setTypeface(bodoniType);
            eventDateTill.setTypeface(bodoniType);

            Typeface proximaNovaRegularType = Typeface.createFromAsset(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
            eventDate1.setTypeface(proximaNovaRegularType);
            eventDate2.setTypeface(proximaNovaRegularType);
            eventLocation1.setTypeface(proximaNovaRegularType);
            eventLocation2.setTypeface(proximaNovaRegularType);
        }
    }

    /**
     * Lowercases the name and splits it on single spaces. Exactly two parts, each longer than one
     * character, go on separate lines, so "Summer Party" shows as "summer" over "party". "A
     * Party", three-word names and names with a double space (which yields an empty part) stay on
     * one line. Nothing changes if the event, its name or the label is null.
     */
    @Override
    protected void formatEventName() {
        if (event != null && event.getName() != null && eventName != null) {
            String[] eventNameSplit = event.getName().toLowerCase().split(" ");
            if (eventNameSplit.length == 2 && eventNameSplit[0].length() > 1 && eventNameSplit[1].length() > 1) {
                eventName.setText(eventNameSplit[0] + "\n" + eventNameSplit[1]);
            } else {
                eventName.setText(event.getName().toLowerCase());
            }
        }
    }

    @Override
    protected void formatDate() {
        // With no event, the date labels keep their previous text and visibility.
        if (event != null) {
            // Locale.US fixes English weekday and month abbreviations and AM/PM whatever the
            // device language; 21:05 formats as "9:05PM" with the time pattern.
            SimpleDateFormat day = new SimpleDateFormat("ccc. MMM. d", Locale.US);
            SimpleDateFormat time = new SimpleDateFormat("h:mma", Locale.US);

            if (event.getStartsAt() != null) {
                // Start text joins the day part and the time with a comma.
                String eventDate = day.format(event.getStartsAt()) + ", " + time.format(event.getStartsAt());
                eventDate1.setText(eventDate);
                eventDate1.setVisibility(View.VISIBLE);

                if (event.getEndsAt() != null) {
                    //Check if the end date is on the same day
                    //we only want to display the start day
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        // Same day: only the end time is shown, e.g. "11:30PM", since the start
                        // label already carries the day.
                        eventDate2.setText(time.format(event.getEndsAt()));
                    } else {
                        // Different day: full day-and-time form for the end.
                        eventDate = day.format(event.getEndsAt()) + ", " + time.format(event.getEndsAt());
                        eventDate2.setText(eventDate);
                    }

                    eventDateTill.setVisibility(View.VISIBLE);
                    eventDate2.setVisibility(View.VISIBLE);
                } else {
                    // No end: connector and end label are removed from the layout with GONE.
                    eventDateTill.setVisibility(View.GONE);
                    eventDate2.setVisibility(View.GONE);
                }
            } else {
                // No start: all three labels are hidden, even when an end exists.
                eventDate1.setVisibility(View.GONE);
                eventDateTill.setVisibility(View.GONE);
                eventDate2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same effect key for every event.
     */
    @Override
    public String getCustomImageEffect() {
        return "effect_none";
    }

}
