/*
 * Builds one flyer layout as a custom view. Every constructor inflates the layout into the view,
 * binds the child views, and applies asset typefaces. The base class then fills those views from
 * an event. This design formats the dates itself over two lines joined by a separate "till" label,
 * and hides the logo when the flyer uses a custom image. The design number and the custom image
 * effect key are fixed overrides.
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
import io.quarafen.quarafen.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign10012Stella extends FlyerBase
{
	public static final int DESIGN_NUMBER = 10012;

	private ImageView logo;
	/**
	 * Bound in init; formatDate is the only method here that writes text and visibility to these.
	 */
	private TextView eventDate1, eventDate2, eventDateTill;

	public FlyerDesign10012Stella(Context context)
	{
		super(context);
		// init runs after super so the view exists before its children are inflated into it.
		init();
	}

	public FlyerDesign10012Stella(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public FlyerDesign10012Stella(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With attachToRoot true the layout's views become children of this view, which is what
		// lets the findViewById calls below find them; binding before this call would give null.
		inflater.inflate(R.layout.flyer_design_10012_stella, this, true);

		fullscreenContent = findViewById(R.id.content);
		logo = findViewById(R.id.logo);
		eventName = findViewById(R.id.event_name);
		// The intro label is only given a typeface, so it stays a local.
		TextView introView = findViewById(R.id.intro);
		eventDateTill = findViewById(R.id.event_date_till);
		eventLocation1 = findViewById(R.id.event_location_1);
		eventLocation2 = findViewById(R.id.event_location_2);
		eventDate1 = findViewById(R.id.event_date_1);
		eventDate2 = findViewById(R.id.event_date_2);
		backgroundImage = findViewById(R.id.flyer_background);
		customImageOverlay = findViewById(R.id.custom_image_overlay);

		if (getContext() == null)
			return;

		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/BodoniRecut-Italic.otf");
		introView.setTypeface(tf);
		eventDateTill.setTypeface(tf);

		tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/ProximaNova-Extrabold.otf");
		eventName.setTypeface(tf);

		tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
		eventDate1.setTypeface(tf);
		eventDate2.setTypeface(tf);
		eventLocation1.setTypeface(tf);
		eventLocation2.setTypeface(tf);
	}

	@Override
	protected void formatDate()
	{
		if (event == null)
			return;

		StringBuilder dateText1;
		String dateText2;

		// Locale.US keeps English day and month names and AM/PM whatever the device locale is.
		SimpleDateFormat sdf1 = new SimpleDateFormat("ccc. MMM. d", Locale.US); // Tue. Oct. 6
		SimpleDateFormat sdf2 = new SimpleDateFormat("h:mma", Locale.US); // 8:00PM

		if (event.getStartsAt() != null)
		{
			dateText1 = new StringBuilder();
			dateText1.append(sdf1.format(event.getStartsAt()));
			dateText1.append(", ");
			dateText1.append(sdf2.format(event.getStartsAt()));
			eventDate1.setText(dateText1.toString());
			eventDate1.setVisibility(View.VISIBLE);

			// Example: a start at 8:00PM and a same-day end at 11:00PM give a second line of just
			// "11:00PM"; an end on a later day repeats the day part, e.g. "Wed. Oct. 7, 2:00AM".
			if (event.getEndsAt() != null)
			{
				if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
					dateText2 = sdf2.format(event.getEndsAt());
					eventDate2.setText(dateText2);
				} else {
					dateText2 = sdf1.format(event.getEndsAt());
					StringBuilder dateText2ST = new StringBuilder();
					dateText2ST.append(dateText2);
					dateText2ST.append(", ");
					dateText2ST.append(sdf2.format(event.getEndsAt()));
					eventDate2.setText(dateText2ST.toString());
				}

				eventDateTill.setVisibility(View.VISIBLE);
				eventDate2.setVisibility(View.VISIBLE);

			} else
			{
				// Without an end only the start line stays, so the till label hides with the
				// second line.
				eventDateTill.setVisibility(View.GONE);
				eventDate2.setVisibility(View.GONE);
			}

		} else
		{
			// Without a start all three date views hide, even when an end is set.
			eventDate1.setVisibility(View.GONE);
			eventDateTill.setVisibility(View.GONE);
			eventDate2.setVisibility(View.GONE);
		}
	}

	@Override
	protected void adjustLayoutViews() {
		// The logo shows whenever there is no flyer or the custom image flag is off.
		if (event.getFlyer() != null && event.getFlyer().isUsingCustomImage()) {
			logo.setVisibility(GONE);
		} else {
			logo.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String getCustomImageEffect() {
		return "effect_none";
	}

	@Override
	public int getDesignNumber()
	{
		return DESIGN_NUMBER;
	}

}
