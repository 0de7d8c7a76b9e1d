/*
 * Binds a flyer layout's views and formats the current event into them. init runs after super in
 * each constructor and sets the inherited FlyerBase fields that the overridden formatters later
 * read and fill. The name may be split over two lines, dates go on one or two lines depending on
 * the end time, and the venue yields a name line and an address line. The logo is hidden while the
 * flyer uses a custom image.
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

public class FlyerDesign11012Keep extends FlyerBase {

    public static final int DESIGN_NUMBER = 11012;
    private View logo;

    public FlyerDesign11012Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11012Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11012Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true puts the inflated children under this view so findViewById on this
        // view finds them.
        inflater.inflate(R.layout.flyer_design_11012_keep, this, true);
        fullscreenContent = findViewById(R.id.content);
        logo = findViewById(R.id.logo);
        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // Name text gets the bold Engravers Gothic face; the dates and locations get the regular
        // face.
        if (getContext() != null) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/EngraversGothic-Bold.otf");
            eventName.setTypeface(tf);

            Typeface tf2 = Typeface.createFromAsset(getContext().getAssets(), "fonts/EngraversGothic-Regular.otf");
            eventDate1.setTypeface(tf2);
            eventDate2.setTypeface(tf2);
            eventLocation1.setTypeface(tf2);
            eventLocation2.setTypeface(tf2);
        }
    }

    @Override
    protected void formatEventName() {
        // Only a name of exactly two space-separated words, each of at least two characters, is
        // broken onto two lines: 'Night Market' becomes 'Night' over 'Market', while 'Night Market
        // Fair' or 'X Market' stay as given.
        if (event != null && event.getName() != null && eventName != null) {
            String[] eventNameSplit = event.getName().split(" ");
            if (eventNameSplit.length == 2 && eventNameSplit[0].length() > 1 && eventNameSplit[1].length() > 1) {
                eventName.setText(eventNameSplit[0] + "\n" + eventNameSplit[1]);
            } else {
                eventName.setText(event.getName());
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // Both patterns use Locale.US, giving output such as 'April 12' and '9:00AM'
            // regardless of the device language.
            SimpleDateFormat monthDate = new SimpleDateFormat("MMMM d", Locale.US);
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);

            if (event.getStartsAt() != null) {
                eventDate1.setVisibility(VISIBLE);
                String date1 = "";
                String date2 = "";
                // A start without an end becomes a single line such as 'April 12, 9:00AM'.
                if (event.getEndsAt() == null) {
                    date1 = monthDate.format(event.getStartsAt()) + ", " + timeFormat.format(event.getStartsAt());
                    eventDate1.setText(date1);
                    eventDate2.setVisibility(GONE);
                } else {

                    // On the same day, line one is just the date and line two is the time span
                    // with R.string.till between the times; across days, line one is the start
                    // date and time followed by the till text and line two is the end date and
                    // time.
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        date1 = monthDate.format(event.getStartsAt());
                        date2 = timeFormat.format(event.getStartsAt()) + " " + getResources().getString(R.string.till) + " " + timeFormat.format(event.getEndsAt());

                    } else {
                        date1 = monthDate.format(event.getStartsAt()) + ", " + timeFormat.format(event.getStartsAt()) + " " + getResources().getString(R.string.till);
                        date2 = monthDate.format(event.getEndsAt()) + ", " + timeFormat.format(event.getEndsAt());
                    }

                    eventDate1.setText(date1);
                    eventDate2.setText(date2);
                    eventDate2.setVisibility(VISIBLE);


                }
            } else {
                // A missing start hides both date lines even when an end time exists.
                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationDisplayName = event.getLocationDisplayName();
            StringBuilder locationBuilder = new StringBuilder();
            Location address = event.getVenue();
            if (address != null) {
                String street = address.getStreet();
                String city = address.getCity();
                String state = address.getState();
                if (TextUtils.safeNullCheck(street)) {
                    locationBuilder.append(street.toLowerCase());
                    locationBuilder.append(", ");
                }
                if (TextUtils.safeNullCheck(city)) {
                    locationBuilder.append(city.toLowerCase());
                    locationBuilder.append(", ");
                }
                // The state is kept in its original case and closes the address; with no state,
                // the two-character ', ' left by street or city is trimmed, and the length test
                // skips trimming when neither was added.
                if (TextUtils.safeNullCheck(state)) {
                    locationBuilder.append(state);
                } else if (locationBuilder.length() > 0) {
                    locationBuilder.setLength(locationBuilder.length() - 2);
                }
            }

            String fullAddress = locationBuilder.toString();
            if (TextUtils.safeNullCheck(locationDisplayName)) {
                eventLocation1.setText(locationDisplayName.toLowerCase());
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }
            if (TextUtils.safeNullCheck(fullAddress)) {
                eventLocation2.setText(fullAddress);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                eventLocation2.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void adjustLayoutViews() {

        // INVISIBLE rather than GONE keeps the logo's layout space when a custom image is in use.
        if (event.getFlyer() != null && event.getFlyer().isUsingCustomImage()){
            logo.setVisibility(INVISIBLE);
        }else{
            logo.setVisibility(VISIBLE);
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
