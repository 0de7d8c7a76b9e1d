/*
 * Builds a flyer layout on FlyerBase: each constructor inflates an XML layout into this view,
 * binds child views to inherited and local fields and sets fonts, and the overridden format
 * methods then fill them from the inherited event. The date is shown as a start line. When an end
 * exists, a till label and the end follow: a bare time if the end falls on the same day, a full
 * date and time otherwise. The location views are hidden one by one, with no container hidden.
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
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign75Ellipse2 extends FlyerBase {

    private TextView eventDate1; //The start date and time
    private TextView eventDate2; //The end date or time
    private TextView tillView; //Until
    /**
     * Hidden together with both date views and tillView when there is no start date, shown
     * otherwise.
     */
    private View dateLine; //Line shown with the date, used for hiding/showing

    public static final int DESIGN_NUMBER = 75;

    /**
     * Every constructor calls init after super, so the view fields are bound whichever form is
     * used, including the two-argument form used by XML inflation.
     */
    public FlyerDesign75Ellipse2(Context context) {
        super(context);
        init();
    }

    public FlyerDesign75Ellipse2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign75Ellipse2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        //Inflate the xml layout for this view
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this view (true) makes its children findable by the
        // findViewById calls that follow.
        inflater.inflate(R.layout.flyer_design_75_ellipse2, this, true);

        //Get references to the views
        fullscreenContent = findViewById(R.id.content);
        // eventName, the location views and the image fields are inherited from FlyerBase rather
        // than declared here.
        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        tillView = findViewById(R.id.till);

        dateLine = findViewById(R.id.date_line);

        //Setup the font
        if (getContext() != null) {
            // Fonts are set only when a context exists; a single Typeface loaded from the assets
            // is shared by both date views and both location views.
            Typeface righeouseFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Righteous-Regular.ttf");
            eventName.setTypeface(righeouseFont);

            Typeface gothamMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/GothamSSm-Medium.otf");
            
            eventDate1.setTypeface(gothamMedium);
            eventDate2.setTypeface(gothamMedium);

            eventLocation1.setTypeface(gothamMedium);

            eventLocation2.setTypeface(gothamMedium);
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

        // Only single spaces split the name: " Summer Party" with a leading space yields an empty
        // first part and three elements, so it stays on one line.
        String[] words = event.getName().split(" ");
        if(words.length == 2 && words[0].length() > 1 && words[1].length() > 1){
            eventName.setText(words[0] + "\n" + words[1]);
        } else {
            eventName.setText(event.getName());
        }
    }

    /**
     * If no start date is present, hides the date views, otherwise shows the start and, if present, the end
     */
    @Override
    protected void formatDate() {
        if(event == null || eventDate1 == null || eventDate2 == null){
            return; //nothing to do here
        }

        //Setup the date formatting
        final SimpleDateFormat formatter1 = new SimpleDateFormat("d MMM, h:mma", Locale.US);
        // Used only for a same-day end, so an end at 21:00 shows as "9:00PM" without repeating the
        // date.
        final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);

        // Without a start date, all four date-related views are hidden and no text is set.
        if (event.getStartsAt() != null) {
            dateLine.setVisibility(View.VISIBLE);
            eventDate1.setVisibility(View.VISIBLE);

            if (event.getEndsAt() == null) {
                eventDate1.setText(formatter1.format(event.getStartsAt()));
                eventDate2.setVisibility(View.GONE);
                tillView.setVisibility(View.GONE);
            } else {
                // Set before the same-day check because both of its branches show the till label
                // and eventDate2.
                eventDate2.setVisibility(View.VISIBLE);
                tillView.setVisibility(View.VISIBLE);
                // The label text is rebuilt from the string resource on each call, with a trailing
                // space appended.
                tillView.setText(getContext().getString(R.string.till) + " ");

                // DateUtils.sameDay chooses between a time-only end and a full date-and-time end;
                // the start line is identical in both branches.
                if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    eventDate1.setText(formatter1.format(event.getStartsAt()));
                    eventDate2.setText(timeFormat.format(event.getEndsAt()));
                } else {
                    eventDate1.setText(formatter1.format(event.getStartsAt()));
                    eventDate2.setText(formatter1.format(event.getEndsAt()));
                }
            }
        } else { //no starts date
            eventDate1.setVisibility(View.GONE);
            eventDate2.setVisibility(View.GONE);
            tillView.setVisibility(View.GONE);
            dateLine.setVisibility(View.GONE);
        }
    }

    @Override
    protected void formatLocation() {
        if(event == null || eventLocation1 == null || eventLocation2 == null){
            return; //nothing to do here
        }

        // The display name and venue address are handled separately, and the address stays empty
        // when there is no venue.
        String locationName = event.getLocationDisplayName();
        String address = "";
        StringBuilder addressBuilder = new StringBuilder();
        Location l = event.getVenue();
        if(l != null){
            // Street is followed by a newline, and city and state are joined by ", " only when
            // both pass the check. With street S, city C and state T this gives "S\nC, T"; with
            // only state T it gives "T".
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
            // Each location view is hidden on its own when its text fails TextUtils.safeNullCheck.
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
    }

    @Override
    public String getCustomImageEffect() {
        // Fixed effect key for this design, the same for every instance.
        return "effect_chrome";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
