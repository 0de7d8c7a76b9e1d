/*
 * Renders flyer design 73 from the shared event field. init inflates this design's layout, looks
 * up its views, and gives the name a black-weight asset font and the circled date, date lines and
 * location lines a bold one. formatEventName writes to an AutoVerticalTextView field declared in
 * this class. formatDate shows the start month and day in a circle, then a start line and an
 * optional end line with a till image between them. formatLocation builds the venue address as
 * designs 71 and 72 do, and the formatting methods need init to have run first.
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
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.AutoVerticalTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign73Bauhaus2 extends FlyerBase {
    public static final int DESIGN_NUMBER = 73;
    /**
     * Declared here with type AutoVerticalTextView, so init and formatEventName in this class read
     * and write this field.
     */
    private AutoVerticalTextView eventName;
    private View eventDateRow;
    private View eventLocationRow;
    /**
     * Shows only the start month and day, such as 'Mar 5', even when an end time exists.
     */
    private TextView circleDate;
    /**
     * In this design the till marker is an ImageView; formatDate only toggles its visibility.
     */
    private ImageView tillView;

    public FlyerDesign73Bauhaus2(Context context) {
        super(context);
        init();
    }

    public FlyerDesign73Bauhaus2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign73Bauhaus2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the layout's views to this flyer, so the findViewById calls after
        // it can find them.
        inflater.inflate(R.layout.flyer_design_73_bauhaus2, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        eventDateRow = findViewById(R.id.block_date);
        eventLocationRow = findViewById(R.id.block_location);
        circleDate = findViewById(R.id.date_circle);
        tillView = findViewById(R.id.till);

        // Both fonts must exist at these exact asset paths, or createFromAsset throws.
        if(getContext() != null) {
            Typeface namedFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Now-Black.otf");
            eventName.setTypeface(namedFont);

            Typeface namedFontBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Now-Bold.otf");
            circleDate.setTypeface(namedFontBold);
            eventDate1.setTypeface(namedFontBold);
            eventDate2.setTypeface(namedFontBold);
            eventLocation1.setTypeface(namedFontBold);
            eventLocation2.setTypeface(namedFontBold);
        }
    }

    /**
     * 'Summer Party' becomes 'Summer' and 'Party' on two lines. A one-letter word, a single word
     * or three or more words leave the name unchanged.
     */
    protected void formatEventName() {
        if (event != null && event.getName() != null && eventName != null) {
            String splitString[] = event.getName().split(" ");
            if(splitString.length == 2 &&
                    splitString[0].length() > 1 &&
                    splitString[1].length() > 1) {
                eventName.setText(splitString[0] + "\n" + splitString[1]);
            } else {
                eventName.setText(event.getName());
            }
        }
    }

    /**
     * There is no same-day case here: the end line always repeats the month and day. An event from
     * 7:00PM to 11:00PM on March 5 shows 'Mar 5, 7:00PM' and 'Mar 5, 11:00PM'.
     */
    @Override
    protected void formatDate() {
        if(event != null && eventDate1 != null && eventDate2 != null) {

            // 'h:mma' gives a 12-hour clock with the US AM/PM marker and no space before it, so
            // 19:30 on March 5 formats as 'Mar 5, 7:30PM'.
            SimpleDateFormat lowerFormat = new SimpleDateFormat("MMM d, h:mma", Locale.US);
            SimpleDateFormat circleFormat = new SimpleDateFormat("MMM d", Locale.US);
            if(event.getStartsAt() != null) {
                eventDateRow.setVisibility(VISIBLE);
                circleDate.setText(circleFormat.format(event.getStartsAt()));
                circleDate.setVisibility(VISIBLE);
                if (event.getEndsAt() == null) {
                    eventDate1.setText(lowerFormat.format(event.getStartsAt()));
                    eventDate2.setVisibility(GONE);
                    tillView.setVisibility(GONE);
                } else {
                    eventDate1.setText(lowerFormat.format(event.getStartsAt()));
                    eventDate2.setText(lowerFormat.format(event.getEndsAt()));
                    eventDate2.setVisibility(VISIBLE);
                    tillView.setVisibility(VISIBLE);
                }
            } else {
                // The till image and the circle are hidden explicitly along with the row.
                eventDateRow.setVisibility(GONE);
                tillView.setVisibility(GONE);
                circleDate.setVisibility(GONE);
            }
        }
    }

    /**
     * The address is the street and a newline, then the city and state joined by ', ' only when
     * both pass the check; street S, city C and state T give 'S\nC, T'. The block is hidden only
     * when neither the name nor the address passes.
     */
    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String locationName = event.getLocationDisplayName();
            StringBuilder addressBuilder = new StringBuilder();

            Location location = event.getVenue();

            if(location != null) {
                if (TextUtils.safeNullCheck(location.getStreet())) {
                    addressBuilder.append(location.getStreet());
                    addressBuilder.append("\n");
                }
                if (TextUtils.safeNullCheck(location.getCity())) {
                    addressBuilder.append(location.getCity());
                    if (TextUtils.safeNullCheck(location.getState())) {
                        addressBuilder.append(", ");
                    }
                }
                if (TextUtils.safeNullCheck(location.getState())) {
                    addressBuilder.append(location.getState());
                }
            }

            String address = addressBuilder.toString();



            if (TextUtils.safeNullCheck(locationName)) {
                eventLocation1.setText(locationName);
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

            if (!TextUtils.safeNullCheck(locationName) && !TextUtils.safeNullCheck(address)) {
                eventLocationRow.setVisibility(GONE);
            } else {
                eventLocationRow.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Returns the 'effect_none' key, as design 72 does.
     */
    @Override
    public String getCustomImageEffect() {
        return "effect_none";
    }

    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
