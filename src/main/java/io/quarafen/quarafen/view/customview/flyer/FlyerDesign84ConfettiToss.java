/*
 * Inflates its own layout into this view and fills the event name, up to two date lines, a
 * separate day-of-month view and two location lines from the event held in FlyerBase. Init binds
 * the inherited fields plus the extra eventDate3 view and applies two asset fonts. formatDate
 * shows eventDate2 only when the event spans more than one day; formatLocation shows the venue
 * name and the address built from the venue independently of each other. The design reports number
 * 84, true as a video flyer, and the image effect key "effect_transfer".
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * FlyerDesign84 fits video flyers
 */
public class FlyerDesign84ConfettiToss extends FlyerBase {

    public static final int DESIGN_NUMBER = 84;

    /**
     * Declared here rather than inherited; it holds the day of month with its suffix on its own
     * and shares the bold face with the name.
     */
    private TextView eventDate3;

    /**
     * All three constructors run init after super, so the layout is inflated however the view is
     * created.
     */
    public FlyerDesign84ConfettiToss(Context context) {
        super(context);
        init();
    }

    public FlyerDesign84ConfettiToss(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign84ConfettiToss(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * inits
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children searchable by the findViewById calls
        // that follow.
        inflater.inflate(R.layout.flyer_design_84_confetti_toss, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null) {
            // The bold face covers the name, the venue-name line and the day view; the light face
            // covers the two date lines and the address. Both paths must exist under assets.
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/LeagueSpartan-Bold.otf");
            eventName.setTypeface(typeface);
            eventLocation1.setTypeface(typeface);
            eventDate3.setTypeface(typeface);

            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Poppins-Light.ttf");
            eventDate1.setTypeface(typeface);
            eventDate2.setTypeface(typeface);
            eventLocation2.setTypeface(typeface);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null && event.getName() != null && eventName != null) {
            String delims = " ";
            String[] nameArray = event.getName().split(delims);
            // A name is split onto two lines only for exactly two space-separated words of at
            // least two characters each; any other name is shown as given.
            if (nameArray.length == 2 && nameArray[0].length() > 1 && nameArray[1].length() > 1) {
                eventName.setText(nameArray[0] + "\n" + nameArray[1]);
            } else {
                eventName.setText(event.getName());
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // US locale keeps month names in English; "MMM d" gives e.g. "Mar 5" and is not
            // upper-cased in this design, while "d" gives just the day number, e.g. "5", to which
            // the DateUtils suffix is added for the day view.
            SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM d", Locale.US);
            SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("d", Locale.US);
            if (event.getStartsAt() != null) {
                // eventDate1 and eventDate3 are shown for every event with a start time; the
                // branches below decide eventDate2.
                eventDate1.setVisibility(VISIBLE);
                eventDate3.setVisibility(VISIBLE);
                String date3 = dayOfMonthFormat.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                eventDate3.setText(date3);

                if (event.getEndsAt() == null) {
                    // Times come from DateUtils.formatTime, so their format is set there rather
                    // than by a local pattern; the line reads "Mar 5, " followed by the start
                    // time.
                    String date1 = monthDayFormat.format(event.getStartsAt()) + ", " + DateUtils.formatTime(event.getStartsAt());

                    eventDate1.setText(date1);
                    eventDate2.setVisibility(GONE);
                } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    // Same day: one line "Mar 5, <start> to <end>", and the second date line is
                    // removed from the layout.
                    String date1 = monthDayFormat.format(event.getStartsAt()) + ", " + DateUtils.formatTime(event.getStartsAt()) + " to " + DateUtils.formatTime(event.getEndsAt());

                    eventDate1.setText(date1);
                    eventDate2.setVisibility(GONE);
                } else {
                    // Different days: the first line ends with " to" so it reads on into the
                    // second, which holds the end date and time.
                    String date1 = monthDayFormat.format(event.getStartsAt()) + ", " + DateUtils.formatTime(event.getStartsAt()) + " to";
                    String date2 = monthDayFormat.format(event.getEndsAt()) + ", " + DateUtils.formatTime(event.getEndsAt());

                    eventDate1.setText(date1);
                    eventDate2.setText(date2);
                    eventDate2.setVisibility(VISIBLE);
                }
            } else {
                // With no start time all three date views are GONE and free their space, unlike
                // the INVISIBLE used by the birthday cake design.
                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
                eventDate3.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationName = event.getLocationDisplayName();
            StringBuilder locationAddressBuilder = new StringBuilder();
            Location venue = event.getVenue();
            if (venue != null) {
                // The address is "street" on one line, then "city, state"; the comma is written
                // only when a state follows the city, and any part that fails safeNullCheck is
                // skipped.
                if (TextUtils.safeNullCheck(venue.getStreet())) {
                    locationAddressBuilder.append(venue.getStreet()).append("\n");
                }
                if (TextUtils.safeNullCheck(venue.getCity())) {
                    locationAddressBuilder.append(venue.getCity()).append(TextUtils.safeNullCheck(venue.getState()) ? ", " : "");
                }
                if (TextUtils.safeNullCheck(venue.getState())) {
                    locationAddressBuilder.append(venue.getState());
                }
            }
            String locationAddress = locationAddressBuilder.toString();

            // Each location line is shown or removed on its own; a missing venue name does not
            // affect the address line.
            if (TextUtils.safeNullCheck(locationName)) {
                eventLocation1.setText(locationName);
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }

            if (TextUtils.safeNullCheck(locationAddress)) {
                eventLocation2.setText(locationAddress);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                eventLocation2.setVisibility(GONE);
            }
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    /**
     * Returns true unconditionally for this design.
     */
    @Override
    public boolean isVideoFlyer() {
        return true;
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_transfer";
    }
}
