/*
 * Renders one flyer design as a custom view that has a logo and an intro line. Every constructor
 * calls init, which inflates the flyer_design_10010_stella layout into this view, binds its
 * children and sets asset fonts. formatDate fills the start and end lines from the inherited event
 * and hides date views that have nothing to show. adjustLayoutViews toggles the logo. Name
 * formatting comes from the inherited formatEventName, since this class does not override it.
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

/**
 * This class represents a Flyer
 */
public class FlyerDesign10010Stella extends FlyerBase {
    public static final int DESIGN_NUMBER = 10010;

    /**
     * Hidden by adjustLayoutViews when the event's flyer uses a custom image, and shown otherwise.
     */
    private ImageView logo;

    // Date text
    private TextView eventDate1;
    private TextView eventDate2;
    private TextView eventDateTill;

    public FlyerDesign10010Stella(Context context) {
        super(context);
        init();
    }

    public FlyerDesign10010Stella(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public FlyerDesign10010Stella(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true places the inflated children under this view, so the findViewById
        // calls below must come after it.
        inflater.inflate(R.layout.flyer_design_10010_stella, this, true);

        // Text views
        fullscreenContent = findViewById(R.id.content);
        logo = findViewById(R.id.logo);
        eventName = findViewById(R.id.event_name);
        // The intro view is kept only as a local: it gets its font here and is not used again.
        TextView eventIntro = findViewById(R.id.intro);
        eventDateTill = findViewById(R.id.event_date_till);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 =findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        // Image views
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null) {
            // Set text views fonts
            Typeface eventNameTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/BodoniRecut-Italic.otf");
            eventIntro.setTypeface(eventNameTypeface);
            eventDateTill.setTypeface(eventNameTypeface);

            Typeface eventOrganizerTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/ProximaNova-Extrabold.otf");
            eventName.setTypeface(eventOrganizerTypeface);

            Typeface eventDateFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
            eventDate1.setTypeface(eventDateFont);
            eventDate2.setTypeface(eventDateFont);
            eventLocation1.setTypeface(eventDateFont);
            eventLocation2.setTypeface(eventDateFont);
        }
    }

    @Override
    protected void formatDate() {
        if(event != null) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("ccc. MMM. d", Locale.US);
            // The US locale fixes English day and month names and the AM/PM marker; 21:05 formats
            // as "9:05PM".
            final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);

            if (event.getStartsAt() != null) {
                final String startingText = dateFormat.format(event.getStartsAt())+ ", " +timeFormat.format(event.getStartsAt());
                eventDate1.setText(startingText);
                // Every branch sets visibility both ways, since an earlier call may have hidden
                // these views.
                eventDate1.setVisibility(VISIBLE);

                if (event.getEndsAt() != null) {
                    // A same-day end shows only the end time; any other end repeats the start's
                    // date-and-time form.
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        eventDate2.setText(timeFormat.format(event.getEndsAt()));
                    } else {
                        final String endText = dateFormat.format(event.getEndsAt())+ ", " +timeFormat.format(event.getEndsAt());
                        eventDate2.setText(endText);
                    }
                    eventDateTill.setVisibility(VISIBLE);
                    eventDate2.setVisibility(VISIBLE);
                } else {
                    eventDateTill.setVisibility(GONE);
                    eventDate2.setVisibility(GONE);
                }
            } else {
                // Without a start, all three date views are hidden, even when an end exists.
                eventDate1.setVisibility(GONE);
                eventDateTill.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void adjustLayoutViews() {
        // A null flyer counts as having no custom image, so the logo shows; both branches set
        // visibility, so a reused view follows the current event.
        if (event.getFlyer() != null && event.getFlyer().isUsingCustomImage()) {
            logo.setVisibility(View.GONE);
        } else {
            logo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getCustomImageEffect() {
        // Fixed key, the same for every instance.
        return "effect_none";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
