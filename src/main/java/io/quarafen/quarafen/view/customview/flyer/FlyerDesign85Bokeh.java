/*
 * Inflates its own layout and fills the event name, one of two date blocks and a location area
 * from the event held in FlyerBase, using a single asset font on every text view. formatDate picks
 * the single-date block for events without an end time or ending on the same day, and the
 * multiple-date block for events spanning days. formatLocation uses a two-line name-and-address
 * layout with a separator when both are present, and otherwise a single fallback line. The design
 * reports number 85 and the image effect key "effect_transfer", and leaves isVideoFlyer to
 * FlyerBase.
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
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * FlyerDesign85 is the bokeh design
 */
public class FlyerDesign85Bokeh extends FlyerBase {

    public static final int DESIGN_NUMBER = 85;

    /**
     * singleDate and singleDateDiamond are toggled as a pair for one-day events; multipleDate and
     * multipleDateDiamond are toggled as a pair for events spanning days.
     */
    private View singleDate;
    private View multipleDate;
    private View singleDateDiamond;
    private View multipleDateDiamond;
    private View locationSeparator;
    /**
     * Single-line fallback location view, used when only one of the venue name and address is
     * available.
     */
    private AutoTextView eventLocation3;
    private TextView eventMultipleDate1;
    private TextView eventMultipleDate2;
    private TextView eventMultipleDate3;

    /**
     * Every constructor calls init after super so the views are bound however the view is created.
     */
    public FlyerDesign85Bokeh(Context context) {
        super(context);
        init();
    }

    public FlyerDesign85Bokeh(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign85Bokeh(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * inits
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view is what lets the findViewById calls below find the layout's ids.
        inflater.inflate(R.layout.flyer_design_85_bokeh, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventLocation3 = findViewById(R.id.event_location_3);
        locationSeparator = findViewById(R.id.location_separator);
        singleDate = findViewById(R.id.single_date);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        singleDateDiamond = findViewById(R.id.single_date_diamond);
        multipleDate = findViewById(R.id.multiple_date);
        eventMultipleDate1 = findViewById(R.id.event_multiple_date_1);
        eventMultipleDate2 = findViewById(R.id.event_multiple_date_2);
        eventMultipleDate3 = findViewById(R.id.event_multiple_date_3);
        multipleDateDiamond = findViewById(R.id.multiple_date_diamond);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null) {
            // One face is applied to all nine text views the design binds; the path must exist
            // under assets.
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Talldark.ttf");
            eventName.setTypeface(typeface);
            eventDate1.setTypeface(typeface);
            eventDate2.setTypeface(typeface);
            eventMultipleDate1.setTypeface(typeface);
            eventMultipleDate2.setTypeface(typeface);
            eventMultipleDate3.setTypeface(typeface);
            eventLocation1.setTypeface(typeface);
            eventLocation2.setTypeface(typeface);
            eventLocation3.setTypeface(typeface);
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // US locale; "MM.dd" gives zero-padded month and day joined by a dot, e.g. "03.05",
            // and "MM.dd.yy" adds a dot and the two-digit year.
            SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM.dd", Locale.US);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yy", Locale.US);
            // The multiple-date block is hidden first so that only the multi-day branch has to
            // show it again; every other path leaves at most the single-date block in view.
            multipleDate.setVisibility(GONE);
            multipleDateDiamond.setVisibility(GONE);
            if (event.getStartsAt() != null) {
                singleDate.setVisibility(VISIBLE);
                singleDateDiamond.setVisibility(VISIBLE);
                // No end time: the dotted date with year on the first line, the start time alone
                // on the second.
                if (event.getEndsAt() == null) {
                    eventDate1.setText(dateFormat.format(event.getStartsAt()));
                    eventDate2.setText(DateUtils.formatTime(event.getStartsAt()));
                } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    eventDate1.setText(dateFormat.format(event.getStartsAt()));
                    eventDate2.setText(DateUtils.formatTime(event.getStartsAt()) + "-" + DateUtils.formatTime(event.getEndsAt()));
                } else {
                    eventMultipleDate1.setText(monthDayFormat.format(event.getStartsAt()) + "-" + monthDayFormat.format(event.getEndsAt()));
                    eventMultipleDate2.setText(DateUtils.formatTime(event.getStartsAt()));
                    eventMultipleDate3.setText(DateUtils.formatTime(event.getEndsAt()));
                    singleDate.setVisibility(GONE);
                    singleDateDiamond.setVisibility(GONE);
                    multipleDate.setVisibility(VISIBLE);
                    multipleDateDiamond.setVisibility(VISIBLE);
                }
            } else {
                // No start time: the single-date pair goes INVISIBLE and keeps its space, while
                // the multiple-date pair stays GONE from the start of the method.
                singleDate.setVisibility(INVISIBLE);
                singleDateDiamond.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null && eventLocation3 != null) {
            String locationName = event.getLocationDisplayName();
            // The address comes ready-made from event.getFormattedAddress instead of being built
            // from the venue as in the other designs.
            String locationAddress = event.getFormattedAddress();

            // Both present: two lines with the separator between them, and the fallback line is
            // GONE.
            if (TextUtils.safeNullCheck(locationName) && TextUtils.safeNullCheck(locationAddress)) {
                eventLocation1.setText(locationName);
                eventLocation2.setText(locationAddress);
                eventLocation1.setVisibility(VISIBLE);
                eventLocation2.setVisibility(VISIBLE);
                locationSeparator.setVisibility(VISIBLE);
                eventLocation3.setVisibility(GONE);
            } else {
                eventLocation1.setVisibility(GONE);
                eventLocation2.setVisibility(GONE);
                locationSeparator.setVisibility(GONE);
                eventLocation3.setVisibility(VISIBLE);
                // Only one present: the fallback line shows the name in preference to the address;
                // with neither, all three location lines and the separator end up GONE.
                if (TextUtils.safeNullCheck(locationName)) {
                    eventLocation3.setText(locationName);
                } else if (TextUtils.safeNullCheck(locationAddress)) {
                    eventLocation3.setText(locationAddress);
                } else {
                    eventLocation3.setVisibility(GONE);
                }
            }
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    /**
     * Image effect key returned for this design; isVideoFlyer is not overridden, so FlyerBase's
     * answer applies.
     */
    @Override
    public String getCustomImageEffect() {
        return "effect_transfer";
    }
}
