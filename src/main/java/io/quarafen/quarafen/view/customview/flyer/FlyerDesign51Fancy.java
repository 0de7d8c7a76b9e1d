/*
 * Inflates the fancy flyer layout into this view, binds its child views and applies an asset title
 * font and body font, all from the constructors. formatDate splits the start into separate month,
 * day-with-suffix and time views. It then picks one of two end layouts: the same day shows only
 * the end time with the till view, and different days show a full end month, day and time. The
 * start and end groups are shown or removed as whole views, depending on which timestamps exist.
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

public class FlyerDesign51Fancy extends FlyerBase {

    public static final int DESIGN_NUMBER = 51;

    /**
     * Declared here, this hides the inherited eventDate1 within this class, so init and formatDate
     * work on this field.
     */
    private TextView eventDate1;
    private TextView     eventDate2;
    private TextView eventDate3;
    private TextView     eventDate4;
    private TextView     eventDate5;
    private TextView     eventDate6;
    private TextView     eventDateTill;
    private View         eventDateStart;
    private View         eventDateEnd;
    /**
     * Shown only for multi-day events. eventDateEnd is toggled separately and stays visible
     * whenever an end exists.
     */
    private View         eventDateEndDate;

    /**
     * Each constructor calls init right after super, so the views are bound as soon as the object
     * exists.
     */
    public FlyerDesign51Fancy(Context context) {
        super(context);
        init();
    }

    public FlyerDesign51Fancy(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign51Fancy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_fade";
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this view and
        // findViewById can locate them.
        inflater.inflate(R.layout.flyer_design_51_fancy, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventDateTill = findViewById(R.id.event_date_till);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        eventDate4 = findViewById(R.id.event_date_4);
        eventDate5 = findViewById(R.id.event_date_5);
        eventDate6 = findViewById(R.id.event_date_6);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        eventDateStart = findViewById(R.id.event_date_start);
        eventDateEnd = findViewById(R.id.event_date_end);
        eventDateEndDate = findViewById(R.id.event_date_end_date);

        if(getContext() != null) {
            // The title font is applied only to eventName. The body font covers every date, till
            // and location view.
            Typeface titleFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Sofia-Regular.otf");
            eventName.setTypeface(titleFont);

            Typeface bodyFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Average-Regular.ttf");
            eventDate1.setTypeface(bodyFont);
            eventDate2.setTypeface(bodyFont);
            eventDate3.setTypeface(bodyFont);
            eventDate4.setTypeface(bodyFont);
            eventDate5.setTypeface(bodyFont);
            eventDate6.setTypeface(bodyFont);
            eventDateTill.setTypeface(bodyFont);
            eventLocation1.setTypeface(bodyFont);
            eventLocation2.setTypeface(bodyFont);
        }
    }

    @Override protected void formatDate(){
        // Only the event is checked here. The date views are used directly, so they must be
        // present in the inflated layout.
        if(event != null) {
            // Locale.US keeps the month names and AM/PM in English. A start at 7:05 PM on the
            // fourth of March gives Mar, 04 and 7:05PM. The "dd" pattern pads to two digits, so
            // the day suffix follows a zero-padded number.
            SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM", Locale.US);
            SimpleDateFormat sdfDay = new SimpleDateFormat("dd", Locale.US);
            SimpleDateFormat sdfTime = new SimpleDateFormat("h:mma", Locale.US);
            if (event.getStartsAt() != null) {
                // capitalizeFirstLetter is applied to the month abbreviation. The day view gets
                // whatever DateUtils.getDayOfMonthSuffix returns, appended straight after the
                // digits.
                eventDate1.setText(TextUtils.capitalizeFirstLetter(sdfMonth.format(event.getStartsAt())));
                eventDate2.setText(sdfDay.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt()));
                eventDate3.setText(sdfTime.format(event.getStartsAt()));
                if (event.getEndsAt() != null) {
                    // Same day: only eventDate6 is rewritten. eventDate4 and eventDate5 keep their
                    // earlier text, while eventDateEndDate becomes GONE and the till view shows.
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        eventDate6.setText(sdfTime.format(event.getEndsAt()));
                        eventDateEndDate.setVisibility(View.GONE);
                        eventDateTill.setVisibility(View.VISIBLE);
                    } else {
                        eventDate4.setText(TextUtils.capitalizeFirstLetter(sdfMonth.format(event.getEndsAt())));
                        eventDate5.setText(sdfDay.format(event.getEndsAt()) + DateUtils.getDayOfMonthSuffix(event.getEndsAt()));
                        eventDate6.setText(sdfTime.format(event.getEndsAt()));
                        eventDateEndDate.setVisibility(View.VISIBLE);
                        eventDateTill.setVisibility(View.GONE);
                    }
                    eventDateEnd.setVisibility(View.VISIBLE);
                } else {
                    eventDateEnd.setVisibility(View.GONE);
                }
                eventDateStart.setVisibility(View.VISIBLE);
            } else {
                eventDateStart.setVisibility(View.GONE);
                eventDateEnd.setVisibility(View.GONE);
            }
        }
    }
}
