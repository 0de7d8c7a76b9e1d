/*
 * Renders an event flyer using Engravers Gothic fonts and two logos. init inflates the design's
 * layout, binds the inherited fields plus the date row, location row and both logos, and sets the
 * bold face on the name and dates and the regular face on the location lines. The format methods
 * fill those views from the inherited event and hide what is empty. adjustLayoutViews hides both
 * logos together when the flyer uses a custom image.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Flyer Design: 11019_keep
 */
public class FlyerDesign11019Keep extends FlyerBase {

    public static final int DESIGN_NUMBER = 11019;

    private View eventDateRow;
    private View eventLocationRow;
    private ImageView logo;
    /**
     * Second logo, always given the same visibility as logo by adjustLayoutViews.
     */
    private ImageView logo2;

    public FlyerDesign11019Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11019Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11019Keep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this view must precede the findViewById calls, which
        // search this view's children.
        inflater.inflate(R.layout.flyer_design_11019_keep, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        eventDateRow = findViewById(R.id.event_date_row);
        eventLocationRow = findViewById(R.id.event_location_row);
        logo = findViewById(R.id.logo);
        logo2 = findViewById(R.id.logo_2);

        if(getContext() != null) {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/EngraversGothic-Bold.otf");
            eventName.setTypeface(typeface);
            eventDate1.setTypeface(typeface);
            eventDate2.setTypeface(typeface);

            // The variable is reused for the regular face, which only the two location lines
            // receive.
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/EngraversGothic-Regular.otf");
            eventLocation1.setTypeface(typeface);
            eventLocation2.setTypeface(typeface);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null && event.getName() != null && eventName != null) {
            String[] textParts = event.getName().split(" ");
            // A name of exactly two words, each at least two characters, is split over two lines;
            // "New Year Gala" stays on one.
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
            // Date and time share one pattern: with Locale.US a start on a Friday, June 5, at 7:30
            // PM formats as "Fri, June 5, 7:30PM".
            SimpleDateFormat dateFormat = new SimpleDateFormat("ccc, MMMM d, h:mma", Locale.US);

            if (event.getStartsAt() != null) {
                eventDateRow.setVisibility(View.VISIBLE);
                String text1, text2;
                if (event.getEndsAt() == null) {
                    text1 = dateFormat.format(event.getStartsAt());
                    eventDate1.setText(text1);
                    eventDate2.setVisibility(View.GONE);
                } else {
                    // Any end time, same day or not, puts the till string after the start and the
                    // full formatted end on the second line, which is made visible.
                    text1 = dateFormat.format(event.getStartsAt()) +
                            " " +
                            getResources().getString(R.string.till);
                    text2 = dateFormat.format(event.getEndsAt());
                    eventDate1.setText(text1);
                    eventDate2.setText(text2);
                    eventDate2.setVisibility(View.VISIBLE);
                }
            } else {
                // No start time hides the whole date row, whether or not an end time exists.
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
                if(TextUtils.safeNullCheck(location.getStreet())) {
                    // Street and city are lowercased, the state is not; the street gets its own
                    // line and ", " appears only between a city and a state, so "Main St", "Reno",
                    // "NV" gives "main st" over "reno, NV".
                    venue.append(location.getStreet().toLowerCase());
                    venue.append("\n");
                }

                if(TextUtils.safeNullCheck(location.getCity())) {
                    venue.append(location.getCity().toLowerCase());
                    if (TextUtils.safeNullCheck(location.getState())) {
                        venue.append(", ");
                    }
                }

                if(TextUtils.safeNullCheck(location.getState())) {
                    venue.append(location.getState());
                }
            }

            String venueText = venue.toString();

            if(TextUtils.safeNullCheck(locationDisplayName)) {
                // The display name is lowercased before it is shown.
                eventLocation1.setText(locationDisplayName.toLowerCase());
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }

            if(TextUtils.safeNullCheck(venueText)) {
                eventLocation2.setText(venueText);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                eventLocation2.setVisibility(GONE);
            }

            // The location row is hidden only when both lines are empty.
            if(!TextUtils.safeNullCheck(locationDisplayName) && !TextUtils.safeNullCheck(venueText)) {
                eventLocationRow.setVisibility(GONE);
            } else {
                eventLocationRow.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    protected void adjustLayoutViews() {
        // Both logos hide when the flyer uses a custom image and show when the flyer is missing or
        // has none.
        if (event.getFlyer() != null && event.getFlyer().isUsingCustomImage()) {
            logo.setVisibility(View.GONE);
            logo2.setVisibility(View.GONE);
        } else {
            logo.setVisibility(View.VISIBLE);
            logo2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getCustomImageEffect() {
        // Same custom-image effect key as FlyerDesign11018Keep.
        return "effect_none";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
