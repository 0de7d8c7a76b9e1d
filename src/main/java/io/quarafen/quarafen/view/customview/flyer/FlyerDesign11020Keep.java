/*
 * Renders an event flyer as a custom view: every constructor inflates a fixed layout into this
 * view, binds the inherited text and image fields to its children and applies two bundled
 * typefaces. The overridden format methods then fill the name, date and location text from the
 * inherited event, hiding single lines or whole blocks when their data is absent.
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

public class FlyerDesign11020Keep extends FlyerBase {
    public static final int DESIGN_NUMBER  = 11020;

    /**
     * Container views for the date and location blocks, bound in init; a format method hides a
     * whole block when it would show no text.
     */
    private View            eventDateRow;
    private View            eventLocationRow;

    public FlyerDesign11020Keep(final Context context) {
        super(context);
        init();
    }

    public FlyerDesign11020Keep(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11020Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this view, which is
     * what lets the findViewById calls below find them.
     */
    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.flyer_design_11020_keep, this, true);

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

        // The name gets one face, while all four date and location lines share a second; the local
        // variable is reused for both loads.
        if (getContext() != null) {
            Typeface avenir = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/EngraversGothic-Bold.otf");
            eventName.setTypeface(avenir);

            avenir = Typeface.createFromAsset(getContext().getAssets(), "fonts/Rokkitt-Regular.otf");
            eventDate1.setTypeface(avenir);
            eventDate2.setTypeface(avenir);

            eventLocation1.setTypeface(avenir);
            eventLocation2.setTypeface(avenir);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null && event.getName() != null && eventName != null) {
            // Splitting on one space means "Summer Fest" becomes two lines, while "Big Summer
            // Fest" (three words), "A Party" (a one-letter word) or "Summer  Fest" (a double space
            // yields an empty middle element) stay on one line.
            String[] eventWords = event.getName().split(" ");

            if (eventWords.length == 2 && eventWords[0].length() > 1 && eventWords[1].length() > 1) {
                eventName.setText(eventWords[0] + "\n" + eventWords[1]);
            } else {
                eventName.setText(event.getName());
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event != null &&
                eventDate1 != null &&
                eventDate2 != null) {

            // Locale.US fixes English month and weekday names and the AM/PM marker whatever the
            // device locale, giving text like "June 7, 8:30PM" after a short weekday.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ccc, MMMM d, h:mma", Locale.US);

            // Without a start time, the whole date block is hidden and neither line is written;
            // otherwise the block is made visible and the first line always gets the start.
            if (event.getStartsAt() != null) {
                eventDateRow.setVisibility(View.VISIBLE);
                String line1 = null;
                String line2 = null;
                if (event.getEndsAt() != null) {
                    line1 = simpleDateFormat.format(event.getStartsAt()) + " " +
                            getResources().getString(R.string.till);
                    line2 = simpleDateFormat.format(event.getEndsAt());
                } else {
                    line1 = simpleDateFormat.format(event.getStartsAt());
                }
                eventDate1.setText(line1);

                // The second line is hidden when there is no end time and set visible otherwise,
                // so a hide left by an earlier call does not persist.
                if (line2 == null) {
                    eventDate2.setVisibility(View.GONE);
                } else {
                    eventDate2.setText(line2);
                    eventDate2.setVisibility(View.VISIBLE);
                }
            } else {
                eventDateRow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null &&
                eventLocation1 != null &&
                eventLocation2 != null) {
            String local = event.getLocationDisplayName();
            StringBuilder builder = new StringBuilder();
            Location location = event.getVenue();
            if (location != null) {
                if (TextUtils.safeNullCheck(location.getStreet())) {
                    builder.append(location.getStreet());
                    builder.append("\n");
                }

                // The comma goes in only when a state follows: city "Austin" with state "TX" gives
                // "Austin, TX", city alone gives "Austin", and a street "12 Main St" before them
                // gives "12 Main St\nAustin, TX".
                if (TextUtils.safeNullCheck(location.getCity())) {
                    builder.append(location.getCity());
                    if (TextUtils.safeNullCheck(location.getState())) {
                        builder.append(", ");
                    }
                }

                if (TextUtils.safeNullCheck(location.getState())) {
                    builder.append(location.getState());
                }
            }

            String address = builder.toString();
            if (TextUtils.safeNullCheck(local)) {
                eventLocation1.setText(local);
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

            // The block is hidden only when both lines failed the check; one line with text keeps
            // it shown.
            if (!TextUtils.safeNullCheck(local) && !TextUtils.safeNullCheck(address)) {
                eventLocationRow.setVisibility(View.GONE);
            } else {
                eventLocationRow.setVisibility(View.VISIBLE);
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
