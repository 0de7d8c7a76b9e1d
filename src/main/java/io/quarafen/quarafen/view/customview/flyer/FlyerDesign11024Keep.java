/*
 * Shows an event as flyer design 11024. Each constructor inflates this design's layout into the
 * view, and `init` binds the name, date, location, background and overlay views to fields
 * inherited from `FlyerBase` and sets their fonts. The three format overrides read the inherited
 * `event`, write its name, dates and location into those views, and hide whole blocks that would
 * otherwise be empty. `init` must run before any of them, since they all write through the fields
 * it binds.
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

public class FlyerDesign11024Keep extends FlyerBase {

    /**
     * Containers for the whole date block and the whole location block; they are hidden as a unit
     * when there is nothing to show in them.
     */
    private View eventDateRow;
    private View eventLocationRow;

    public static final int DESIGN_NUMBER = 11024;


    public FlyerDesign11024Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11024Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11024Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout is added as children of this view, so the
        // `findViewById` calls below must come after this line to find anything.
        inflater.inflate(R.layout.flyer_design_11024_keep, this, true);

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

        // The event name gets one asset font, and the date and location lines share a second.
        if (getContext() != null) {
            Typeface customFont1 = Typeface.
                    createFromAsset(getContext().getAssets(), "fonts/EngraversGothic-Regular.otf");

            eventName.setTypeface(customFont1);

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
        // The name is split on single spaces and put on two lines only when that gives exactly two
        // parts of at least two characters each. For example, "Summer Party" becomes "Summer", a
        // newline, then "Party", while "A Party" or "Big Summer Party" is shown as given. Nothing
        // is set if the event or its name is null.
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
            // `Locale.US` keeps month names and the AM/PM marker in English on any device, and
            // h:mma prints a 12-hour time such as 7:30PM.
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("ccc, MMMM d, h:mma", Locale.US);

            String eventTime = "";
            if (this.event.getStartsAt() != null) {
                eventDateRow.setVisibility(VISIBLE);
                if (this.event.getEndsAt() == null) {
                    //no end time
                    eventTime = dateTimeFormat.format(this.event.getStartsAt());
                    eventDate1.setText(eventTime);
                    eventDate2.setVisibility(GONE);

                } else {
                    //there is an end time
                    String dateStringPartOne = dateTimeFormat.format(this.event.getStartsAt()) + " " +
                            getResources().getString(R.string.till);
                    String dateStringPartTwo = dateTimeFormat.format(this.event.getEndsAt());
                    eventDate1.setText(dateStringPartOne);
                    eventDate2.setText(dateStringPartTwo);
                    // Made visible again explicitly, because an earlier call for an event with no
                    // end time may have hidden this line.
                    eventDate2.setVisibility(VISIBLE);
                }

            } else {
                // With no start time, the date block is hidden entirely rather than left blank.
                eventDateRow.setVisibility(GONE);
            }
        }
    }
    /**
     * Builds the second line from the venue: the street followed by a newline, then the city and
     * state. The ", " goes between them only when both pass `safeNullCheck`, so city and state
     * give "city, state" and city alone gives just the city. The display name and this address are
     * each hidden on their own when they fail the check.
     */
    @Override
    protected void formatLocation(){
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
                // Hidden only when both strings fail the check; if either one passes, the block is
                // shown.
                eventLocationRow.setVisibility(GONE);
            } else {
                eventLocationRow.setVisibility(VISIBLE);
            }
        }
    }


    @Override
    public String getCustomImageEffect(){
        return "effect_none";
    }

    @Override
    public int getDesignNumber(){
        return DESIGN_NUMBER;
    }


}
