/*
 * Builds flyer design 60 with one asset font for all text, except an italic face on the till
 * connector. The name is spread over up to four stacked name views. The date uses eventDate1 to
 * eventDate4 and till in three arrangements, chosen by whether an end time exists and whether it
 * falls on the start day. The two location lines are filled independently. Every branch of each
 * override sets text and visibility for all views it owns, so the result never depends on which
 * arrangement was shown before.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign60LeftStrip extends FlyerBase {

    public static final int DESIGN_NUMBER = 60;

    /**
     * Name lines two to four, filled from the array returned by TextUtils.splitOnLines.
     */
    private AutoTextView eventName2;
    private AutoTextView eventName3;
    private AutoTextView eventName4;
    /**
     * Start and end times, used only in the same-day arrangement.
     */
    private TextView eventDate3;
    private TextView eventDate4;
    /**
     * Connector text between start and end, with its own italic font.
     */
    private TextView till;

    public FlyerDesign60LeftStrip(Context context) {
        // Each constructor calls init after super, so code and XML creation both inflate the
        // layout and bind the fields.
        super(context);
        init();
    }

    public FlyerDesign60LeftStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign60LeftStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated views its children, so the findViewById calls
        // below resolve them.
        inflater.inflate(R.layout.flyer_design_60_left_strip, this, true);

        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventName2 = findViewById(R.id.event_name_2);
        eventName3 = findViewById(R.id.event_name_3);
        eventName4 = findViewById(R.id.event_name_4);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        eventDate4 = findViewById(R.id.event_date_4);
        till = findViewById(R.id.till);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);

        if (getContext() != null) {
            // One Typeface instance is shared by all four name lines, all four date views and both
            // location lines.
            Typeface type = Typeface.createFromAsset(getContext().getAssets(), "fonts/BaskervaldADFStd.otf");
            eventName.setTypeface(type);
            eventName2.setTypeface(type);
            eventName3.setTypeface(type);
            eventName4.setTypeface(type);
            eventDate1.setTypeface(type);
            eventDate2.setTypeface(type);
            eventDate3.setTypeface(type);
            eventDate4.setTypeface(type);
            eventLocation1.setTypeface(type);
            eventLocation2.setTypeface(type);

            // Only till gets the italic face.
            type = Typeface.createFromAsset(getContext().getAssets(), "fonts/BaskervaldADFStd-Italic.otf");
            till.setTypeface(type);
        }
    }

    @Override
    protected void formatEventName() {
        if (event != null && eventName != null && eventName2 != null
                && eventName3 != null && eventName4 != null) {
            // split to 4 lines
            String[] splitNameList = TextUtils.splitOnLines(event.getName(), 4);
            if (splitNameList != null) {
                // Example: a two-entry array shows eventName and eventName2 and hides the other
                // two with GONE; an empty array hides all four.
                if (splitNameList.length > 0) {
                    eventName.setText(splitNameList[0]);
                    eventName.setVisibility(View.VISIBLE);
                } else {
                    eventName.setVisibility(GONE);
                }
                if (splitNameList.length > 1) {
                    eventName2.setText(splitNameList[1]);
                    eventName2.setVisibility(View.VISIBLE);
                } else {
                    eventName2.setVisibility(GONE);
                }
                if (splitNameList.length > 2) {
                    eventName3.setText(splitNameList[2]);
                    eventName3.setVisibility(View.VISIBLE);
                } else {
                    eventName3.setVisibility(GONE);
                }
                if (splitNameList.length > 3) {
                    eventName4.setText(splitNameList[3]);
                    eventName4.setVisibility(View.VISIBLE);
                } else {
                    eventName4.setVisibility(GONE);
                }
            } else {
                // A null array hides all four lines, as an empty one does.
                eventName.setVisibility(GONE);
                eventName2.setVisibility(GONE);
                eventName3.setVisibility(GONE);
                eventName4.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // date format
            SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMMM d", Locale.US);
            String dateText1;
            String dateText2;
            if (event.getStartsAt() != null) {
                // set till text
                String tillText = " " + getContext().getString(R.string.till) + " ";
                till.setText(tillText);

                // format date
                if (event.getEndsAt() == null) {
                    // date in the first view, time in the second
                    dateText1 = monthDayFormat.format(event.getStartsAt())
                            + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                    eventDate1.setText(dateText1);
                    // formatTime is called with false, true in every branch, so all times in this
                    // design share one style.
                    eventDate2.setText(DateUtils.formatTime(event.getStartsAt(), false, true));
                    // set visibilities
                    eventDate1.setVisibility(View.VISIBLE);
                    eventDate2.setVisibility(View.VISIBLE);
                    eventDate3.setVisibility(GONE);
                    eventDate4.setVisibility(GONE);
                    // With no end there is nothing to connect, so till is hidden along with
                    // eventDate3 and eventDate4.
                    till.setVisibility(GONE);
                } else {
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        // same day: date once, start and end times around "till"
                        dateText1 = monthDayFormat.format(event.getStartsAt())
                                + DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                        eventDate1.setText(dateText1);
                        eventDate3.setText(DateUtils.formatTime(event.getStartsAt(), false, true));
                        eventDate4.setText(DateUtils.formatTime(event.getEndsAt(), false, true));
                        // set visibilities
                        eventDate1.setVisibility(View.VISIBLE);
                        // eventDate2 must be hidden here, since this branch does not rewrite it
                        // and it could still hold text from another arrangement.
                        eventDate2.setVisibility(GONE);
                        eventDate3.setVisibility(View.VISIBLE);
                        eventDate4.setVisibility(View.VISIBLE);
                        // In this branch till sits between eventDate3 and eventDate4, joining the
                        // two times.
                        till.setVisibility(View.VISIBLE);
                    } else {
                        // different day: date and time on two lines for start and end
                        dateText1 = monthDayFormat.format(event.getStartsAt())
                                + DateUtils.getDayOfMonthSuffix(event.getStartsAt()) +
                                "\n" + DateUtils.formatTime(event.getStartsAt(), false, true);
                        // dateText2 is assigned only here because only this branch uses it; the
                        // newline puts each time under its date within one view.
                        dateText2 = monthDayFormat.format(event.getEndsAt())
                                + DateUtils.getDayOfMonthSuffix(event.getEndsAt()) +
                                "\n" + DateUtils.formatTime(event.getEndsAt(), false, true);
                        eventDate1.setText(dateText1);
                        eventDate2.setText(dateText2);
                        // set visibilities
                        eventDate1.setVisibility(View.VISIBLE);
                        eventDate2.setVisibility(View.VISIBLE);
                        // eventDate3 and eventDate4 are hidden for the same reason eventDate2 is
                        // in the same-day case: their old text is not rewritten here.
                        eventDate3.setVisibility(GONE);
                        eventDate4.setVisibility(GONE);
                        // till is shown again to join the start and end views.
                        till.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Without a start time every date view and till are hidden, regardless of any end
                // time.
                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
                eventDate3.setVisibility(GONE);
                eventDate4.setVisibility(GONE);
                till.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            // get data
            String locationName = event.getLocationDisplayName();
            String formattedAddress = event.getFormattedAddress();

            // set location
            if (TextUtils.safeNullCheck(locationName)) {
                eventLocation1.setText(locationName);
                eventLocation1.setVisibility(View.VISIBLE);
            } else {
                // A hidden line is also cleared, so no earlier text stays in it.
                eventLocation1.setText(null);
                eventLocation1.setVisibility(View.GONE);
            }
            if (TextUtils.safeNullCheck(formattedAddress)) {
                // Unlike design 59, the address here is written without padding spaces.
                eventLocation2.setText(formattedAddress);
                eventLocation2.setVisibility(View.VISIBLE);
            } else {
                eventLocation2.setText(null);
                eventLocation2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_grayscale";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
