/*
 * Inflates the diagonal flyer layout, binds its views including a SplitTextCircle, and gives the
 * title font to both the event name and the circle, all from the constructors. formatDate writes a
 * full start stamp. When an end exists, it adds either the end time alone on the same day or a
 * full end stamp on a different day. Alongside this it fills the circle's top and bottom text,
 * with sizes from dimension resources. Single-day and open-ended events get the month over a large
 * day number. Multi-day events get the start date over the end date, both in small text.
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

public class FlyerDesign54Diagonal2 extends FlyerBase {

    public static final int DESIGN_NUMBER = 54;

    private TextView eventDate2;
    private View eventDateEnd;
    /**
     * Two-part date badge. formatDate sets its text and text sizes on every path that has a start.
     */
    private SplitTextCircle dateCircle;

    public FlyerDesign54Diagonal2(Context context) {
        super(context);
        init();
    }

    public FlyerDesign54Diagonal2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign54Diagonal2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_none";
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_54_diagonal2, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        // Kept only as a local, because its typeface is the only thing set on it here.
        TextView eventDateTill = findViewById(R.id.event_date_till);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        dateCircle = findViewById(R.id.date_circle);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        eventDateEnd = findViewById(R.id.event_date_end);

        if(getContext() != null) {
            Typeface titleFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Baron-Neue-Bold.otf");
            eventName.setTypeface(titleFont);
            // The circle shares the title font with eventName. The other text views get the body
            // font.
            dateCircle.setTypeface(titleFont);

            Typeface bodyFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/ArchivoNarrow-SemiBold.ttf");
            eventDate1.setTypeface(bodyFont);
            eventDateTill.setTypeface(bodyFont);
            eventDate2.setTypeface(bodyFont);
            eventLocation1.setTypeface(bodyFont);
            eventLocation2.setTypeface(bodyFont);
        }
    }

    @Override protected void formatDate(){
        // Returns without any change unless the event, both date views and the end group are all
        // present.
        if(event != null && eventDate1 != null && eventDate2 != null && eventDateEnd != null) {
            // All five patterns use Locale.US. For a start at 7:05 PM on the fourth of March,
            // sdfTime gives 7:05PM, sdfBothDays gives Mar 4, sdfMonth gives Mar and sdfDay gives 4
            // with no padding.
            SimpleDateFormat sdfDayOfMonth = new SimpleDateFormat("ccc. MMM d", Locale.US);
            SimpleDateFormat sdfTime = new SimpleDateFormat("h:mma", Locale.US);
            SimpleDateFormat sdfBothDays = new SimpleDateFormat("MMM d", Locale.US);
            SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM", Locale.US);
            SimpleDateFormat sdfDay = new SimpleDateFormat("d", Locale.US);

            if (event.getStartsAt() != null) {
                // Full stamp: the first pattern's text is upper-cased, then the day suffix, a
                // comma and the time are appended.
                eventDate1.setText(sdfDayOfMonth.format(event.getStartsAt()).toUpperCase() +
                    DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + ", " + sdfTime.format(event.getStartsAt()));
                if (event.getEndsAt() != null) {
                    // Same day: eventDate2 gets only the end time. The circle shows the
                    // lower-cased month ("mar") in the small size over the day ("4") in the big
                    // size.
                    if(DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())){
                        eventDate2.setText(sdfTime.format(event.getEndsAt()));
                        dateCircle.setTextTop(sdfMonth.format(event.getStartsAt()).toLowerCase());
                        dateCircle.setTextTopSize(getContext().getResources().getDimension(R.dimen.split_text_circle_small));
                        dateCircle.setTextBottom(sdfDay.format(event.getStartsAt()));
                        dateCircle.setTextBottomSize(getContext().getResources().getDimension(R.dimen.split_text_circle_big));
                    } else {
                        eventDate2.setText(sdfDayOfMonth.format(event.getEndsAt()).toUpperCase() +
                            DateUtils.getDayOfMonthSuffix(event.getEndsAt()) + ", " + sdfTime.format(event.getEndsAt()));
                        dateCircle.setTextTop(sdfBothDays.format(event.getStartsAt()).toLowerCase());
                        dateCircle.setTextTopSize(getContext().getResources().getDimension(R.dimen.split_text_circle_small));
                        dateCircle.setTextBottom(sdfBothDays.format(event.getEndsAt()).toLowerCase());
                        dateCircle.setTextBottomSize(getContext().getResources().getDimension(R.dimen.split_text_circle_small));
                    }
                    eventDateEnd.setVisibility(View.VISIBLE);
                } else {
                    eventDateEnd.setVisibility(View.GONE);
                    dateCircle.setTextTop(sdfMonth.format(event.getStartsAt()).toLowerCase());
                    dateCircle.setTextTopSize(getContext().getResources().getDimension(R.dimen.split_text_circle_small));
                    dateCircle.setTextBottom(sdfDay.format(event.getStartsAt()));
                    dateCircle.setTextBottomSize(getContext().getResources().getDimension(R.dimen.split_text_circle_big));
                }
                // Making the views visible again here means views hidden by an earlier call
                // without a start reappear.
                eventDate1.setVisibility(View.VISIBLE);
                dateCircle.setVisibility(View.VISIBLE);
            } else {
                // No start: the start line, the end group and the circle are all removed.
                eventDate1.setVisibility(View.GONE);
                eventDateEnd.setVisibility(View.GONE);
                dateCircle.setVisibility(View.GONE);
            }
        }
    }
}
