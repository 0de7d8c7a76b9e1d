/*
 * Ellipse flyer view that inflates its own layout into itself, binds the shared FlyerBase view
 * fields plus its own date, till and divider views, and applies two asset fonts. Every constructor
 * runs init once, after the superclass constructor returns. formatEventName, formatDate and
 * formatLocation read the inherited event and write text and visibility onto the bound views. Each
 * of them does nothing while event or the views it writes are null.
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

// This is the Ellipse flyer design
public class FlyerDesign68Ellipse extends FlyerBase {
    /**
     * Design identifier handed back unchanged by getDesignNumber.
     */
    public static final int DESIGN_NUMBER = 68;
    private TextView eventDate1;
    private TextView eventDate2;
    private TextView tillView;
    private View dateLine;

    public FlyerDesign68Ellipse(Context context) {
        super(context);
        init();
    }

    public FlyerDesign68Ellipse(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign68Ellipse(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because attachToRoot is true, the layout becomes a child of this flyer and v is the
        // flyer itself, so the lookups below search the newly added children.
        View v = inflater.inflate(R.layout.flyer_design_68_ellipse, this, true);
        fullscreenContent = v.findViewById(R.id.content);
        eventName = v.findViewById(R.id.event_name);
        eventDate1 = v.findViewById(R.id.event_date_1);
        eventDate2 = v.findViewById(R.id.event_date_2);
        eventLocation1 = v.findViewById(R.id.event_location_1);
        eventLocation2 = v.findViewById(R.id.event_location_2);
        backgroundImage = v.findViewById(R.id.flyer_background);
        customImageOverlay = v.findViewById(R.id.custom_image_overlay);
        tillView = v.findViewById(R.id.till);
        dateLine = v.findViewById(R.id.date_line);

        // The name gets one face and the date and location lines share the other. tillView and
        // dateLine keep whatever the layout gives them.
        if (getContext() != null) {
            Typeface face = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Righteous-Regular.ttf");
            eventName.setTypeface(face);

            face = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/GothamSSm-Medium.otf");
            eventDate1.setTypeface(face);
            eventDate2.setTypeface(face);
            eventLocation1.setTypeface(face);
            eventLocation2.setTypeface(face);
        }
    }

    @Override
    protected void formatEventName() {
        // The name is split on single spaces and broken over two lines only for exactly two words
        // of at least two characters each. "Summer Party" shows as Summer over Party. "DJ Night
        // Out" (three words), "A Party" (one-letter word) and "Summer  Party" stay on one line,
        // because a double space yields an empty middle element and a length of 3.
        if (event != null && event.getName() != null && eventName != null) {
            String[] words = event.getName().split(" ");
            if (words.length == 2 && words[0].length() > 1 && words[1].length() > 1) {
                eventName.setText(words[0] + "\n" + words[1]);
            }
            else {
                eventName.setText(event.getName());
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // The first pattern prints day of month, short month name and a 12-hour time with an
            // AM/PM marker. The same-day pattern keeps only the time, so 21:30 prints as 9:30PM.
            // Locale.US fixes the month names and the marker whatever the device language is.
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM, h:mma", Locale.US);
            SimpleDateFormat dateTimeFormatSameDay = new SimpleDateFormat("h:mma", Locale.US);
            if (event.getStartsAt() != null) {
                dateLine.setVisibility(VISIBLE);
                eventDate1.setVisibility(VISIBLE);
                // With no end time, only the start line shows, and the till label and second date
                // are hidden.
                if (event.getEndsAt() == null) {
                    eventDate1.setText(dateFormat.format(event.getStartsAt()));
                    eventDate2.setVisibility(View.GONE);
                    tillView.setVisibility(View.GONE);
                }
                else {
                    eventDate2.setVisibility(VISIBLE);
                    tillView.setVisibility(View.VISIBLE);
                    // The trailing space keeps the localized till word apart from the end date
                    // that follows it.
                    tillView.setText(getContext().getString(R.string.till) + " ");
                    // When start and end fall on the same day, the second line repeats only the
                    // end time, such as 11:00PM. Otherwise both lines carry day, month and time.
                    if(DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        eventDate1.setText(dateFormat.format(event.getStartsAt()));
                        eventDate2.setText(dateTimeFormatSameDay.format(event.getEndsAt()));
                    }
                    else {
                        eventDate1.setText(dateFormat.format(event.getStartsAt()));
                        eventDate2.setText(dateFormat.format(event.getEndsAt()));
                    }
                }
            }
            else {
                // Without a start time, all three date views and the divider are hidden, even if
                // an end time is set.
                eventDate1.setVisibility(View.GONE);
                eventDate2.setVisibility(View.GONE);
                tillView.setVisibility(View.GONE);
                dateLine.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String disp = event.getLocationDisplayName();

            // Builds up to two address lines: the street, then a newline, then city and state,
            // joined by ", " only when both pass the check. Street S, city C and state T give S,
            // newline, "C, T". City C alone gives C. Street S alone leaves the text ending in the
            // newline.
            StringBuilder addr = new StringBuilder();
            Location venue = event.getVenue();
            if (venue != null) {
                if (TextUtils.safeNullCheck(venue.getStreet())) {
                    addr.append(venue.getStreet());
                    addr.append("\n");
                }
                if (TextUtils.safeNullCheck(venue.getCity())) {
                    addr.append(venue.getCity());
                    if (TextUtils.safeNullCheck(venue.getState())) {
                        addr.append(", ");
                    }
                }
                if (TextUtils.safeNullCheck(venue.getState())) {
                    addr.append(venue.getState());
                }
            }

            // The display name and the address are placed independently, so either line can show
            // while the other is hidden.
            String addrStr = addr.toString();
            if (TextUtils.safeNullCheck(disp)) {
                eventLocation1.setText(disp);
                eventLocation1.setVisibility(VISIBLE);
            }
            else {
                eventLocation1.setVisibility(View.GONE);
            }
            if (TextUtils.safeNullCheck(addrStr)) {
                eventLocation2.setText(addrStr);
                eventLocation2.setVisibility(VISIBLE);
            }
            else {
                eventLocation2.setVisibility(GONE);
            }
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    /**
     * Fixed effect key for this design, where the other two designs return effect_none.
     */
    @Override
    public String getCustomImageEffect() {
        return "effect_chrome";
    }
}
