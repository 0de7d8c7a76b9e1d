/*
 * Renders one event flyer as a custom view with a logo and no divider. Each constructor runs init,
 * which inflates the layout, binds the inherited FlyerBase view fields and the logo, and sets two
 * EngraversGothic faces. The hooks write the name in its original case, possibly over two lines,
 * dates with full month names over one or two lines, and a lowercased venue name plus an address
 * built from the venue fields, hiding lines with no data. adjustLayoutViews hides the logo while
 * the event's flyer uses a custom image.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign11010Keep extends FlyerBase {

    /**
     * Identifier returned by getDesignNumber.
     */
    public static final int DESIGN_NUMBER = 11010;

    private View logo;

    public FlyerDesign11010Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11010Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11010Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root and attachToRoot true makes the views reachable by the
        // findViewById calls that follow.
        inflater.inflate(R.layout.flyer_design_11010_keep, this, true);

        fullscreenContent = findViewById(R.id.content);
        logo = findViewById(R.id.logo);

        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);

        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (null != getContext()) {
            // The bold face styles the name; the regular face, loaded once, is shared by the four
            // date and location lines.
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/EngraversGothic-Bold.otf");
            eventName.setTypeface(myTypeface);
            myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/EngraversGothic-Regular.otf");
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
                // Case is kept. Example: "Summer Party" shows as "Summer" over "Party"; "A Party",
                // three words or a double space leave the name on one line.
                String[] nameParts = event.getName().split(" ");
                if (nameParts.length == 2 && nameParts[0].length() > 1 && nameParts[1].length() > 1) {
                    eventName.setText(nameParts[0] + "\n" + nameParts[1]);
                } else {
                    eventName.setText(event.getName());
                }
            }
        }
    }

    @Override
    protected void formatDate() {
        if (null != event) {
            // If either date view is missing, neither is changed.
            if (null != eventDate1 && null != eventDate2) {
                // "MMMM" gives the full month name with Locale.US, and nothing here is lowercased.
                SimpleDateFormat dateSDF = new SimpleDateFormat("MMMM d", Locale.US);
                SimpleDateFormat timeSDF = new SimpleDateFormat("h:mma", Locale.US);

                if (null != event.getStartsAt()) {
                    eventDate1.setVisibility(View.VISIBLE);
                    if (null == event.getEndsAt()) { // no end time info, use single field
                        // Example with no end: "March 5, 7:30PM" on the first line, second line
                        // gone.
                        String dateOnly = dateSDF.format(event.getStartsAt()) + ", "
                                + timeSDF.format(event.getStartsAt());
                        eventDate1.setText(dateOnly);
                        eventDate2.setVisibility(View.GONE);
                    } else { // use two fields
                        String startsDate;
                        String endsDate;
                        if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                            // Same day: first line "March 5", second line the start time, the
                            // R.string.till text and the end time, such as "7:30PM" and "11:00PM"
                            // around it.
                            startsDate = dateSDF.format(event.getStartsAt());
                            endsDate = timeSDF.format(event.getStartsAt()) + " "
                                    + getResources().getString(R.string.till) + " "
                                    + timeSDF.format(event.getEndsAt());
                        } else { // different start/end days
                            // Different days: the first line ends with the R.string.till text
                            // after "March 5, 7:30PM", and the second holds the end, such as
                            // "March 6, 2:00AM".
                            startsDate = dateSDF.format(event.getStartsAt()) + ", "
                                    + timeSDF.format(event.getStartsAt()) + " "
                                    + getResources().getString(R.string.till);
                            endsDate = dateSDF.format(event.getEndsAt()) + ", "
                                    + timeSDF.format(event.getEndsAt());
                        }
                        eventDate1.setText(startsDate);
                        eventDate2.setText(endsDate);
                        eventDate2.setVisibility(View.VISIBLE);
                    }
                } else { // no date info
                    // No start hides both lines even when an end exists.
                    eventDate1.setVisibility(View.GONE);
                    eventDate2.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (null != event) {
            if (null != eventLocation1 && null != eventLocation2) {
                String locationDisplayName = event.getLocationDisplayName();

                // Street and city are lowercased and each followed by ", "; the state is appended
                // unchanged. Example: "12 Main St" and "Springfield" with no state give "12 main
                // st, springfield, " before the trim below.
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
                        // Only a street or city, each ending in ", ", can make the builder
                        // non-empty here, so removing two characters drops exactly that separator.
                        addressBuilder.setLength(addressBuilder.length() - 2);
                    }
                }
                String address = addressBuilder.toString();

                // Each location line is decided on its own; the venue name is lowercased for
                // display.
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
     * The logo is visible, but invisible when using a custom image
     */
    @Override
    protected void adjustLayoutViews() {
        // INVISIBLE keeps the logo's space in the layout, unlike GONE; an event with no flyer
        // keeps the logo visible.
        if (null != event.getFlyer() && event.getFlyer().isUsingCustomImage()) {
            logo.setVisibility(View.INVISIBLE);
        } else {
            logo.setVisibility(View.VISIBLE);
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
