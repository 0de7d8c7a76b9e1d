/*
 * Renders an event flyer in one fixed design: init inflates its layout into this view, binds the
 * inherited text and image fields to its children and sets the Rokkitt typeface on all text. The
 * format methods then write the inherited event's name, times and location into those views and
 * hide lines or rows that have nothing to show. Each format method does nothing when the event or
 * the text views it writes are null.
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

/**
 * Flyer Design: 11016_keep
 */
public class FlyerDesign11016Keep extends FlyerBase {

    /**
     * Returned by getDesignNumber; it matches the number in the class and layout names.
     */
    public static final int DESIGN_NUMBER = 11016;

    /**
     * Row holding both date lines, shown only when the event has a start time.
     */
    private View eventDateRow;

    public FlyerDesign11016Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11016Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11016Keep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating with attachToRoot true adds the layout's children to this view, so the
        // findViewById calls below must follow it.
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_11016_keep, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        eventDateRow = findViewById(R.id.event_date_row);

        if(getContext() != null) {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Rokkitt-Regular.otf");
            eventName.setTypeface(typeface);
            eventDate1.setTypeface(typeface);
            eventDate2.setTypeface(typeface);
            eventLocation1.setTypeface(typeface);
            eventLocation2.setTypeface(typeface);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null && event.getName() != null && eventName != null) {
            String[] textParts = event.getName().split(" ");
            // Only a name of exactly two space-separated words, each longer than one character, is
            // split over two lines: "Summer Fest" becomes "Summer" above "Fest", while "Big Summer
            // Fest" or "A Party" stays on one line.
            if (textParts.length == 2 && textParts[0].length() > 1 && textParts[1].length() > 1) {
                eventName.setText(textParts[0] + "\n" + textParts[1]);
            } else {
                eventName.setText(event.getName());
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // Locale.US keeps month names and AM/PM in English; a start of June 5 at 7:30 PM gives
            // "Jun. 5" and "7:30PM".
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM. d", Locale.US);
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);

            if (event.getStartsAt() != null) {
                eventDateRow.setVisibility(View.VISIBLE);
                String text1, text2;
                // Without an end time only the first line is filled and the second line is hidden.
                if (event.getEndsAt() == null) {
                    text1 = dateFormat.format(event.getStartsAt()) +
                            " @ " +
                            timeFormat.format(event.getStartsAt());
                    eventDate1.setText(text1);
                    eventDate2.setVisibility(View.GONE);
                } else {
                    // On a single day the end time joins the first line after the till string;
                    // across days the first line ends with till and the second line shows the full
                    // end, such as "Jun. 6 @ 2:00AM".
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        text1 = dateFormat.format(event.getStartsAt()) +
                                " @ " +
                                timeFormat.format(event.getStartsAt()) +
                                " " +
                                getResources().getString(R.string.till) +
                                " " +
                                timeFormat.format(event.getEndsAt());
                        eventDate2.setVisibility(View.GONE);
                    } else {
                        text1 = dateFormat.format(event.getStartsAt()) +
                                " @ " +
                                timeFormat.format(event.getStartsAt()) +
                                " " +
                                getResources().getString(R.string.till);
                        text2 = dateFormat.format(event.getEndsAt()) +
                                " @ " +
                                timeFormat.format(event.getEndsAt());
                        eventDate2.setText(text2);
                        eventDate2.setVisibility(View.VISIBLE);
                    }
                    eventDate1.setText(text1);
                }
            } else {
                eventDateRow.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationDisplayName = event.getLocationDisplayName();
            StringBuilder venue = new StringBuilder();

            Location location = event.getVenue();
            if(location != null) {
                // Street and city are lowercased and each followed by ", "; the state keeps its
                // case.
                if(TextUtils.safeNullCheck(location.getStreet())) {
                    venue.append(location.getStreet().toLowerCase());
                    venue.append(", ");
                }

                if(TextUtils.safeNullCheck(location.getCity())) {
                    venue.append(location.getCity().toLowerCase());
                    venue.append(", ");
                }

                if(TextUtils.safeNullCheck(location.getState())) {
                    venue.append(location.getState());
                } else if (venue.length() > 0) {
                    // With no state the last ", " is cut, so street "12 Main St" and city
                    // "Springfield" give "12 main st, springfield"; the length check skips an
                    // empty builder.
                    venue.setLength(venue.length() - 2);
                }
            }

            String venueText = venue.toString();

            if(TextUtils.safeNullCheck(locationDisplayName)) {
                eventLocation1.setText(locationDisplayName.toLowerCase());
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }

            // Each location line is hidden on its own when it has no text.
            if(TextUtils.safeNullCheck(venueText)) {
                eventLocation2.setText(venueText);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                eventLocation2.setVisibility(GONE);
            }
        }
    }

    @Override
    public String getCustomImageEffect() {
        // Fixed effect key for the custom image, the same as in FlyerDesign11017Keep.
        return "effect_chrome";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
