/*
 * Lays out an event on a flyer whose name, date and location are each spread across several text
 * views. The date and location groups are wrapped in block views that can be hidden whole. init
 * runs from every constructor: it inflates the layout, binds both inherited and own views, and
 * gives all of them one asset font. The format methods read the inherited event and set text and
 * visibility, hiding views that have nothing to show each time they run.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign17Chalk extends FlyerBase {
    public static final int DESIGN_NUMBER = 17;

    /**
     * These hold the second and third lines of the event name, and are hidden when the name needs
     * fewer lines.
     */
    private AutoTextView eventName2;
    private AutoTextView eventName3;
    /**
     * Shows the formatted address beneath the two views that carry the place name.
     */
    private AutoTextView eventLocation3;
    /**
     * Third date view: it holds the day of month in words for a single day, or the end date for a
     * multi-day event.
     */
    private AutoTextView eventDate3;
    private AutoTextView eventTime;
    /**
     * Containers toggled as a whole: the date group is hidden when there is no start, the location
     * group when there is neither place name nor address.
     */
    private View blockDate;
    private View blockLocation;

    public FlyerDesign17Chalk(Context context) {
        super(context);
        init();
    }

    public FlyerDesign17Chalk(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign17Chalk(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This call must come before the lookups, which search the children that this inflation
        // attaches to the view.
        inflater.inflate(R.layout.flyer_design_17_chalk, this, true);

        fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventName2 = findViewById(R.id.event_name_2);
        eventName3 = findViewById(R.id.event_name_3);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventLocation3 = findViewById(R.id.event_location_3);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        eventTime = findViewById(R.id.event_time);
        blockLocation = findViewById(R.id.block_location);
        blockDate = findViewById(R.id.block_date);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null) {
            // One Typeface is shared by all ten text views.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Zanjeros-Regular.otf");
            eventName.setTypeface(tf);
            eventName2.setTypeface(tf);
            eventName3.setTypeface(tf);
            eventLocation1.setTypeface(tf);
            eventLocation2.setTypeface(tf);
            eventLocation3.setTypeface(tf);
            eventDate1.setTypeface(tf);
            eventDate2.setTypeface(tf);
            eventDate3.setTypeface(tf);
            eventTime.setTypeface(tf);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null) {
            // Lines two and three are hidden first, so a shorter name set after a longer one
            // leaves no stale lines. Only the lines that are needed are shown again.
            eventName2.setVisibility(GONE);
            eventName3.setVisibility(GONE);
            // TextUtils.splitOnLines is called with 3. A null or empty result leaves eventName
            // unchanged, and at most the first three entries are used.
            String[] lines = TextUtils.splitOnLines(event.getName(), 3);
            if (lines != null && lines.length > 0) {
                eventName.setText(lines[0]);
                if (lines.length > 1) {
                    eventName2.setText(lines[1]);
                    eventName2.setVisibility(VISIBLE);
                }
                if (lines.length > 2) {
                    eventName3.setText(lines[2]);
                    eventName3.setVisibility(VISIBLE);
                }
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("ccc MMM d", Locale.US);
            SimpleDateFormat weekdayFormat = new SimpleDateFormat("cccc", Locale.US);
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.US);
            if (event.getStartsAt() != null) {
                // With no end, the three date views show the weekday, the full month name and the
                // day of month in words, with the time in words below. A same-day end keeps those
                // three but shows a time range joined by "-" with no spaces.
                if (event.getEndsAt() == null) {
                    eventDate1.setText(weekdayFormat.format(event.getStartsAt()));
                    eventDate2.setText(monthFormat.format(event.getStartsAt()));
                    eventDate3.setText(DateUtils.formatDayOfMonthAsWords(event.getStartsAt()));
                    eventTime.setText(DateUtils.formatTimeAsWords(event.getStartsAt(), true));
                    eventTime.setVisibility(VISIBLE);
                }
                else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    eventDate1.setText(weekdayFormat.format(event.getStartsAt()));
                    eventDate2.setText(monthFormat.format(event.getStartsAt()));
                    eventDate3.setText(DateUtils.formatDayOfMonthAsWords(event.getStartsAt()));
                    String text = DateUtils.formatTime(event.getStartsAt(), false, false, true, false)
                            + "-" + DateUtils.formatTime(event.getEndsAt(), false, false, true, false);
                    eventTime.setText(text);
                    eventTime.setVisibility(VISIBLE);
                }
                else {
                    // An end on another day shows the start date, the till string and the end
                    // date, each as abbreviated weekday, abbreviated month and day number, and
                    // drops the time line.
                    eventDate1.setText(dateFormat.format(event.getStartsAt()));
                    eventDate2.setText(getContext().getString(R.string.till));
                    eventDate3.setText(dateFormat.format(event.getEndsAt()));
                    eventTime.setVisibility(GONE);
                }
                blockDate.setVisibility(VISIBLE);
            }
            else {
                // Without a start, the whole date block and the time line are both removed from
                // the layout.
                blockDate.setVisibility(GONE);
                eventTime.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationDisplayName = event.getLocationDisplayName();
            String formattedAddress = event.getFormattedAddress();
            // With neither a place name nor an address, the whole location block is removed.
            // Otherwise each part is decided separately below.
            if (!TextUtils.safeNullCheck(locationDisplayName) && !TextUtils.safeNullCheck(formattedAddress)) {
                blockLocation.setVisibility(GONE);
            }
            else {
                if (TextUtils.safeNullCheck(locationDisplayName)) {
                    eventLocation1.setVisibility(VISIBLE);
                    // The place name is handed to TextUtils.splitTextOn2LinesOneThirdTwoThird
                    // together with both name views, which fills them. Only eventLocation1 is made
                    // visible here.
                    TextUtils.splitTextOn2LinesOneThirdTwoThird(locationDisplayName, eventLocation1, eventLocation2, false);
                } else {
                    eventLocation1.setVisibility(GONE);
                    eventLocation2.setVisibility(GONE);
                }
                if (TextUtils.safeNullCheck(formattedAddress)) {
                    // The address comes from getFormattedAddress with no argument and fills the
                    // third location view on its own.
                    eventLocation3.setText(formattedAddress);
                    eventLocation3.setVisibility(VISIBLE);
                }
                else {
                    eventLocation3.setVisibility(GONE);
                }
                blockLocation.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_transfer";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
