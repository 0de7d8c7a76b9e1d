/*
 * Builds flyer design 40 as a view that inflates its layout into itself, binds the inherited name,
 * two location, one date and image views, and sets two asset fonts. The overrides set the name
 * through the one-argument TextUtils split helper and render every dated case into a single line.
 * They also place venue and address on two lines, moving the address up when there is no venue.
 * The design number and image-effect key are constants.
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

public class FlyerDesign40Cupcake2 extends FlyerBase {

    public final static int DESIGN_NUMBER = 40;

    public FlyerDesign40Cupcake2(Context context) {
        super(context);
        init();
    }

    public FlyerDesign40Cupcake2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign40Cupcake2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.flyer_design_40_cupcake2, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        // The layout's event_date view fills the inherited eventDate1 slot; eventDate2 is not
        // assigned in this design.
        eventDate1 = findViewById(R.id.event_date);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null) {
            Typeface tf = Typeface.createFromAsset(this.getContext().getAssets(),
                    "fonts/RockSalt.ttf");
            eventDate1.setTypeface(tf);
            eventLocation1.setTypeface(tf);
            eventLocation2.setTypeface(tf);
            Typeface tf2 = Typeface.createFromAsset(this.getContext().getAssets(),
                    "fonts/Yumo.otf");
            eventName.setTypeface(tf2);
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_process_chrome";
    }

    @Override
    protected void formatEventName() {
        if (eventName != null) {
            // The one-argument helper returns text for a single view, unlike the two-view form
            // that the bottles design uses.
            eventName.setText(TextUtils.splitTextOn2LinesOneThirdTwoThird(event.getName()));
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null) {

            // df, with full weekday and month names, is used when one date is shown; df2, with
            // shorter names, is used when the line carries two dates.
            SimpleDateFormat df = new SimpleDateFormat("cccc, MMMM d", Locale.US);
            SimpleDateFormat df2 = new SimpleDateFormat("ccc, MMM d", Locale.US);

            if (event.getStartsAt() != null) {
                // With no end, the text is "<date>, <time>". On the same day it is "<date>,
                // <start> to <end>". Otherwise it is "<short date> <time> till <short date>
                // <time>".
                if (event.getEndsAt() == null) {

                    String start = df.format(event.getStartsAt()) + ", " +
                            DateUtils.formatTime(event.getStartsAt());
                    eventDate1.setText(start);

                } else {

                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {

                        String start = df.format(event.getStartsAt()) + ", " +
                                DateUtils.formatTime(event.getStartsAt()) + " to " +
                                DateUtils.formatTime(event.getEndsAt());
                        eventDate1.setText(start);

                    } else {

                        String start = df2.format(event.getStartsAt()) + " " +
                                DateUtils.formatTime(event.getStartsAt()) + " till " +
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
        if (event != null && eventLocation1 != null && eventLocation2 != null) {

            String venue = event.getLocationDisplayName();
            String addressLine = event.getFormattedSimpleAddress();

            // With a venue, line one shows the venue and line two the address as given, which may
            // be null. Without a venue, the address moves to line one and line two is cleared.
            // Neither line's visibility is changed here.
            if (TextUtils.safeNullCheck(venue)) {
                eventLocation1.setText(venue);
                eventLocation2.setText(addressLine);
            } else {
                eventLocation1.setText(addressLine);
                eventLocation2.setText(null);
            }
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
