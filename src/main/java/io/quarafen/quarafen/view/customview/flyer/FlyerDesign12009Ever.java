/*
 * Fills a flyer view with an event's name, two date lines and two location lines. init is called
 * by each constructor: it inflates this design's layout, assigns the inherited view fields by id
 * and applies one asset font to the name and another to the rest. The format methods read the
 * inherited event and set text and visibility on those views, and skip all work when event is
 * null.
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

public class FlyerDesign12009Ever extends FlyerBase {
    public static final int DESIGN_NUMBER = 12009;

    public FlyerDesign12009Ever(Context context) {
        super(context);
        // init follows super in all three constructors, so the view is filled the same way whether
        // it is built from code or inflated from XML.
        init();
    }

    public FlyerDesign12009Ever(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign12009Ever(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, since attachToRoot is true. The id lookups below
        // depend on that and only find views once this call has run.
        inflater.inflate(R.layout.flyer_design_12009_ever, this, true);

        fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null) {
            // A single Typeface is shared where fonts repeat: the name gets the first one, and tf
            // is reassigned to the font used by the four date and location views.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/FreightBigProMedium.otf");
            eventName.setTypeface(tf);
            tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/HurmeGeometricSans-SemiBold.otf");
            eventDate1.setTypeface(tf);
            eventDate2.setTypeface(tf);
            eventLocation1.setTypeface(tf);
            eventLocation2.setTypeface(tf);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null && event.getName() != null && eventName != null) {
            // A name is broken onto two lines only when splitting on single spaces gives exactly
            // two parts, both longer than one character. "Spring Fair" becomes "Spring" over
            // "Fair". "X Fair" and "Big Spring Fair" stay as given.
            String[] words = event.getName().split(" ");
            if (words.length == 2 && words[0].length() > 1 && words[1].length() > 1) {
                eventName.setText(words[0] + "\n" + words[1]);
            }
            else {
                eventName.setText(event.getName());
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event != null) {
            // New formatters are made on each call because SimpleDateFormat is not thread-safe.
            // Locale.US keeps day names and AM/PM in English whatever the device locale. An
            // evening start at 7:05 prints as "7:05PM" with timeFormat.
            SimpleDateFormat format = new SimpleDateFormat("cccc, M/d/yyyy", Locale.US);
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);
            // There are three cases. With no end, the date line is followed by the start time
            // alone. With an end on the same day, the second line holds a range joined by " - ".
            // With an end on a later day, each line carries a full date and time, and the second
            // line starts with the till string.
            if (event.getStartsAt() != null) {
                if (event.getEndsAt() == null) {
                    eventDate1.setText(format.format(event.getStartsAt()));
                    eventDate2.setText(timeFormat.format(event.getStartsAt()));
                }
                else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    eventDate1.setText(format.format(event.getStartsAt()));
                    eventDate2.setText(timeFormat.format(event.getStartsAt()) + " - " + timeFormat.format(event.getEndsAt()));
                }
                else {
                    eventDate1.setText(format.format(event.getStartsAt()) + " " + timeFormat.format(event.getStartsAt()));
                    eventDate2.setText(getContext().getString(R.string.till) + " "
                            + format.format(event.getEndsAt()) + " " + timeFormat.format(event.getEndsAt()));
                }
                eventDate1.setVisibility(VISIBLE);
                eventDate2.setVisibility(VISIBLE);
            }
            else {
                // Without a start, both date lines are set GONE and release their space.
                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationDisplayName = event.getLocationDisplayName();
            // The address is fetched with a line break as its argument. The place name and the
            // address each appear only when TextUtils.safeNullCheck accepts them, so either line
            // can be hidden while the other shows.
            String formattedAddress = event.getFormattedAddress("\n");
            if (TextUtils.safeNullCheck(locationDisplayName)) {
                eventLocation1.setText(locationDisplayName);
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }
            if (TextUtils.safeNullCheck(formattedAddress)) {
                eventLocation2.setText(formattedAddress);
                eventLocation2.setVisibility(VISIBLE);
            }
            else {
                eventLocation2.setVisibility(GONE);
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
