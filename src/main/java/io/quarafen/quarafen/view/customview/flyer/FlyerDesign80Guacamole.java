/*
 * Fills an inflated flyer layout from the inherited event. init inflates the layout, binds a
 * title, two date lines, a "till" label, two location lines and a containing box, and applies two
 * asset fonts. formatEventName, formatDate and formatLocation each set text and visibility on
 * those views, and return early when the event or a view they check is null. adjustLayoutViews
 * then sets the box's visibility from the date and location lines, so it reflects the current
 * event only when it runs after formatDate and formatLocation.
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

public class FlyerDesign80Guacamole extends FlyerBase {


    public static final int DESIGN_NUMBER = 80;


    /**
     * Label that formatDate shows only when the event has an end time.
     */
    private TextView tillView;

    /**
     * Container whose visibility adjustLayoutViews sets from the four date and location lines.
     */
    private View box;


    /**
     * Every constructor runs init after super, so the view fields are bound whichever constructor
     * creates the flyer.
     */
    public FlyerDesign80Guacamole(Context context) {
        super(context);
        init();
    }

    public FlyerDesign80Guacamole(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign80Guacamole(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view lets the findViewById calls below find the new children, so they
        // must stay after this inflate.
        inflater.inflate(R.layout.flyer_design_80_guacamole, this, true);
        this.fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        tillView = findViewById(R.id.till);
        box = findViewById(R.id.box);

        if (getContext() != null) {
            // createFromAsset throws when the path is not a bundled asset, so these file names
            // must match the assets folder.
            Typeface tfScript = Typeface.createFromAsset(getContext().getAssets(), "fonts/Playlist Script.otf");
            eventName.setTypeface(tfScript);

            Typeface tfNow = Typeface.createFromAsset(getContext().getAssets(), "fonts/Now-Black.otf");
            tillView.setTypeface(tfNow);
            eventDate1.setTypeface(tfNow);
            eventDate2.setTypeface(tfNow);
            eventLocation1.setTypeface(tfNow);
            eventLocation2.setTypeface(tfNow);
        }
    }

    protected void formatEventName() {
        if (event == null || event.getName() == null || eventName == null) {
            return;
        }
        // A name of exactly two words is shown on two lines
        String[] parts = event.getName().split(" ");
        // The name is split on single spaces. "Summer Party" goes onto two lines. "A Party" stays
        // on one line because it has a one-letter word, "Big Summer Party" because it has three
        // parts, and "Summer  Party" because the double space adds an empty part.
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

        // Locale.US keeps weekday, month and AM/PM in English on any device. The first pattern
        // gives abbreviated weekday, abbreviated month, day and 12-hour time; the second gives
        // only the time.
        SimpleDateFormat sdfDateAndTime = new SimpleDateFormat("ccc, MMM d, h:mma", Locale.US);
        SimpleDateFormat sdfTime = new SimpleDateFormat("h:mma", Locale.US);

        // With no end, only the full start shows. An end on the same day adds "till" and the end
        // time alone; an end on another day adds the full end date and time. Each branch sets the
        // visibility of all three views, so rebinding to a different event leaves none of them
        // stale.
        if (event.getStartsAt() != null) {
            eventDate1.setVisibility(VISIBLE);
            if (event.getEndsAt() == null) {
                eventDate1.setText(sdfDateAndTime.format(event.getStartsAt()));
                eventDate2.setVisibility(GONE);
                tillView.setVisibility(GONE);
            } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                eventDate1.setText(sdfDateAndTime.format(event.getStartsAt()));
                eventDate2.setText(sdfTime.format(event.getEndsAt()));
                eventDate2.setVisibility(VISIBLE);
                tillView.setVisibility(VISIBLE);
            } else {
                eventDate1.setText(sdfDateAndTime.format(event.getStartsAt()));
                eventDate2.setText(sdfDateAndTime.format(event.getEndsAt()));
                eventDate2.setVisibility(VISIBLE);
                tillView.setVisibility(VISIBLE);
            }
        } else {
            eventDate1.setVisibility(GONE);
            eventDate2.setVisibility(GONE);
            tillView.setVisibility(GONE);
        }
    }

    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String eventLocationDisplayName = event.getLocationDisplayName();

            // The address is street, a newline, then city, ", " and state. A city with no state
            // gets no ", ", and a street alone ends in a newline.
            StringBuilder address = new StringBuilder();
            // With street S, city C and state T, the text is S, a newline, then "C, T"; a city
            // alone gives "C" and a state alone gives "T".
            Location loc = event.getVenue();
            if (loc != null) {
                if (TextUtils.safeNullCheck(loc.getStreet())) {
                    address.append(loc.getStreet()).append("\n");
                }
                if (TextUtils.safeNullCheck(loc.getCity())) {
                    address.append(loc.getCity()).append(TextUtils.safeNullCheck(loc.getState()) ? ", " : "");
                }
                if (TextUtils.safeNullCheck(loc.getState())) {
                    address.append(loc.getState());
                }
            }
            String addressStr = address.toString();

            if (TextUtils.safeNullCheck(eventLocationDisplayName)) {
                eventLocation1.setText(eventLocationDisplayName);
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }
            if (TextUtils.safeNullCheck(addressStr)) {
                eventLocation2.setText(addressStr);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                eventLocation2.setVisibility(GONE);
            }
        }
    }

    protected void adjustLayoutViews() {
        super.adjustLayoutViews();
        // INVISIBLE counts as shown, so the box is hidden only when all four lines are GONE. These
        // views are not null-checked here, so the layout must contain them.
        if (eventDate1.getVisibility() == GONE && eventDate2.getVisibility() == GONE && eventLocation1.getVisibility() == GONE && eventLocation2.getVisibility() == GONE) {
            box.setVisibility(GONE);
        } else {
            box.setVisibility(VISIBLE);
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

    @Override
    public boolean isVideoFlyer() {
        return true;
    }
}
