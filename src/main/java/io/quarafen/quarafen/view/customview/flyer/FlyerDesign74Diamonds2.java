/*
 * Builds one flyer layout on top of FlyerBase: each constructor inflates an XML layout into this
 * view, binds its child views to inherited and local fields and assigns fonts, and the overridden
 * format methods then fill those views from the inherited event. The date and the location each
 * sit in a row with a diamond image beside it. Each row and its diamond are shown or hidden
 * together, depending on whether the event has data for that row. The design is identified by
 * DESIGN_NUMBER and a fixed image effect key.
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
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign74Diamonds2 extends FlyerBase {

    private TextView eventDate1; //The date
    private TextView eventDate2; //The start time
    private TextView eventDate3; //The end time
    /**
     * Decorations beside the two rows: diamond1 always follows the date row's visibility and
     * diamond2 the location row's.
     */
    private ImageView diamond1;
    private ImageView diamond2;
    private View eventLocationRow; //Contains the location, used for hiding/showing row
    private View eventDateRow; //Contains the date, used for hiding/showing row
    /**
     * Shown only when the event has an end date, between the start time in eventDate2 and the end
     * time in eventDate3.
     */
    private TextView tillView; //Until/To

    /**
     * Value returned by getDesignNumber; being static, it can be read without an instance.
     */
    public static final int DESIGN_NUMBER = 74;

    /**
     * Every constructor calls init after super, so the view fields are bound whichever form is
     * used; Android's XML inflation uses the two-argument form.
     */
    public FlyerDesign74Diamonds2(Context context) {
        super(context);
        init();
    }

    public FlyerDesign74Diamonds2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign74Diamonds2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        //Inflate the xml layout for this view
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated children under this view, which the findViewById
        // lookups below depend on; run before this, they would find nothing.
        inflater.inflate(R.layout.flyer_design_74_diamonds2, this, true);

        //Get references to the views
        fullscreenContent = findViewById(R.id.content);
        // eventName, the location views, fullscreenContent, backgroundImage and customImageOverlay
        // are not declared here, so these lines fill fields inherited from FlyerBase.
        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        eventDateRow = findViewById(R.id.block_date);
        eventLocationRow = findViewById(R.id.block_location);

        tillView = findViewById(R.id.till);

        diamond1 = findViewById(R.id.diamond_1);
        diamond2 = findViewById(R.id.diamond_2);

        //Setup the font
        if (getContext() != null) {
            // Each Typeface is loaded once from the app assets and shared by the views set after
            // it; without a context all font setup is skipped and the views keep their default
            // fonts.
            Typeface boldStylish = Typeface.createFromAsset(getContext().getAssets(), "fonts/AbrilFatface-Regular.otf");
            eventName.setTypeface(boldStylish);
            tillView.setTypeface(boldStylish);

            Typeface oswaldMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-SemiBold.ttf");
            eventDate1.setTypeface(oswaldMedium);
            eventLocation1.setTypeface(oswaldMedium);

            Typeface openSansRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Regular.ttf");
            eventDate2.setTypeface(openSansRegular);
            eventDate3.setTypeface(openSansRegular);
            eventLocation2.setTypeface(openSansRegular);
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

        // Splitting on a single space turns a name like "Summer Party" into "Summer\nParty". "A
        // Party" stays on one line because its first word has one letter. "Summer  Party" with a
        // double space also stays on one line, because the empty middle part makes three elements.
        String[] words = event.getName().split(" ");
        if(words.length == 2 && words[0].length() > 1 && words[1].length() > 1){
            eventName.setText(words[0] + "\n" + words[1]);
        } else {
            eventName.setText(event.getName());
        }
    }

    /**
     * If no start date is present, hides the date row, otherwise shows the date with the start time and, if present, the end time
     */
    @Override
    protected void formatDate() {
        if(event == null || eventDate1 == null || eventDate2 == null){
            return; //nothing to do here
        }

        //Setup the date formatting
        SimpleDateFormat formatter1 = new SimpleDateFormat("ccc - MMM - d", Locale.US);
        // Used only when start and end fall on different days; it omits the weekday, giving text
        // like "Mar 5" plus suffix, then " - ", then the end day formatted the same way.
        SimpleDateFormat formatterMultiDay = new SimpleDateFormat("MMM d", Locale.US);

        // The start date alone decides whether the date row is shown; without it the row and
        // diamond1 are hidden and no date text is set.
        if(event.getStartsAt() != null){
            eventDateRow.setVisibility(View.VISIBLE);
            diamond1.setVisibility(View.VISIBLE);

            // Three cases follow: no end, an end on the same day per DateUtils.sameDay, or an end
            // on another day. Each case sets the visibility of tillView and eventDate3 explicitly,
            // so the result does not depend on the views' earlier state.
            if(event.getEndsAt() == null){
                //if no end date at all, just show the start date
                String date1 = formatter1.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                eventDate1.setText(date1);
                eventDate2.setText(DateUtils.formatTime(event.getStartsAt()));
                tillView.setVisibility(View.GONE); //hide previous label
                eventDate3.setVisibility(View.GONE); //Make sure we hide this
            } else if(DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())){ //multiple times on the same day
                // Same-day events reuse the single-date text and add the end time in eventDate3
                // after the till label.
                String date1 = formatter1.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                eventDate1.setText(date1);
                eventDate2.setText(DateUtils.formatTime(event.getStartsAt()));
                tillView.setVisibility(View.VISIBLE);
                eventDate3.setText(DateUtils.formatTime(event.getEndsAt()));
                eventDate3.setVisibility(View.VISIBLE);
            } else {
                //Show both the starts and ends dates
                String date1 = formatterMultiDay.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " - " + formatterMultiDay.format(event.getEndsAt()) + DateUtils.getDayOfMonthSuffix(event.getEndsAt());
                // Here eventDate1 carries both days, while eventDate2 and eventDate3 hold only the
                // start and end times.
                eventDate1.setText(date1);
                eventDate2.setText(DateUtils.formatTime(event.getStartsAt()));
                tillView.setVisibility(View.VISIBLE);
                eventDate3.setText(DateUtils.formatTime(event.getEndsAt()));
                eventDate3.setVisibility(View.VISIBLE);
            }
        } else { //no starts date
            eventDateRow.setVisibility(View.GONE);
            diamond1.setVisibility(View.GONE);
        }
    }

    @Override
    protected void formatLocation() {
        if(event == null || eventLocation1 == null || eventLocation2 == null){
            return; //nothing to do here
        }

        // The display name and the venue address are independent, so either can be shown alone;
        // the address is built only when a venue exists and otherwise stays empty.
        String locationName = event.getLocationDisplayName();
        String address = "";
        StringBuilder addressBuilder = new StringBuilder();
        Location l = event.getVenue();
        if(l != null){
            // Parts join as street, newline, then city and state, with ", " added only when both
            // city and state pass the check. With street S, city C and state T the result is
            // "S\nC, T"; with only city C it is just "C".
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

        // The row and diamond2 are hidden only when both texts fail the check, matching the case
        // where both views were hidden above.
        if(!TextUtils.safeNullCheck(locationName) && !TextUtils.safeNullCheck(address)){
            eventLocationRow.setVisibility(View.GONE);
            diamond2.setVisibility(View.GONE);
        } else {
            eventLocationRow.setVisibility(View.VISIBLE);
            diamond2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getCustomImageEffect() {
        // Fixed effect key for this design, the same for every instance.
        return "effect_cross_process";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
