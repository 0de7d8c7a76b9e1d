/*
 * Displays an event as flyer design 11026. The constructors inflate this design's layout into the
 * view, then `init` binds the `FlyerBase` view fields and the two row containers to it and loads
 * fonts from assets. The format overrides take the inherited `event` and write its name, start and
 * end times, and venue into the bound views, switching whole rows off when their data is missing.
 * Every format method writes through fields that `init` assigns, so the view is only usable once
 * construction has finished.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign11026Keep extends FlyerBase {

    /**
     * Whole date and location rows, switched off as a unit by `formatDate` and `formatLocation`.
     */
    private View eventDateRow;
    private View eventLocationRow;

    /**
     * This design's id, handed out by `getDesignNumber`.
     */
    public static final int DESIGN_NUMBER = 11026;


    public FlyerDesign11026Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11026Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11026Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaching to this view is what lets the `findViewById` lookups below find the layout's
        // ids, so the order matters.
        inflater.inflate(R.layout.flyer_design_11026_keep, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);

        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);

        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        eventDateRow = findViewById(R.id.block_date);
        eventLocationRow =findViewById(R.id.block_location);

        // The name is set in the medium weight, and the date and location lines share the regular
        // weight.
        if (getContext() != null) {
            Typeface rokkittSemiBold = Typeface.
                    createFromAsset(getContext().getAssets(), "fonts/Rokkitt-Medium.otf");

            eventName.setTypeface(rokkittSemiBold);

            Typeface rokkitt = Typeface.
                    createFromAsset(getContext().getAssets(), "fonts/Rokkitt-Regular.otf");
            eventDate1.setTypeface(rokkitt);
            eventDate2.setTypeface(rokkitt);

            eventLocation1.setTypeface(rokkitt);
            eventLocation2.setTypeface(rokkitt);

        }
    }

    //overrides

    @Override
    protected void formatEventName(){
        // A name that splits on single spaces into exactly two parts, both at least two characters
        // long, is shown on two lines. "Jazz Night" becomes "Jazz" over "Night", and any other
        // shape, such as one word, three words or "A Night", keeps its original text.
        if (event != null && event.getName() !=null && eventName != null){
            String[] eventNameParts = event.getName().split(" ");
            if (eventNameParts.length == 2 && eventNameParts[0].length() >1 && eventNameParts[1].length () > 1){
                String eventNameString = eventNameParts[0] + "\n" + eventNameParts[1];
                eventName.setText(eventNameString);
            } else {
                eventName.setText(event.getName());

            }

        }
    }
    @Override
    protected void formatDate(){
        if (this.event != null && eventDate1 != null && eventDate2 != null){
            // `Locale.US` keeps month names and the AM/PM marker in English, and h:mma prints a
            // 12-hour time such as 6:00PM.
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("cccc, MMMM d, h:mma", Locale.US);

            String eventTime = "";
            if (this.event.getStartsAt() != null) {
                eventDateRow.setVisibility(VISIBLE);
                if (this.event.getEndsAt() == null) {
                    //no end time
                    eventTime = dateTimeFormat.format(this.event.getStartsAt());
                    eventDate1.setText(eventTime);
                    // Hidden when there is no end time, so that a second line set by an earlier
                    // call does not stay on screen.
                    eventDate2.setVisibility(GONE);

                } else {
                    //there is an end time
                    String dateStringPartOne = dateTimeFormat.format(this.event.getStartsAt()) + " " +
                                                    getResources().getString(R.string.till);
                    String dateStringPartTwo = dateTimeFormat.format(this.event.getEndsAt());
                    eventDate1.setText(dateStringPartOne);
                    eventDate2.setText(dateStringPartTwo);
                    eventDate2.setVisibility(VISIBLE);
                }

            } else {
                // The date row is hidden completely when the event has no start time.
                eventDateRow.setVisibility(GONE);
            }
        }
    }
    @Override
    protected void formatLocation(){
        // The first location line is the display name. The second is built as the street plus a
        // newline, then the city, a ", " only when a state follows, then the state, with each part
        // added only if it passes `safeNullCheck`. A null venue adds nothing and leaves the second
        // line empty.
        if (this.event!= null && eventLocation1 != null && eventLocation2 != null){
            String displayName = this.event.getLocationDisplayName();
            StringBuilder venueAddress = new StringBuilder();
            Location venue = this.event.getVenue();
            if (venue != null) {
                if (TextUtils.safeNullCheck(venue.getStreet())) {
                    venueAddress.append(venue.getStreet());
                    venueAddress.append("\n");
                }
                if (TextUtils.safeNullCheck(venue.getCity())) {
                    venueAddress.append(venue.getCity());
                    if (TextUtils.safeNullCheck(venue.getState())) {
                        venueAddress.append(", ");
                    }
                }
                if (TextUtils.safeNullCheck(venue.getState())) {
                    venueAddress.append(venue.getState());
                }
            }
            String eventLocationString2 = venueAddress.toString();

            // Both branches set visibility, so a line hidden for an earlier event returns when the
            // new data passes the check.
            if (TextUtils.safeNullCheck(displayName)) {
                eventLocation1.setText(displayName);
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
            }
            if (TextUtils.safeNullCheck(eventLocationString2)) {
                eventLocation2.setText(eventLocationString2);
                eventLocation2.setVisibility(VISIBLE);
            }else {
                eventLocation2.setVisibility(GONE);
            }

            //can't see either location layout row
            if(!TextUtils.safeNullCheck(displayName) && !TextUtils.safeNullCheck(eventLocationString2)){
                // The row goes away only when neither string passes the check; one passing string
                // keeps it visible.
                eventLocationRow.setVisibility(GONE);
            } else {
                eventLocationRow.setVisibility(VISIBLE);
            }
        }
    }


    /**
     * Fixed for this design: the custom image always gets the "effect_none" key, whatever the
     * event holds.
     */
    @Override
    public String getCustomImageEffect(){
        return "effect_none";
    }

    @Override
    public int getDesignNumber(){
        return DESIGN_NUMBER;
    }


}
