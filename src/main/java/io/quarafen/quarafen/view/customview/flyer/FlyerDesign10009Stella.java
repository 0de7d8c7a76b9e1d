/*
 * Renders one flyer design as a custom view. Every constructor calls init, which inflates the
 * flyer_design_10009_stella layout into this view, binds its children to inherited and own fields
 * and sets asset fonts. The overridden hooks then fill those views from the inherited event:
 * formatEventName puts a two-word name on two lines, and formatDate writes the start and end text
 * and hides date views that have nothing to show.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * This class represents a Flyer
 */
public class FlyerDesign10009Stella extends FlyerBase {
    /**
     * Design identifier returned by getDesignNumber.
     */
    public static final int DESIGN_NUMBER = 10009;

    // Date text
    private TextView eventDate1;
    private TextView eventDate2;
    private TextView eventDateTill;

    public FlyerDesign10009Stella(Context context) {
        super(context);
        init();
    }

    public FlyerDesign10009Stella(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public FlyerDesign10009Stella(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true places the inflated children under this view, so the findViewById
        // calls below must come after it.
        inflater.inflate(R.layout.flyer_design_10009_stella, this, true);

        // Text views
        fullscreenContent = findViewById(R.id.content);
        // Fields assigned here but not declared in this class are inherited; only the three date
        // views are its own.
        eventName = findViewById(R.id.event_name);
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
            Typeface eventNameTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/ProximaNova-Extrabold.otf");
            eventName.setTypeface(eventNameTypeface);

            Typeface eventDateTillFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/BodoniRecut-Italic.otf");
            eventDateTill.setTypeface(eventDateTillFont);

            Typeface eventDateFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
            eventDate1.setTypeface(eventDateFont);
            eventDate2.setTypeface(eventDateFont);
            eventLocation1.setTypeface(eventDateFont);
            eventLocation2.setTypeface(eventDateFont);
        }
    }

    @Override
    protected void formatEventName() {
        if(event != null && event.getName() != null && eventName != null) {
            final String[] parts = event.getName().split(" ");
            // Only exactly two space-separated words, each longer than one character, are wrapped:
            // "Summer Party" becomes two lines, while "A Party", "Big Summer Party" and a
            // double-spaced name (which splits into three parts) stay unchanged.
            if(parts.length == 2 && parts[0].length() > 1 && parts[1].length() > 1) {
                eventName.setText(parts[0] +"\n" + parts[1]);
            } else {
                eventName.setText(event.getName());
            }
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
    public String getCustomImageEffect() {
        // Fixed key, the same for every instance.
        return "effect_none";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
