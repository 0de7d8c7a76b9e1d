/*
 * Builds the flyer view for design 10032. init inflates this design's layout into the view itself,
 * binds the views FlyerBase declares plus a location row, and sets asset fonts on the text views.
 * formatDate and formatLocation then fill those views from the inherited event. They turn the
 * start and end times and the venue into up to two lines each, and hide any line that ends up
 * empty. Each constructor calls init right after super, so the views are bound before anything
 * formats them.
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

public class FlyerDesign10032Stella extends FlyerBase {

	public static final int DESIGN_NUMBER = 10032;

	/**
	 * Wraps both location lines; formatLocation uses it without a null check, so the layout must
	 * contain event_location_row.
	 */
	private View eventLocationRow;

	public FlyerDesign10032Stella(Context context) {
		super(context);
		init();
	}

	public FlyerDesign10032Stella(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FlyerDesign10032Stella(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context
			.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's views become children of this view and the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.flyer_design_10032_stella, this, true);

		fullscreenContent = findViewById(R.id.content);
		eventName = findViewById(R.id.event_name);
		eventLocation1 = findViewById(R.id.event_location_1);
		eventLocation2 = findViewById(R.id.event_location_2);
		eventDate1 = findViewById(R.id.event_date_1);
		eventDate2 = findViewById(R.id.event_date_2);
		backgroundImage = findViewById(R.id.flyer_background);
		customImageOverlay = findViewById(R.id.custom_image_overlay);

		eventLocationRow = findViewById(R.id.event_location_row);

		if (getContext() != null) {
			Typeface tf1 = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/HalisR-Book.otf");
			eventName.setTypeface(tf1);

			// The Book weight goes only on the name; this Light weight is shared by both date
			// lines and both location lines.
			Typeface tf2 = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/HalisR-Light.otf");
			eventDate1.setTypeface(tf2);
			eventDate2.setTypeface(tf2);

			eventLocation1.setTypeface(tf2);
			eventLocation2.setTypeface(tf2);

		}
	}

	/**
	 * Picks one or two date lines. For a start at 7:30 PM and an end at 11 PM the same day, line
	 * one is weekday, full month and day plus the DateUtils suffix, and line two is "7:30PM -
	 * 11:00PM".
	 */
	protected void formatDate() {

		if (event != null && eventDate1 != null && eventDate2 != null) {
			SimpleDateFormat sdf1 = new SimpleDateFormat("cccc, MMMM d", Locale.US);
			SimpleDateFormat sdf2 = new SimpleDateFormat("h:mma", Locale.US);

			if (event.getStartsAt() != null) {
				eventDate1.setVisibility(View.VISIBLE);
				// With no end time, the start date and time share line one and line two is hidden.
				if (event.getEndsAt() == null) {
					eventDate1.setText(sdf1.format(event.getStartsAt()) +
						DateUtils.getDayOfMonthSuffix(event.getStartsAt()) + " " + sdf2.format
						(event.getStartsAt()));
					eventDate2.setVisibility(View.GONE);

				} else {
					String date1 = "";
					String date2 = "";

					if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
						date1 = sdf1.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix
							(event.getStartsAt());
						date2 = sdf2.format(event.getStartsAt()) + " - " + sdf2.format(event
							.getEndsAt());

					} else {
						// When the end falls on another day, line one ends with the localized
						// "till" string and line two repeats the full date pattern for the end.
						date1 = sdf1.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix
							(event.getStartsAt()) + " " + sdf2.format(event.getStartsAt()) + " " +
							getContext().getString(R.string.till);
						date2 = sdf1.format(event.getEndsAt()) + DateUtils.getDayOfMonthSuffix
							(event.getEndsAt()) + " " + sdf2.format(event.getEndsAt());
					}

					eventDate1.setText(date1);
					eventDate2.setText(date2);
					eventDate2.setVisibility(View.VISIBLE);
				}

			} else {
				eventDate1.setVisibility(View.GONE);
				eventDate2.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Line one is the lowercase location display name. Line two joins the venue's street, city and
	 * state with ", ", lowercasing street and city but leaving the state as given.
	 */
	protected void formatLocation() {

		if (event != null && eventLocation1 != null && eventLocation2 != null) {

			String loc = event.getLocationDisplayName();
			StringBuilder address = new StringBuilder();
			Location l = event.getVenue();
			if (l != null) {

				if (TextUtils.safeNullCheck(l.getStreet())) {
					address.append(l.getStreet().toLowerCase());
					address.append(", ");
				}

				if (TextUtils.safeNullCheck(l.getCity())) {
					address.append(l.getCity().toLowerCase());
					address.append(", ");
				}

				// Street and city each leave a trailing ", ". A state closes the string; otherwise
				// the last two characters are cut, so street and city alone give "street, city, "
				// trimmed to "street, city". With no parts the length stays 0 and nothing is cut.
				if (TextUtils.safeNullCheck(l.getState())) {
					address.append(l.getState());
				} else if (address.length() > 0) {
					address.setLength(address.length() - 2);
				}

			}

			String streetName = address.toString();

			if (TextUtils.safeNullCheck(loc)) {
				eventLocation1.setText(loc.toLowerCase());
				eventLocation1.setVisibility(View.VISIBLE);
			} else {
				eventLocation1.setVisibility(View.GONE);
			}

			if (TextUtils.safeNullCheck(streetName)) {
				eventLocation2.setText(streetName);
				eventLocation2.setVisibility(View.VISIBLE);
			} else {
				eventLocation2.setVisibility(View.GONE);
			}

			// The row is hidden only when both lines are empty, so a single line still shows.
			if ((!TextUtils.safeNullCheck(streetName)) && (!TextUtils.safeNullCheck(loc))) {
				eventLocationRow.setVisibility(View.GONE);
			} else {
				eventLocationRow.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public int getDesignNumber() {
		return DESIGN_NUMBER;
	}

	@Override
	public String getCustomImageEffect() {
		// This design's image effect key, returned as a fixed string.
		return "effect_chrome";
	}
}
