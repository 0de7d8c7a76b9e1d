/*
 * Renders flyer design 64: init inflates the layout and binds the inherited fields, a third date
 * line and a flourish row. One face is used for the first two date lines and the location, another
 * for the name and the third date line. formatDate spreads the weekday, the times in words and the
 * month-and-day text over three lines, with different arrangements for open-ended, same-day and
 * multi-day events. formatLocation puts the display name above the simple address, or moves the
 * address up to the first line when there is no name.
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

public class FlyerDesign64Bunting2 extends FlyerBase {

    public static final int DESIGN_NUMBER = 64;

    private AutoTextView eventDate3;
    /**
     * This row is shown and hidden together with the second date line.
     */
    private View flourishRow;

    public FlyerDesign64Bunting2(Context context) {
        super(context);
        init();
    }

    public FlyerDesign64Bunting2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign64Bunting2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_64_bunting2, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        flourishRow = findViewById(R.id.flourish_row);

        if (getContext() != null) {
            Typeface ostrich = Typeface.createFromAsset(getContext().getAssets(), "fonts/ostrich-regular.ttf");
            eventDate1.setTypeface(ostrich);
            eventDate2.setTypeface(ostrich);
            eventLocation1.setTypeface(ostrich);
            eventLocation2.setTypeface(ostrich);

            Typeface grandHotel = Typeface.createFromAsset(getContext().getAssets(), "fonts/GrandHotel-Regular.otf");
            eventName.setTypeface(grandHotel);
            eventDate3.setTypeface(grandHotel);
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // The standalone weekday name, the month name with day, and a bare day number used for
            // the end of a range within one month.
            SimpleDateFormat dayFormatter = new SimpleDateFormat("cccc", Locale.US);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM d", Locale.US);
            SimpleDateFormat dateFormatter2 = new SimpleDateFormat("d", Locale.US);

            // With no end time: the weekday, the start time in words and the date. On the same
            // day: the second line holds the start and end in words joined by " - ".
            if (event.getStartsAt() != null) {
                if (event.getEndsAt() == null) {
                    eventDate1.setText(dayFormatter.format(event.getStartsAt()));
                    eventDate2.setText(DateUtils.formatTimeAsWords(event.getStartsAt()));
                    eventDate3.setText(dateFormatter.format(event.getStartsAt()));
                } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    eventDate1.setText(dayFormatter.format(event.getStartsAt()));
                    String str = DateUtils.formatTimeAsWords(event.getStartsAt()) + " - " + DateUtils.formatTimeAsWords(event.getEndsAt());
                    eventDate2.setText(str);
                    eventDate3.setText(dateFormatter.format(event.getStartsAt()));
                } else {
                    // Multi-day: each of the first two lines pairs a weekday with a time in words,
                    // and the second is prefixed with Till.
                    String str = dayFormatter.format(event.getStartsAt()) + "-" + DateUtils.formatTimeAsWords(event.getStartsAt());
                    eventDate1.setText(str);
                    String str2 = "Till " + dayFormatter.format(event.getEndsAt()) + "-" + DateUtils.formatTimeAsWords(event.getEndsAt());
                    eventDate2.setText(str2);
                    // The yyyyMM key matches only when both year and month match, so the same
                    // month in different years counts as different.
                    SimpleDateFormat monthKeyFormatter = new SimpleDateFormat("yyyyMM", Locale.US);
                    boolean sameMonth = monthKeyFormatter.format(event.getStartsAt()).equals(monthKeyFormatter.format(event.getEndsAt()));
                    // A start on day 12 and an end on day 14 of one month print as the month name
                    // followed by 12-14. A range across months repeats the month name before the
                    // end day.
                    String str3 = dateFormatter.format(event.getStartsAt()) + "-" + (sameMonth ? dateFormatter2 : dateFormatter).format(event.getEndsAt());
                    eventDate3.setText(str3);
                }
                // Only the second line and the flourish row are toggled. Lines one and three keep
                // their text and visibility when there is no start time.
                eventDate2.setVisibility(VISIBLE);
                flourishRow.setVisibility(VISIBLE);
            } else {
                eventDate2.setVisibility(GONE);
                flourishRow.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationName = event.getLocationDisplayName();
            // The address comes from getFormattedSimpleAddress and is placed on a single line.
            String address = event.getFormattedSimpleAddress();
            // When TextUtils.safeNullCheck rejects the name, the address moves up to the first
            // line and the second line is cleared and hidden.
            if (TextUtils.safeNullCheck(locationName)) {
                eventLocation1.setText(locationName);
                // The second line is shown with whatever the address holds, with no separate check
                // on it.
                eventLocation2.setText(address);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                //just show the address on line 1
                eventLocation1.setText(address);
                // The visibility of eventLocation1 is never changed here, so it stays as the
                // layout or an earlier call left it.
                eventLocation2.setText(null);
                eventLocation2.setVisibility(GONE);
            }
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_instant";
    }
}
