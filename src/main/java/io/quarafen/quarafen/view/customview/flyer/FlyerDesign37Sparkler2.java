/*
 * Builds flyer design 37 as a view that inflates its layout into itself, binds the inherited name,
 * single location line, single date line and image views, and gives them two asset fonts. Its
 * overrides pad the event name with spaces and render every dated case into one date line, worded
 * differently for open-ended, same-day and multi-day events. A further override joins venue and
 * address into one comma-separated location line, which is hidden when both are absent. The design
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

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign37Sparkler2 extends FlyerBase {

    public final static int DESIGN_NUMBER = 37;

    public FlyerDesign37Sparkler2(Context context) {
        super(context);
        init();
    }

    public FlyerDesign37Sparkler2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign37Sparkler2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Only event_location and event_date are looked up, so eventLocation2 and eventDate2 are not
     * assigned by this design.
     */
    private void init() {

        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.flyer_design_37_sparkler2, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location);
        eventDate1 = findViewById(R.id.event_date);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null) {
            Typeface tf = Typeface.createFromAsset(this.getContext().getAssets(),
                    "fonts/Chasing-Embers-One.otf");
            eventName.setTypeface(tf);
            Typeface tf2 = Typeface.createFromAsset(this.getContext().getAssets(),
                    "fonts/Viper-Nora.otf");
            eventLocation1.setTypeface(tf2);
            eventDate1.setTypeface(tf2);
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_vignette";
    }

    @Override
    protected void formatEventName() {
        // The name is trimmed and then given exactly one space on each side, so "  Gala" and "Gala
        // " both become " Gala ".
        if (eventName != null && event.getName() != null) {
            String buffer = " " + event.getName().trim() + " ";
            eventName.setText(buffer);
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null) {

            // df, with the full month name, is used for strings that show one date. df2, with the
            // abbreviated month, is used for the multi-day string, which carries two dates.
            SimpleDateFormat df = new SimpleDateFormat("cccc, MMMM d", Locale.US);
            SimpleDateFormat df2 = new SimpleDateFormat("ccc, MMM d", Locale.US);

            if (event.getStartsAt() != null) {
                // With no end, the text is "<date> at <time>", using the three-argument formatTime
                // that is only used here. If DateUtils.sameDay says the end falls on the start's
                // day, the text is "<date>, <start>-<end>". Otherwise each side gets its own short
                // date and time, joined by " - ".
                if (event.getEndsAt() == null) {

                    String start = df.format(event.getStartsAt()) + ' ' + "at" + ' ' +
                            DateUtils.formatTime(event.getStartsAt(), true, false);
                    eventDate1.setText(start);

                } else {

                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {

                        String start = df.format(event.getStartsAt()) + ", " +
                                DateUtils.formatTime(event.getStartsAt()) + "-" +
                                DateUtils.formatTime(event.getEndsAt());
                        eventDate1.setText(start);

                    } else {

                        String start = df2.format(event.getStartsAt()) + " " +
                                DateUtils.formatTime(event.getStartsAt()) + " - " +
                                df2.format(event.getEndsAt()) + " " +
                                DateUtils.formatTime(event.getEndsAt());
                        eventDate1.setText(start);
                    }
                }
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null) {

            String venue = event.getLocationDisplayName();
            String addressLine = event.getFormattedSimpleAddress();

            // The venue comes first. The ", " separator is added only when the builder already
            // holds something, so venue alone gives "venue", address alone gives "address", and
            // both give "venue, address".
            StringBuilder sb = new StringBuilder();

            if (TextUtils.safeNullCheck(venue)) {
                sb.append(venue);
            }

            if (TextUtils.safeNullCheck(addressLine)) {

                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(addressLine);
            }

            // An empty builder means neither part passed TextUtils.safeNullCheck, so the line is
            // hidden instead of being shown blank.
            if (sb.length() > 0) {
                eventLocation1.setText(sb);
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
