/*
 * Fills a birthday flyer with one name line, one date line and one location line, all set in a
 * single asset font. init is called from each constructor: it inflates the layout and binds
 * inherited fields by id. The format methods then pad each text with a space at both ends before
 * setting it.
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

public class FlyerDesign15Birthday extends FlyerBase {
    public static final int DESIGN_NUMBER = 15;

    public FlyerDesign15Birthday(Context context) {
        super(context);
        init();
    }

    public FlyerDesign15Birthday(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign15Birthday(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true must come before the lookups, because findViewById
        // searches this view's children.
        inflater.inflate(R.layout.flyer_design_15_birthday, this, true);

        fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location);
        eventDate1 = findViewById(R.id.event_date);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null) {
            // All three text views share the one Typeface loaded here.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/JennaSue.ttf");
            eventName.setTypeface(tf);
            eventDate1.setTypeface(tf);
            eventLocation1.setTypeface(tf);
        }
    }

    @Override
    protected void formatEventName() {
        if (eventName != null && event != null && event.getName() != null) {
            // The name is trimmed and then padded, so "  Birthday Bash" becomes " Birthday Bash "
            // with exactly one space at each end.
            String name = " " + event.getName().trim() + " ";
            eventName.setText(name);
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null) {
            // Each date is written as the full weekday and full month name with the day number.
            // Then come whatever DateUtils.getDayOfMonthSuffix returns for that day, a comma, and
            // the time from DateUtils.formatTime.
            SimpleDateFormat format = new SimpleDateFormat("cccc, MMMM d", Locale.US);
            if (event.getStartsAt() != null) {
                if (event.getEndsAt() == null) {
                    String date = " " + format.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt())
                            + ", " + DateUtils.formatTime(event.getStartsAt(), false, true) + " ";
                    eventDate1.setText(date);
                }
                else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    // A same-day end adds "-" and the end time with no spaces around the dash. An
                    // end on another day instead adds the till string, then a complete second date
                    // and time.
                    String date = " " + format.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt())
                            + ", " + DateUtils.formatTime(event.getStartsAt(), false, true)
                            + "-" + DateUtils.formatTime(event.getEndsAt(), false, true) + " ";
                    eventDate1.setText(date);
                }
                else {
                    String date = " " + format.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt())
                            + ", " + DateUtils.formatTime(event.getStartsAt(), false, true)
                            + " " + getContext().getString(R.string.till)
                            + " " + format.format(event.getEndsAt()) + DateUtils.getDayOfMonthSuffix(event.getEndsAt())
                            + ", " + DateUtils.formatTime(event.getEndsAt(), false, true) + " ";
                    eventDate1.setText(date);
                }
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null) {
            String locationName = event.getLocationDisplayName();
            String simpleAddress = event.getFormattedSimpleAddress();
            // The name and the simple address are joined with ", " only when both pass
            // TextUtils.safeNullCheck. "Hall A" and "Riverside" give " Hall A, Riverside ", and
            // the address alone gives " Riverside ".
            StringBuilder sb = new StringBuilder();
            if (TextUtils.safeNullCheck(locationName)) {
                sb.append(locationName);
            }
            if (TextUtils.safeNullCheck(simpleAddress)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(simpleAddress);
            }
            if (sb.length() > 0) {
                sb.insert(0, " ").append(" ");
                eventLocation1.setText(sb);
                eventLocation1.setVisibility(VISIBLE);
            }
            else {
                // INVISIBLE hides the line but keeps its space in the layout, unlike GONE.
                eventLocation1.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_none";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
