/*
 * Renders event flyer design 10002 as a custom view. init inflates the design's own layout into
 * this view, points the inherited view fields, a logo and three date labels at the inflated
 * children, and sets bundled fonts on the text. The overridden hooks then fill those views from
 * the inherited event. formatDate writes the start and end text and hides labels that have no
 * value, and adjustLayoutViews shows or hides the logo. Both hooks rely on the fields that init
 * assigns.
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

public class FlyerDesign10002Stella extends FlyerBase {
    /**
     * Value reported by getDesignNumber to identify this layout.
     */
    public static final int DESIGN_NUMBER = 10002;

    //Flyer design specific
    private ImageView logo;
    /**
     * Start label, end label and the connector label between them; formatDate always shows or
     * hides the connector and the end label together.
     */
    private TextView eventDate1, eventDate2, eventDateTill;

    public FlyerDesign10002Stella(Context context) {
        super(context);

        // Each of the three standard view constructors ends in init, so the layout is inflated
        // however the view is created.
        init();
    }

    public FlyerDesign10002Stella(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FlyerDesign10002Stella(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this view with attachToRoot true makes the inflated children part of this view,
        // so the findViewById calls below can find them.
        inflater.inflate(R.layout.flyer_design_10002_stella, this, true);

        fullscreenContent = findViewById(R.id.content);
        logo = findViewById(R.id.logo);
        eventName = findViewById(R.id.event_name);
        // The intro label stays a local because this class only styles it here and never touches
        // it again.
        TextView eventIntro = findViewById(R.id.intro);
        eventDateTill = findViewById(R.id.event_date_till);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        backgroundImage = findViewById(R.id.flyer_background);

        customImageOverlay = findViewById(R.id.custom_image_overlay);

        // Fonts load only when a context is present; otherwise the labels keep whatever typeface
        // the layout gives them.
        if (getContext() != null) {
            // The italic serif face goes to the intro and the connector label, the extra-bold face
            // to the event name, and the regular face to both dates and both location lines.
            Typeface bodoniType = Typeface.createFromAsset(getContext().getAssets(), "fonts/BodoniRecut-Italic.otf");
            eventIntro.setTypeface(bodoniType);
            eventDateTill.setTypeface(bodoniType);

            Typeface proximaNovaExtraboldType = Typeface.createFromAsset(getContext().getAssets(), "fonts/ProximaNova-Extrabold.otf");
            eventName.setTypeface(proximaNovaExtraboldType);

            Typeface proximaNovaRegularType = Typeface.createFromAsset(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
            eventDate1.setTypeface(proximaNovaRegularType);
            eventDate2.setTypeface(proximaNovaRegularType);
            eventLocation1.setTypeface(proximaNovaRegularType);
            eventLocation2.setTypeface(proximaNovaRegularType);
        }
    }

    /**
     * Fills the date labels from the event's start and end; with no event, every label is left as
     * it was.
     */
    @Override
    protected void formatDate() {
        if (event != null) {
            // Locale.US keeps English weekday and month abbreviations and the AM/PM marker
            // whatever the device language; the day pattern gives abbreviated weekday, dot,
            // abbreviated month, dot, and day of month without a leading zero.
            SimpleDateFormat day = new SimpleDateFormat("ccc. MMM. d", Locale.US);
            // Twelve-hour time with no space before the marker, so 21:05 formats as "9:05PM".
            SimpleDateFormat time = new SimpleDateFormat("h:mma", Locale.US);

            if (event.getStartsAt() != null) {
                // Start text is the day part, a comma and the time, ending for example in ",
                // 9:05PM".
                String eventDate = day.format(event.getStartsAt()) + ", " + time.format(event.getStartsAt());
                eventDate1.setText(eventDate);
                eventDate1.setVisibility(View.VISIBLE);

                if (event.getEndsAt() != null) {
                    //Check if the end date is on the same day
                    //we only want to display the start day
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        // Same day: the end label shows only the time, such as "11:30PM", because
                        // the day already appears in the start label.
                        eventDate2.setText(time.format(event.getEndsAt()));
                    } else {
                        // Different day: the end gets the full day-and-time form, like the start.
                        eventDate = day.format(event.getEndsAt()) + ", " + time.format(event.getEndsAt());
                        eventDate2.setText(eventDate);
                    }

                    eventDateTill.setVisibility(View.VISIBLE);
                    eventDate2.setVisibility(View.VISIBLE);
                } else {
                    // No end: connector and end label collapse with GONE, so they take no space.
                    eventDateTill.setVisibility(View.GONE);
                    eventDate2.setVisibility(View.GONE);
                }
            } else {
                // No start: all three labels are hidden, so an end time is never shown on its own.
                eventDate1.setVisibility(View.GONE);
                eventDateTill.setVisibility(View.GONE);
                eventDate2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The flyer is null-checked before its flag is read; the logo is hidden only when a flyer
     * exists and uses a custom image, and shown in every other case.
     */
    @Override
    protected void adjustLayoutViews() {
        if ((event.getFlyer() != null) && event.getFlyer().isUsingCustomImage()) {
            logo.setVisibility(View.GONE);
        } else {
            logo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the same effect key for every event.
     */
    @Override
    public String getCustomImageEffect() {
        return "effect_none";
    }

}
