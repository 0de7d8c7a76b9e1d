/*
 * Renders flyer design 72 from the shared event field. init inflates this design's layout, looks
 * up its views, and gives the name and the till separator a script asset font and the date and
 * location lines a bold asset font. formatEventName may break a two-word name over two lines.
 * formatDate writes a start line and, when an end time exists, the padded till text and an end
 * line. formatLocation fills the name and address lines and hides the location block when neither
 * passes TextUtils.safeNullCheck. All of these depend on init having run first.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign72Laurel2 extends FlyerBase {
    public static final int DESIGN_NUMBER = 72;
    /**
     * This class declares eventDate2 itself; formatDate puts the end time, or the end date and
     * time, in it.
     */
    private TextView eventDate2;
    private View eventDateRow;
    private View eventLocationRow;
    /**
     * Holds the till string padded with a space on each side, placed between the start and end
     * lines.
     */
    private TextView tillView;

    public FlyerDesign72Laurel2(Context context) {
        super(context);
        init();
    }

    public FlyerDesign72Laurel2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign72Laurel2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the layout's views to this flyer, so they must be inflated before
        // the findViewById calls below can find them.
        inflater.inflate(R.layout.flyer_design_72_laurel2, this, true);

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
        tillView = findViewById(R.id.till);

        // Two asset fonts are loaded, and each must exist at its exact path or createFromAsset
        // throws.
        if(getContext() != null) {
            Typeface script = Typeface.createFromAsset(getContext().getAssets(), "fonts/Playlist Script.otf");
            eventName.setTypeface(script);
            tillView.setTypeface(script);

            Typeface namedFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/BaskervaldADFStd-Bold.otf");
            eventDate1.setTypeface(namedFont);
            eventDate2.setTypeface(namedFont);
            eventLocation1.setTypeface(namedFont);
            eventLocation2.setTypeface(namedFont);
        }


    }

    /**
     * A name of exactly two words, each longer than one character, goes onto two lines; 'Summer
     * Party' becomes 'Summer' and 'Party'. Any other name, such as 'A Party' or one with three
     * words, is shown unchanged.
     */
    protected void formatEventName() {
        if (event != null && event.getName() != null && eventName != null) {
            String splitString[] = event.getName().split(" ");
            if(splitString.length == 2 &&
                    splitString[0].length() > 1 &&
                    splitString[1].length() > 1) {
                eventName.setText(splitString[0] + "\n" + splitString[1]);
            } else {
                eventName.setText(event.getName());
            }
        }
    }

    /**
     * With only a start time, one line shows the start date and time, and the end line and
     * separator are hidden. With an end time, the separator is set and shown. The end line then
     * holds just the end time if both times fall on the same day, or the end month, day and time
     * otherwise.
     */
    @Override
    protected void formatDate() {
        if(event != null && eventDate1 != null && eventDate2 != null) {

            // Neither pattern contains a year letter, so no year is printed. The second pattern,
            // used only for an end on a different day, also drops the weekday.
            SimpleDateFormat dayMonthYearFullDateFormat = new SimpleDateFormat("ccc, MMM d", Locale.US);
            SimpleDateFormat monthDayFullDateFormat = new SimpleDateFormat("MMM d", Locale.US);
            if(event.getStartsAt() != null) {
                String date1;
                String date2;
                eventDateRow.setVisibility(VISIBLE);
                if (event.getEndsAt() == null) {
                    date1 = dayMonthYearFullDateFormat.format(event.getStartsAt()) +
                            ", " + DateUtils.formatTime(event.getStartsAt(), false, true);
                    eventDate1.setText(date1);
                    eventDate2.setVisibility(GONE);
                    tillView.setVisibility(GONE);
                } else {
                    // date1 holds the padded separator text only briefly; every path below
                    // overwrites it with the start line before it is shown.
                    date1 = " " + getContext().getString(R.string.till) + " ";
                    tillView.setText(date1);
                    tillView.setVisibility(VISIBLE);
                    eventDate2.setVisibility(VISIBLE);

                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        date1 = dayMonthYearFullDateFormat.format(event.getStartsAt()) +
                                ", " + DateUtils.formatTime(event.getStartsAt(), false, true);
                        date2 = DateUtils.formatTime(event.getEndsAt(), false, true);
                        eventDate1.setText(date1);
                        eventDate2.setText(date2);
                    } else {
                        date1 = dayMonthYearFullDateFormat.format(event.getStartsAt()) +
                                ", " + DateUtils.formatTime(event.getStartsAt(), false, true);
                        date2 = monthDayFullDateFormat.format(event.getEndsAt()) +
                                ", " + DateUtils.formatTime(event.getEndsAt(), false, true);
                        eventDate1.setText(date1);
                        eventDate2.setText(date2);
                    }
                }
            } else {
                // With no start time, only the row is hidden; the separator and end line keep
                // their earlier visibility inside it.
                eventDateRow.setVisibility(GONE);
            }
        }
    }

    /**
     * The address is built as in design 71: the street and a newline, then the city and state
     * joined by ', ' only when both pass the check. This design has no divider or empty-state
     * footer, so only the two lines and the block are toggled.
     */
    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationName = event.getLocationDisplayName();
            StringBuilder addressBuilder = new StringBuilder();

            Location location = event.getVenue();

            if(location != null) {
                if (TextUtils.safeNullCheck(location.getStreet())) {
                    addressBuilder.append(location.getStreet());
                    addressBuilder.append("\n");
                }
                if (TextUtils.safeNullCheck(location.getCity())) {
                    addressBuilder.append(location.getCity());
                    if (TextUtils.safeNullCheck(location.getState())) {
                        addressBuilder.append(", ");
                    }
                }
                if (TextUtils.safeNullCheck(location.getState())) {
                    addressBuilder.append(location.getState());
                }
            }

            String address = addressBuilder.toString();



            if (TextUtils.safeNullCheck(locationName)) {
                eventLocation1.setText(locationName);
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }

            if (TextUtils.safeNullCheck(address)) {
                eventLocation2.setText(address);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                eventLocation2.setVisibility(GONE);
            }

            if (!TextUtils.safeNullCheck(locationName) && !TextUtils.safeNullCheck(address)) {
                eventLocationRow.setVisibility(GONE);
            } else {
                eventLocationRow.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Returns the 'effect_none' key, the same as design 73.
     */
    @Override
    public String getCustomImageEffect() {
        return "effect_none";
    }

    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
