/*
 * Builds the flyer for design 11028 by inflating its own layout into this FlyerBase subclass and
 * pointing the inherited name, date, location and image fields at the inflated views. Each
 * constructor calls init after the superclass constructor returns. The format overrides read the
 * inherited event field and set text and visibility. The name may split onto two lines. The date
 * fills one or two lines. The location shows a name line and an address line, and each date or
 * location block is wrapped in a row view that can be hidden as a whole.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign11028Keep extends FlyerBase {
    public static final int DESIGN_NUMBER = 11028;

    /**
     * Row containers around the date lines and the location lines, so formatDate and
     * formatLocation can hide an entire block and not just its text.
     */
    private View eventDateRow;
    private View eventLocationRow;


    public FlyerDesign11028Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11028Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11028Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflating with this as the parent and attachToRoot true puts the layout's children under
     * this view, which is what lets the findViewById calls below resolve. Fonts are applied only
     * when a context exists: a bold face for the name and a regular face for the four date and
     * location lines.
     */
    private void init() {
        // Inflate the flyer layout into this view
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_11028_keep, this, true);

        fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);

        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        eventDateRow = findViewById(R.id.block_date);
        eventLocationRow = findViewById(R.id.block_location);

        if (getContext() != null) {
            Typeface fontBold = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/EngraversGothic-Bold.otf");
            eventName.setTypeface(fontBold);

            Typeface font = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Rokkitt-Regular.otf");
            eventDate1.setTypeface(font);
            eventDate2.setTypeface(font);
            eventLocation1.setTypeface(font);
            eventLocation2.setTypeface(font);
        }

    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
    @Override
    protected void formatEventName() {
        if (event != null
                && event.getName() != null
                && eventName != null) {
            // The name is split on single spaces and broken onto two lines only when there are
            // exactly two words and each is longer than one character. For example, "Summer Gala"
            // becomes "Summer" over "Gala", while "A Party", "Big Summer Gala" or a double-spaced
            // name (three parts with an empty middle) stay as given.
            String[] eventNames = event.getName().split(" ");
            if (eventNames.length == 2 && eventNames[0].length() > 1 && eventNames[1].length() > 1) {
                eventName.setText(eventNames[0] + "\n" + eventNames[1]);
            } else {
                eventName.setText(event.getName());
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event == null
                || eventDate1 == null
                || eventDate2 == null) {
            return;
        }

        String startsAt;
        String endsAt;

        // Locale.US gives an English weekday abbreviation, full month name, day and a 12-hour time
        // with marker, such as 7:30PM, whatever the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ccc, MMMM d, h:mma", Locale.US);

        if (event.getStartsAt() != null) {
            eventDateRow.setVisibility(VISIBLE);

            // With no end time, only the first line is used and the second is hidden. With one,
            // the first line ends in the till string, the second holds the end, and the second is
            // made visible again in case an earlier call hid it.
            if (event.getEndsAt() == null) {
                startsAt = dateFormat.format(event.getStartsAt());
                eventDate1.setText(startsAt);
                eventDate2.setVisibility(GONE);
            } else {
                startsAt = dateFormat.format(event.getStartsAt());
                String till = getResources().getString(R.string.till);

                endsAt = dateFormat.format((event.getEndsAt()));

                eventDate1.setText(startsAt + " " + till);
                eventDate2.setText(endsAt);
                eventDate2.setVisibility(VISIBLE);
            }
        } else {
            eventDateRow.setVisibility(GONE);
        }

    }

    @Override
    protected void formatLocation() {
        if (event == null
                || eventLocation1 == null
                || eventLocation2 == null) {
            return;
        }

        String locationName = event.getLocationDisplayName();
        StringBuilder fullAddressBuilder = new StringBuilder();

        Location location = event.getVenue();
        if (location != null) {
            // The comma goes in only when both city and state pass the check. A full venue reads
            // "<street>\n<city>, <state>", and one with only a city reads "<street>\n<city>".
            if (TextUtils.safeNullCheck(location.getStreet())) {
                fullAddressBuilder.append(location.getStreet());
                fullAddressBuilder.append("\n");
            }

            if (TextUtils.safeNullCheck(location.getCity())) {
                fullAddressBuilder.append(location.getCity());
                if (TextUtils.safeNullCheck(location.getState())) {
                    fullAddressBuilder.append(", ");
                }
            }

            if (TextUtils.safeNullCheck(location.getState())) {
                fullAddressBuilder.append(location.getState());
            }
        }

        String fullAddress = fullAddressBuilder.toString();

        if (TextUtils.safeNullCheck(locationName)) {
            eventLocation1.setText(locationName);
            eventLocation1.setVisibility(VISIBLE);
        } else {
            eventLocation1.setVisibility(GONE);
        }

        if (TextUtils.safeNullCheck(fullAddress)) {
            eventLocation2.setText(fullAddress);
            eventLocation2.setVisibility(VISIBLE);
        } else {
            eventLocation2.setVisibility(GONE);
        }

        // The whole location row is hidden only when both the name and the built address fail the
        // check.
        if (!TextUtils.safeNullCheck(locationName)
                && !TextUtils.safeNullCheck(fullAddress)) {
            eventLocationRow.setVisibility(GONE);
        } else {
            eventLocationRow.setVisibility(VISIBLE);
        }

    }

    @Override
    public String getCustomImageEffect() {
        return "effect_none";
    }
}
