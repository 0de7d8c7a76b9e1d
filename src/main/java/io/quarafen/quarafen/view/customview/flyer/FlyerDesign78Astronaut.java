/*
 * Renders a flyer layout for an event. init inflates the layout, binds the shared FlyerBase fields
 * plus a box around the location text, and gives every text child one ArcaMajora typeface.
 * formatDate puts the start, and a same-day end, on one "Mon d, time" line and uses the second
 * line only for events that span days. formatLocation fills a name line and an address line, and
 * hides the surrounding box when both are empty. Each format method exits early when the event or
 * its target views are null.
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

public class FlyerDesign78Astronaut extends FlyerBase {

    /**
     * Container around both location lines; formatLocation hides it when neither line has text, so
     * it is not shown empty.
     */
    private View locationBox;

    /**
     * Static design number returned by getDesignNumber.
     */
    public static final int DESIGN_NUMBER = 78;

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    /**
     * Each constructor runs init after super, so the view is inflated and bound however it was
     * created.
     */
    public FlyerDesign78Astronaut(Context context) {
        super(context);
        init();
    }

    public FlyerDesign78Astronaut(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign78Astronaut(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The children are attached to this view, so the findViewById lookups below must run after
        // this call.
        inflater.inflate(R.layout.flyer_design_78_astronaut, this, true);

        fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);

        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);

        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        locationBox = findViewById(R.id.location_box);

        // Every text child uses the same font, loaded from the app's assets through the context.
        if (null != getContext()) {
            Typeface arcamajora = Typeface.createFromAsset(getContext().getAssets(), "fonts/ArcaMajora-Heavy.otf");
            eventName.setTypeface(arcamajora);
            eventDate1.setTypeface(arcamajora);
            eventDate2.setTypeface(arcamajora);
            eventLocation1.setTypeface(arcamajora);
            eventLocation2.setTypeface(arcamajora);
        }
    }

    @Override
    protected void formatEventName() {
        if (event == null || event.getName() == null || eventName == null) {
            return;
        }

        // "Moon Party" becomes two lines; "I Space" or any three-word name stays as given, because
        // of the length and token-count checks.
        String[] tokens = event.getName().split(" ");

        // A two-word title is split at the space, unless either word is a single character
        if (tokens.length == 2 && tokens[0].length() > 1 && tokens[1].length() > 1) {
            eventName.setText(tokens[0] + "\n" + tokens[1]);
        }
        // Otherwise, show the name unchanged
        else {
            eventName.setText(event.getName());
        }
    }

    @Override
    protected void formatDate() {
        if (event == null || eventDate1 == null || eventDate2 == null) {
            return;
        }

        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM d", Locale.US);

        // Only the first line is reset to visible here; every branch below sets the second line's
        // visibility itself.
        eventDate1.setVisibility(VISIBLE);
        if (event.getStartsAt() == null) {
            eventDate1.setVisibility(GONE);
            eventDate2.setVisibility(GONE);
        } else if (event.getEndsAt() == null) {
            // No end time: a start on March 5 gives "Mar 5, " followed by the time from
            // DateUtils.formatTime, and the second line is hidden.
            String line1 = sdf1.format(event.getStartsAt()) + ", " + DateUtils.formatTime(event.getStartsAt());
            eventDate1.setText(line1);

            eventDate2.setVisibility(GONE);
        } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
            // Same day: both times go on the first line as "Mar 5, " plus start time, " to " and
            // end time, and the second line is hidden.
            String line1 = sdf1.format(event.getStartsAt()) + ", " + DateUtils.formatTime(event.getStartsAt()) + " to " + DateUtils.formatTime(event.getEndsAt());
            eventDate1.setText(line1);

            eventDate2.setVisibility(GONE);
        } else {
            // Different days: the first line ends in " to" and the second line carries the end
            // date and time, e.g. "Mar 7, " plus the end time.
            String line1 = sdf1.format(event.getStartsAt()) + ", " + DateUtils.formatTime(event.getStartsAt()) + " to";

            String line2 = sdf1.format(event.getEndsAt()) + ", " + DateUtils.formatTime(event.getEndsAt());

            eventDate1.setText(line1);
            eventDate2.setText(line2);

            eventDate2.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void formatLocation() {
        if (event == null || eventLocation1 == null || eventLocation2 == null) {
            return;
        }

        String line1 = event.getLocationDisplayName();

        StringBuilder sb = new StringBuilder();
        Location venue = event.getVenue();
        if (venue != null) {
            // Street gets its own line, then city and state are joined by ", " only when both
            // exist, e.g. "12 Main St\nSpringfield, IL".
            if (TextUtils.safeNullCheck(venue.getStreet())) {
                sb.append(venue.getStreet());
                sb.append("\n");
            }
            if (TextUtils.safeNullCheck(venue.getCity())) {
                sb.append(venue.getCity());
                if (TextUtils.safeNullCheck(venue.getState())) {
                    sb.append(", ");
                }
            }
            if (TextUtils.safeNullCheck(venue.getState())) {
                sb.append(venue.getState());
            }
        }
        String line2 = sb.toString();

        // Each line is shown only when safeNullCheck accepts it; otherwise it is hidden rather
        // than left blank.
        if (TextUtils.safeNullCheck(line1)) {
            eventLocation1.setText(line1);
            eventLocation1.setVisibility(VISIBLE);
        } else {
            eventLocation1.setVisibility(GONE);
        }

        if (TextUtils.safeNullCheck(line2)) {
            eventLocation2.setText(line2);
            eventLocation2.setVisibility(VISIBLE);
        } else {
            eventLocation2.setVisibility(GONE);
        }

        // The box is hidden only when both lines are rejected; a single non-empty line keeps it
        // visible.
        if (!TextUtils.safeNullCheck(line1) && !TextUtils.safeNullCheck(line2)) {
            locationBox.setVisibility(GONE);
        } else {
            locationBox.setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean isVideoFlyer() {
        return true;
    }

    /**
     * Supplies the key of the effect for the custom image; this class does not apply it.
     */
    @Override
    public String getCustomImageEffect() {
        return "effect_grayscale_contrast";
    }
}
