/*
 * Inflates the outdoors flyer layout into this view, binds its child views and sets two asset
 * fonts, all from the constructors. formatDate fills the start date and time, then for an end
 * either sets the end time with the eventDateTill view shown (same day) or the end date plus
 * endDiamond (different days), and shows or removes the start and end groups as wholes.
 * adjustLayoutViews reads the visibility that formatDate leaves on eventDateStart, together with
 * the two location lines, to show or remove lineDivider.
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

public class FlyerDesign50Outdoors extends FlyerBase {

    public static final int DESIGN_NUMBER = 50;

    /**
     * Holds the end date. It is hidden with INVISIBLE rather than removed for same-day events.
     */
    private AutoTextView eventDate3;
    private TextView     eventDate2;
    private TextView     eventDate4;
    private TextView     eventDateTill;
    /**
     * Start and end views that are shown or removed as a whole. formatDate sets both, and
     * adjustLayoutViews also reads eventDateStart.
     */
    private View         eventDateStart;
    private View         eventDateEnd;
    private View         lineDivider;
    private ImageView    endDiamond;

    /**
     * Each constructor calls init right after super, so the layout is inflated and the fields are
     * bound as soon as the view exists.
     */
    public FlyerDesign50Outdoors(Context context) {
        super(context);
        init();
    }

    public FlyerDesign50Outdoors(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign50Outdoors(Context context, AttributeSet attrs, int defStyle) {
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
        // attachToRoot is true, so the inflated views become children of this view and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.flyer_design_50_outdoors, this, true);

        // fullscreenContent, eventName, the location lines, eventDate1, backgroundImage and
        // customImageOverlay are inherited fields. The rest are declared in this class.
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

        if(getContext() != null) {
            // The title font goes only to eventName. The body font goes to every date, till and
            // location view.
            Typeface titleFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Aventura-Bold.otf");
            eventName.setTypeface(titleFont);

            Typeface bodyFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Edmondsans-Medium.otf");
            eventDate1.setTypeface(bodyFont);
            eventDate2.setTypeface(bodyFont);
            eventDate3.setTypeface(bodyFont);
            eventDateTill.setTypeface(bodyFont);
            eventDate4.setTypeface(bodyFont);
            eventLocation1.setTypeface(bodyFont);
            eventLocation2.setTypeface(bodyFont);
        }
    }

    @Override protected void formatDate(){
        // Returns without any change unless an event is set and these three views were found.
        if(event != null && eventDate1 != null && eventDate2 != null && eventDateEnd != null) {
            // Locale.US keeps AM/PM in English. For example, a start at 7:05 PM on the fourth of
            // March gives 03/04 plus a slash and the four-digit year, and 7:05PM.
            SimpleDateFormat sdfMonthDay = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            SimpleDateFormat sdfTime = new SimpleDateFormat("h:mma", Locale.US);

            if (event.getStartsAt() != null) {
                eventDate1.setText(sdfMonthDay.format(event.getStartsAt()));
                eventDate2.setText(sdfTime.format(event.getStartsAt()));
                if (event.getEndsAt() != null) {
                    // Same day: the end date text is still written, but eventDate3 is INVISIBLE,
                    // which unlike GONE keeps its space in the layout. The diamond is hidden and
                    // the till view shows alongside the end time in eventDate4.
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        eventDate3.setText(sdfMonthDay.format(event.getEndsAt()));
                        eventDate4.setText(sdfTime.format(event.getEndsAt()));
                        eventDate3.setVisibility(View.INVISIBLE);
                        endDiamond.setVisibility(View.INVISIBLE);
                        eventDateTill.setVisibility(View.VISIBLE);
                    } else {
                        eventDate3.setText(sdfMonthDay.format(event.getEndsAt()));
                        eventDate4.setText(sdfTime.format(event.getEndsAt()));
                        eventDate3.setVisibility(View.VISIBLE);
                        endDiamond.setVisibility(View.VISIBLE);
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

    @Override protected void adjustLayoutViews(){
        boolean showDivider = false;
        // The divider is GONE only when the start group and both location lines are all not
        // VISIBLE. For example, no start date but a visible first location line still gives
        // VISIBLE. Because of this it reflects the state from the last formatDate run.
        if(eventDateStart.getVisibility() != View.VISIBLE
            && eventLocation1.getVisibility() != View.VISIBLE
            && eventLocation2.getVisibility() != View.VISIBLE){
            showDivider = false;
        } else{
            showDivider = true;
        }
        lineDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
    }
}
