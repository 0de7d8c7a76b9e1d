/*
 * Renders flyer design 63, which shows the start date and time in one group and the end in
 * another, with a divider. init inflates the layout and binds the inherited fields and this
 * design's extra date views. It uses one medium face for all date and location text and a bold
 * face for the name. formatDate switches between two layouts: a same-day layout, where the end
 * date is kept invisible and a till label stands in, and a multi-day layout that shows the end
 * date with a diamond marker. adjustLayoutViews then decides on the divider from the visibility
 * the date and location views already hold.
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

public class FlyerDesign63Outdoors3 extends FlyerBase {

    public static final int DESIGN_NUMBER = 63;

    /**
     * These containers for the start and end groups are toggled as units by formatDate;
     * eventDateStart is also read by adjustLayoutViews.
     */
    private View eventDateStart;
    private View eventDateEnd;
    private View lineDivider;
    private TextView eventDateTill;
    private TextView eventDate2;
    private TextView eventDate4;
    private AutoTextView eventDate3;
    private ImageView endDiamond;

    public FlyerDesign63Outdoors3(Context context) {
        super(context);
        init();
    }

    public FlyerDesign63Outdoors3(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign63Outdoors3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_63_outdoors3, this, true);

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

        // Both faces are applied only when a context exists.
        if (getContext() != null) {
            Typeface avenura = Typeface.createFromAsset(getContext().getAssets(), "fonts/Aventura-Bold.otf");
            eventName.setTypeface(avenura);

            Typeface edmondMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/Edmondsans-Medium.otf");

            eventDate1.setTypeface(edmondMedium);
            eventDate2.setTypeface(edmondMedium);
            eventDate3.setTypeface(edmondMedium);
            eventDateTill.setTypeface(edmondMedium);
            eventDate4.setTypeface(edmondMedium);

            eventLocation1.setTypeface(edmondMedium);
            eventLocation2.setTypeface(edmondMedium);
        }
    }

    @Override
    protected void formatDate() {
        // Nothing changes unless the event and these views exist, so earlier text and visibility
        // stay as they were.
        if (event != null && eventDate1 != null && eventDate2 != null && eventDateEnd != null) {
            // The date is a zero-padded numeric date, and the time is 12-hour with the AM/PM
            // marker attached without a space, as in 7:05PM. Locale.US fixes the marker text.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mma", Locale.US);

            if (event.getStartsAt() != null) {
                eventDate1.setText(dateFormatter.format(event.getStartsAt()));
                eventDate2.setText(timeFormatter.format(event.getStartsAt()));

                if (event.getEndsAt() != null) {
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        // Same day: the end date is still written but made INVISIBLE, not GONE, so
                        // it keeps its space in the layout. The till label introduces the end time
                        // shown in eventDate4.
                        eventDate3.setText(dateFormatter.format(event.getEndsAt()));
                        eventDate4.setText(timeFormatter.format(event.getEndsAt()));

                        eventDate3.setVisibility(INVISIBLE);
                        endDiamond.setVisibility(View.INVISIBLE);
                        eventDateTill.setVisibility(VISIBLE);
                    } else {
                        // Different days: the end date and the diamond are shown, and till is
                        // removed from the layout entirely.
                        eventDate3.setText(dateFormatter.format(event.getEndsAt()));
                        eventDate4.setText(timeFormatter.format(event.getEndsAt()));

                        eventDate3.setVisibility(VISIBLE);
                        endDiamond.setVisibility(View.VISIBLE);
                        eventDateTill.setVisibility(GONE);
                    }

                    eventDateEnd.setVisibility(VISIBLE);
                } else {
                    eventDateEnd.setVisibility(GONE);
                }
                eventDateStart.setVisibility(VISIBLE);
            } else {
                eventDateStart.setVisibility(GONE);
                eventDateEnd.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void adjustLayoutViews() {
        // The end group is not consulted, since formatDate only shows it together with the start
        // group. The result is right only once formatDate and the location formatting have set
        // these visibilities.
        boolean showDivider = eventDateStart.getVisibility() == VISIBLE
                || eventLocation1.getVisibility() == VISIBLE
                || eventLocation2.getVisibility() == VISIBLE;

        lineDivider.setVisibility(showDivider ? VISIBLE : GONE);
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_none";
    }
}
