/*
 * Draws flyer design 11003, inflating flyer_design_11003_keep into itself in each constructor
 * through init. It binds the base class views plus its own divider, "till" label and two date
 * views, then applies the script font to the intro and the engraved font to the rest. From the
 * FlyerBase event, formatEventName may split a two-word name, and formatDate builds the start line
 * with an optional end line. adjustLayoutViews shows the divider only when a time or location
 * exists. getDesignNumber and getCustomImageEffect return fixed values.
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

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign11003Keep extends FlyerBase {

	public static final int DESIGN_NUMBER = 11003;

	private View divider;
	/**
	 * These fields hide any FlyerBase fields with the same names, so formatDate reads the
	 * instances init binds here.
	 */
	private TextView eventDate2;
	private TextView eventDate1;
	private TextView eventDateTill;

	public FlyerDesign11003Keep(Context context) {
		super(context);
		init();
	}

	public FlyerDesign11003Keep(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FlyerDesign11003Keep(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context
			.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.flyer_design_11003_keep, this, true);

		fullscreenContent = findViewById(R.id.content);
		divider = findViewById(R.id.divider);
		eventName = findViewById(R.id.event_name);
		// Kept local because nothing after init touches the intro view.
		TextView intro = findViewById(R.id.intro);
		eventDateTill = findViewById(R.id.event_date_till);
		eventLocation1 = findViewById(R.id.event_location_1);
		eventLocation2 = findViewById(R.id.event_location_2);
		eventDate1 = findViewById(R.id.event_date_1);
		eventDate2 = findViewById(R.id.event_date_2);
		backgroundImage = findViewById(R.id.flyer_background);
		customImageOverlay = findViewById(R.id.custom_image_overlay);

		if (getContext() != null) {
			Typeface tf1 = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/JennaSue.ttf");
			intro.setTypeface(tf1);

			Typeface tf2 = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/EngraversGothic-Bold.otf");
			eventName.setTypeface(tf2);
			eventDate1.setTypeface(tf2);
			eventDate2.setTypeface(tf2);
			eventDateTill.setTypeface(tf2);
			eventLocation1.setTypeface(tf2);
			eventLocation2.setTypeface(tf2);

		}
	}

	@Override
	protected void formatEventName() {
		if (event != null && event.getName() != null && eventName != null) {
			// Two words of two or more letters each, e.g. "Open House", are shown as
			// "Open\nHouse". Any other count of single-space parts, or a one-letter word, leaves
			// the name on one line.
			String[] parts = event.getName().split(" ");
			if (parts.length == 2 && parts[0].length() > 1 && parts[1].length() > 1) {
				eventName.setText(parts[0] + "\n" + parts[1]);
			} else {
				eventName.setText(event.getName());
			}
		}
	}

	@Override
	protected void formatDate() {

		// The date views are used without null checks, so the layout must supply all three. The
		// start line joins abbreviated month and day, the DateUtils suffix, ", " and a time such
		// as "8:00PM".
		if (event != null) {
			SimpleDateFormat sdf1 = new SimpleDateFormat("MMM d", Locale.US);
			SimpleDateFormat sdf2 = new SimpleDateFormat("h:mma", Locale.US);

			if (event.getStartsAt() != null) {

				eventDate1.setText(sdf1.format(event.getStartsAt()) + DateUtils.getDayOfMonthSuffix
					(event.getStartsAt()) + ", " + sdf2.format(event.getStartsAt()));
				eventDate1.setVisibility(View.VISIBLE);

				if (event.getEndsAt() != null) {
					// If start and end share a day, line two holds only the end time; across days
					// it holds the end's full date and time.
					if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
						eventDate2.setText(sdf2.format(event.getEndsAt()));

					} else {
						eventDate2.setText(sdf1.format(event.getEndsAt()) + DateUtils
							.getDayOfMonthSuffix(event.getEndsAt()) + ", " + sdf2.format(event
							.getEndsAt()));
					}

					// Label and end line are toggled together, so the label appears only alongside
					// an end.
					eventDateTill.setVisibility(View.VISIBLE);
					eventDate2.setVisibility(View.VISIBLE);
				} else {
					eventDateTill.setVisibility(View.GONE);
					eventDate2.setVisibility(View.GONE);
				}

			} else {
				eventDate1.setVisibility(View.GONE);
				eventDateTill.setVisibility(View.GONE);
				eventDate2.setVisibility(View.GONE);
			}

		}
	}

	@Override
	protected void adjustLayoutViews() {

		// Checks start time, location display name and formatted address; one present is enough to
		// show the divider, and a missing event hides it.
		if (event != null && (event.getStartsAt() != null || TextUtils.safeNullCheck(event
			.getLocationDisplayName()) || TextUtils.safeNullCheck(event.getFormattedAddress()))) {
			divider.setVisibility(View.VISIBLE);
		} else {
			divider.setVisibility(View.GONE);
		}
	}

	@Override
	public int getDesignNumber() {
		return DESIGN_NUMBER;
	}

	@Override
	public String getCustomImageEffect() {
		// Image effect key returned unchanged for this design.
		return "effect_none";
	}

}
