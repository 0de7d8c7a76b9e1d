/*
 * Builds flyer design 59, inflating its layout into this view and applying a single asset font to
 * every text view. The name is split across two bound name views. The dates go on two lines padded
 * with a space at each end. Each location line is shown only when its own value passes
 * TextUtils.safeNullCheck. Each format override first requires the event and the views it writes
 * to; if any is missing, it does nothing.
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
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign59Handwritten extends FlyerBase {

    public static final int DESIGN_NUMBER = 59;

    /**
     * Second name line, filled by the same TextUtils call as eventName.
     */
    private AutoTextView eventName2;

    public FlyerDesign59Handwritten(Context context) {
        // Each constructor calls init after super, so every creation path inflates the layout and
        // binds the fields.
        super(context);
        init();
    }

    public FlyerDesign59Handwritten(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign59Handwritten(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's views its children, so the lookups below find
        // them.
        inflater.inflate(R.layout.flyer_design_59_handwritten, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventName2 = findViewById(R.id.event_name_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // One Typeface instance serves every text view in this design, including both name lines.
        if (getContext() != null) {
            Typeface type = Typeface.createFromAsset(getContext().getAssets(), "fonts/Fajardo-James-Paul.ttf");
            eventName.setTypeface(type);
            eventName2.setTypeface(type);
            eventDate1.setTypeface(type);
            eventDate2.setTypeface(type);
            eventLocation1.setTypeface(type);
            eventLocation2.setTypeface(type);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null && eventName != null && eventName2 != null) {
            String nameText = event.getName();

            // This overload writes into both name views itself, so no text is set here.
            TextUtils.splitTextOn2LinesOneThirdTwoThird(nameText, eventName, eventName2, true);
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // date format
            SimpleDateFormat monthDayFormat = new SimpleDateFormat("ccc, MMMM d", Locale.US);
            String dateText;
            String timeText;
            if (event.getStartsAt() != null) {
                if (event.getEndsAt() == null) {
                    // date text is only date
                    dateText = " " + monthDayFormat.format(event.getStartsAt())
                            + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " " ;
                    // In every branch, each text gets one space on each side.
                    timeText = " " + DateUtils.formatTime(event.getStartsAt()) + " ";
                } else {
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        // same day
                        dateText = " " + monthDayFormat.format(event.getStartsAt()) +
                                DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " " ;
                        // Same day: the second line holds start and end times joined by a hyphen,
                        // while the first keeps only the date.
                        timeText = " " + DateUtils.formatTime(event.getStartsAt()) +
                                "-" + DateUtils.formatTime(event.getEndsAt()) + " ";
                    } else {
                        // different day
                        dateText = " " + monthDayFormat.format(event.getStartsAt()) +
                                DateUtils.getDayOfMonthSuffix(event.getStartsAt())
                                + " " + DateUtils.formatTime(event.getStartsAt()) + " ";
                        // Different day: each line carries a full date and time, start on the
                        // first and end on the second, so no separate time line remains.
                        timeText = " " + monthDayFormat.format(event.getEndsAt()) +
                                DateUtils.getDayOfMonthSuffix(event.getEndsAt())
                                + " " + DateUtils.formatTime(event.getEndsAt()) + " ";
                    }
                }
                eventDate1.setText(dateText);
                eventDate2.setText(timeText);
                eventDate1.setVisibility(VISIBLE);
                eventDate2.setVisibility(VISIBLE);
            } else {
                // Without a start time both lines are hidden, even if an end time exists.
                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            // get data
            String locationName = event.getLocationDisplayName();
            String formattedAddress = event.getFormattedAddress();

            // set location
            if (TextUtils.safeNullCheck(locationName)) {
                // Unlike design 56, a missing display name does not move the address up; each line
                // depends only on its own value.
                eventLocation1.setText(" " + locationName + " ");
                eventLocation1.setVisibility(View.VISIBLE);
            } else {
                // A hidden line is also cleared, so text written for an earlier event cannot
                // remain in it.
                eventLocation1.setText(null);
                eventLocation1.setVisibility(View.GONE);
            }
            if (TextUtils.safeNullCheck(formattedAddress)) {
                // The address is padded with a space at each end, like the name line above.
                eventLocation2.setText(" " + formattedAddress + " ");
                eventLocation2.setVisibility(View.VISIBLE);
            } else {
                eventLocation2.setText(null);
                eventLocation2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_saturate_vignette";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
