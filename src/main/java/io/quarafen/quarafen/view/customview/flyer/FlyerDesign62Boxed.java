/*
 * Renders flyer design 62, which groups dates and location into boxed sections. init inflates the
 * layout, binds the inherited fields and the box containers, and loads regular and bold weights of
 * one font family. formatEventName leaves the first part of the name regular and sets the rest on
 * a bold second line through a typeface span. formatDate fills one date box, or two for a range
 * over several days, and formatLocation fills the location box; a box whose data is missing is
 * hidden. The separator between boxes is shared: formatDate shows or hides it, while
 * formatLocation only ever shows it, so its final state can depend on which runs last.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.CustomTypefaceSpan;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign62Boxed extends FlyerBase {

    public static final int DESIGN_NUMBER = 62;

    /**
     * These containers are toggled as whole units, rather than their inner text views, when a date
     * or location is absent.
     */
    private View dateBox1;
    private View dateBox2;
    private View locationBox;
    private View boxSeparator;
    /**
     * Kept as a field because formatEventName reuses it for the bold span after init has finished.
     */
    private Typeface fontEdmondBold;

    public FlyerDesign62Boxed(Context context) {
        super(context);
        init();
    }

    public FlyerDesign62Boxed(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign62Boxed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_62_boxed, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);

        // till is only styled here and is not kept, since no method changes it later.
        TextView till = findViewById(R.id.till);

        dateBox1 = findViewById(R.id.date_box_1);
        dateBox2 = findViewById(R.id.date_box_2);
        locationBox = findViewById(R.id.location_box);
        boxSeparator = findViewById(R.id.box_separator);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // Without a context neither face is loaded and fontEdmondBold stays null, which
        // formatEventName then passes to its span.
        if (getContext() != null) {
            Typeface fontEdmondRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/Edmondsans-Regular.otf");
            eventName.setTypeface(fontEdmondRegular);
            eventLocation2.setTypeface(fontEdmondRegular);
            till.setTypeface(fontEdmondRegular);

            fontEdmondBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Edmondsans-Bold.otf");
            eventDate1.setTypeface(fontEdmondBold);
            eventDate2.setTypeface(fontEdmondBold);
            eventLocation1.setTypeface(fontEdmondBold);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null && eventName != null) {
            // TextUtils.splitOnLines splits the name with a limit of 4. A null or empty result
            // returns early and leaves the previous name text in place.
            String[] nameLines = TextUtils.splitOnLines(event.getName(), 4);

            if (nameLines == null || nameLines.length <= 0) {
                return;
            }

            SpannableStringBuilder spannableNames = new SpannableStringBuilder();

            spannableNames.append(nameLines[0]);
            // The bold range starts right after the first part, before the newline, so it covers
            // the newline and every later part. With a single part the range is empty and the
            // whole name stays regular.
            int boldBegin = spannableNames.length();
            if (nameLines.length > 1) spannableNames.append("\n").append(nameLines[1]);

            //any further parts continue the second line
            if (nameLines.length > 2) spannableNames.append(" ").append(nameLines[2]);
            // Parts past the fourth are never appended. For example, the parts Summer, Jazz and
            // Night give Summer, a newline, then Jazz Night, with the second line bold.
            if (nameLines.length > 3) spannableNames.append(" ").append(nameLines[3]);

            spannableNames.setSpan(new CustomTypefaceSpan(fontEdmondBold), boldBegin, spannableNames.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            eventName.setText(spannableNames);
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // The pattern gives the full month name and an unpadded day. DateUtils supplies the
            // day-of-month suffix that follows it and the time text after the comma.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM d", Locale.US);

            String dateString1, dateString2;
            // With a start time the first box and the separator are shown; the second box appears
            // only for a range over several days.
            if (event.getStartsAt() != null) {
                dateBox1.setVisibility(VISIBLE);
                boxSeparator.setVisibility(VISIBLE);

                if (event.getEndsAt() == null) {
                    dateString1 = dateFormatter.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + ", "
                            + DateUtils.formatTime(event.getStartsAt(), false, true, true, true);
                    // Null text in the hidden second box clears any end date left by an earlier
                    // event.
                    dateString2 = null;
                    dateBox2.setVisibility(GONE);
                } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    dateString1 = dateFormatter.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + ", "
                            + DateUtils.formatTime(event.getStartsAt(), false, true, true, true) + " - "
                            + DateUtils.formatTime(event.getEndsAt(), false, true, true, true);
                    dateString2 = null;
                    dateBox2.setVisibility(GONE);
                } else {
                    // For a multi-day range each box gets its own date and time, the start in the
                    // first and the end in the second, instead of one dash-joined line.
                    dateString1 = dateFormatter.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + ", "
                            + DateUtils.formatTime(event.getStartsAt(), false, true, true, true);
                    dateString2 = dateFormatter.format(event.getEndsAt()) + DateUtils.getDayOfMonthSuffix(event.getEndsAt()) + ", "
                            + DateUtils.formatTime(event.getEndsAt(), false, true, true, true);
                    dateBox2.setVisibility(VISIBLE);
                }

                eventDate1.setText(dateString1);
                eventDate2.setText(dateString2);
            } else {
                // Without a start time only the boxes and separator are hidden; the date text
                // views keep whatever they held.
                dateBox1.setVisibility(GONE);
                dateBox2.setVisibility(GONE);
                boxSeparator.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationName = event.getLocationDisplayName();
            // Address parts are joined with newlines so they stack inside the location box.
            String address = event.getFormattedAddress("\n");
            // The box is shown when either the name or the address passes TextUtils.safeNullCheck;
            // inside it, each line is shown or hidden on its own.
            if (TextUtils.safeNullCheck(locationName) || TextUtils.safeNullCheck(address)) {
                if (TextUtils.safeNullCheck(locationName)) {
                    eventLocation1.setText(locationName);
                    eventLocation1.setVisibility(VISIBLE);
                } else {
                    eventLocation1.setText(null);
                    eventLocation1.setVisibility(GONE);
                }
                if (TextUtils.safeNullCheck(address)) {
                    eventLocation2.setText(address);
                    eventLocation2.setVisibility(VISIBLE);
                } else {
                    eventLocation2.setText(null);
                    eventLocation2.setVisibility(GONE);
                }
                locationBox.setVisibility(VISIBLE);
                // Showing the separator here overrides a hide done by formatDate if this method
                // runs later.
                boxSeparator.setVisibility(VISIBLE);
            } else {
                // Only the box is hidden here; the separator keeps whatever visibility it already
                // had.
                locationBox.setVisibility(GONE);
            }
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_fade";
    }
}
