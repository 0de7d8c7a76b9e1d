/*
 * Fills one fixed flyer layout with event text. Every constructor calls init after the superclass
 * constructor, so the inherited FlyerBase view fields are bound and fonts applied before any
 * formatting runs. The overridden formatEventName, formatDate and formatLocation read the shared
 * event field and write text and visibility into those bound views. adjustLayoutViews shows or
 * hides the logo based on the event's flyer.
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

public class FlyerDesign11011Keep extends FlyerBase {

    public static final int DESIGN_NUMBER = 11011;

    private View logo;

    public FlyerDesign11011Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11011Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11011Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflating with this as root and attachToRoot true adds the layout's children to this view,
     * which is why the findViewById calls below can reach them; an id missing from the layout
     * leaves its field null.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_11011_keep, this, true);
        fullscreenContent = findViewById(R.id.content);
        logo = findViewById(R.id.logo);
        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // The bold face goes to the name and the regular face to the two date and two location
        // lines.
        if (getContext() != null) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/EngraversGothic-Bold.otf");
            eventName.setTypeface(tf);

            Typeface tf2 = Typeface.createFromAsset(getContext().getAssets(), "fonts/EngraversGothic-Regular.otf");
            eventDate1.setTypeface(tf2);
            eventDate2.setTypeface(tf2);
            eventLocation1.setTypeface(tf2);
            eventLocation2.setTypeface(tf2);
        }
    }

    @Override
    protected void formatEventName() {
        // A line break is added only when splitting on single spaces gives exactly two words, each
        // longer than one character. For example, 'Summer Party' becomes 'Summer' over 'Party',
        // while 'A Party', 'Big Summer Party' and a double space (which yields an empty token)
        // stay on one line.
        if (event != null && event.getName() != null && eventName != null) {
            String[] eventNameSplit = event.getName().split(" ");
            if (eventNameSplit.length == 2 && eventNameSplit[0].length() > 1 && eventNameSplit[1].length() > 1) {
                eventName.setText(eventNameSplit[0] + "\n" + eventNameSplit[1]);
            } else {
                eventName.setText(event.getName());
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // Locale.US keeps month names and the AM/PM marker in English on any device; a start
            // at 7:30 in the evening on 5 March prints as 'March 5' and '7:30PM'.
            SimpleDateFormat monthDate = new SimpleDateFormat("MMMM d", Locale.US);
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);

            if (event.getStartsAt() != null) {
                eventDate1.setVisibility(VISIBLE);
                String date1 = "";
                String date2 = "";
                // With no end time, the whole start goes on the first line, e.g. 'March 5,
                // 7:30PM', and the second line is hidden.
                if (event.getEndsAt() == null) {
                    date1 = monthDate.format(event.getStartsAt()) + ", " + timeFormat.format(event.getStartsAt());
                    eventDate1.setText(date1);
                    eventDate2.setVisibility(GONE);
                } else {

                    // If DateUtils.sameDay returns true, the date sits alone on line one and the
                    // time span, joined by R.string.till, goes on line two; otherwise each line
                    // holds a full date and time and the till text ends line one.
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        date1 = monthDate.format(event.getStartsAt());
                        date2 = timeFormat.format(event.getStartsAt()) + " " + getResources().getString(R.string.till) + " " + timeFormat.format(event.getEndsAt());

                    } else {
                        date1 = monthDate.format(event.getStartsAt()) + ", " + timeFormat.format(event.getStartsAt()) + " " + getResources().getString(R.string.till);
                        date2 = monthDate.format(event.getEndsAt()) + ", " + timeFormat.format(event.getEndsAt());
                    }

                    eventDate1.setText(date1);
                    eventDate2.setText(date2);
                    eventDate2.setVisibility(VISIBLE);


                }
            } else {
                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationDisplayName = event.getLocationDisplayName();
            StringBuilder locationBuilder = new StringBuilder();
            Location address = event.getVenue();
            if (address != null) {
                String street = address.getStreet();
                String city = address.getCity();
                String state = address.getState();
                if (TextUtils.safeNullCheck(street)) {
                    locationBuilder.append(street.toLowerCase());
                    locationBuilder.append(", ");
                }
                if (TextUtils.safeNullCheck(city)) {
                    locationBuilder.append(city.toLowerCase());
                    locationBuilder.append(", ");
                }
                if (TextUtils.safeNullCheck(state)) {
                    locationBuilder.append(state);
                } else if (locationBuilder.length() > 0) {
                    locationBuilder.setLength(locationBuilder.length() - 2);
                }
            }

            String fullAddress = locationBuilder.toString();
            // The display name and the built address each set their own line's text and
            // visibility, so either line can show without the other.
            if (TextUtils.safeNullCheck(locationDisplayName)) {
                eventLocation1.setText(locationDisplayName.toLowerCase());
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
        }
    }

    @Override
    protected void adjustLayoutViews() {

        // INVISIBLE keeps the logo's space in the layout, so the other views do not shift; a null
        // flyer is treated as no custom image.
        if (event.getFlyer() != null && event.getFlyer().isUsingCustomImage()){
            logo.setVisibility(INVISIBLE);
        }else{
            logo.setVisibility(VISIBLE);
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
