/*
 * Renders flyer design 71 from the shared event field. init inflates this design's layout into the
 * view, looks up inherited and local views, and gives the name, the six date views and both
 * location lines one asset font. formatEventName may break a two-word name over two lines.
 * formatDate picks one of three date layouts from whether an end time exists and whether it falls
 * on the start's day. formatLocation fills a name line and an address line built from the venue,
 * and toggles a divider and an empty-state footer. init must run first, because the formatting
 * methods dereference the views it looks up.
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

public class FlyerDesign71Classy2 extends FlyerBase {
    public static final int DESIGN_NUMBER = 71;
    /**
     * formatDate fills views 3 to 6 with the start time, end day, end month and end time, in that
     * order.
     */
    private TextView eventDate3;
    private TextView eventDate4;
    private TextView eventDate5;
    private TextView eventDate6;
    /**
     * Divider image shown and hidden together with the date row.
     */
    private ImageView dateLine;
    private View eventDateRow;
    /**
     * Divider image shown and hidden together with the location block.
     */
    private ImageView locationLine;
    /**
     * formatLocation shows this whenever the display name or the address fails the text check, and
     * hides it otherwise.
     */
    private View locationEmptyFooter;
    private View eventLocationRow;
    /**
     * Separator between the start and end values; it is hidden when the event has no end time.
     */
    private TextView tillView;

    public FlyerDesign71Classy2(Context context) {
        super(context);
        // Every constructor ends in init, so the layout and view references exist whichever
        // constructor the framework uses.
        init();
    }

    public FlyerDesign71Classy2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign71Classy2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated views as children of this flyer, so the findViewById
        // calls below can find them; run before this line, each lookup would return null.
        inflater.inflate(R.layout.flyer_design_71_classy2, this, true);

        // fullscreenContent, eventName, eventDate1 and similar fields are assigned here but not
        // declared in this class, so they are inherited.
        fullscreenContent = findViewById(R.id.content);
        eventName = findViewById(R.id.event_name);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);
        eventDate4 = findViewById(R.id.event_date_4);
        eventDate5 = findViewById(R.id.event_date_5);
        eventDate6 = findViewById(R.id.event_date_6);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        eventDateRow = findViewById(R.id.block_date);
        eventLocationRow = findViewById(R.id.block_location);
        locationEmptyFooter = findViewById(R.id.location_empty_footer);
        tillView = findViewById(R.id.till);
        dateLine = findViewById(R.id.date_line);
        locationLine = findViewById(R.id.location_line);

        // Typeface.createFromAsset throws if the asset cannot be opened, so the path must match a
        // bundled font file exactly.
        if(getContext() != null) {
            Typeface namedFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/BaskervaldADFStd.otf");
            eventName.setTypeface(namedFont);
            eventDate1.setTypeface(namedFont);
            eventDate2.setTypeface(namedFont);
            eventDate3.setTypeface(namedFont);
            eventDate4.setTypeface(namedFont);
            eventDate5.setTypeface(namedFont);
            eventDate6.setTypeface(namedFont);
            eventLocation1.setTypeface(namedFont);
            eventLocation2.setTypeface(namedFont);
        }
    }

    /**
     * 'Summer Party' becomes 'Summer' and 'Party' on two lines. 'A Party' stays as is because its
     * first word has one character. 'Big Summer Party' stays as is with three tokens, and so does
     * 'Summer  Party', whose double space gives an empty middle token.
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
     * With no end time, views 1 to 3 show the start day, month and time. An end on the same day
     * adds the separator and the end time in view 6. An end on another day also fills the end day
     * and month in views 4 and 5. Each branch sets the visibility of the separator and of views 4
     * to 6 itself, so nothing shown by an earlier call leaks through.
     */
    @Override
    protected void formatDate() {
        if(event != null && eventDate1 != null && eventDate2 != null) {
            // 'd' prints the day without padding and 'MMM' the short US-English month, so the 5th
            // of March gives '5' and 'Mar'.
            SimpleDateFormat dayDateFormat = new SimpleDateFormat("d", Locale.US);
            SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMM", Locale.US);
            if(event.getStartsAt() != null) {
                eventDateRow.setVisibility(VISIBLE);
                dateLine.setVisibility(VISIBLE);
                if (event.getEndsAt() == null) {
                    String day = dayDateFormat.format(event.getStartsAt());
                    String month = monthDateFormat.format(event.getStartsAt());
                    String time = DateUtils.formatTime(event.getStartsAt());
                    eventDate1.setText(day);
                    eventDate2.setText(month);
                    eventDate3.setText(time);
                    tillView.setVisibility(GONE);
                    eventDate4.setVisibility(GONE);
                    eventDate5.setVisibility(GONE);
                    eventDate6.setVisibility(GONE);
                } else {
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        String startDay = dayDateFormat.format(event.getStartsAt());
                        String startMonth = monthDateFormat.format(event.getStartsAt());
                        String startTime = DateUtils.formatTime(event.getStartsAt());
                        String endTime = DateUtils.formatTime(event.getEndsAt());

                        eventDate1.setText(startDay);
                        eventDate2.setText(startMonth);
                        eventDate3.setText(startTime);
                        eventDate6.setText(endTime);
                        tillView.setVisibility(VISIBLE);
                        // These are hidden, not cleared, so text left from an earlier multi-day
                        // event stays in them unseen.
                        eventDate4.setVisibility(GONE);
                        eventDate5.setVisibility(GONE);
                        eventDate6.setVisibility(VISIBLE);
                    } else {
                        String startDay = dayDateFormat.format(event.getStartsAt());
                        String startMonth = monthDateFormat.format(event.getStartsAt());
                        String startTime = DateUtils.formatTime(event.getStartsAt());
                        String endDay = dayDateFormat.format(event.getEndsAt());
                        String endMonth = monthDateFormat.format(event.getEndsAt());
                        String endTime = DateUtils.formatTime(event.getEndsAt());

                        eventDate1.setText(startDay);
                        eventDate2.setText(startMonth);
                        eventDate3.setText(startTime);
                        eventDate4.setText(endDay);
                        eventDate5.setText(endMonth);
                        eventDate6.setText(endTime);
                        tillView.setVisibility(VISIBLE);
                        eventDate4.setVisibility(VISIBLE);
                        eventDate5.setVisibility(VISIBLE);
                        eventDate6.setVisibility(VISIBLE);
                    }
                }
            } else {
                // With no start time, the whole date row and its divider are hidden; the date
                // views keep their old text.
                eventDateRow.setVisibility(GONE);
                dateLine.setVisibility(GONE);
            }
        }
    }

    /**
     * The address is the street plus a newline, then the city and state, joined by ', ' only when
     * both pass the check. Street S, city C and state T give 'S\nC, T'; city C alone gives 'C';
     * state T alone gives 'T'; street S alone leaves 'S\n'. The name and the address lines are
     * each hidden on their own when they fail TextUtils.safeNullCheck. The block and its divider
     * are hidden only when both fail.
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
            // The footer is reset before the checks so one shown by an earlier call does not
            // linger; either failing value below turns it back on.
            locationEmptyFooter.setVisibility(GONE);



            if (TextUtils.safeNullCheck(locationName)) {
                eventLocation1.setText(locationName);
                eventLocation1.setVisibility(VISIBLE);
            } else {
                eventLocation1.setVisibility(GONE);
                locationEmptyFooter.setVisibility(VISIBLE);
            }

            if (TextUtils.safeNullCheck(address)) {
                eventLocation2.setText(address);
                eventLocation2.setVisibility(VISIBLE);
            } else {
                eventLocation2.setVisibility(GONE);
                locationEmptyFooter.setVisibility(VISIBLE);
            }

            if (!TextUtils.safeNullCheck(locationName) && !TextUtils.safeNullCheck(address)) {
                eventLocationRow.setVisibility(GONE);
                locationLine.setVisibility(GONE);
            } else {
                eventLocationRow.setVisibility(VISIBLE);
                locationLine.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Design 71 returns the 'effect_instant' key, where designs 72 and 73 return 'effect_none'.
     */
    @Override
    public String getCustomImageEffect() {
        return "effect_instant";
    }

    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
