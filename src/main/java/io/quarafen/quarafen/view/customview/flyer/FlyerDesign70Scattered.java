/*
 * Scattered flyer view that inflates its layout and binds the shared FlyerBase fields plus a
 * second date line, a till label, the first date row and two divider lines. It sets a script face
 * on the name and till label and a sans face on the date and location lines. formatDate and
 * formatLocation both set the small line's visibility, so its final state depends on which of them
 * runs last. adjustLayoutViews derives the large line's visibility from what those methods leave
 * on the date and location views, so it reflects the current event only when it runs after them.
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
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

// This is the Scattered flyer design
public class FlyerDesign70Scattered extends FlyerBase {
    public static final int DESIGN_NUMBER = 70;
    private TextView eventDate2;
    private TextView tillView;
    /**
     * smallLine follows the date and location content in the format methods. largeLine is set only
     * in adjustLayoutViews.
     */
    private View largeLine;
    private View smallLine;
    /**
     * Row holding the first date line; formatDate hides or shows the whole row instead of
     * eventDate1 itself.
     */
    private View eventDate1Row;

    public FlyerDesign70Scattered(Context context) {
        super(context);
        init();
    }

    public FlyerDesign70Scattered(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign70Scattered(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes v the flyer itself, so the lookups below find the inflated
        // children.
        View v = inflater.inflate(R.layout.flyer_design_70_scattered, this, true);
        fullscreenContent = v.findViewById(R.id.content);
        eventName = v.findViewById(R.id.event_name);
        eventDate1 = v.findViewById(R.id.event_date_1);
        eventDate2 = v.findViewById(R.id.event_date_2);
        eventDate1Row = v.findViewById(R.id.block_date_1);
        eventLocation1 = v.findViewById(R.id.event_location_1);
        eventLocation2 = v.findViewById(R.id.event_location_2);
        backgroundImage = v.findViewById(R.id.flyer_background);
        customImageOverlay = v.findViewById(R.id.custom_image_overlay);
        tillView = v.findViewById(R.id.till);
        largeLine = v.findViewById(R.id.line_large);
        smallLine = v.findViewById(R.id.line_small);

        if (getContext() != null) {
            Typeface face = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Playlist Script.otf");
            eventName.setTypeface(face);
            tillView.setTypeface(face);

            face = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Edmondsans-Medium.otf");
            eventDate1.setTypeface(face);
            eventDate2.setTypeface(face);
            eventLocation1.setTypeface(face);
            eventLocation2.setTypeface(face);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null && event.getName() != null && eventName != null) {
            // Two words of at least two characters each are split onto two lines, so "Summer
            // Party" shows as Summer over Party. One word, three words or a one-letter word such
            // as in "A Party" stay on one line.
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
            // One pattern serves both lines: short weekday, short month, day, and a 12-hour time
            // with an AM/PM marker, so 21:30 ends in 9:30PM. Unlike the other designs, an end on
            // the same day still prints its full date.
            SimpleDateFormat dateFormatWithTime = new SimpleDateFormat("ccc MMM d, h:mma", Locale.US);
            if (event.getStartsAt() != null) {
                // A start time shows the date row and the small line, undoing any earlier hide.
                eventDate1Row.setVisibility(VISIBLE);
                smallLine.setVisibility(VISIBLE);
                // With no end time, only the start line shows, and the till label and second date
                // are hidden.
                if (event.getEndsAt() == null) {
                    eventDate1.setText(dateFormatWithTime.format(event.getStartsAt()));
                    eventDate2.setVisibility(View.GONE);
                    tillView.setVisibility(View.GONE);
                }
                else {
                    // The till word is padded with a space on each side to separate it from the
                    // dates around it.
                    String tillStr = " " + getContext().getString(R.string.till) + " ";
                    tillView.setVisibility(View.VISIBLE);
                    tillView.setText(tillStr);
                    eventDate2.setVisibility(VISIBLE);
                    eventDate1.setText(dateFormatWithTime.format(event.getStartsAt()));
                    eventDate2.setText(dateFormatWithTime.format(event.getEndsAt()));
                }
            }
            else {
                //When no date, hide the date views and the small line
                eventDate1Row.setVisibility(View.GONE);
                // eventDate2 is hidden separately from eventDate1Row, and adjustLayoutViews checks
                // the two views on their own.
                eventDate2.setVisibility(View.GONE);
                smallLine.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String disp = event.getLocationDisplayName();

            // The address is built in the same way: the street and a newline, then city and state
            // joined by ", " only when both pass the check. City C with state T gives "C, T".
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

            // Each location line is shown or hidden independently of the other.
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
                eventLocation2.setVisibility(View.GONE);
            }
            // Only the small line reacts to a location with neither line filled. It is not set
            // back to visible here; formatDate does that when a start time exists.
            if (!TextUtils.safeNullCheck(disp) && !TextUtils.safeNullCheck(addrStr)) {
                //When no location, hide the small line
                smallLine.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void adjustLayoutViews() {
        // Base adjustments run first. The large line is then hidden only if the first date row,
        // the second date and both location lines are all GONE. Any one of them visible, such as
        // just a venue name, keeps it shown; tillView plays no part in the check.
        super.adjustLayoutViews();
        if(eventDate1Row.getVisibility() == GONE && eventDate2.getVisibility() == GONE && eventLocation1.getVisibility() == GONE && eventLocation2.getVisibility() == GONE ){
            largeLine.setVisibility(GONE);
        } else {
            largeLine.setVisibility(VISIBLE);
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    @Override
    public String getCustomImageEffect() {
        // Fixed effect key returned for this design.
        return "effect_none";
    }
}
