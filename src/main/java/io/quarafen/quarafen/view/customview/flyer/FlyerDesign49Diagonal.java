/*
 * Renders an event as a flyer with a split date circle. init inflates the layout, binds views, and
 * sets Baron Neue Bold on the name and circle and DIN Alternate Bold on the date and location
 * lines. formatDate is the only content hook overridden here. It writes a full start line, an end
 * line inside the eventDateEnd block, and the two halves of dateCircle, choosing text and sizes by
 * whether the event has an end and whether it ends on its start day.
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
import io.quarafen.quarafen.view.customview.SplitTextCircle;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign49Diagonal extends FlyerBase {

    public final static int DESIGN_NUMBER = 49;

    /**
     * Custom view with separate top and bottom text, each given its own size in formatDate.
     */
    private SplitTextCircle dateCircle;
    /**
     * Declared here, this private field hides the inherited eventDate2, so code in FlyerBase that
     * reads that field does not see this view.
     */
    private TextView eventDate2;
    /**
     * Block holding the end date line; it is shown only when the event has both a start and an
     * end.
     */
    private View eventDateEnd;

    public FlyerDesign49Diagonal(Context context) {
        super(context);
        init();
    }

    public FlyerDesign49Diagonal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign49Diagonal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_49_diagonal, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        // Kept local because it is only styled here and formatDate never changes it.
        TextView eventDate3 = findViewById(R.id.event_date_till);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        dateCircle = findViewById(R.id.date_circle);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // Other sub views
        eventDateEnd = findViewById(R.id.event_date_end);

        // Apply fonts
        if (getContext() != null) {
            Typeface BARRON_BOLD = Typeface.createFromAsset(getContext().getAssets(), "fonts/Baron-Neue-Bold.otf");
            eventName.setTypeface(BARRON_BOLD);
            dateCircle.setTypeface(BARRON_BOLD);

            Typeface DIN_BOLD = Typeface.createFromAsset(getContext().getAssets(), "fonts/DIN-Alternate-Bold.ttf");
            eventDate1.setTypeface(DIN_BOLD);
            eventDate3.setTypeface(DIN_BOLD);
            eventDate2.setTypeface(DIN_BOLD);
            eventLocation1.setTypeface(DIN_BOLD);
            eventLocation2.setTypeface(DIN_BOLD);
        }
    }

    @Override
    protected void formatDate() {
        // eventDateEnd is checked as well because every branch below sets its visibility.
        if (event != null && eventDate1 != null && eventDate2 != null && eventDateEnd != null) {
            // With Locale.US, a start on Saturday 4 March at 7:30 in the evening gives "SAT. MAR
            // 4", then the day suffix, then ", 7:30PM" from the h:mma pattern.
            SimpleDateFormat dayHeaderFormat = new SimpleDateFormat("ccc. MMM d", Locale.US);
            SimpleDateFormat time = new SimpleDateFormat("h:mma", Locale.US);
            SimpleDateFormat dayHeaderFormat2 = new SimpleDateFormat("MMM d", Locale.US);
            SimpleDateFormat dayHeaderFormat3 = new SimpleDateFormat("MMM", Locale.US);
            SimpleDateFormat dayHeaderFormat4 = new SimpleDateFormat("d", Locale.US);

            if (event.getStartsAt() != null) {
                String date = dayHeaderFormat.format(event.getStartsAt()).toUpperCase()
                        + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + ", "
                        + time.format(event.getStartsAt());
                eventDate1.setText(date);

                if (event.getEndsAt() != null) {
                    // Same day: eventDate2 shows only the end time, such as "10:00PM". The circle
                    // shows the lower-case month ("mar") on top and the day number ("4") below at
                    // the big size.
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        date = time.format(event.getEndsAt());
                        eventDate2.setText(date);

                        date = dayHeaderFormat3.format(event.getStartsAt()).toLowerCase();
                        dateCircle.setTextTop(date);
                        dateCircle.setTextTopSize(getContext().getResources().getDimension(R.dimen.split_text_circle_small));
                        date = dayHeaderFormat4.format(event.getStartsAt());
                        dateCircle.setTextBottom(date);
                        dateCircle.setTextBottomSize(getContext().getResources().getDimension(R.dimen.split_text_circle_big));
                    } else {
                        // Multi-day: eventDate2 uses the same weekday, date, suffix and time shape
                        // for the end. Both circle halves hold dates such as "mar 4" and "mar 6",
                        // each at the small size.
                        date = dayHeaderFormat.format(event.getEndsAt()).toUpperCase()
                                + DateUtils.getDayOfMonthSuffix(event.getEndsAt()) + ", "
                                + time.format(event.getEndsAt());
                        eventDate2.setText(date);

                        date = dayHeaderFormat2.format(event.getStartsAt()).toLowerCase();
                        dateCircle.setTextTop(date);
                        dateCircle.setTextTopSize(getContext().getResources().getDimension(R.dimen.split_text_circle_small));
                        date = dayHeaderFormat2.format(event.getEndsAt()).toLowerCase();
                        dateCircle.setTextBottom(date);
                        dateCircle.setTextBottomSize(getContext().getResources().getDimension(R.dimen.split_text_circle_small));
                    }

                    eventDateEnd.setVisibility(View.VISIBLE);
                } else {
                    // Without an end, the circle uses the same month-over-day layout as the
                    // same-day case, and the end block is hidden.
                    eventDateEnd.setVisibility(View.GONE);

                    date = dayHeaderFormat3.format(event.getStartsAt()).toLowerCase();
                    dateCircle.setTextTop(date);
                    dateCircle.setTextTopSize(getContext().getResources().getDimension(R.dimen.split_text_circle_small));
                    date = dayHeaderFormat4.format(event.getStartsAt());
                    dateCircle.setTextBottom(date);
                    dateCircle.setTextBottomSize(getContext().getResources().getDimension(R.dimen.split_text_circle_big));
                }

                // Set after the branches so both views reappear if an earlier call with no start
                // time hid them.
                eventDate1.setVisibility(View.VISIBLE);
                dateCircle.setVisibility(View.VISIBLE);
            } else {
                // No start time: the start line, end block and circle are all hidden, and their
                // texts keep their earlier values.
                eventDate1.setVisibility(View.GONE);
                eventDateEnd.setVisibility(View.GONE);
                dateCircle.setVisibility(View.GONE);
            }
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
