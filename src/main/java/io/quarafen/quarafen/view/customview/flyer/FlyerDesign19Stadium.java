/*
 * Renders an event as the stadium flyer. init inflates the layout into this view, binds the view
 * fields inherited from FlyerBase to its children and applies two asset fonts. The overridden
 * format methods then fill those views from the inherited event. The name is split into two lines
 * by TextUtils, the two date lines change with whether an end time exists and whether it falls on
 * the same day, and the location falls back to the address when the display name fails the check.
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

public class FlyerDesign19Stadium extends FlyerBase
{
    public static final int DESIGN_NUMBER = 19;

    /**
     * Every constructor calls init after super, so the layout and view bindings exist whether the
     * view is built in code or from XML.
     */
    public FlyerDesign19Stadium(Context context) {
        super(context);
        init();
    }

    public FlyerDesign19Stadium(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign19Stadium(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public int getDesignNumber()
    {
        return DESIGN_NUMBER;
    }

    private void init()
    {
        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view (third argument true) makes the layout's children its children,
        // which is why the findViewById calls below can find them directly.
        inflater.inflate(R.layout.flyer_design_19_stadium, this, true);

        fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);

        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // Fonts are loaded per instance from the app's assets: the Arvo face goes to both date
        // lines and both location lines, and the Homestead face goes to the heading.
        if (getContext() != null)
        {
            Typeface futura = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Arvo-Regular.ttf");
            eventDate1.setTypeface(futura);
            eventDate2.setTypeface(futura);
            eventLocation1.setTypeface(futura);
            eventLocation2.setTypeface(futura);

            Typeface jimnyPress = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Homestead-Regular.ttf");
            eventName.setTypeface(jimnyPress);
        }
    }

    @Override
    protected void formatEventName()
    {
        // Set main heading
        if (eventName != null)
        {
            eventName.setText(TextUtils.splitTextOn2LinesOneThirdTwoThird(event.getName()));
        }
    }

    @Override
    protected void formatDate()
    {
        // Format the date and time
        if (event != null && eventDate1 != null && eventDate2 != null)
        {
            // Three-letter US English month name followed by the day number without padding.
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM d", Locale.US);

            // With no start time neither date view is changed, so they keep whatever text they
            // held before.
            if (event.getStartsAt() != null)
            {
                if (event.getEndsAt() == null)
                {
                    eventDate1.setText(monthFormat.format(event.getStartsAt()));
                    // Max lines is reset to one here and in the same-day branch because the
                    // multi-day branch raises it to two on the same view.
                    eventDate2.setMaxLines(1);
                    eventDate2.setText(DateUtils.formatTime(event.getStartsAt()));

                } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt()))
                {
                    eventDate1.setText(monthFormat.format(event.getStartsAt()));
                    String text = DateUtils.formatTime(event.getStartsAt()) + "-" +
                        DateUtils.formatTime(event.getEndsAt());
                    eventDate2.setMaxLines(1);
                    eventDate2.setText(text);

                } else
                {
                    String text = monthFormat.format(event.getStartsAt()) + ", " +
                            DateUtils.formatTime(event.getStartsAt());
                    eventDate1.setText(text);
                    // Multi-day: each line carries its own date and time, and the end line starts
                    // with "till" and a newline, which is why it needs two lines.
                    text = "till\n" + monthFormat.format(event.getEndsAt()) + ", " +
                            DateUtils.formatTime(event.getEndsAt());
                    eventDate2.setMaxLines(2);
                    eventDate2.setText(text);
                }
            }
        }
    }

    @Override
    protected void formatLocation()
    {
        // Set the location and directions
        if (event != null && eventLocation1 != null && eventLocation2 != null)
        {
            String locationText = event.getLocationDisplayName();
            String directionText = event.getFormattedSimpleAddress();
            if (TextUtils.safeNullCheck(locationText))
            {
                eventLocation1.setText(locationText);
                eventLocation2.setText(directionText);

            } else
            {
                eventLocation1.setText(directionText);
                eventLocation2.setText(null);
            }
        }
    }

    /**
     * Each design names its own custom-image effect; this one shares "effect_chrome" with the
     * sandwich-board design.
     */
    @Override
    public String getCustomImageEffect()
    {
        return "effect_chrome";
    }
}
