/*
 * Renders one flyer layout for an event. The constructors inflate a layout into this view and look
 * up its text and image children into fields inherited from FlyerBase, plus a local "till" label,
 * then give every text child one Bodoni typeface. The three format overrides read the shared event
 * field and write its name, dates and venue into those children, hiding any child that has nothing
 * to show. Each format method returns early when the event or its target views are null, so it
 * does nothing until init has bound the views and an event is set.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign77Peony extends FlyerBase {

    /**
     * Second date line; it holds the start time or times for an event with no end or a same-day
     * end, and the end date and time for a multi-day event.
     */
    private TextView eventDate2;

    /**
     * Label between the two date lines, shown only when the event spans more than one day.
     */
    private TextView tillView;

    /**
     * Constant returned by getDesignNumber; being static, the number can be read without creating
     * the view.
     */
    public static final int DESIGN_NUMBER = 77;

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    /**
     * Each constructor calls init after super, so the layout is inflated and the fields are bound
     * whether the view is built in code or from XML attributes.
     */
    public FlyerDesign77Peony(Context context) {
        super(context);
        init();
    }

    public FlyerDesign77Peony(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign77Peony(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout's children under this view, which is
        // what lets the findViewById calls below find them; they must run after this line.
        inflater.inflate(R.layout.flyer_design_77_peony, this, true);

        fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);

        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);

        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        tillView = findViewById(R.id.till);

        // The font is loaded from the app's assets, so a context is required; every text child,
        // including the till label, shares this one typeface.
        if (null != getContext()) {
            Typeface bodoni = Typeface.createFromAsset(getContext().getAssets(), "fonts/BodoniMT-Bold.ttf");
            eventName.setTypeface(bodoni);
            tillView.setTypeface(bodoni);
            eventDate1.setTypeface(bodoni);
            eventDate2.setTypeface(bodoni);
            eventLocation1.setTypeface(bodoni);
            eventLocation2.setTypeface(bodoni);
        }
    }

    @Override
    protected void formatEventName() {
        if (event == null || event.getName() == null || eventName == null) {
            return;
        }

        // Splitting on single spaces means "Summer Bash" gives two tokens and shows as "Summer"
        // over "Bash", while "A Party" or "Big Summer Bash" stay as given; a double space yields
        // an empty token, so that name also stays on one line.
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

        SimpleDateFormat sdf1 = new SimpleDateFormat("ccc - MMM - d", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM - d", Locale.US);

        // Both lines are made visible first, so a view that hid them for an earlier event with no
        // start time shows them again; only the no-start branch hides them.
        eventDate1.setVisibility(VISIBLE);
        eventDate2.setVisibility(VISIBLE);
        if (event.getStartsAt() == null) {
            eventDate1.setVisibility(GONE);
            eventDate2.setVisibility(GONE);
            tillView.setVisibility(GONE);
        } else if (event.getEndsAt() == null) {
            // Example: a start on Saturday, March 5 formats as "Sat - Mar - 5" and is upper-cased
            // to "SAT - MAR - 5"; the day suffix is appended after upper-casing, so its case is
            // left as returned.
            String line1 = sdf1.format(event.getStartsAt()).toUpperCase();
            line1 += DateUtils.getDayOfMonthSuffix(event.getStartsAt());

            // With no end time, the second line holds only the start time.
            String line2 = DateUtils.formatTime(event.getStartsAt(), false, true);

            eventDate1.setText(line1);
            eventDate2.setText(line2);

            tillView.setVisibility(GONE);
        } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
            String line1 = sdf1.format(event.getStartsAt()).toUpperCase();
            line1 += DateUtils.getDayOfMonthSuffix(event.getStartsAt());

            // Same day: the second line holds the start and end times joined by " - ", and the
            // date appears once, on the first line.
            String line2 = DateUtils.formatTime(event.getStartsAt(), false, true);
            line2 += " - ";
            line2 += DateUtils.formatTime(event.getEndsAt(), false, true);

            eventDate1.setText(line1);
            eventDate2.setText(line2);

            tillView.setVisibility(GONE);
        } else {
            // Different days: each line holds month, day and suffix, then " - " and that day's
            // time, e.g. "MAR - 5" plus suffix and the start time; the weekday is dropped and the
            // till label is shown between the lines.
            String line1 = sdf2.format(event.getStartsAt()).toUpperCase();
            line1 += DateUtils.getDayOfMonthSuffix(event.getStartsAt());
            line1 += " - ";
            line1 += DateUtils.formatTime(event.getStartsAt(), false, true);

            String line2 = sdf2.format(event.getEndsAt()).toUpperCase();
            line2 += DateUtils.getDayOfMonthSuffix(event.getEndsAt());
            line2 += " - ";
            line2 += DateUtils.formatTime(event.getEndsAt(), false, true);

            eventDate1.setText(line1);
            eventDate2.setText(line2);

            tillView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void formatLocation() {
        if (event == null || eventLocation1 == null || eventLocation2 == null) {
            return;
        }

        // The first line is the event's location display name; the second is built from the
        // venue's address parts.
        String line1 = event.getLocationDisplayName();

        StringBuilder sb = new StringBuilder();
        Location venue = event.getVenue();
        if (venue != null) {
            // Street takes its own line, then city and state are joined by ", ", e.g. "12 Main
            // St\nSpringfield, IL"; with a city but no state, no comma is added.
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
        String line2 = sb.toString();

        // Each line is hidden rather than left blank when safeNullCheck rejects it, so with no
        // venue at most the display name is shown.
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
     * Supplies the key of the effect for the custom image; this class only returns it and does not
     * apply it.
     */
    @Override
    public String getCustomImageEffect() {
        return "effect_chrome";
    }
}
