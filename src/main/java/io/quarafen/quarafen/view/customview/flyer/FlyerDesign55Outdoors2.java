/*
 * Builds flyer design 55 by inflating its layout into this view, binding the shared FlyerBase
 * fields plus extra date views, and applying two asset fonts. The formatDate override fills a
 * start block with date and time. When there is an end time, it also fills an end block whose
 * arrangement depends on whether start and end fall on the same day. It drives the visibility of
 * the start block, end block, end date, diamond and till label. adjustLayoutViews then reads those
 * visibilities, so its result reflects whatever state was set before it runs.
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
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign55Outdoors2 extends FlyerBase {

    public static final int DESIGN_NUMBER = 55;

    /**
     * Label shown between start and end only on same-day events; removed with GONE otherwise.
     */
    private TextView eventDateTill;
    private TextView eventDate2;
    private TextView eventDate4;
    private AutoTextView eventDate3;
    /**
     * Containers for the end and start date views; formatDate shows or hides each as a unit, and
     * adjustLayoutViews reads the start one.
     */
    private View eventDateEnd;
    private View eventDateStart;
    /**
     * Shown only while the start block or either location line is visible.
     */
    private View lineDivider;
    /**
     * Marker beside the end date, visible only when start and end are on different days.
     */
    private ImageView endDiamond;

    /**
     * Every constructor calls init after super, so creation from code and from XML both end with
     * the layout inflated and the fields bound.
     */
    public FlyerDesign55Outdoors2(Context context) {
        super(context);
        init();
    }

    public FlyerDesign55Outdoors2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign55Outdoors2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's views its children, which is why the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.flyer_design_55_outdoors2, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventDateTill = findViewById(R.id.event_date_till);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate3 = findViewById(R.id.event_date_3);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate4 = findViewById(R.id.event_date_4);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        eventDateStart = findViewById(R.id.event_date_start);
        eventDateEnd = findViewById(R.id.event_date_end);
        lineDivider = findViewById(R.id.line_divider);
        endDiamond = findViewById(R.id.event_date_end_diamond);

        if (getContext() != null) {
            // The name gets the bold face; the second Typeface is one instance shared by all date
            // and location views.
            Typeface type = Typeface.createFromAsset(getContext().getAssets(), "fonts/Aventura-Bold.otf");
            eventName.setTypeface(type);
            type = Typeface.createFromAsset(getContext().getAssets(), "fonts/Edmondsans-Medium.otf");
            eventDate1.setTypeface(type);
            eventDate2.setTypeface(type);
            eventDate3.setTypeface(type);
            eventDateTill.setTypeface(type);
            eventDate4.setTypeface(type);
            eventLocation1.setTypeface(type);
            eventLocation2.setTypeface(type);
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null
                && eventDateEnd != null) {
            // get short date and time
            SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            // With Locale.US, h:mma yields times such as 7:30PM, with no space before the
            // uppercase marker.
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);
            if (event.getStartsAt() != null) {
                // show start date and time
                eventDate1.setText(shortDateFormat.format(event.getStartsAt()));
                eventDate2.setText(timeFormat.format(event.getStartsAt()));
                if (event.getEndsAt() != null) {
                    // Same day: the end date is still written to eventDate3 but made INVISIBLE, so
                    // it keeps its space in the layout while the end time and the till label show.
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        // same date, show only time
                        eventDate3.setText(shortDateFormat.format(event.getEndsAt()));
                        eventDate4.setText(timeFormat.format(event.getEndsAt()));
                        eventDate3.setVisibility(View.INVISIBLE);
                        endDiamond.setVisibility(View.INVISIBLE);
                        eventDateTill.setVisibility(View.VISIBLE);
                    } else {
                        // not same date, show both date and time
                        eventDate3.setText(shortDateFormat.format(event.getEndsAt()));
                        eventDate4.setText(timeFormat.format(event.getEndsAt()));
                        eventDate3.setVisibility(View.VISIBLE);
                        endDiamond.setVisibility(View.VISIBLE);
                        // GONE takes the till label out of the layout entirely, unlike the
                        // INVISIBLE end date in the same-day case.
                        eventDateTill.setVisibility(View.GONE);
                    }
                    eventDateEnd.setVisibility(View.VISIBLE);
                } else {
                    // No end time hides the whole end block, while the start block stays visible.
                    eventDateEnd.setVisibility(View.GONE);
                }
                eventDateStart.setVisibility(View.VISIBLE);
            } else {
                // Without a start time both blocks are hidden, even when an end time exists.
                eventDateStart.setVisibility(View.GONE);
                eventDateEnd.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void adjustLayoutViews() {
        // Example: no start time and a hidden first location, but a visible second location, still
        // shows the divider; only when all three are not VISIBLE is it removed with GONE.
        boolean isDivderVisible = (eventDateStart.getVisibility() == View.VISIBLE)
                || (eventLocation1.getVisibility() == View.VISIBLE)
                || (eventLocation2.getVisibility() == View.VISIBLE);
        lineDivider.setVisibility(isDivderVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_none";
    }

    @Override
    public int getDesignNumber() {
        // Reports the constant, so this design number is also readable without an instance.
        return DESIGN_NUMBER;
    }
}
