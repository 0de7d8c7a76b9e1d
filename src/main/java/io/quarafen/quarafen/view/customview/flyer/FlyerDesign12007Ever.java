/*
 * Renders flyer design 12007. Each constructor calls init right after the superclass constructor.
 * init inflates the 12007 layout into the view, binds the inherited text views, background and
 * overlay images and content container, and sets two asset fonts. The format methods fill the
 * views from the inherited event and hide empty date or location lines, while the getters return
 * this design's constants.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign12007Ever extends FlyerBase {

    /**
     * Number returned by getDesignNumber to identify this layout.
     */
    public static final int DESIGN_NUMBER = 12007;

    public FlyerDesign12007Ever(Context context) {
        super(context);
        init();
    }

    public FlyerDesign12007Ever(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign12007Ever(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Attaching to root puts the inflated views inside this view, so findViewById on this can
        // locate them. The font code below needs every id present in the layout, or it calls into
        // a null view.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_12007_ever, this, true);

        fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);

        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // Each construction reads both fonts from the app assets again, and createFromAsset throws
        // if one is not there.
        if (getContext() != null) {
            Typeface font_eventname = Typeface.createFromAsset(getContext().getAssets(), "fonts/FreightBigProMedium.otf");
            eventName.setTypeface(font_eventname);

            Typeface font_default = Typeface.createFromAsset(getContext().getAssets(), "fonts/HurmeGeometricSans-SemiBold.otf");
            eventDate1.setTypeface(font_default);
            eventDate2.setTypeface(font_default);
            eventLocation1.setTypeface(font_default);
            eventLocation2.setTypeface(font_default);
        }

    }

    @Override
    protected void formatEventName(){
        if (event != null && event.getName() != null && eventName != null) {
            String[] name_array = event.getName().split(" ");

            if (name_array.length == 2 && name_array[0].length() > 1 && name_array[1].length() > 1){
                eventName.setText(name_array[0] + "\n" + name_array[1]);
            } else {
                eventName.setText(event.getName());
            }
        }
    }

    @Override
    protected void formatDate(){
        if (event != null) {
            // Fixing Locale.US keeps the weekday name and AM/PM marker in English. Times read like
            // 6:15PM.
            SimpleDateFormat df1 = new SimpleDateFormat("cccc, M/d/yyyy", Locale.US);
            SimpleDateFormat df2 = new SimpleDateFormat("h:mma", Locale.US);

            if (event.getStartsAt() != null){
                // The first line normally carries the start date and the second the time detail.
                // Without an end, the second line is the start time. A same-day end makes it a
                // range like 6:15PM - 9:45PM. A later end moves the start time to the first line
                // and makes the second the till text plus the end date and time.
                if (event.getEndsAt() == null){
                    eventDate1.setText(df1.format(event.getStartsAt()));
                    eventDate2.setText(df2.format(event.getStartsAt()));
                } else {
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())){
                        eventDate1.setText(df1.format(event.getStartsAt()));
                        String endTime = df2.format(event.getStartsAt()) + " - " + df2.format(event.getEndsAt());
                        eventDate2.setText(endTime);
                    } else {
                        String date1 = df1.format(event.getStartsAt()) + " " + df2.format(event.getStartsAt());
                        eventDate1.setText(date1);
                        String date2 = getContext().getString(R.string.till) + " " + df1.format(event.getEndsAt()) + " " + df2.format(event.getEndsAt());
                        eventDate2.setText(date2);
                    }
                }
                eventDate1.setVisibility(VISIBLE);
                eventDate2.setVisibility(VISIBLE);
            } else {
                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation(){
        // Each line is decided on its own, so an address can show without a display name and vice
        // versa. The address parts are joined with newlines.
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String displayName = event.getLocationDisplayName();
            String address = event.getFormattedAddress("\n");

            if (TextUtils.safeNullCheck(displayName)){
                eventLocation1.setText(displayName);
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }

            if (TextUtils.safeNullCheck(address)) {
                eventLocation2.setText(address);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                eventLocation2.setVisibility(GONE);
            }

        }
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
