/*
 * Builds a flyer layout on FlyerBase: each constructor inflates an XML layout into this view,
 * binds child views and sets fonts, and the overridden format methods fill them from the inherited
 * event. The start and the end are each shown as weekday, date and time, joined by a till label.
 * Two separator lines are managed. smallLine is set by both formatDate and formatLocation.
 * largeLine is set in adjustLayoutViews from the visibility the format methods leave on the date
 * and location views, so it matches them only when it runs after those methods.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign76Scattered2 extends FlyerBase {

    private TextView eventDate2; //The end date and time
    private TextView tillView; //Until
    private View smallLine; //Small line, used for hiding/showing
    private View largeLine; //Large line, used for hiding/showing
    /**
     * Container of the start date; adjustLayoutViews tests this row's visibility rather than
     * eventDate1's.
     */
    private View eventDate1Row; //Row which contains the date, used for hiding/showing

    public static final int DESIGN_NUMBER = 76;

    /**
     * Every constructor calls init after super, so the view fields are bound whichever form is
     * used, including the two-argument form used by XML inflation.
     */
    public FlyerDesign76Scattered2(Context context) {
        super(context);
        init();
    }

    public FlyerDesign76Scattered2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign76Scattered2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        //Inflate the xml layout for this view
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this view (true) makes its children findable by the
        // lookups that follow.
        inflater.inflate(R.layout.flyer_design_76_scattered2, this, true);

        //Get references to the views
        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        // eventDate1 is not declared in this class, so, like eventName and the location views, it
        // is an inherited field.
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate1Row = findViewById(R.id.block_date_1);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        tillView = findViewById(R.id.till);

        largeLine = findViewById(R.id.line_large);
        smallLine = findViewById(R.id.line_small);

        //Setup the font
        if (getContext() != null) {
            // Fonts are set only when a context exists; the script face is shared by the name and
            // the till label, and the other face by all date and location views.
            Typeface handwritingScript = Typeface.createFromAsset(getContext().getAssets(), "fonts/Playlist Script.otf");
            eventName.setTypeface(handwritingScript);
            tillView.setTypeface(handwritingScript);

            Typeface edmondsansMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/Edmondsans-Medium.otf");
            eventDate1.setTypeface(edmondsansMedium);
            eventDate2.setTypeface(edmondsansMedium);

            eventLocation1.setTypeface(edmondsansMedium);
            eventLocation2.setTypeface(edmondsansMedium);
        }
    }

    /**
     * If the event name has exactly two words, each longer than one character, each goes on its own line. Otherwise, we display it as usual.
     */
    @Override
    protected void formatEventName() {
        if(event == null || event.getName() == null || eventName == null){
            return; //nothing to do here
        }

        // split drops trailing empty parts, so "Summer Party " with a trailing space still yields
        // two words and goes on two lines.
        String[] words = event.getName().split(" ");
        if(words.length == 2 && words[0].length() > 1 && words[1].length() > 1){
            eventName.setText(words[0] + "\n" + words[1]);
        } else {
            eventName.setText(event.getName());
        }
    }


    @Override
    protected void formatDate() {
        if (event == null || eventDate1 == null || eventDate2 == null) {
            return; //nothing to do here
        }

        // One pattern serves both start and end: "ccc MMM d, h:mma" in Locale.US gives text such
        // as "Fri Mar 5, 7:30PM", so a same-day end repeats its date.
        final SimpleDateFormat formatter1 = new SimpleDateFormat("ccc MMM d, h:mma", Locale.US);

        // A start date makes the row and smallLine visible. formatLocation can hide smallLine
        // again, so smallLine's final state depends on which of the two methods runs last.
        if (event.getStartsAt() != null) {
            eventDate1Row.setVisibility(View.VISIBLE);
            smallLine.setVisibility(View.VISIBLE);

            if (event.getEndsAt() == null) {
                eventDate1.setText(formatter1.format(event.getStartsAt()));
                eventDate2.setVisibility(View.GONE);
                tillView.setVisibility(View.GONE);
            } else {
                // The label is built from the string resource on each call, with a space added on
                // each side.
                String tillText = " " + getContext().getString(R.string.till) + " ";
                tillView.setText(tillText);
                tillView.setVisibility(View.VISIBLE);
                eventDate2.setVisibility(View.VISIBLE);

                eventDate1.setText(formatter1.format(event.getStartsAt()));
                eventDate2.setText(formatter1.format(event.getEndsAt()));
            }
        } else { //no starts date
            // No start date hides the row, the end date and smallLine.
            eventDate1Row.setVisibility(View.GONE);
            eventDate2.setVisibility(View.GONE);
            smallLine.setVisibility(View.GONE);
        }
    }

    @Override
    protected void formatLocation() {
        if(event == null || eventLocation1 == null || eventLocation2 == null){
            return; //nothing to do here
        }

        // The display name and the venue address are handled separately, and the address stays
        // empty when there is no venue.
        String locationName = event.getLocationDisplayName();
        String address = "";
        StringBuilder addressBuilder = new StringBuilder();
        Location l = event.getVenue();
        if(l != null){
            // Street is followed by a newline, and city and state are joined by ", " only when
            // both pass the check. Street S, city C and state T give "S\nC, T"; city C alone gives
            // "C".
            if(TextUtils.safeNullCheck(l.getStreet())){
                addressBuilder.append(l.getStreet());
                addressBuilder.append("\n");
            }
            if(TextUtils.safeNullCheck(l.getCity())){
                addressBuilder.append(l.getCity());
                if (TextUtils.safeNullCheck(l.getState())) {
                    addressBuilder.append(", ");
                }
            }
            if(TextUtils.safeNullCheck(l.getState())){
                addressBuilder.append(l.getState());
            }
            address = addressBuilder.toString();
        }

        //Set the correct visibility
        if(TextUtils.safeNullCheck(locationName)){
            eventLocation1.setText(locationName);
            eventLocation1.setVisibility(View.VISIBLE);
        } else {
            eventLocation1.setVisibility(View.GONE);
        }

        if(TextUtils.safeNullCheck(address)){
            eventLocation2.setText(address);
            eventLocation2.setVisibility(View.VISIBLE);
        } else {
            eventLocation2.setVisibility(View.GONE);
        }


        // smallLine is hidden here only when neither text passes the check; this method never
        // shows it, so otherwise it keeps whatever state formatDate or an earlier call left.
        if(!TextUtils.safeNullCheck(locationName) && !TextUtils.safeNullCheck(address)){
            smallLine.setVisibility(View.GONE);
        }
    }

    /**
     * Make sure we hide as needed the large line
     */
    @Override
    protected void adjustLayoutViews() {
        // The superclass adjustments run first; largeLine is then decided from the current
        // visibility of the date row, the end date and both location views.
        super.adjustLayoutViews();
        //Hide the large line when neither date nor location is shown
        if(eventDate1Row.getVisibility() == View.GONE &&
                eventDate2.getVisibility() == View.GONE &&
                eventLocation1.getVisibility() == View.GONE &&
                eventLocation2.getVisibility() == View.GONE){

            // Hidden only when all four views are GONE; a view that is INVISIBLE counts as shown,
            // since only GONE is compared.
            largeLine.setVisibility(View.GONE);
        } else {
            largeLine.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public String getCustomImageEffect() {
        // Fixed effect key for this design, the same for every instance.
        return "effect_none"; //no custom filter
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
