/*
 * Builds a flyer view that inflates its own layout, binds the shared event views plus a location
 * row, and applies two asset typefaces. It overrides date formatting to spread the start and end
 * over two lines. It also overrides location formatting: a lowercased place name goes on one line,
 * and an address built from the venue's street, city and state goes on the other. The address
 * appends a separator after each of street and city, then trims a trailing one. The whole location
 * row hides when neither line has text.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign10014Stella extends FlyerBase {
	public static final int DESIGN_NUMBER = 10014;

	/**
	 * Holds both location lines; formatLocation shows or hides it as a unit.
	 */
	private View eventLocationRow;

	public FlyerDesign10014Stella(Context context) {
		super(context);
		init();
	}

	public FlyerDesign10014Stella(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FlyerDesign10014Stella(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Attaching to this view is what lets the findViewById calls below resolve; they must
		// follow this call.
		inflater.inflate(R.layout.flyer_design_10014_stella, this, true);

		fullscreenContent = findViewById(R.id.content);
		eventName = findViewById(R.id.event_name);
		eventLocation1 = findViewById(R.id.event_location_1);
		eventLocation2 = findViewById(R.id.event_location_2);
		eventDate1 = findViewById(R.id.event_date_1);
		eventDate2 = findViewById(R.id.event_date_2);
		backgroundImage = findViewById(R.id.flyer_background);
		customImageOverlay = findViewById(R.id.custom_image_overlay);
		eventLocationRow = findViewById(R.id.event_location_row);

		if (getContext() == null)
			return;

		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/HalisR-Bold.otf");
		eventName.setTypeface(tf);

		tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/HalisR-Medium.otf");
		eventDate1.setTypeface(tf);
		eventDate2.setTypeface(tf);
		eventLocation1.setTypeface(tf);
		eventLocation2.setTypeface(tf);
	}

	@Override
	protected void formatDate() {
		// Returns early when the event or either date view is missing, leaving the views as they
		// were.
		if (event == null || eventDate1 == null || eventDate2 == null)
			return;

		String dateText1;
		String dateText2;

		SimpleDateFormat sdf1 = new SimpleDateFormat("ccc, MMMM d", Locale.US); // Fri, November 20
		// Locale.US keeps English day and month names and AM/PM whatever the device locale is.
		SimpleDateFormat sdf2 = new SimpleDateFormat("h:mma", Locale.US); // 11:00AM

		/**
		 * Same day:
		 * Fri, November 20
		 * 11:00AM - 2:00PM
		 *
		 * Multi-day:
		 * Fri, November 20, 11:00AM -
		 * Sat, November 21, 2:00PM
		 */

		if (event.getStartsAt() != null) {
			eventDate1.setVisibility(View.VISIBLE);

			// if no endsAt, show startsAt, otherwise, show all info
			if (event.getEndsAt() == null) {
				// With no end, the start date and time share the first line and the second line
				// hides.
				dateText1 = sdf1.format(event.getStartsAt()) + ", " + sdf2.format(event.getStartsAt());
				eventDate1.setText(dateText1);
				eventDate2.setVisibility(View.GONE);

			} else {
				if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
					dateText1 = sdf1.format(event.getStartsAt());
					// Both times come from sdf2, so a same-day event shows no date on the second
					// line.
					dateText2 = sdf2.format(event.getStartsAt()) + " - " + sdf2.format(event.getEndsAt());
				} else {
					dateText1 = sdf1.format(event.getStartsAt()) + ", " + sdf2.format(event.getStartsAt()) + " -";
					dateText2 = sdf1.format(event.getEndsAt()) + ", " + sdf2.format(event.getEndsAt());
				}

				eventDate1.setText(dateText1);
				eventDate2.setText(dateText2);
				eventDate2.setVisibility(View.VISIBLE);
			}

		} else {
			// Without a start both lines hide, even when an end is set.
			eventDate1.setVisibility(View.GONE);
			eventDate2.setVisibility(View.GONE);
		}
	}

	@Override
	protected void formatLocation() {
		// Returns without touching any location view, the row included, when the event or a line
		// is missing.
		if (event == null || eventLocation1 == null || eventLocation2 == null)
			return;

		String locationName = event.getLocationDisplayName();
		StringBuilder venueAddress = new StringBuilder();
		Location venue = event.getVenue();
		if (venue != null) {
			if (TextUtils.safeNullCheck(venue.getStreet())) {
				// Street and city are lowercased and each is followed by ", " so the next part can
				// be appended directly.
				venueAddress.append(venue.getStreet().toLowerCase());
				venueAddress.append(", ");
			}
			if (TextUtils.safeNullCheck(venue.getCity())) {
				venueAddress.append(venue.getCity().toLowerCase());
				venueAddress.append(", ");
			}
			if (TextUtils.safeNullCheck(venue.getState())) {
				// The state keeps its case and adds no separator, so nothing needs trimming in
				// this branch.
				venueAddress.append(venue.getState());
			} else if (venueAddress.length() > 0) {
				// With no state the text ends in ", ", which is cut off; the length check skips
				// this when nothing was added. Example: a street and city alone build "street,
				// city, " and end as "street, city".
				venueAddress.setLength(venueAddress.length() - 2);
			}
		}

		String address = venueAddress.toString();

		if (TextUtils.safeNullCheck(locationName)) {
			// The place name is lowercased for display, matching the street and city.
			eventLocation1.setText(locationName.toLowerCase());
			eventLocation1.setVisibility(View.VISIBLE);
		} else {
			eventLocation1.setVisibility(View.GONE);
		}

		if (TextUtils.safeNullCheck(address)) {
			eventLocation2.setText(address);
			eventLocation2.setVisibility(View.VISIBLE);
		} else {
			eventLocation2.setVisibility(View.GONE);
		}

		// if neither name or address has value
		if (!TextUtils.safeNullCheck(locationName) && !TextUtils.safeNullCheck(address)) {
			// The row hides only when both the name and the built address fail the check; if
			// either is present it is made visible again.
			eventLocationRow.setVisibility(View.GONE);
		} else {
			eventLocationRow.setVisibility(VISIBLE);
		}
	}

	@Override
	public String getCustomImageEffect() {
		// Fixed effect key for a custom image in this design.
		return "effect_chrome";
	}

	@Override
	public int getDesignNumber() {
		return DESIGN_NUMBER;
	}
}
