/*
 * Inflates a flyer layout, binds its views into fields inherited from FlyerBase and applies two
 * asset fonts, then fills in date and location text from the inherited event. formatDate fills one
 * or two date lines, chosen by whether an end time is present and whether start and end share a
 * day. formatLocation builds a lowercased address from the venue and hides the location row when
 * neither line passes TextUtils.safeNullCheck. Both methods return early when the event or their
 * target views are null.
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

public class FlyerDesign10026Stella extends FlyerBase {

    public static final int DESIGN_NUMBER = 10026;

    private View eventLocationRow;

    public FlyerDesign10026Stella(Context context) {
        super(context);
        init();
    }

    public FlyerDesign10026Stella(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign10026Stella(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Because the layout is attached to this view, its children become children of this view,
        // and the findViewById lookups below run against them.
        inflater.inflate(R.layout.flyer_design_10026_stella, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        eventLocationRow = findViewById(R.id.event_location_row);

        if (getContext() != null) {
            // Only the event name gets the bold face; the medium face loaded next is applied to
            // both date lines and both location lines.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/HalisR-Bold.otf");
            eventName.setTypeface(tf);

            tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/HalisR-Medium.otf");
            eventDate1.setTypeface(tf);
            eventDate2.setTypeface(tf);

            eventLocation1.setTypeface(tf);
            eventLocation2.setTypeface(tf);
        }
    }

    @Override
    protected void formatDate() {
        if(event == null || eventDate1 == null || eventDate2 == null) return;

        // Locale.US keeps the day and month names in English; both formatters use the default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("ccc, MMMM d", Locale.US); // Sun, October 10
        SimpleDateFormat stf = new SimpleDateFormat("h:mma", Locale.US); // 10:00AM

        if (event.getStartsAt() != null) {
            // Set explicitly on each call so that a line hidden by an earlier call without a start
            // time reappears.
            eventDate1.setVisibility(View.VISIBLE);

            if (event.getEndsAt() == null) {
                //single view
                String str = sdf.format(event.getStartsAt()) + ", " + stf.format(event.getStartsAt());
                eventDate1.setText(str);
                eventDate2.setVisibility(View.GONE);
            } else {

                String date1;
                String date2;

                // For a single day, the first line shows the day and the second the span, e.g.
                // 10:00AM to 1:00PM reads "10:00AM - 1:00PM".
                if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    date1 = sdf.format(event.getStartsAt());
                    date2 = stf.format(event.getStartsAt()) + " - " + stf.format(event.getEndsAt());
                } else {
                    // For different days, both lines hold a full day and time, and the first ends
                    // in " -" to continue onto the second.
                    date1 = sdf.format(event.getStartsAt()) + ", " + stf.format(event.getStartsAt()) + " -";
                    date2 = sdf.format(event.getEndsAt()) + ", " + stf.format(event.getEndsAt());
                }

                eventDate1.setText(date1);
                eventDate2.setText(date2);
                eventDate2.setVisibility(View.VISIBLE);
            }

        } else {
            eventDate1.setVisibility(View.GONE);
            eventDate2.setVisibility(View.GONE);
        }
    }

    @Override
    protected void formatLocation() {
        if(event == null || eventLocation1 == null || eventLocation2 == null) return;


        String locationString1 = event.getLocationDisplayName();
        String locationString2;

        Location venue = event.getVenue();
        // Street and city are lowercased and followed by ", "; the state, when present, is
        // appended in its own case.
        StringBuilder address = new StringBuilder();
        if(venue != null) {
            if (TextUtils.safeNullCheck(venue.getStreet())) {
                address.append(venue.getStreet().toLowerCase()).append(", ");
            }

            if (TextUtils.safeNullCheck(venue.getCity())) {
                address.append(venue.getCity().toLowerCase()).append(", ");
            }

            if (TextUtils.safeNullCheck(venue.getState())) {
                address.append(venue.getState());
            } else if (address.length() > 0) {
                // With no state the text ends in ", ", so the final two characters are dropped,
                // e.g. street "a" plus city "b" gives "a, b". The length check skips this for an
                // empty builder.
                address.setLength(address.length() - 2);
            }
        }
        // With a null venue this is empty, and it goes through the same safeNullCheck test as the
        // display name.
        locationString2 = address.toString();

        if(TextUtils.safeNullCheck(locationString1)) {
            eventLocation1.setText(locationString1.toLowerCase());
            eventLocation1.setVisibility(VISIBLE);
        }else{
            eventLocation1.setVisibility(GONE);
        }

        if(TextUtils.safeNullCheck(locationString2)) {
            eventLocation2.setText(locationString2);
            eventLocation2.setVisibility(VISIBLE);
        }else{
            eventLocation2.setVisibility(GONE);
        }

        // hide the row if neither location is set
        if(!TextUtils.safeNullCheck(locationString1) &&
                !TextUtils.safeNullCheck(locationString2)){
            eventLocationRow.setVisibility(GONE);
        }else{
            eventLocationRow.setVisibility(VISIBLE);
        }

    }


    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }


    @Override
    public String getCustomImageEffect() {
        return "effect_chrome";
    }
}
