/*
 * Fills the gifts layout from the inherited event. init inflates the layout, binds a title, three
 * date lines, a till label, two location lines and a date box, and applies two weights of one
 * asset font. formatDate chooses among three date layouts depending on whether there is an end and
 * whether it falls on the start's day. formatLocation puts the display name and a built address on
 * separate lines. formatEventName and both format methods return early when the event or a view
 * they check is null.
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

public class FlyerDesign82Gifts extends FlyerBase {


    public static final int DESIGN_NUMBER = 82;


    private TextView eventDate2;
    private TextView eventDate3;
    /**
     * Label that formatDate shows whenever the event has an end time.
     */
    private TextView tillView;

    /**
     * Box that formatDate shows only when the event has both a start and an end.
     */
    private View dateBox;


    /**
     * Each constructor runs init after super, so the views are bound however the flyer is created.
     */
    public FlyerDesign82Gifts(Context context) {
        super(context);
        init();
    }

    public FlyerDesign82Gifts(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign82Gifts(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The lookups below search the children this inflate attaches, so they must follow it.
        inflater.inflate(R.layout.flyer_design_82_gifts, this, true);
        this.fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        tillView = findViewById(R.id.till);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        dateBox = findViewById(R.id.date_box);

        if (getContext() != null) {
            // The Black weight goes on the title, dates and location, and the Light weight on the
            // till label. createFromAsset throws if a path is not a bundled asset.
            Typeface tfMontserratBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Black.ttf");
            eventName.setTypeface(tfMontserratBold);
            eventDate1.setTypeface(tfMontserratBold);
            eventDate2.setTypeface(tfMontserratBold);
            eventDate3.setTypeface(tfMontserratBold);
            eventLocation1.setTypeface(tfMontserratBold);
            eventLocation2.setTypeface(tfMontserratBold);

            Typeface tfMontserratLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Light.ttf");
            tillView.setTypeface(tfMontserratLight);
        }
    }

    protected void formatEventName() {
        if (event == null || event.getName() == null || eventName == null) {
            return;
        }
        // A name of exactly two words is shown on two lines
        String[] parts = event.getName().split(" ");
        // "Holiday Market" goes onto two lines. "Gift Swap Night" stays on one line because it has
        // three parts, and so does "X Party" because "X" is one letter.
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

        // Locale.US keeps day names, month names and AM/PM in English. The date pattern ends at
        // the day number, so the suffix from getDayOfMonthSuffix is appended directly after it.
        SimpleDateFormat sdfDate = new SimpleDateFormat("ccc, MMM d", Locale.US);
        SimpleDateFormat sdfTime = new SimpleDateFormat("h:mma", Locale.US);

        if (event.getStartsAt() != null) {
            eventDate1.setVisibility(VISIBLE);
            if (event.getEndsAt() == null) {
                // With no end, a single line holds the date, suffix, " - " and start time. The box
                // is hidden, and the visibility of the views in it is left unchanged.
                String dateStr = sdfDate.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " - " + sdfTime.format(event.getStartsAt());
                eventDate1.setText(dateStr);
                dateBox.setVisibility(GONE);
            } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                // With a same-day end, the date goes on the first line, and the start and end
                // times go on the second and third lines with the till label.
                String dateStr = sdfDate.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                eventDate1.setText(dateStr);
                eventDate2.setText(sdfTime.format(event.getStartsAt()));
                eventDate2.setVisibility(VISIBLE);
                tillView.setVisibility(VISIBLE);
                eventDate3.setText(sdfTime.format(event.getEndsAt()));
                eventDate3.setVisibility(VISIBLE);
                dateBox.setVisibility(VISIBLE);
            } else {
                // When the days differ, the start and the end each get date, suffix and time;
                // eventDate2 is hidden and eventDate3 holds the end. Both branches that show the
                // box set the visibility of eventDate2, eventDate3 and tillView, so switching
                // between them leaves none stale.
                String startDateStr = sdfDate.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " - " + sdfTime.format(event.getStartsAt());
                String endDateStr = sdfDate.format(event.getEndsAt()) + DateUtils.getDayOfMonthSuffix(event.getEndsAt()) + " - " + sdfTime.format(event.getEndsAt());

                eventDate1.setText(startDateStr);
                eventDate2.setVisibility(GONE);
                eventDate3.setText(endDateStr);
                eventDate3.setVisibility(VISIBLE);
                tillView.setVisibility(VISIBLE);
                dateBox.setVisibility(VISIBLE);
            }
        } else {
            // Without a start, only the first line and the box are hidden; the time views keep
            // their previous visibility.
            eventDate1.setVisibility(GONE);
            dateBox.setVisibility(GONE);
        }
    }

    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String eventLocationDisplayName = event.getLocationDisplayName();

            // The address is street, a newline, then city, ", " and state. A city with no state
            // gets no ", ".
            StringBuilder address = new StringBuilder();
            // Street S, city C and state T give S, a newline, then "C, T"; with no venue, the
            // builder stays empty.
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

            // The display name and the address each show or hide independently of the other.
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

    @Override
    public String getCustomImageEffect() {
        return "effect_chrome";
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
