/*
 * Renders one event flyer as a custom view. Its constructors all call init, which inflates the
 * layout into this view, binds the inherited FlyerBase view fields and a divider, and sets fonts
 * loaded from assets. The overridden hooks fill the views from the event: a lowercased name split
 * over two lines when it has exactly two words, lowercased start and end dates, and the venue name
 * and formatted address unchanged, each hidden when empty. The divider appears only when a start
 * date and some location exist.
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

public class FlyerDesign11009Keep extends FlyerBase {

    /**
     * Identifier returned by getDesignNumber.
     */
    public static final int DESIGN_NUMBER = 11009;

    private View divider;

    public FlyerDesign11009Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11009Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11009Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this view is what lets the findViewById lookups below
        // succeed.
        inflater.inflate(R.layout.flyer_design_11009_keep, this, true);

        fullscreenContent = findViewById(R.id.content);
        divider = findViewById(R.id.divider);

        eventName = findViewById(R.id.event_name);
        // Kept in a local only to receive a typeface; the class never sets its text.
        TextView introText = findViewById(R.id.intro);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);

        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (null != getContext()) {
            // The name gets Rokkitt Thin; one EngraversGothic face is reused for the intro and the
            // four date and location lines.
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Rokkitt-Thin.otf");
            eventName.setTypeface(myTypeface);
            myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/EngraversGothic-Bold.otf");
            introText.setTypeface(myTypeface);
            eventDate1.setTypeface(myTypeface);
            eventDate2.setTypeface(myTypeface);
            eventLocation1.setTypeface(myTypeface);
            eventLocation2.setTypeface(myTypeface);
        }
    }

    /**
     * Formats the event name with preference to line breaks, however autotext sizing takes over
     */
    @Override
    protected void formatEventName() {
        if (null != event) {
            if (null != event.getName() && null != eventName) {
                // Example: "Jazz Night" becomes "jazz" then "night" on two lines; a one-letter
                // word, more than two words or a double space fails the check and the name stays
                // whole, still lowercased.
                String[] nameParts = event.getName().toLowerCase().split(" ");
                if (nameParts.length == 2 && nameParts[0].length() > 1 && nameParts[1].length() > 1) {
                    eventName.setText(nameParts[0] + "\n" + nameParts[1]);
                } else {
                    eventName.setText(event.getName().toLowerCase());
                }
            }
        }
    }

    @Override
    protected void formatDate() {
        if (null != event) {
            // Both formatters use Locale.US so month abbreviations and AM/PM do not follow the
            // device language.
            SimpleDateFormat startDateFormat = new SimpleDateFormat("MMM d", Locale.US);
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);

            if (null != event.getStartsAt()) {
                // Example: March 5 at 7:30 in the evening becomes "mar 5", the
                // DateUtils.getDayOfMonthSuffix result for that date, then ", 7:30PM".
                String dateOnly = startDateFormat.format(event.getStartsAt()).toLowerCase()
                        + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + ", "
                        + timeFormat.format(event.getStartsAt());
                eventDate1.setText(dateOnly);
                eventDate1.setVisibility(View.VISIBLE);
                if (null != event.getEndsAt()) {
                    // Same-day end: the R.string.till text and end time only; a later day: that
                    // text plus the end's full date and time.
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        String endTimeOnly = getContext().getString(R.string.till)
                                + " " + timeFormat.format(event.getEndsAt());
                        eventDate2.setText(endTimeOnly);
                    } else { // different start/end days
                        String endTimeOnly = getContext().getString(R.string.till)
                                + " " + startDateFormat.format(event.getEndsAt()).toLowerCase()
                                + DateUtils.getDayOfMonthSuffix(event.getEndsAt()) + ", "
                                + timeFormat.format(event.getEndsAt());
                        eventDate2.setText(endTimeOnly);
                    }
                    eventDate2.setVisibility(View.VISIBLE);
                } else { // no end time info
                    eventDate2.setVisibility(View.GONE);
                }
            } else { // no date info
                // No start hides both date lines regardless of the end.
                eventDate1.setVisibility(View.GONE);
                eventDate2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (null != event) {
            if (null != eventLocation1 && null != eventLocation2) {
                String locationDisplayName = event.getLocationDisplayName();
                // Neither value is lowercased before display.
                String address = event.getFormattedAddress();
                // The two location lines show or hide independently.
                if (TextUtils.safeNullCheck(locationDisplayName)) {
                    eventLocation1.setText(locationDisplayName);
                    eventLocation1.setVisibility(View.VISIBLE);
                } else {
                    eventLocation1.setVisibility(View.GONE);
                }
                if (TextUtils.safeNullCheck(address)) {
                    eventLocation2.setText(address);
                    eventLocation2.setVisibility(View.VISIBLE);
                } else {
                    eventLocation2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The divider shows only when there is a start date and a location
     */
    @Override
    protected void adjustLayoutViews() {
        // Requires an event, a start time, and a venue name or formatted address passing
        // TextUtils.safeNullCheck; otherwise the divider is gone.
        if (null != event && null != event.getStartsAt() &&
                (TextUtils.safeNullCheck(event.getLocationDisplayName()) ||
                        TextUtils.safeNullCheck(event.getFormattedAddress()))) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
    }

    @Override
    public String getCustomImageEffect() {
        // Same effect key for every event.
        return "effect_none";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

}
