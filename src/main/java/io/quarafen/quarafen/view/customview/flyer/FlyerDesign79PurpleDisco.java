/*
 * Renders a flyer layout whose date area has two parts: text lines with start and end date-times,
 * and a large month-and-day block drawn over a disc and diagonal lines. init inflates the layout,
 * binds the FlyerBase fields plus these extra views, and sets two fonts, one for the name and day
 * number and one for the rest. formatDate hides the whole date area when there is no start time;
 * otherwise it fills it in three cases: no end, a same-day end, or a multi-day end. formatLocation
 * joins the address into one comma-separated line. The format methods return early when the event
 * or their main target views are null.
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

public class FlyerDesign79PurpleDisco extends FlyerBase {
    
    /**
     * Month of the start date, such as "Mar".
     */
    private TextView eventDate3;
    /**
     * Day-of-month number of the start date, such as "5"; it shares the event name's display font.
     */
    private TextView eventDate4;

    /**
     * An image here rather than text; it is shown whenever the event has an end time.
     */
    private ImageView tillView;

    /**
     * Decoration behind the month-and-day block, shown and hidden together with it.
     */
    private View blackDisc;
    private View diagonalLines;

    /**
     * Static design number returned by getDesignNumber.
     */
    public static final int DESIGN_NUMBER = 79;

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    /**
     * Each constructor runs init after super, so inflation and binding happen for views built in
     * code or from XML.
     */
    public FlyerDesign79PurpleDisco(Context context) {
        super(context);
        init();
    }

    public FlyerDesign79PurpleDisco(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign79PurpleDisco(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated children to this view lets the findViewById calls below find
        // them, so they must follow this call.
        inflater.inflate(R.layout.flyer_design_79_purple_disco, this, true);

        fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        eventDate4 = findViewById(R.id.event_date_4);

        tillView = findViewById(R.id.till);

        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);

        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        blackDisc = findViewById(R.id.black_disc);
        diagonalLines = findViewById(R.id.diagonal_lines);

        if (null != getContext()) {
            // The name and the large day number share one font; the other date lines and both
            // location lines use a second font.
            Typeface wildYouth = Typeface.createFromAsset(getContext().getAssets(), "fonts/WildYouth-Regular.otf");
            eventName.setTypeface(wildYouth);
            eventDate4.setTypeface(wildYouth);

            Typeface edmonsans = Typeface.createFromAsset(getContext().getAssets(), "fonts/Edmondsans-Regular.otf");
            eventDate1.setTypeface(edmonsans);
            eventDate2.setTypeface(edmonsans);
            eventDate3.setTypeface(edmonsans);
            eventLocation1.setTypeface(edmonsans);
            eventLocation2.setTypeface(edmonsans);
        }
    }

    @Override
    protected void formatEventName() {
        if (event == null || event.getName() == null || eventName == null) {
            return;
        }

        // "Disco Night" shows as "Disco" over "Night"; "A Party" or a name of three or more words
        // keeps its original text.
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

        // Patterns in US English: "MMM d" gives "Mar 5", "h:mma" gives "9:30PM" for 21:30, "d"
        // gives "5", and "MMM" gives "Mar".
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM d", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("h:mma", Locale.US);
        SimpleDateFormat sdf3 = new SimpleDateFormat("d", Locale.US);
        SimpleDateFormat sdf4 = new SimpleDateFormat("MMM", Locale.US);

        // With no start time, every date line, the till image and the decoration are hidden, so
        // nothing of the date area remains.
        if (event.getStartsAt() == null) {
            eventDate1.setVisibility(GONE);
            eventDate2.setVisibility(GONE);
            eventDate3.setVisibility(GONE);
            eventDate4.setVisibility(GONE);

            tillView.setVisibility(GONE);

            blackDisc.setVisibility(GONE);
            diagonalLines.setVisibility(GONE);
        } else {
            // The first line is shown again here because the no-start branch may have hidden it
            // for an earlier event.
            eventDate1.setVisibility(VISIBLE);
            // Month and day of the start date
            eventDate3.setText(sdf4.format(event.getStartsAt()));
            eventDate4.setText(sdf3.format(event.getStartsAt()));
            eventDate3.setVisibility(VISIBLE);
            eventDate4.setVisibility(VISIBLE);

            // Disc and diagonal lines behind the date
            blackDisc.setVisibility(VISIBLE);
            diagonalLines.setVisibility(VISIBLE);

            if (event.getEndsAt() == null) {
                // Example: a start at 21:30 on March 5 gives "Mar 5", the suffix from
                // getDayOfMonthSuffix, a space, then "9:30PM"; the second line and the till image
                // are hidden.
                String line1 = sdf1.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " " + sdf2.format(event.getStartsAt());
                eventDate1.setText(line1);

                eventDate2.setVisibility(GONE);

                tillView.setVisibility(GONE);
            } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                String line1 = sdf1.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " " + sdf2.format(event.getStartsAt());

                String line2 = sdf2.format(event.getEndsAt());

                eventDate1.setText(line1);
                eventDate2.setText(line2);
                eventDate2.setVisibility(VISIBLE);

                tillView.setVisibility(VISIBLE);
            } else {
                // Different days: both lines carry the full date, suffix and time, and the till
                // image sits between them.
                String line1 = sdf1.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " " + sdf2.format(event.getStartsAt());

                String line2 = sdf1.format(event.getEndsAt()) + DateUtils.getDayOfMonthSuffix(event.getEndsAt()) + " " + sdf2.format(event.getEndsAt());

                eventDate1.setText(line1);
                eventDate2.setText(line2);
                eventDate2.setVisibility(VISIBLE);

                tillView.setVisibility(VISIBLE);
            }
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
            // Street and city are each followed by ", " so that parts sit on one line, e.g. "12
            // Main St, Springfield, IL".
            if (TextUtils.safeNullCheck(venue.getStreet())) {
                sb.append(venue.getStreet());
                sb.append(", ");
            }
            if (TextUtils.safeNullCheck(venue.getCity())) {
                sb.append(venue.getCity());
                sb.append(", ");
            }
            if (TextUtils.safeNullCheck(venue.getState())) {
                sb.append(venue.getState());
            } else if (sb.length() > 0) {
                sb.setLength(sb.length() - 2);
            }
        }
        String line2 = sb.toString();

        // Each line is hidden rather than left blank when safeNullCheck rejects it.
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
        return "effect_instant";
    }
}
