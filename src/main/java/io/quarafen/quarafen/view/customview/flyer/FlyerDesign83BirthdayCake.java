/*
 * Inflates a fixed layout into this view, binds its text and image views to fields inherited from
 * FlyerBase plus a squiggle image, and fills them from the event held in the base class. Three
 * override hooks do the formatting: one for the event name, one for the two date lines and one for
 * the venue name and address lines. formatDate and formatLocation both change the squiggle's
 * visibility, so the order in which they run decides its final state. Two asset fonts are applied
 * once at init. The design reports number 83, true as a video flyer, and the image effect key
 * "effect_chrome".
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * FlyerDesign83 is for birthday cake
 */
public class FlyerDesign83BirthdayCake extends FlyerBase {

    /**
     * The only value getDesignNumber returns for this design.
     */
    public static final int DESIGN_NUMBER = 83;

    /**
     * Image view from the inflated layout that is never given content here; only its visibility
     * changes, from formatDate and from formatLocation.
     */
    private ImageView squiggle;

    /**
     * Each of the three constructors calls init after super, so the layout is inflated and the
     * views bound whether the view is built in code or from XML attributes.
     */
    public FlyerDesign83BirthdayCake(Context context) {
        super(context);
        init();
    }

    public FlyerDesign83BirthdayCake(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign83BirthdayCake(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * inits
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root with attachToRoot true adds the inflated hierarchy as children of
        // this view, which is why the findViewById calls below, made on this view, can resolve the
        // layout's ids.
        inflater.inflate(R.layout.flyer_design_83_birthday_cake, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        squiggle = findViewById(R.id.squiggle);

        if (getContext() != null) {
            // The script face goes on the name and on the venue-name line; the second face loaded
            // below covers both date lines and the address line. Both paths must match files under
            // the app's assets folder.
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/DancingScript-Bold.ttf");
            eventName.setTypeface(typeface);
            eventLocation1.setTypeface(typeface);

            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/JosefinSans-Regular.ttf");
            eventDate1.setTypeface(typeface);
            eventDate2.setTypeface(typeface);
            eventLocation2.setTypeface(typeface);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null && event.getName() != null && eventName != null) {
            String delims = " ";
            // split(" ") drops trailing empty strings but keeps inner ones, so "Happy Birthday "
            // still gives two parts, while a double space gives three and the name stays on one
            // line.
            String[] nameArray = event.getName().split(delims);
            // The name is broken onto two lines only for exactly two words of at least two
            // characters each: "Happy Birthday" becomes "Happy" over "Birthday", while "A Party"
            // or any three-word name is shown as given.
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
            // US locale keeps month and day names in English whatever the device locale; "MMM d"
            // gives e.g. "Mar 5", upper-cased below to "MAR 5", "cccc" a full weekday such as
            // "Friday", "ccc" its short form "Fri", and "h:mma" e.g. "7:30PM".
            SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM d", Locale.US);
            SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("cccc", Locale.US);
            SimpleDateFormat dayAbbreviationFormat = new SimpleDateFormat("ccc", Locale.US);
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);
            if (event.getStartsAt() != null) {
                if (event.getEndsAt() == null) {
                    // No end time: line one is the full weekday, the upper-cased month and day and
                    // the DateUtils day suffix, e.g. "Friday MAR 5" followed by that suffix; line
                    // two is the start time alone.
                    String date = dayOfWeekFormat.format(event.getStartsAt()) + " " + monthDayFormat.format(event.getStartsAt()).toUpperCase() + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                    String time = timeFormat.format(event.getStartsAt());

                    eventDate1.setText(date);
                    eventDate2.setText(time);
                } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    String date = dayAbbreviationFormat.format(event.getStartsAt()) + ", " + monthDayFormat.format(event.getStartsAt()).toUpperCase() + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                    String time = timeFormat.format(event.getStartsAt()) + " - " + timeFormat.format(event.getEndsAt());

                    eventDate1.setText(date);
                    eventDate2.setText(time);
                } else {
                    String date1 = dayAbbreviationFormat.format(event.getStartsAt()) + ", " + monthDayFormat.format(event.getStartsAt()).toUpperCase() + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " - " + timeFormat.format(event.getStartsAt());
                    String date2 = dayAbbreviationFormat.format(event.getEndsAt()) + ", " + monthDayFormat.format(event.getEndsAt()).toUpperCase() + DateUtils.getDayOfMonthSuffix(event.getEndsAt()) + " - " + timeFormat.format(event.getEndsAt());

                    eventDate1.setText(date1);
                    eventDate2.setText(date2);
                }

                eventDate1.setVisibility(VISIBLE);
                eventDate2.setVisibility(VISIBLE);
                squiggle.setVisibility(VISIBLE);
            } else {
                // Without a start time the date views and the squiggle become INVISIBLE rather
                // than GONE, so they keep their space in the layout.
                eventDate1.setVisibility(INVISIBLE);
                eventDate2.setVisibility(INVISIBLE);
                squiggle.setVisibility(INVISIBLE);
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
                // The address is built as "street\ncity, state". If a city has no state, no ", "
                // follows it.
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

            // Name and address are handled independently; a missing one is GONE and takes no space
            // while the other still shows.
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

            // Hides the squiggle only when both name and address are missing. This method never
            // makes it visible, so a later formatDate call for an event with a start time shows it
            // again.
            if (!(TextUtils.safeNullCheck(locationName) || TextUtils.safeNullCheck(locationAddress))) {
                squiggle.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    /**
     * Returns true unconditionally; the bokeh design does not override this method.
     */
    @Override
    public boolean isVideoFlyer() {
        return true;
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_chrome";
    }
}
