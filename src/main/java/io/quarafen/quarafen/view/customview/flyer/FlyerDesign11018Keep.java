/*
 * Renders an event flyer with a long date style, a multi-line address and a logo. init inflates
 * the design's layout into this view, binds the inherited fields plus the date row, location row
 * and logo, and applies Rokkitt to all text. The format methods write the inherited event's name,
 * times and location and hide lines and rows left empty. adjustLayoutViews hides the logo whenever
 * the event's flyer uses a custom image.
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
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Flyer Design: 11018_keep
 */
public class FlyerDesign11018Keep extends FlyerBase {

    public static final int DESIGN_NUMBER = 11018;

    private View eventDateRow;
    /**
     * Row wrapping both location lines; formatLocation hides it when neither line has text.
     */
    private View eventLocationRow;
    /**
     * Shown or hidden by adjustLayoutViews depending on whether the flyer uses a custom image.
     */
    private ImageView logo;

    public FlyerDesign11018Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11018Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11018Keep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Children are attached to this view by this call, so every findViewById below depends on
        // it running first.
        inflater.inflate(R.layout.flyer_design_11018_keep, this, true);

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
            // Only a name of exactly two words, both longer than one character, is broken onto two
            // lines, as "Open House" into "Open" above "House".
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
            // "cccc" is the full standalone weekday, so with Locale.US a date gives text like
            // "Friday, June 5"; the time part comes from DateUtils.formatTime.
            SimpleDateFormat dateFormat = new SimpleDateFormat("cccc, MMMM d", Locale.US);
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);

            if (event.getStartsAt() != null) {
                eventDateRow.setVisibility(View.VISIBLE);
                String text1, text2;
                if (event.getEndsAt() == null) {
                    // Without an end time only the first line is filled and the second is hidden.
                    text1 = dateFormat.format(event.getStartsAt()) +
                            ", " +
                            DateUtils.formatTime(event.getStartsAt(), false, true);
                    eventDate1.setText(text1);
                    eventDate2.setVisibility(View.GONE);
                } else {
                    // With an end time two lines are always used, even on the same day: the first
                    // ends with the till string and the second repeats the full weekday and date
                    // for the end.
                    text1 = dateFormat.format(event.getStartsAt()) +
                            ", " +
                            DateUtils.formatTime(event.getStartsAt(), false, true) +
                            " " +
                            getResources().getString(R.string.till);
                    text2 = dateFormat.format(event.getEndsAt()) +
                            ", " +
                            DateUtils.formatTime(event.getEndsAt(), false, true);
                    eventDate1.setText(text1);
                    eventDate2.setText(text2);
                    eventDate2.setVisibility(View.VISIBLE);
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
                // The street takes its own line; city and state share the next line, joined by ",
                // " only when both are present, so a city alone gets no trailing comma. Case is
                // kept as given.
                if(TextUtils.safeNullCheck(location.getStreet())) {
                    venue.append(location.getStreet());
                    venue.append("\n");
                }

                if(TextUtils.safeNullCheck(location.getCity())) {
                    venue.append(location.getCity());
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
                eventLocation1.setText(locationDisplayName);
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

            // The whole location row is hidden only when both the display name and the venue text
            // are empty.
            if(!TextUtils.safeNullCheck(locationDisplayName) && !TextUtils.safeNullCheck(venueText)) {
                eventLocationRow.setVisibility(GONE);
            } else {
                eventLocationRow.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    protected void adjustLayoutViews() {
        // With a custom image the logo is hidden; a missing flyer or a flyer without a custom
        // image shows it.
        if (event.getFlyer() != null && event.getFlyer().isUsingCustomImage()) {
            logo.setVisibility(View.GONE);
        } else {
            logo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getCustomImageEffect() {
        // Effect key for the custom image in this design.
        return "effect_none";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
