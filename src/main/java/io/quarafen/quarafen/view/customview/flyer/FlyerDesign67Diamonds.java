/*
 * Renders a flyer layout with diamond ornaments beside a date block and a location block, using a
 * display font for the title and till text and two weights of a sans font for the rest. init
 * inflates the layout, caches its views in fields and applies the fonts; the format overrides then
 * fill those views from the inherited event, so they depend on init having run, which each
 * constructor ensures. formatDate picks between start-only, same-day and multi-day layouts,
 * putting the date on the first line and the times below, while formatLocation builds a street and
 * city address under the venue name. Each diamond is shown or hidden together with its block.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign67Diamonds extends FlyerBase {

    public static final int DESIGN_NUMBER = 67;

    private View eventDateRow;
    private View eventLocationRow;
    /**
     * Declared in this class, so init and formatDate read and write these fields and not any
     * same-named fields of FlyerBase.
     */
    private TextView eventDate1;
    private TextView eventDate2;
    private TextView eventDate3;
    /**
     * Sits between the start time in eventDate2 and the end time in eventDate3.
     */
    private TextView tillView;

    /**
     * diamond1 follows the date row's visibility and diamond2 follows the location row's.
     */
    private ImageView diamond1;
    private ImageView diamond2;

    /**
     * Every constructor calls init after super, so the layout and cached views exist however the
     * flyer is created.
     */
    public FlyerDesign67Diamonds(Context context) {
        super(context);
        init();
    }

    public FlyerDesign67Diamonds(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign67Diamonds(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the layout to this view is what makes the findViewById lookups below resolve,
        // so they must follow this line.
        inflater.inflate(R.layout.flyer_design_67_diamonds, this, true);
        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        eventDateRow = findViewById(R.id.block_date);
        eventLocationRow = findViewById(R.id.block_location);
        tillView = findViewById(R.id.till);

        diamond1 = findViewById(R.id.diamond_1);
        diamond2 = findViewById(R.id.diamond_2);

        if (getContext() != null) {
            // The display font is used for the name and till text, the semibold sans for the first
            // date and location lines, and the regular sans for the times and address;
            // createFromAsset throws if a file is missing.
            Typeface fontAbril = Typeface.createFromAsset(getContext().getAssets(), "fonts/AbrilFatface-Regular.otf");
            eventName.setTypeface(fontAbril);
            tillView.setTypeface(fontAbril);

            Typeface openSansSemibold = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-SemiBold.ttf");
            eventDate1.setTypeface(openSansSemibold);
            eventLocation1.setTypeface(openSansSemibold);

            Typeface openSansRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Regular.ttf");
            eventDate2.setTypeface(openSansRegular);
            eventDate3.setTypeface(openSansRegular);
            eventLocation2.setTypeface(openSansRegular);
        }

    }

    @Override
    protected void formatEventName() {
        // Example: "Neon Nights" becomes "Neon" above "Nights"; a name with three words, or with a
        // one-letter word such as "A Night", is kept on one line.
        if (event != null && event.getName() != null && eventName != null) {
            String evName = event.getName();
            String[] evNameArray = evName.split(" ");
            // if we have only 2 words inside, great, split the into 2 lines of text
            if (evNameArray.length == 2 && evNameArray[0].length() > 1 && evNameArray[1].length() > 1)
                eventName.setText(evNameArray[0] + "\n" + evNameArray[1]);
                // otherwise, keep the name as is
            else
                eventName.setText(event.getName());
        }
    }

    @Override
    protected void formatDate(){
        if (event != null && eventDate1 != null && eventDate2 != null) {

            // sdf, with weekday, month and day separated by dashes, is used when the date line
            // describes one day; eventDate3Sdf gives "MMM d", e.g. "Mar 5", and formats both ends
            // of a multi-day range in eventDate1. Each formatted day is followed by
            // DateUtils.getDayOfMonthSuffix for that date.
            SimpleDateFormat sdf = new SimpleDateFormat("ccc - MMM - d", Locale.US);
            SimpleDateFormat eventDate3Sdf = new SimpleDateFormat("MMM d", Locale.US);

            if (event.getStartsAt() != null) {
                eventDateRow.setVisibility(VISIBLE);
                diamond1.setVisibility(VISIBLE);

                String eventDate1Text = null;

                //event date 1
                if (event.getEndsAt() == null) {
                    // With no end time, the date line and the start time are shown, and the till
                    // view and the end-time view are hidden.
                    eventDate1Text = sdf.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                    eventDate1.setText(eventDate1Text);
                    eventDate2.setText(DateUtils.formatTime(event.getStartsAt()));
                    tillView.setVisibility(GONE);
                    eventDate3.setVisibility(GONE);
                }
                else {
                    //event - same start & end day
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {

                        // On a single day the date line describes only the start, and the end
                        // appears as a time in eventDate3 after the till view.
                        eventDate1Text = sdf.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                        eventDate1.setText(eventDate1Text);
                        eventDate2.setText(DateUtils.formatTime(event.getStartsAt()));
                        tillView.setVisibility(VISIBLE);
                        eventDate3.setText(DateUtils.formatTime(event.getEndsAt()));
                        eventDate3.setVisibility(VISIBLE);

                    }
                    //event - multiple days
                    else {

                        // Across several days, e.g. March 5 to March 7, the line reads "Mar 5"
                        // plus its suffix, " - ", then "Mar 7" plus its suffix; the weekday is
                        // dropped, and the start and end times still fill eventDate2 and
                        // eventDate3.
                        eventDate1Text = eventDate3Sdf.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " - " + eventDate3Sdf.format(event.getEndsAt()) + DateUtils.getDayOfMonthSuffix(event.getEndsAt());
                        eventDate1.setText(eventDate1Text);

                        eventDate2.setText(DateUtils.formatTime(event.getStartsAt()));
                        tillView.setVisibility(VISIBLE);
                        eventDate3.setText(DateUtils.formatTime(event.getEndsAt()));
                        eventDate3.setVisibility(VISIBLE);

                    }
                }

            }
            else {
                // Without a start time the row and its diamond are hidden; the views inside keep
                // their earlier visibility.
                eventDateRow.setVisibility(GONE);
                diamond1.setVisibility(GONE);
            }


        }
    }

    @Override
    protected void formatLocation(){

        if (event != null && eventLocation1 != null && eventLocation2 != null) {

            // The address is built as the street, a newline, then "city, state"; e.g. "1 Main St",
            // "Springfield", "IL" gives "1 Main St\nSpringfield, IL", and the comma appears only
            // when both city and state pass the check.
            String locationName = event.getLocationDisplayName();
            StringBuilder sb = new StringBuilder();
            Location venue = event.getVenue();
            if (venue != null) {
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

            String fullAddress = sb.toString();
            if (TextUtils.safeNullCheck(locationName)) {
                eventLocation1.setText(locationName);
                eventLocation1.setVisibility(VISIBLE);
            } else
                eventLocation1.setVisibility(GONE);

            if (TextUtils.safeNullCheck(fullAddress)) {
                eventLocation2.setText(fullAddress);
                eventLocation2.setVisibility(VISIBLE);
            } else
                eventLocation2.setVisibility(GONE);

            // The row and diamond2 are hidden only when both the name and the address fail the
            // check.
            if (!TextUtils.safeNullCheck(locationName) && !TextUtils.safeNullCheck(fullAddress)) {
                eventLocationRow.setVisibility(GONE);
                diamond2.setVisibility(GONE);
            } else {
                eventLocationRow.setVisibility(VISIBLE);
                diamond2.setVisibility(VISIBLE);
            }

        }

    }

    @Override
    public String getCustomImageEffect() {
        // Fixed image-effect key for this design.
        return "effect_cross_process";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

}
