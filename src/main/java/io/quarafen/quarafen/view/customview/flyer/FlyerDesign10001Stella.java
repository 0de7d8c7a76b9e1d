/*
 * Flyer design that inflates its layout into this view, binds the base class's view fields, and
 * sets fonts loaded from assets on its texts. It replaces the base date layout with a start line
 * holding weekday, month, day and time, a connector line, and an end line, and hides its logo when
 * the event uses a custom image. It applies no image effect, so custom images are always shown
 * raw.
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

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign10001Stella extends FlyerBase {

    public static final int DESIGN_NUMBER = 10001;

    /**
     * Connector text between the two date lines, shown only when the event has an end time.
     */
    private TextView eventDateTill;
    /**
     * These hide the base class's eventDate1 and eventDate2 fields; init assigns only these, so
     * the base fields stay null and the formatDate override below is the one that fills the dates.
     */
    private TextView eventDate1, eventDate2;
    private ImageView logo;

    public FlyerDesign10001Stella(Context context) {
        super(context);
        init();
    }

    public FlyerDesign10001Stella(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign10001Stella(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor so all view fields are bound before any setEvent call;
     * createContent and setEventSync use backgroundImage without a null check.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_10001_stella, this, true);
        fullscreenContent = findViewById(R.id.content);
        logo = findViewById(R.id.logo);
        eventName = findViewById(R.id.event_name);
        TextView intro = findViewById(R.id.intro);
        eventDateTill = findViewById(R.id.event_date_till);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null) {
            // Typefaces are created from the assets each time one of these views is built.
            Typeface typefaceHelvetica = Typeface.createFromAsset(getContext().getAssets(), "fonts/BodoniRecut-Italic.otf");
            intro.setTypeface(typefaceHelvetica);
            eventDateTill.setTypeface(typefaceHelvetica);

            typefaceHelvetica = Typeface.createFromAsset(getContext().getAssets(), "fonts/ProximaNova-Extrabold.otf");
            eventName.setTypeface(typefaceHelvetica);

            typefaceHelvetica = Typeface.createFromAsset(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
            eventDate1.setTypeface(typefaceHelvetica);
            eventDate2.setTypeface(typefaceHelvetica);
            eventLocation1.setTypeface(typefaceHelvetica);
            eventLocation2.setTypeface(typefaceHelvetica);
        }
    }

    @Override
    protected void formatDate() {
        if (event != null) {
            // Dates use an abbreviated weekday, month and day, and times use hour, minutes and an
            // AM/PM marker. When start and end fall on the same day, eventDate2 shows only the end
            // time; on different days it repeats the full date followed by the end time.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ccc. MMM. d", Locale.US);
            SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("h:mma", Locale.US);
            if (event.getStartsAt() != null) {
                String dateText = simpleDateFormat.format(event.getStartsAt()) + ", " + simpleTimeFormat.format(event.getStartsAt());
                eventDate1.setText(dateText);
                eventDate1.setVisibility(View.VISIBLE);

                if (event.getEndsAt() != null) {
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        eventDate2.setText(simpleTimeFormat.format(event.getEndsAt()));
                    } else {
                        dateText = simpleDateFormat.format(event.getEndsAt()) + ", " + simpleTimeFormat.format(event.getEndsAt());
                        eventDate2.setText(dateText);
                    }
                    eventDateTill.setVisibility(View.VISIBLE);
                    eventDate2.setVisibility(View.VISIBLE);
                } else {
                    eventDateTill.setVisibility(View.GONE);
                    eventDate2.setVisibility(View.GONE);
                }
            } else {
                eventDate1.setVisibility(View.GONE);
                eventDateTill.setVisibility(View.GONE);
                eventDate2.setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void adjustLayoutViews() {
        // The base class calls this only with a non-null event, so event is not checked here.
        if (event.getFlyer() != null && event.getFlyer().isUsingCustomImage()) {
            logo.setVisibility(View.GONE);
        } else {
            logo.setVisibility(View.VISIBLE);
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
