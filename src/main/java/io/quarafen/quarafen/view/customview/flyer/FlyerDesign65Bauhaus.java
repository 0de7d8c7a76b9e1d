/*
 * Renders one flyer layout: it inflates its own view tree, applies bundled fonts, then fills the
 * event name, a date block with a short-date badge, and a two-line location block from the
 * inherited event. The three format overrides read the event, set text and toggle visibility on
 * the views that init looked up, so init must run first, and each constructor calls it right after
 * super. Visibility is set on both sides of each check, so binding a different event restores rows
 * that an earlier event had hidden.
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

public class FlyerDesign65Bauhaus extends FlyerBase {

    public static final int DESIGN_NUMBER = 65;

    /**
     * Container for the date texts; it is hidden as a whole when the event has no start time.
     */
    private View eventDateRow;
    private View eventLocationRow;
    /**
     * Declared in this class and filled from R.id.event_name in init; formatEventName writes to
     * this field.
     */
    private AutoVerticalTextView eventName;
    /**
     * Month-and-day badge, e.g. "Mar 5", shown whenever a start time exists.
     */
    private TextView circleDate;
    /**
     * Sits between the start and end date lines and is visible only when the event has an end
     * time.
     */
    private ImageView tillView;

    /**
     * Every constructor calls init after super, so the layout is inflated and the fields are set
     * whether the view is built in code or from XML.
     */
    public FlyerDesign65Bauhaus(Context context) {
        super(context);
        init();
    }

    public FlyerDesign65Bauhaus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign65Bauhaus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this view as parent with attach true puts the layout's children under it, which
        // is what lets the findViewById calls below find them, so they must come after this line.
        inflater.inflate(R.layout.flyer_design_65_bauhaus, this, true);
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


        // createFromAsset throws if a font file is missing from the assets, so a renamed font
        // fails while the view is being constructed.
        if (getContext() != null) {
            Typeface nowBlack = Typeface.createFromAsset(getContext().getAssets(), "fonts/Now-Black.otf");
            eventName.setTypeface(nowBlack);

            Typeface nowBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Now-Bold.otf");
            circleDate.setTypeface(nowBold);
            eventDate1.setTypeface(nowBold);
            eventDate2.setTypeface(nowBold);
            eventLocation1.setTypeface(nowBold);
            eventLocation2.setTypeface(nowBold);
        }

    }

    @Override
    protected void formatEventName() {
        // Example: "Summer Fest" splits into words of length 6 and 4 and shows as "Summer" above
        // "Fest"; "A Party" stays on one line because its first word has one letter, and "Big
        // Summer Fest" stays whole because it has three words. A double space yields an empty
        // middle element, so the array length is 3 and the name is kept as is.
        if (event != null && event.getName() != null && eventName != null) {
            String evName = event.getName();
            String[] evNameArray = evName.split(" ");
            // if we have only 2 words inside, great, split the into 2 lines of text
            // because the text is up and down.
            if (evNameArray.length == 2 && evNameArray[0].length() > 1 && evNameArray[1].length() > 1)
                eventName.setText(evNameArray[0] + "\n" + evNameArray[1]);
            // otherwise, keep the name as is
            else
                eventName.setText(event.getName());
        }
    }

    @Override
    protected void formatDate(){
        if (event != null && eventDate1 != null && eventDate2 != null) {

            // New instances on each call are never shared, which matters because SimpleDateFormat
            // is not thread-safe; Locale.US fixes English month names and the AM/PM marker, e.g.
            // "Mar 5, 7:30PM".
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mma", Locale.US);
            SimpleDateFormat sdfCircleDate = new SimpleDateFormat("MMM d", Locale.US);

            if (event.getStartsAt() != null) {
                eventDateRow.setVisibility(VISIBLE);

                String formattedCircleDate = sdfCircleDate.format(event.getStartsAt());
                circleDate.setText(formattedCircleDate);
                circleDate.setVisibility(VISIBLE);

                String eventDate1Text = null;
                String eventDate2Text = null;

                //event date 1
                if (event.getEndsAt() == null) {
                    // Without an end time only the start line shows; with one, both lines show
                    // with the till view between them, e.g. "Mar 5, 7:30PM" then "Mar 6, 1:00AM".
                    eventDate1Text = sdf.format(event.getStartsAt());
                    eventDate1.setText(eventDate1Text);
                    eventDate2.setVisibility(GONE);
                    tillView.setVisibility(GONE);
                }
                else {
                    eventDate1Text = sdf.format(event.getStartsAt());
                    eventDate2Text = sdf.format(event.getEndsAt());
                    eventDate1.setText(eventDate1Text);
                    eventDate2.setText(eventDate2Text);
                    eventDate2.setVisibility(VISIBLE);
                    tillView.setVisibility(VISIBLE);
                }

            }
            else {
                // Every date text here comes from the start time, so without one the row, the till
                // view and the badge are all hidden.
                eventDateRow.setVisibility(GONE);
                tillView.setVisibility(GONE);
                circleDate.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation(){

        if (event != null && eventLocation1 != null && eventLocation2 != null) {

            // The address is built as the street, a newline, then "city, state"; e.g. "1 Main St",
            // "Springfield", "IL" gives "1 Main St\nSpringfield, IL". The comma is added only when
            // both city and state pass the check, so a city alone gives "Springfield" and a state
            // alone gives "IL".
            String locationName = event.getLocationDisplayName();
            StringBuilder sb = new StringBuilder();
            Location venue = event.getVenue();
            if (venue != null) {
                if (TextUtils.safeNullCheck(venue.getStreet())) {
                    sb.append(venue.getStreet());
                    sb.append("\n");
                }

                if (TextUtils.safeNullCheck(venue.getCity())) {
                    sb.append(venue.getCity());
                    if (TextUtils.safeNullCheck(venue.getState())) {
                        sb.append(", ");
                    }
                }

                if (TextUtils.safeNullCheck(venue.getState())) {
                    sb.append(venue.getState());
                }
            }

            String fullAddress = sb.toString();
            if (TextUtils.safeNullCheck(locationName)) {
                eventLocation1.setText(locationName);
                eventLocation1.setVisibility(VISIBLE);
            } else
                eventLocation1.setVisibility(GONE);

            if (TextUtils.safeNullCheck(fullAddress)) {
                eventLocation2.setText(fullAddress);
                eventLocation2.setVisibility(VISIBLE);
            } else
                eventLocation2.setVisibility(GONE);

            // The whole location block is hidden only when neither the display name nor the built
            // address passes the check.
            if (!TextUtils.safeNullCheck(locationName) && !TextUtils.safeNullCheck(fullAddress)) {
                eventLocationRow.setVisibility(GONE);
            } else {
                eventLocationRow.setVisibility(VISIBLE);
            }

        }

    }

    @Override
    public String getCustomImageEffect() {
        // Fixed image-effect key for this design.
        return "effect_none";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

}
