/*
 * Renders an event as the live-music flyer. init inflates the layout, binds the views and applies
 * Raleway faces, including one for a "till" line that is not kept after init. The format methods
 * then write the heading, the start and end date lines and the location. The end line is
 * controlled through a separate view, eventDateEnd, which formatDate shows only when both start
 * and end times exist.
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
import io.quarafen.quarafen.view.customview.PunchedOutAutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign33LiveMusic extends FlyerBase
{
    public static final int DESIGN_NUMBER = 33;

    /**
     * Container whose visibility formatDate switches for the end-date part; its content is never
     * set here.
     */
    private View eventDateEnd;
    /**
     * This declaration hides the eventName inherited from FlyerBase, so init and formatEventName
     * here work on this punched-out view, and this class never assigns FlyerBase's own field.
     */
    private PunchedOutAutoTextView eventName;

    public FlyerDesign33LiveMusic(Context context) {
        super(context);
        init();
    }

    public FlyerDesign33LiveMusic(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign33LiveMusic(Context context, AttributeSet attrs, int defStyle) {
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
        inflater.inflate(R.layout.flyer_design_33_live_music, this, true);

        fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        // Kept only as a local: it receives a font below and is not touched again.
        PunchedOutAutoTextView eventTill = findViewById(R
                .id.event_date_till);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);

        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        eventDateEnd = findViewById(R.id.event_date_end);

        if (getContext() != null)
        {
            // The black face goes to the heading; the semibold face goes to both date lines, the
            // till line and the first location line; the italic face goes to the second location
            // line.
            Typeface ralewayBlack = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Raleway-Black.ttf");
            eventName.setTypeface(ralewayBlack);

            Typeface ralewayBold = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Raleway-SemiBold.ttf");
            eventDate1.setTypeface(ralewayBold);
            eventTill.setTypeface(ralewayBold);
            eventDate2.setTypeface(ralewayBold);
            eventLocation1.setTypeface(ralewayBold);

            Typeface ralewayItalic = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Raleway-Italic.ttf");
            eventLocation2.setTypeface(ralewayItalic);
        }
    }

    @Override
    protected void formatEventName()
    {
        // Set main heading
        if (event != null && eventName != null)
        {
            // The name is set in full on a single view, with no two-line split as in the other
            // designs.
            eventName.setText(event.getName());
        }
    }

    @Override
    protected void formatDate()
    {
        // Format the date (GONE till line if no end date)
        if (event != null && eventDate1 != null && eventDate2 != null && eventDateEnd != null)
        {
            // Full weekday, abbreviated month and day; each line then adds ", " and the time from
            // DateUtils.formatTime.
            SimpleDateFormat allDayFormat = new SimpleDateFormat("cccc, MMM d", Locale.US);
            String allDayDate;
            if (event.getStartsAt() != null)
            {
                allDayDate = allDayFormat.format(event.getStartsAt()) + ", " +
                        DateUtils.formatTime(event.getStartsAt());
                eventDate1.setText(allDayDate);
                // eventDate1 is written whenever a start exists, but eventDate2 only when an end
                // exists too; with no end, the container is hidden instead.
                if (event.getEndsAt() != null)
                {
                    allDayDate = allDayFormat.format(event.getEndsAt()) + ", " +
                            DateUtils.formatTime(event.getEndsAt());
                    eventDate2.setText(allDayDate);
                    eventDateEnd.setVisibility(VISIBLE);
                } else
                {
                    eventDateEnd.setVisibility(GONE);
                }
            } else
            {
                // Without a start time the end container is hidden, while eventDate1 keeps any
                // text it already had.
                eventDateEnd.setVisibility(GONE);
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
            // Uses the full formatted address, where the stadium design uses the simple one.
            String directionText = event.getFormattedAddress();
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

    @Override
    public String getCustomImageEffect()
    {
        // This is the only design of the four here that uses "effect_fade".
        return "effect_fade";
    }
}
