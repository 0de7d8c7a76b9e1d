/*
 * Builds one fixed flyer layout. Each constructor inflates the design's XML into this view and
 * calls init. init looks up the child views into fields, several of which (such as eventName and
 * the location views) are inherited rather than declared here, and applies asset fonts. The
 * overridden formatEventName, formatDate and adjustLayoutViews then read the shared event field
 * and fill or hide those views. They rely on init having found the views first, which every
 * constructor ensures. Dates use a start line, a separate till view and an end line; the till view
 * and the end line are shown or collapsed together.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign11004Keep extends FlyerBase {

    /**
     * Returned by getDesignNumber to identify this layout.
     */
    public static final int DESIGN_NUMBER = 11004;

    private View divider;

    private TextView eventDate1;
    private TextView eventDate2;
    private TextView eventDateTill;

    public FlyerDesign11004Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11004Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11004Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with attachToRoot true adds the layout as children of this view, which is what
        // lets the findViewById calls below find them.
        inflater.inflate(R.layout.flyer_design_11004_keep, this, true);

        fullscreenContent = findViewById(R.id.content);

        divider = findViewById(R.id.divider);

        eventName = findViewById(R.id.event_name);
        // The intro view is kept only in a local because nothing in this class touches it after
        // its font is set.
        TextView introText = findViewById(R.id.intro);
        eventDateTill = findViewById(R.id.event_date_till);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);

        backgroundImage = findViewById(R.id.flyer_background);

        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // Fonts are loaded from assets on each construction: the intro gets one face, and the
        // name, date and location views all share a second.
        if (getContext() != null) {

            introText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/JennaSue.ttf"));

            Typeface myTypeface2 = Typeface.createFromAsset(getContext().getAssets(), "fonts/EngraversGothic-Bold.otf");
            eventName.setTypeface(myTypeface2);
            eventDate1.setTypeface(myTypeface2);
            eventDate2.setTypeface(myTypeface2);
            eventDateTill.setTypeface(myTypeface2);
            eventLocation1.setTypeface(myTypeface2);
            eventLocation2.setTypeface(myTypeface2);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null) {

            if (event.getName() != null && eventName != null) {
                // Two-word names are shown on two lines
                String[] parts = event.getName().split(" ");

                // Splits only when there are exactly two parts and each is longer than one
                // character. Summer Jam becomes Summer and Jam on two lines. A Party, New Year
                // Bash, or a name with a double space (which yields an empty part) stays on one
                // line.
                if (parts.length == 2 && parts[0].length() > 1 && parts[1].length() > 1) {
                    eventName.setText(parts[0] + "\n" + parts[1]);
                } else {
                    eventName.setText(event.getName());
                }
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event != null) {
            // Locale.US keeps month abbreviations and the AM/PM marker in English whatever the
            // device locale. For a start of March 3 at 7:30 PM, the text is Mar 3, then the
            // DateUtils suffix, then ", 7:30PM".
            SimpleDateFormat fullDate = new SimpleDateFormat("MMM d", Locale.US);
            SimpleDateFormat time = new SimpleDateFormat("h:mma", Locale.US);

            if (event.getStartsAt() != null) {
                String dateText = fullDate.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + ", " + time.format(event.getStartsAt());
                eventDate1.setText(dateText);
                eventDate1.setVisibility(VISIBLE);

                if (event.getEndsAt() != null) {

                    // When DateUtils.sameDay reports one day, only the end time is shown, e.g.
                    // 11:00PM; otherwise the end gets the same date-plus-time form as the start.
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        eventDate2.setText(time.format(event.getEndsAt()));
                    } else {
                        String endDateText = fullDate.format(event.getEndsAt()) + DateUtils.getDayOfMonthSuffix(event.getEndsAt()) + ", " + time.format(event.getEndsAt());
                        eventDate2.setText(endDateText);
                    }

                    eventDateTill.setVisibility(VISIBLE);
                    eventDate2.setVisibility(VISIBLE);
                } else {
                    // Without an end, the till view and the second date both collapse, so the
                    // start line stands alone.
                    eventDateTill.setVisibility(GONE);
                    eventDate2.setVisibility(GONE);
                }
            } else {
                // No start time hides all three date views, even if an end time is set.
                eventDate1.setVisibility(GONE);
                eventDateTill.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void adjustLayoutViews() {

        // The divider shows when there is a start time or any location text. It is hidden only
        // when there is no event or all three are missing.
        if (event != null && (event.getStartsAt() != null || TextUtils.safeNullCheck(event.getLocationDisplayName()) || TextUtils.safeNullCheck(event.getFormattedAddress()))) {
            divider.setVisibility(VISIBLE);
        } else {
            divider.setVisibility(GONE);
        }
    }

    @Override
    public String getCustomImageEffect() {
        // Returns the same effect key for every event shown in this design.
        return "effect_none";
    }


    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
