/*
 * Renders one event flyer as a custom view. Every constructor runs init, which inflates the layout
 * into this view, binds the inherited FlyerBase view fields plus a logo, divider and intro line,
 * and loads asset fonts onto the text views. The overridden hooks then write the event's name,
 * dates and venue into those views, mostly in lowercase, and hide any line that has no data.
 * adjustLayoutViews decides whether the divider shows, and the last two methods return fixed
 * values for this design.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign11007Keep extends FlyerBase {

    /**
     * Identifier returned by getDesignNumber.
     */
    public static final int DESIGN_NUMBER = 11007;

    /**
     * Only the typeface of the intro line is set in this class, never its text.
     */
    private TextView introText;
    private View logo;
    private View divider;

    public FlyerDesign11007Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11007Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11007Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this with attachToRoot true adds the layout's views as children of this view, so
        // the findViewById calls below can find them; they must run after the inflate.
        inflater.inflate(R.layout.flyer_design_11007_keep, this, true);

        fullscreenContent = findViewById(R.id.content);
        divider = findViewById(R.id.divider);
        logo = findViewById(R.id.logo);

        eventName = findViewById(R.id.event_name);
        introText = findViewById(R.id.intro);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);

        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (null != getContext()) {
            // Each createFromAsset call loads a font file from the app assets; the Rokkitt face is
            // loaded once and shared by the four date and location lines.
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/EngraversGothic-Bold.otf");
            introText.setTypeface(myTypeface);
            myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/JustLovely.otf");
            eventName.setTypeface(myTypeface);
            myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Rokkitt-Bold.ttf");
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
                // Lowercases and splits on single spaces. Example: "Summer Party" gives parts of
                // length 6 and 5, shown as "summer" over "party"; "A Party", "Big Summer Party" or
                // a double space (which yields an empty middle part) fail the test and stay on one
                // line.
                String[] nameParts = event.getName().toLowerCase().split(" ");
                if (nameParts.length == 2 && nameParts[0].length() > 1 && nameParts[1].length() > 1) {
                    eventName.setText(nameParts[0] + "\n" + nameParts[1]);
                } else {
                    eventName.setText(event.getName().toLowerCase());
                }
                // Multiplier 0.5 with no added spacing draws the lines at half the font's normal
                // spacing, pulling the two name lines together; below API 21 the default spacing
                // is kept.
                if (Build.VERSION.SDK_INT >= 21) {
                    eventName.setLineSpacing(0f, 0.5f);
                }
            }
        }
    }

    @Override
    protected void formatDate() {
        if (null != event) {
            // Both formatters use Locale.US, so month names and the AM/PM marker do not follow the
            // device language.
            SimpleDateFormat startDateFormat = new SimpleDateFormat("MMM d", Locale.US);
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);

            if (null != event.getStartsAt()) {
                // Example: a start of March 5 at 7:30 in the evening gives "mar 5", then the
                // DateUtils.getDayOfMonthSuffix result, then ", 7:30PM"; only the month part is
                // lowercased.
                String dateOnly = startDateFormat.format(event.getStartsAt()).toLowerCase()
                        + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + ", "
                        + timeFormat.format(event.getStartsAt());
                eventDate1.setText(dateOnly);
                eventDate1.setVisibility(View.VISIBLE);
                if (null != event.getEndsAt()) {
                    // A same-day end shows the R.string.till text plus the end time only, such as
                    // " 11:00PM" after it; an end on another day repeats the full start-style
                    // date.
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
                // With no start, both lines are hidden even when an end time exists.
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

                // Street and city each get a trailing ", " and the state is appended unchanged.
                // Example: "12 Main St", "Springfield", no state builds "12 main st, springfield,
                // ", which the trim below cuts to "12 main st, springfield".
                StringBuilder addressBuilder = new StringBuilder();
                Location venue = event.getVenue();
                if (null != venue) {
                    if (TextUtils.safeNullCheck(venue.getStreet())) {
                        addressBuilder.append(venue.getStreet().toLowerCase());
                        addressBuilder.append(", ");
                    }
                    if (TextUtils.safeNullCheck(venue.getCity())) {
                        addressBuilder.append(venue.getCity().toLowerCase());
                        addressBuilder.append(", ");
                    }
                    if (TextUtils.safeNullCheck(venue.getState())) {
                        addressBuilder.append(venue.getState());
                    } else if (addressBuilder.length() > 0) {
                        addressBuilder.setLength(addressBuilder.length() - 2);
                    }
                }
                String address = addressBuilder.toString();

                // Each location line is shown or hidden on its own, so an address can appear
                // without a venue name.
                if (TextUtils.safeNullCheck(locationDisplayName)) {
                    eventLocation1.setText(locationDisplayName.toLowerCase());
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
     * The logo is always visible; the divider shows only when there is a start date and a location
     */
    @Override
    protected void adjustLayoutViews() {
        logo.setVisibility(View.VISIBLE);
        // The test reads event.getFormattedAddress, not the venue fields used by formatLocation;
        // with no event the divider is hidden while the logo still shows.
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
