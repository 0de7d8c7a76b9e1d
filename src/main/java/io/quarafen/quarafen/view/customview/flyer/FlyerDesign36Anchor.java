/*
 * Builds flyer design 36 as a view that inflates its own layout into itself, binds the inherited
 * FlyerBase view fields to children of that layout and gives them asset fonts. The date override
 * fills one or two date lines from the event's start and end times, and hides whatever has no
 * value. The design number and an image-effect key are returned as constants through overrides.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign36Anchor extends FlyerBase {

    /**
     * Returned by getDesignNumber; being public and static, it identifies this design by number
     * without needing an instance.
     */
    public final static int DESIGN_NUMBER = 36;

    public FlyerDesign36Anchor(Context context) {
        super(context);
        init();
    }

    public FlyerDesign36Anchor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign36Anchor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each constructor calls this right after super. Inflation has to come first, because the
     * findViewById lookups only find these ids once the layout is attached to this view (third
     * argument true).
     */
    private void init() {

        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.flyer_design_36_anchor, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // One font goes to the name and both date lines; a second font goes to both location
        // lines.
        if (getContext() != null) {
            Typeface tf = Typeface.createFromAsset(this.getContext().getAssets(),
                    "fonts/Breathe-Regular.otf");
            eventName.setTypeface(tf);
            eventDate1.setTypeface(tf);
            eventDate2.setTypeface(tf);

            Typeface tf2 = Typeface.createFromAsset(this.getContext().getAssets(),
                    "fonts/Oswald-Light.ttf");
            eventLocation1.setTypeface(tf2);
            eventLocation2.setTypeface(tf2);
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_fade";
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {

            // Locale.US keeps weekday and month names in English whatever the device locale is.
            // The pattern gives the full weekday, then " - ", then the abbreviated month and the
            // unpadded day; the time in words follows after another " - ".
            SimpleDateFormat df = new SimpleDateFormat("EEEE - MMM d", Locale.US);

            if (event.getStartsAt() != null) {
                eventDate1.setVisibility(VISIBLE);
                // With no end time, only the first line is used and the second is hidden. With an
                // end time, the second line repeats the same layout for the end, prefixed by "Till
                // ".
                if (event.getEndsAt() == null) {

                    String start = df.format(event.getStartsAt()) + " - " +
                            DateUtils.formatTimeAsWords(event.getStartsAt());
                    eventDate1.setText(start);
                    eventDate2.setVisibility(GONE);

                } else {

                    String start = df.format(event.getStartsAt()) + " - " +
                            DateUtils.formatTimeAsWords(event.getStartsAt());
                    eventDate1.setText(start);
                    String end = "Till " + df.format(event.getEndsAt()) + " - " +
                                DateUtils.formatTimeAsWords(event.getEndsAt());
                    eventDate2.setText(end);

                    eventDate2.setVisibility(VISIBLE);
                }
            } else {
                // A missing start hides both lines, even if an end time is set.
                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            }
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
