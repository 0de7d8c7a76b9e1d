/*
 * Renders a flyer layout that shows event text in lowercase. Each constructor inflates the
 * design's XML and calls init, which binds the child views to fields (several inherited) and sets
 * asset fonts. formatEventName, formatDate and formatLocation read the shared event and fill or
 * hide the name, date and location views. adjustLayoutViews hides the logo and shows the divider
 * only when there is both a start time and location text. Addresses are built by appending a
 * separator after each part and then trimming a trailing one.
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

public class FlyerDesign11006Keep extends FlyerBase {

    /**
     * Returned by getDesignNumber to identify this layout.
     */
    public static final int DESIGN_NUMBER = 11006;

    private View divider;
    private View logo;

    private TextView introText;

    public FlyerDesign11006Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11006Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11006Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot true makes the inflated views children of this view, which the findViewById
        // calls below depend on.
        inflater.inflate(R.layout.flyer_design_11006_keep, this, true);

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

        // The intro, the event name and the four date and location views each get their own asset
        // face; one local variable is reassigned between loads.
        if (getContext() != null) {
            Typeface myTypeface2 = Typeface.createFromAsset(getContext().getAssets(), "fonts/EngraversGothic-Bold.otf");
            introText.setTypeface(myTypeface2);
            myTypeface2 = Typeface.createFromAsset(getContext().getAssets(), "fonts/JustLovely.otf");
            eventName.setTypeface(myTypeface2);
            myTypeface2 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Rokkitt-Bold.ttf");
            eventDate1.setTypeface(myTypeface2);
            eventDate2.setTypeface(myTypeface2);
            eventLocation1.setTypeface(myTypeface2);
            eventLocation2.setTypeface(myTypeface2);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null) {

            if (event.getName() != null && eventName != null) {
                // Two-word names are shown on two lines
                String[] parts = event.getName().toLowerCase().split(" ");

                // Lowercasing happens before the split. Summer Jam becomes summer and jam on two
                // lines, while names with one part, three parts or a one-letter part are shown
                // whole on one line.
                if (parts.length == 2 && parts[0].length() > 1 && parts[1].length() > 1) {
                    eventName.setText(parts[0] + "\n" + parts[1]);
                } else {
                    eventName.setText(event.getName().toLowerCase());
                }
                // A 0.5 spacing multiplier tightens the two-line name on SDK 21 and later.
                if (Build.VERSION.SDK_INT >= 21) {
                    eventName.setLineSpacing(0, 0.5f);
                }
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event != null) {
            SimpleDateFormat fullDate = new SimpleDateFormat("MMM d", Locale.US);
            SimpleDateFormat time = new SimpleDateFormat("h:mma", Locale.US);

            if (event.getStartsAt() != null) {
                // The month is lowercased but the time is not. A March 3, 7:30 PM start yields mar
                // 3, the DateUtils suffix, then ", 7:30PM".
                String dateText = fullDate.format(event.getStartsAt()).toLowerCase() + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + ", " + time.format(event.getStartsAt());
                eventDate1.setText(dateText);
                eventDate1.setVisibility(VISIBLE);

                if (event.getEndsAt() != null) {

                    // Same-day ends show the till string plus the time only; ends on another day
                    // repeat the full lowercase date format after the till string.
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        String endDateText = getContext().getString(R.string.till) + " " + time.format(event.getEndsAt());
                        eventDate2.setText(endDateText);
                    } else {
                        String endDateText = getContext().getString(R.string.till) + " " + fullDate.format(event.getEndsAt()).toLowerCase() + DateUtils.getDayOfMonthSuffix(event.getEndsAt()) + ", " + time.format(event.getEndsAt());
                        eventDate2.setText(endDateText);
                    }

                    eventDate2.setVisibility(VISIBLE);
                } else {
                    eventDate2.setVisibility(GONE);
                }
            } else {
                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        // Requires an event and both location views; otherwise nothing is changed.
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String eventVenue = event.getLocationDisplayName();
            StringBuilder eventAddressBuilder = new StringBuilder();

            Location venue = event.getVenue();
            if (venue != null) {
                if (TextUtils.safeNullCheck(venue.getStreet())) {
                    // Each present street or city is followed by ", " straight away; any trailing
                    // separator is dealt with after the state check.
                    eventAddressBuilder.append(venue.getStreet().toLowerCase());
                    eventAddressBuilder.append(", ");
                }

                if (TextUtils.safeNullCheck(venue.getCity())) {
                    eventAddressBuilder.append(venue.getCity().toLowerCase());
                    eventAddressBuilder.append(", ");
                }

                // If a state exists, it ends the string, e.g. 12 main st, springfield, IL. If not,
                // the last two characters, which are then always the ", " added after street or
                // city, are cut, so 12 main st, becomes 12 main st. The length check keeps an
                // empty builder from being cut below zero.
                if (TextUtils.safeNullCheck(venue.getState())) {
                    eventAddressBuilder.append(venue.getState());
                } else if (eventAddressBuilder.length() > 0) {
                    eventAddressBuilder.setLength(eventAddressBuilder.length() - 2);
                }
            }

            // A null venue leaves this empty, which hides the address line below.
            String address = eventAddressBuilder.toString();

            if (TextUtils.safeNullCheck(eventVenue)) {
                eventLocation1.setText(eventVenue.toLowerCase());
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }

            if (TextUtils.safeNullCheck(address)) {
                eventLocation2.setText(address);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the address line's space when no address was
                // built, while a missing venue name above collapses fully.
                eventLocation2.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    protected void adjustLayoutViews() {

        // The logo is hidden on every call but still occupies its space.
        logo.setVisibility(INVISIBLE);

        // The divider shows only when a start time exists and either a venue name or a formatted
        // address is present.
        if (event != null && (event.getStartsAt() != null && (TextUtils.safeNullCheck(event.getLocationDisplayName()) || TextUtils.safeNullCheck(event.getFormattedAddress())))) {
            divider.setVisibility(VISIBLE);
        } else {
            divider.setVisibility(GONE);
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
