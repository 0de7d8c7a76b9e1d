/*
 * Renders a flyer layout with a calendar-style date block and a location block, using one serif
 * font for all its text. init inflates the layout and caches the views; the format overrides then
 * read the inherited event and set text and visibility on those cached views, so init must have
 * run, which each constructor ensures. formatDate chooses among three layouts: start only, start
 * and end on the same day, and a range over several days, each split into separate day, month and
 * time views. formatLocation also drives an empty footer and a divider line alongside the two
 * location lines.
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

public class FlyerDesign66Classy extends FlyerBase {

    public static final int DESIGN_NUMBER = 66;

    private View eventDateRow;
    private View eventLocationRow;
    /**
     * These extend the inherited first two date views: eventDate1, 2 and 3 hold the start day,
     * month and time, and eventDate4, 5 and 6 hold the end day, month and time.
     */
    private TextView eventDate3;
    private TextView eventDate4;
    private TextView eventDate5;
    private TextView eventDate6;
    private TextView tillView;

    /**
     * Reset to gone at the start of each formatLocation call, then shown again by either missing
     * location line.
     */
    private View locationEmptyFooter;
    /**
     * Dividers that follow the visibility of the date row and the location row respectively.
     */
    private ImageView dateLine;
    private ImageView locationLine;

    /**
     * Every constructor calls init after super, so the views are inflated and cached however the
     * flyer is created.
     */
    public FlyerDesign66Classy(Context context) {
        super(context);
        init();
    }

    public FlyerDesign66Classy(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign66Classy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view puts the inflated children under it; the findViewById lookups
        // below depend on this having happened first.
        inflater.inflate(R.layout.flyer_design_66_classy, this, true);
        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        eventDate4 = findViewById(R.id.event_date_4);
        eventDate5 = findViewById(R.id.event_date_5);
        eventDate6 = findViewById(R.id.event_date_6);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        eventDateRow = findViewById(R.id.block_date);
        eventLocationRow = findViewById(R.id.block_location);
        locationEmptyFooter = findViewById(R.id.location_empty_footer);
        tillView = findViewById(R.id.till);
        dateLine = findViewById(R.id.date_line);
        locationLine = findViewById(R.id.location_line);


        if (getContext() != null) {
            // A single font is loaded once and shared by the name, all six date views and both
            // location lines; createFromAsset throws if the file is missing.
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/LibreBaskerville-Regular.otf");
            eventName.setTypeface(font);
            eventDate1.setTypeface(font);
            eventDate2.setTypeface(font);
            eventDate3.setTypeface(font);
            eventDate4.setTypeface(font);
            eventDate5.setTypeface(font);
            eventDate6.setTypeface(font);
            eventLocation1.setTypeface(font);
            eventLocation2.setTypeface(font);
        }

    }

    @Override
    protected void formatEventName() {
        // Example: "Gala Night" becomes "Gala" above "Night"; "Gala Night Out" has three words and
        // "A Gala" has a one-letter word, so both are kept on one line.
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

            // Day and month come from separate formats so they land in separate views, e.g. a
            // start on March 5 gives "5" and "Mar"; times come from DateUtils.formatTime.
            SimpleDateFormat sdfDayOfMonth = new SimpleDateFormat("d", Locale.US);
            SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM", Locale.US);

            if (event.getStartsAt() != null) {
                eventDateRow.setVisibility(VISIBLE);
                dateLine.setVisibility(VISIBLE);

                String eventDate1Text = null;
                String eventDate2Text = null;

                //event date 1
                if (event.getEndsAt() == null) {
                    // With no end time only the start day, month and time are filled; the till
                    // view and all three end views are hidden.
                    eventDate1Text = sdfDayOfMonth.format(event.getStartsAt());
                    eventDate2Text = sdfMonth.format(event.getStartsAt());

                    eventDate1.setText(eventDate1Text);
                    eventDate2.setText(eventDate2Text);
                    eventDate3.setText(DateUtils.formatTime(event.getStartsAt()));

                    tillView.setVisibility(GONE);
                    eventDate4.setVisibility(GONE);
                    eventDate5.setVisibility(GONE);
                    eventDate6.setVisibility(GONE);

                }
                else {

                    //event - same start & end day
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {

                        // On a single day the end date would repeat the start, so only the end
                        // time in eventDate6 follows the till view; eventDate4 and eventDate5 are
                        // hidden and keep whatever text they held before.
                        eventDate1Text = sdfDayOfMonth.format(event.getStartsAt());
                        eventDate2Text = sdfMonth.format(event.getStartsAt());

                        eventDate1.setText(eventDate1Text);
                        eventDate2.setText(eventDate2Text);
                        eventDate3.setText(DateUtils.formatTime(event.getStartsAt()));
                        eventDate6.setText(DateUtils.formatTime(event.getEndsAt()));

                        tillView.setVisibility(VISIBLE);
                        eventDate4.setVisibility(GONE);
                        eventDate5.setVisibility(GONE);
                        eventDate6.setVisibility(VISIBLE);

                    }
                    //event - multiple days
                    else {

                        // Across several days, e.g. March 5 to March 7, the views read "5", "Mar",
                        // the start time, then "7", "Mar", the end time, with the till view and
                        // all end views visible.
                        eventDate1.setText(sdfDayOfMonth.format(event.getStartsAt()));
                        eventDate2.setText(sdfMonth.format(event.getStartsAt()));
                        eventDate3.setText(DateUtils.formatTime(event.getStartsAt()));
                        eventDate4.setText(sdfDayOfMonth.format(event.getEndsAt()));
                        eventDate5.setText(sdfMonth.format(event.getEndsAt()));
                        eventDate6.setText(DateUtils.formatTime(event.getEndsAt()));

                        tillView.setVisibility(VISIBLE);
                        eventDate4.setVisibility(VISIBLE);
                        eventDate5.setVisibility(VISIBLE);
                        eventDate6.setVisibility(VISIBLE);

                    }
                }

            }
            else {
                // Without a start time the row and its divider are hidden; the individual date
                // views keep their earlier visibility.
                eventDateRow.setVisibility(GONE);
                dateLine.setVisibility(GONE);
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
            // Cleared first so a footer shown for a previous event does not persist; either branch
            // below can turn it back on.
            locationEmptyFooter.setVisibility(GONE);
            if (TextUtils.safeNullCheck(locationName)) {
                eventLocation1.setText(locationName);
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
                // The empty footer is shown when either location line is missing.
                locationEmptyFooter.setVisibility(VISIBLE);
            }


            if (TextUtils.safeNullCheck(fullAddress)) {
                eventLocation2.setText(fullAddress);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                eventLocation2.setVisibility(GONE);
                locationEmptyFooter.setVisibility(VISIBLE);
            }

            // The row and its divider are hidden together only when both the name and the address
            // fail the check; in that case the footer has been made visible by both branches
            // above.
            if (!TextUtils.safeNullCheck(locationName) && !TextUtils.safeNullCheck(fullAddress)) {
                eventLocationRow.setVisibility(GONE);
                locationLine.setVisibility(GONE);
            }
            else {
                eventLocationRow.setVisibility(VISIBLE);
                locationLine.setVisibility(VISIBLE);
            }

        }

    }

    @Override
    public String getCustomImageEffect() {
        // Fixed image-effect key for this design.
        return "effect_instant";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

}
