/*
 * Renders the bunting-style flyer, design number 9, by inflating its own layout into itself and
 * binding the FlyerBase view fields plus a third date line and a flourish row. It then applies two
 * bundled asset fonts to those text views. The overridden formatDate and formatLocation hooks fill
 * the views from the current event. Both return early while the event or their required views are
 * null, so they change nothing until init has bound the views and an event is present.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign9Bunting extends FlyerBase {

    /**
     * Returned by getDesignNumber to identify this layout among the flyer designs.
     */
    public static final int DESIGN_NUMBER = 9;
    private AutoTextView eventDate3;
    private View flourishRow;

    public FlyerDesign9Bunting(Context context) {
        super(context);
        init();
    }

    public FlyerDesign9Bunting(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign9Bunting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from each constructor after super, inflating with attachToRoot true so the findViewById
     * calls below resolve children of this view; a lookup returns null if the layout lacks that
     * id.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_9_bunting, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        flourishRow = findViewById(R.id.flourish_row);

        // Dates 1 and 2 and both location lines use the ostrich font, while the name and date 3
        // use GrandHotel; createFromAsset reads the font file again for every flyer built.
        if (getContext() != null) {
            Typeface typeface1 =
                    Typeface.createFromAsset(getContext().getAssets(), "fonts/ostrich-regular.ttf");
            eventDate1.setTypeface(typeface1);
            eventDate2.setTypeface(typeface1);
            eventLocation1.setTypeface(typeface1);
            eventLocation2.setTypeface(typeface1);

            Typeface typeface2 =
                    Typeface.createFromAsset(getContext().getAssets(), "fonts/GrandHotel-Regular.otf");
            eventName.setTypeface(typeface2);
            eventDate3.setTypeface(typeface2);
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    @Override
    protected void formatDate() {
        if (event == null || eventDate1 == null || eventDate2 == null)
            return;

        // "cccc" gives the standalone full weekday name, "MMMM d" the full month name and an
        // unpadded day, and "d" the day alone; Locale.US keeps English names whatever the device
        // locale is.
        SimpleDateFormat sdf1 = new SimpleDateFormat("cccc", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM d", Locale.US);
        SimpleDateFormat sdf3 = new SimpleDateFormat("d", Locale.US);

        if(event.getStartsAt() != null) {
            if (event.getEndsAt() == null) {
                eventDate1.setText(sdf1.format(event.getStartsAt()));
                eventDate2.setText(DateUtils.formatTimeAsWords(event.getStartsAt()));
                eventDate3.setText(sdf2.format(event.getStartsAt()));
            } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                eventDate1.setText(sdf1.format(event.getStartsAt()));
                String datestr = DateUtils.formatTimeAsWords(event.getStartsAt())
                        + " - "
                        + DateUtils.formatTimeAsWords(event.getEndsAt());
                eventDate2.setText(datestr);
                eventDate3.setText(sdf2.format(event.getStartsAt()));
            } else {
                String datestr = sdf1.format(event.getStartsAt())
                        + "-"
                        + DateUtils.formatTimeAsWords(event.getStartsAt());
                eventDate1.setText(datestr);
                datestr = "Till " + sdf1.format(event.getEndsAt())
                        + "-"
                        + DateUtils.formatTimeAsWords(event.getEndsAt());
                eventDate2.setText(datestr);
                // Comparing "yyyy-MM" strings requires both year and month to match; a start on
                // the 3rd and end on the 5th of one month gives the month name then "3-5", while
                // an end in another month repeats the month name after the dash.
                SimpleDateFormat sdfMonth = new SimpleDateFormat("yyyy-MM", Locale.US);
                boolean sameMonth = sdfMonth.format(event.getStartsAt())
                        .equals(sdfMonth.format(event.getEndsAt()));
                datestr = sdf2.format(event.getStartsAt())
                        + "-"
                        + (sameMonth ? sdf3 : sdf2).format(event.getEndsAt());
                eventDate3.setText(datestr);
            }
            eventDate2.setVisibility(VISIBLE);
            flourishRow.setVisibility(VISIBLE);
        } else {
            eventDate2.setVisibility(GONE);
            flourishRow.setVisibility(GONE);
        }
    }

    @Override
    protected void formatLocation() {
        if (event == null || eventLocation1 == null || eventLocation2 == null)
            return;

        String locationName = event.getLocationDisplayName();
        String address = event.getFormattedSimpleAddress();

        if (TextUtils.safeNullCheck(locationName)) {
            eventLocation1.setText(locationName);
            eventLocation2.setText(address);
            eventLocation2.setVisibility(VISIBLE);
        } else {
            eventLocation1.setText(address);
            eventLocation2.setText(null); // Equivalent to setting it to an empty String.
            eventLocation2.setVisibility(GONE);
        }
    }


    @Override
    public String getCustomImageEffect() {
        return "effect_instant";
    }
}
