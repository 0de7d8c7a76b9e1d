/*
 * Inflates the burst flyer layout, binds its views and applies asset fonts from the constructors,
 * then overrides two formatting hooks. formatEventName breaks a two- or three-word event name
 * across lines and keeps very short words paired on one line. Names of any other length are left
 * as given. formatDate writes upper-cased date text with a day suffix, plus times from
 * DateUtils.formatTime. It chooses among no-end, same-day and multi-day layouts and toggles
 * eventDate1 and the end group to match.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign53Burst2 extends FlyerBase {

    public static final int DESIGN_NUMBER = 53;

    /**
     * End value: the end time alone for a same-day event, otherwise the full end date and time.
     */
    private AutoTextView eventDate3;
    private View         eventDateEnd;

    public FlyerDesign53Burst2(Context context) {
        super(context);
        init();
    }

    public FlyerDesign53Burst2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign53Burst2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_transfer";
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_53_burst2, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        // Kept only as a local, because this method sets its typeface and nothing else here uses
        // it.
        AutoTextView eventDateTill = findViewById(R.id.event_date_till);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        eventDateEnd = findViewById(R.id.event_date_end);

        if(getContext() != null) {
            Typeface titleFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Bushcraft-Distress.otf");
            eventName.setTypeface(titleFont);

            Typeface bodyFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Oswald-Light.ttf");
            eventDate1.setTypeface(bodyFont);
            eventDate2.setTypeface(bodyFont);
            eventDate3.setTypeface(bodyFont);
            eventDateTill.setTypeface(bodyFont);
            eventLocation1.setTypeface(bodyFont);
            eventLocation2.setTypeface(bodyFont);
        }
    }

    @Override protected void formatEventName(){
        // Runs only when there is an event, a name that TextUtils.safeNullCheck accepts and a
        // bound eventName. Otherwise the view keeps its current text.
        if(event != null && TextUtils.safeNullCheck(event.getName()) && eventName != null) {
            // With one word, or four or more, this untrimmed original is what gets set.
            String finalName = event.getName();
            // Splits on single spaces after trimming, so a double space inside the name yields an
            // empty token that still counts as a word.
            String[] oneLineSplit = finalName.trim().split(" ");
            int wordCount = oneLineSplit.length;
            // Two words go on two lines. For example, "DJ Night" becomes "DJ" over "Night".
            if (wordCount == 2) {
                finalName = oneLineSplit[0] + "\n" + oneLineSplit[1];
            } else if (wordCount == 3) {
                String word1 = oneLineSplit[0];
                String word2 = oneLineSplit[1];
                String word3 = oneLineSplit[2];

                // Words shorter than three characters stay paired with a neighbour. "Party At My"
                // gives "Party" over "At My", and "At My Place" gives "At My" over "Place". When
                // both pairs are short, this first test wins. Otherwise each word gets its own
                // line.
                if(word2.length() < 3 && word3.length() < 3){
                    finalName = word1 + "\n" + word2 + " " + word3;
                } else if(word1.length() < 3 && word2.length() < 3){
                    finalName = word1 + " " + word2 + "\n" + word3;
                } else{
                    finalName = word1 + "\n" + word2 + "\n" + word3;
                }
            }

            eventName.setText(finalName);
        }
    }

    @Override protected void formatDate(){
        // Returns without any change unless an event is set and both eventDate1 and eventDate2 are
        // bound.
        if(event != null && eventDate1 != null && eventDate2 != null) {
           // The output of this pattern is upper-cased, and the suffix from
           // DateUtils.getDayOfMonthSuffix follows the day number, which "d" writes without
           // padding. Times come from DateUtils.formatTime, not from a pattern here.
           SimpleDateFormat sdfMonth = new SimpleDateFormat("ccc MMM d", Locale.US);

            if (event.getStartsAt() != null) {
                eventDate1.setVisibility(View.VISIBLE);
                // No end: the date and start time share eventDate1, separated by a comma, and the
                // end group is removed. eventDate2 keeps whatever visibility it had.
                if (event.getEndsAt() == null) {
                    eventDate1.setText(sdfMonth.format(event.getStartsAt()).toUpperCase() + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + ", " +
                            DateUtils.formatTime(event.getStartsAt()));
                    eventDateEnd.setVisibility(View.GONE);
                } else if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    eventDate1.setText(sdfMonth.format(event.getStartsAt()).toUpperCase() + DateUtils.getDayOfMonthSuffix(event.getStartsAt()));
                    eventDate2.setText(DateUtils.formatTime(event.getStartsAt()));
                    eventDate2.setVisibility(View.VISIBLE);
                    eventDate3.setText(DateUtils.formatTime(event.getEndsAt()));
                    eventDateEnd.setVisibility(View.VISIBLE);
                } else {
                    eventDate1.setText(sdfMonth.format(event.getStartsAt()).toUpperCase() + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + ", " +
                            DateUtils.formatTime(event.getStartsAt()));
                    eventDate2.setVisibility(View.GONE);
                    eventDate3.setText(sdfMonth.format(event.getEndsAt()).toUpperCase() + DateUtils.getDayOfMonthSuffix(event.getEndsAt()) + ", " +
                            DateUtils.formatTime(event.getEndsAt()));
                    eventDateEnd.setVisibility(View.VISIBLE);
                }
            } else {
                // No start: the date line and the end group are removed. eventDate2 is left as it
                // was.
                eventDate1.setVisibility(View.GONE);
                eventDateEnd.setVisibility(View.GONE);
            }
        }
    }

}
