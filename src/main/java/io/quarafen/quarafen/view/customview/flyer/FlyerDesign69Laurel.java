/*
 * Laurel flyer view that inflates its layout and binds the shared FlyerBase fields, a second date
 * line, a till label and the rows that wrap the date and location blocks. It then sets a script
 * face on the name and till label and a serif face on the date and location lines.
 * formatEventName, formatDate and formatLocation read the inherited event and fill the bound
 * views. When a block has nothing to show, they hide the whole row instead of leaving an empty
 * container visible. eventDate1 is assigned here but not declared, so it is inherited from
 * FlyerBase, unlike the private second date and till fields.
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

// This is the Laurel flyer design
public class FlyerDesign69Laurel extends FlyerBase {
    public static final int DESIGN_NUMBER = 69;
    private TextView eventDate2;
    private TextView tillView;
    /**
     * These are the containers around the date and location blocks. formatDate and formatLocation
     * switch their visibility on top of the inner lines.
     */
    private View eventDateRow;
    private View eventLocationRow;

    public FlyerDesign69Laurel(Context context) {
        super(context);
        init();
    }

    public FlyerDesign69Laurel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign69Laurel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes v the flyer itself, and the inflated views become its children.
        View v = inflater.inflate(R.layout.flyer_design_69_laurel, this, true);
        fullscreenContent = v.findViewById(R.id.content);
        eventName = v.findViewById(R.id.event_name);
        eventDate1 = v.findViewById(R.id.event_date_1);
        eventDate2 = v.findViewById(R.id.event_date_2);
        eventLocation1 = v.findViewById(R.id.event_location_1);
        eventLocation2 = v.findViewById(R.id.event_location_2);
        backgroundImage = v.findViewById(R.id.flyer_background);
        customImageOverlay = v.findViewById(R.id.custom_image_overlay);
        eventDateRow = v.findViewById(R.id.block_date);
        eventLocationRow = v.findViewById(R.id.block_location);
        tillView = v.findViewById(R.id.till);


        // Here tillView shares the script face with the event name, while the dates and locations
        // use the serif face.
        if (getContext() != null) {
            Typeface face = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Playlist Script.otf");
            eventName.setTypeface(face);
            tillView.setTypeface(face);

            face = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/LibreBaskerville-Bold.otf");
            eventDate1.setTypeface(face);
            eventDate2.setTypeface(face);
            eventLocation1.setTypeface(face);
            eventLocation2.setTypeface(face);
        }
    }

    @Override
    protected void formatEventName() {
        // Same two-word rule as the other designs. Exactly two words of at least two characters go
        // on separate lines. Anything else, including a name with repeated spaces that split turns
        // into empty words, stays as typed.
        if (event != null && event.getName() != null && eventName != null) {
            String[] words = event.getName().split(" ");
            if (words.length == 2 && words[0].length() > 1 && words[1].length() > 1) {
                eventName.setText(words[0] + "\n" + words[1]);
            }
            else {
                eventName.setText(event.getName());
            }
        }
    }

    @Override
    protected void formatDate() {
        if (event != null && eventDate1 != null && eventDate2 != null) {
            // dateFormatDate prints short weekday, short month and day. dateFormatWithTime prints
            // only short month and day. Every time of day shown here comes from
            // DateUtils.formatTime and is appended after a comma.
            SimpleDateFormat dateFormatDate = new SimpleDateFormat("ccc, MMM d", Locale.US);
            SimpleDateFormat dateFormatWithTime = new SimpleDateFormat("MMM d", Locale.US);
            if (event.getStartsAt() != null) {
                // Setting the row VISIBLE restores it if an earlier call hid it for a missing
                // start.
                eventDateRow.setVisibility(View.VISIBLE);
                // With no end, the start line gets weekday, month, day and the formatted start
                // time. The till label and second line are hidden.
                if (event.getEndsAt() == null) {
                    String startTimeStr = dateFormatDate.format(event.getStartsAt()) + ", " + DateUtils.formatTime(event.getStartsAt(), false, true);
                    eventDate1.setText(startTimeStr);
                    eventDate2.setVisibility(View.GONE);
                    tillView.setVisibility(View.GONE);
                }
                else {
                    // The till word is padded with a space on each side to separate it from the
                    // text around it.
                    String tillStr = " " + getContext().getString(R.string.till) + " ";
                    tillView.setVisibility(View.VISIBLE);
                    tillView.setText(tillStr);
                    eventDate2.setVisibility(VISIBLE);
                    if(DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                        // Same day: the end shows only the time
                        String startTimeStr = dateFormatDate.format(event.getStartsAt()) + ", " + DateUtils.formatTime(event.getStartsAt(), false, true);
                        // The end line carries only the formatted time, so no date appears twice.
                        String endTimeStr = DateUtils.formatTime(event.getEndsAt(), false, true);
                        eventDate1.setText(startTimeStr);
                        eventDate2.setText(endTimeStr);
                    }
                    else {
                        String startTimeStr = dateFormatDate.format(event.getStartsAt()) + ", " + DateUtils.formatTime(event.getStartsAt(), false, true);
                        // On different days the end line drops the weekday but keeps month, day
                        // and time, while the start line keeps its weekday.
                        String endTimeStr = dateFormatWithTime.format(event.getEndsAt()) + ", " + DateUtils.formatTime(event.getEndsAt(), false, true);
                        eventDate1.setText(startTimeStr);
                        eventDate2.setText(endTimeStr);
                    }

                }
            }
            else {
                //When no date, set whole row GONE
                eventDateRow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void formatLocation() {
        if (event != null && eventLocation1 != null && eventLocation2 != null) {
            String disp = event.getLocationDisplayName();

            // The address is built the same way as in the other designs: the street and a newline,
            // then city and state joined by ", " only when both pass the check. Street S with
            // state T alone gives S, newline, T.
            StringBuilder addr = new StringBuilder();
            Location venue = event.getVenue();
            if (venue != null) {
                if (TextUtils.safeNullCheck(venue.getStreet())) {
                    addr.append(venue.getStreet());
                    addr.append("\n");
                }
                if (TextUtils.safeNullCheck(venue.getCity())) {
                    addr.append(venue.getCity());
                    if (TextUtils.safeNullCheck(venue.getState())) {
                        addr.append(", ");
                    }
                }
                if (TextUtils.safeNullCheck(venue.getState())) {
                    addr.append(venue.getState());
                }
            }

            // Each line is shown or hidden on its own, before the row visibility is decided from
            // both.
            String addrStr = addr.toString();
            if (TextUtils.safeNullCheck(disp)) {
                eventLocation1.setText(disp);
                eventLocation1.setVisibility(VISIBLE);
            }
            else {
                eventLocation1.setVisibility(View.GONE);
            }
            if (TextUtils.safeNullCheck(addrStr)) {
                eventLocation2.setText(addrStr);
                eventLocation2.setVisibility(VISIBLE);
            }
            else {
                eventLocation2.setVisibility(View.GONE);
            }
            // The row is hidden only when both lines are empty. When either line has text, the
            // row is shown.
            if (!TextUtils.safeNullCheck(disp) && !TextUtils.safeNullCheck(addrStr)) {
                //When no location, set row GONE
                eventLocationRow.setVisibility(View.GONE);
            } else {
                // Restores the row when at least one of the two lines has text, after an earlier
                // call may have hidden it.
                eventLocationRow.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }

    @Override
    public String getCustomImageEffect() {
        // Fixed effect key returned for this design.
        return "effect_none";
    }
}
