/*
 * Renders an event as a flyer. init inflates the layout into this view, binds the inherited name,
 * date, location, background and overlay views, and sets Arvo fonts on them. The overridden format
 * hooks then fill those views from the inherited event, with the date spread over two text views
 * and the location over two. getDesignNumber and getCustomImageEffect return fixed values for this
 * design.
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

public class FlyerDesign43Stadium2 extends FlyerBase {

    public final static int DESIGN_NUMBER = 43;

    public FlyerDesign43Stadium2(Context context) {
        super(context);
        init();
    }

    public FlyerDesign43Stadium2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign43Stadium2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this view, so the
        // findViewById lookups below only succeed after this call.
        inflater.inflate(R.layout.flyer_design_43_stadium2, this, true);

        // These assign fields inherited from FlyerBase. Each id must exist in the inflated layout;
        // otherwise findViewById returns null and the setTypeface calls below throw.
        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // Apply fonts
        if (getContext() != null) {
            // Each construction loads the font files from assets again. The regular weight goes to
            // the date and location lines, and the bold weight goes to the name.
            Typeface ARVO_REGULAR = Typeface.createFromAsset(getContext().getAssets(), "fonts/Arvo-Regular.ttf");
            eventDate1.setTypeface(ARVO_REGULAR);
            eventDate2.setTypeface(ARVO_REGULAR);
            eventLocation1.setTypeface(ARVO_REGULAR);
            eventLocation2.setTypeface(ARVO_REGULAR);

            Typeface ARVO_BOLD = Typeface.createFromAsset(getContext().getAssets(), "fonts/Arvo-Bold.ttf");
            eventName.setTypeface(ARVO_BOLD);
        }
    }

    @Override
    protected void formatEventName() {
        if (eventName != null) {
            eventName.setText(TextUtils.splitTextOn2LinesOneThirdTwoThird(event.getName()));
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // Locale.US fixes English month abbreviations whatever the device language, so a start
            // on 4 March prints as "Mar 4".
            SimpleDateFormat shortMonth = new SimpleDateFormat("MMM d", Locale.US);

            // With no start time, both date views keep whatever text they already had.
            if (event.getStartsAt() != null) {
                if (event.getEndsAt() == null) {
                    eventDate1.setText(shortMonth.format(event.getStartsAt()));
                    // Max lines is set in every branch because the same view may have been set to
                    // two lines by an earlier multi-day call.
                    eventDate2.setMaxLines(1);
                    eventDate2.setText(DateUtils.formatTime(event.getStartsAt()));
                } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    eventDate1.setText(shortMonth.format(event.getStartsAt()));
                    // A same-day event shows its range on one line: the start time, a hyphen, then
                    // the end time, with both times from DateUtils.formatTime.
                    String time = DateUtils.formatTime(event.getStartsAt()) + "-"
                            + DateUtils.formatTime(event.getEndsAt());
                    eventDate2.setMaxLines(1);
                    eventDate2.setText(time);
                } else {
                    // Multi-day example: eventDate1 becomes "Mar 4, " plus the start time, and
                    // eventDate2 becomes the two lines "till" and "Mar 6, " plus the end time.
                    eventDate1.setText(shortMonth.format(event.getStartsAt()) + ", "
                            + DateUtils.formatTime(event.getStartsAt()));
                    eventDate2.setMaxLines(2);
                    eventDate2.setText("till\n" + shortMonth.format(event.getEndsAt()) + ", "
                            + DateUtils.formatTime(event.getEndsAt()));
                }
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationDisplayName = event.getLocationDisplayName();
            String address = event.getFormattedSimpleAddress();
            // When the display name passes TextUtils.safeNullCheck, it takes the first line and
            // the address moves to the second. Otherwise the address alone fills the first line,
            // and the second is cleared so text from an earlier call does not remain.
            if (TextUtils.safeNullCheck(locationDisplayName)) {
                eventLocation1.setText(locationDisplayName);
                eventLocation2.setText(address);
            } else {
                eventLocation1.setText(address);
                eventLocation2.setText(null);
            }
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_chrome";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
