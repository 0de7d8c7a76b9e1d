/*
 * Fills the vintage-palms layout from the inherited event. The date is spread over three lines in
 * a date box, and the venue over a display-name line plus a second box with a street line, a
 * separator and a city/state line. init inflates the layout, binds these views and applies two
 * asset fonts. formatEventName, formatDate and formatLocation then set text and visibility, and
 * each returns early when the event or a view it checks is null. The last three methods report
 * design number 81, the "effect_fade" image effect and that this is a video flyer.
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
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign81VintagePalms extends FlyerBase {


    public static final int DESIGN_NUMBER = 81;


    private TextView eventDate2;
    private TextView eventDate3;
    private TextView eventLocation2;
    private TextView eventLocation3;

    private View dateBox;
    private View locationBox;
    private View locationBox2;
    private View locationSeparator;


    /**
     * Each constructor runs init after super, so the views are bound however the flyer is created.
     */
    public FlyerDesign81VintagePalms(Context context) {
        super(context);
        init();
    }

    public FlyerDesign81VintagePalms(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign81VintagePalms(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The lookups below search the children this inflate attaches, so they must follow it.
        inflater.inflate(R.layout.flyer_design_81_vintage_palms, this, true);
        this.fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventLocation3 = findViewById(R.id.event_location_3);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        dateBox = findViewById(R.id.date_box);
        locationBox = findViewById(R.id.location_box);
        locationBox2 = findViewById(R.id.location_box_2);
        locationSeparator = findViewById(R.id.location_separator);

        if (getContext() != null) {
            // The marker font goes on the title and the first date line, and Aleo on the rest.
            // createFromAsset throws if a path is not a bundled asset.
            Typeface tfMarker = Typeface.createFromAsset(getContext().getAssets(), "fonts/PermanentMarker.ttf");
            eventName.setTypeface(tfMarker);
            eventDate1.setTypeface(tfMarker);

            Typeface tfAleo = Typeface.createFromAsset(getContext().getAssets(), "fonts/Aleo-Regular.otf");
            eventDate2.setTypeface(tfAleo);
            eventDate3.setTypeface(tfAleo);
            eventLocation1.setTypeface(tfAleo);
            eventLocation2.setTypeface(tfAleo);
            eventLocation3.setTypeface(tfAleo);
        }
    }

    protected void formatEventName() {
        if (event == null || event.getName() == null || eventName == null) {
            return;
        }
        // A name of exactly two words is shown on two lines
        String[] parts = event.getName().split(" ");
        // "Live Music" goes onto two lines. "A Night" stays on one line because "A" has a single
        // letter, and "Live Music Tonight" stays on one line because it splits into three parts.
        if (parts.length == 2 && parts[0].length() > 1 && parts[1].length() > 1) {
            eventName.setText(parts[0] + "\n" + parts[1]);
        } else {
            eventName.setText(event.getName());
        }
    }

    protected void formatDate() {
        if (event == null || eventDate1 == null || eventDate2 == null) {
            return;
        }

        // All three patterns use Locale.US. M.d.yy gives month, day and two-digit year without
        // zero padding, M.d leaves out the year for ranges, and cccc gives the full English
        // weekday name.
        SimpleDateFormat sdfDate = new SimpleDateFormat("M.d.yy", Locale.US);
        SimpleDateFormat sdfDateOnly = new SimpleDateFormat("M.d", Locale.US);
        SimpleDateFormat sdfDay = new SimpleDateFormat("cccc", Locale.US);

        // With no end, the lines are date, start time and weekday. With a same-day end, they are
        // date, "start - end" times and weekday. With an end on another day, they are "M.d-M.d",
        // the time range and "Day - Day", so a multi-day event shows no year.
        if (event.getStartsAt() != null) {
            if (event.getEndsAt() == null) {
                eventDate1.setText(sdfDate.format(event.getStartsAt()));
                eventDate2.setText(DateUtils.formatTime(event.getStartsAt()));
                eventDate3.setText(sdfDay.format(event.getStartsAt()));
            } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                eventDate1.setText(sdfDate.format(event.getStartsAt()));
                String dateTimeStr = DateUtils.formatTime(event.getStartsAt()) + " - " + DateUtils.formatTime(event.getEndsAt());
                eventDate2.setText(dateTimeStr);
                eventDate3.setText(sdfDay.format(event.getStartsAt()));
            } else {
                String dateStr = sdfDateOnly.format(event.getStartsAt()) + "-" + sdfDateOnly.format(event.getEndsAt());
                eventDate1.setText(dateStr);
                String dateTimeStr = DateUtils.formatTime(event.getStartsAt()) + " - " + DateUtils.formatTime(event.getEndsAt());
                eventDate2.setText(dateTimeStr);
                String dayStr = sdfDay.format(event.getStartsAt()) + " - " + sdfDay.format(event.getEndsAt());
                eventDate3.setText(dayStr);
            }
            // Only the first line and the date box change visibility here; the second and third
            // date lines keep whatever visibility they already had.
            eventDate1.setVisibility(VISIBLE);
            dateBox.setVisibility(VISIBLE);
        } else {
            eventDate1.setVisibility(GONE);
            dateBox.setVisibility(GONE);
        }
    }

    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null && eventLocation3 != null) {
            String eventLocationDisplayName = event.getLocationDisplayName();

            Location loc = event.getVenue();

            // Only loc itself is tested, so a venue whose fields all fail safeNullCheck still
            // shows the outer box.
            if (TextUtils.safeNullCheck(eventLocationDisplayName) || loc != null) {
                locationBox.setVisibility(VISIBLE);
            } else {
                locationBox.setVisibility(GONE);
            }

            if (TextUtils.safeNullCheck(eventLocationDisplayName)) {
                eventLocation1.setText(eventLocationDisplayName);
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }

            if (loc != null) {
                locationBox2.setVisibility(VISIBLE);
                if (TextUtils.safeNullCheck(loc.getStreet())) {
                    eventLocation2.setText(loc.getStreet());
                    eventLocation2.setVisibility(VISIBLE);
                    // The separator is shown with the street and hidden again below when the
                    // city/state text is empty, so it stays only when both lines show. The street
                    // check must come first for that to hold; for example, a street with no city
                    // or state shows no separator.
                    locationSeparator.setVisibility(VISIBLE);
                } else {
                    eventLocation2.setVisibility(GONE);
                    locationSeparator.setVisibility(GONE);
                }

                StringBuilder address = new StringBuilder();
                if (TextUtils.safeNullCheck(loc.getCity())) {
                    address.append(loc.getCity()).append(TextUtils.safeNullCheck(loc.getState()) ? ", " : "");
                }
                if (TextUtils.safeNullCheck(loc.getState())) {
                    address.append(loc.getState());
                }
                // This line is tested by builder length, not safeNullCheck. City C with state T
                // gives "C, T", C alone gives "C", T alone gives "T", and none of them gives an
                // empty builder and a hidden line.
                if (address.length() > 0) {
                    eventLocation3.setText(address);
                    eventLocation3.setVisibility(VISIBLE);
                } else {
                    eventLocation3.setVisibility(GONE);
                    locationSeparator.setVisibility(GONE);
                }
            } else {
                // Without a venue, only the second box is hidden; the street, city/state and
                // separator views keep their previous visibility.
                locationBox2.setVisibility(GONE);
            }
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_fade";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    @Override
    public boolean isVideoFlyer() {
        return true;
    }
}
