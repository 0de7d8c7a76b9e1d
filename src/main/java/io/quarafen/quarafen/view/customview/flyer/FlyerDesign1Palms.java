/*
 * Renders an event as the palms flyer, which needs more views than FlyerBase holds, so a second
 * heading line and three extra date lines are kept as fields here. init inflates the layout, binds
 * both the inherited and the extra views and applies two Lato faces. formatEventName, formatDate
 * and formatLocation then fill those views from the inherited event. Instead of clearing text,
 * this design hides views with GONE. Which of the five date lines it shows depends on whether the
 * event has a start, whether it has an end, and whether both fall on the same day.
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
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign1Palms extends FlyerBase
{
    public static final int DESIGN_NUMBER = 1;

    /**
     * Second heading line, filled together with eventName when TextUtils splits the event name.
     */
    private TextView eventName2;
    /**
     * Extra date lines beyond FlyerBase's two; what each one holds changes with the date case in
     * formatDate.
     */
    private TextView eventDate3;
    private TextView eventDate4;
    private TextView eventDate5;

    public FlyerDesign1Palms(Context context) {
        super(context);
        init();
    }

    public FlyerDesign1Palms(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign1Palms(Context context, AttributeSet attrs, int defStyle) {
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
        // Attached to this view so the findViewById lookups below find the layout's children.
        inflater.inflate(R.layout.flyer_design_1_palms, this, true);

        fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name_1);
        eventName2 = findViewById(R.id.event_name_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        eventDate4 = findViewById(R.id.event_date_4);
        eventDate5 = findViewById(R.id.event_date_5);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null)
        {
            // The regular face goes to the first heading line and both location lines; the light
            // face goes to the second heading line and all five date lines.
            Typeface opensans = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Lato-Regular.ttf");
            eventName.setTypeface(opensans);
            eventLocation1.setTypeface(opensans);
            eventLocation2.setTypeface(opensans);

            Typeface ralewayBold = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Lato-Light.ttf");
            eventName2.setTypeface(ralewayBold);
            eventDate1.setTypeface(ralewayBold);
            eventDate2.setTypeface(ralewayBold);
            eventDate3.setTypeface(ralewayBold);
            eventDate4.setTypeface(ralewayBold);
            eventDate5.setTypeface(ralewayBold);
        }
    }

    @Override
    protected void formatEventName()
    {
        // Set main heading
        if (event != null && event.getName() != null && eventName != null && eventName2 != null)
        {
            // The stadium design sets the returned text on one view, but this call passes both
            // heading views to TextUtils so the split lands across the two of them; the last
            // argument is passed as false.
            TextUtils.splitTextOn2LinesOneThirdTwoThird(event.getName(), eventName, eventName2,
                    false);
        }
    }

    @Override
    protected void formatDate()
    {
        // Format the date and time
        if (event != null && eventDate1 != null && eventDate2 != null)
        {
            // Full stand-alone weekday name; the short form below is used for the multi-day range.
            // The date formats separate month, day and year with bars, and the short one adds a
            // 12-hour time with an AM/PM marker.
            SimpleDateFormat dayFormat = new SimpleDateFormat("cccc", Locale.US);
            SimpleDateFormat shortDayFormat = new SimpleDateFormat("ccc", Locale.US);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM|dd|yyyy", Locale.US);
            SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM|dd h:mma", Locale.US);

            if (event.getStartsAt() != null)
            {
                // Every branch sets the visibility of all five date lines, because no line's
                // earlier visibility can be relied on once the case changes.
                if (event.getEndsAt() == null)
                {
                    eventDate1.setVisibility(View.GONE);
                    eventDate2.setText(dateFormat.format(event.getStartsAt()));
                    eventDate2.setVisibility(View.VISIBLE);
                    eventDate3.setVisibility(View.GONE);
                    eventDate4.setText(dayFormat.format(event.getStartsAt()));
                    eventDate4.setVisibility(View.VISIBLE);
                    eventDate5.setText(DateUtils.formatTime(event.getStartsAt(), false, false, true,
                            true));
                    eventDate5.setVisibility(View.VISIBLE);

                } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt()))
                {
                    eventDate1.setVisibility(View.GONE);
                    eventDate2.setText(dateFormat.format(event.getStartsAt()));
                    eventDate2.setVisibility(View.VISIBLE);
                    eventDate3.setVisibility(View.GONE);
                    eventDate4.setText(dayFormat.format(event.getStartsAt()));
                    eventDate4.setVisibility(View.VISIBLE);
                    String text = DateUtils.formatTime(event.getStartsAt()) + "-" +
                            DateUtils.formatTime(event.getEndsAt());
                    eventDate5.setText(text);
                    eventDate5.setVisibility(View.VISIBLE);

                } else
                {
                    String text = shortDayFormat.format(event.getStartsAt()) + "-" +
                            shortDayFormat.format(event.getEndsAt());
                    eventDate1.setText(text);
                    eventDate1.setVisibility(View.VISIBLE);
                    eventDate2.setText(shortDateFormat.format((event.getStartsAt())));
                    eventDate2.setVisibility(View.VISIBLE);
                    eventDate3.setText(shortDateFormat.format((event.getEndsAt())));
                    eventDate3.setVisibility(View.VISIBLE);
                    eventDate4.setVisibility(View.GONE);
                    eventDate5.setVisibility(View.GONE);
                }
            } else
            {
                // No start time hides all five date lines, so no earlier date text stays on
                // screen.
                eventDate1.setVisibility(View.GONE);
                eventDate2.setVisibility(View.GONE);
                eventDate3.setVisibility(View.GONE);
                eventDate4.setVisibility(View.GONE);
                eventDate5.setVisibility(View.GONE);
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
            // Each location line is shown only when its own text passes TextUtils.safeNullCheck,
            // so either line can be hidden without affecting the other.
            if (TextUtils.safeNullCheck(locationText))
            {
                eventLocation1.setText(locationText);
                eventLocation1.setVisibility(View.VISIBLE);
            } else
            {
                eventLocation1.setVisibility(View.GONE);
            }
            if (TextUtils.safeNullCheck(directionText))
            {
                eventLocation2.setText(directionText);
                eventLocation2.setVisibility(View.VISIBLE);
            } else
            {
                eventLocation2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getCustomImageEffect()
    {
        // This is the only design of the four here that asks for "effect_instant".
        return "effect_instant";
    }
}
