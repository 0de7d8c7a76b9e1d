/*
 * Renders an event as the sandwich-board flyer. init inflates the layout, binds the inherited
 * views plus a third date line and a decorative flourish image, and applies a script face to the
 * heading and Baskervald bold and italic faces to the rest. Only formatDate and adjustLayoutViews
 * are overridden, so the name and the location are filled by FlyerBase's own code.
 * adjustLayoutViews reads the visibilities that the date and location steps leave behind, so it
 * gives the right answer only after they have run.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.view.customview.AutoTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FlyerDesign32SandwichBoard extends FlyerBase
{
    public static final int DESIGN_NUMBER = 32;

    /**
     * Decorative image; adjustLayoutViews ties its visibility to whether any date or location line
     * is shown.
     */
    private ImageView flourish;
    /**
     * Third date line; formatDate only toggles its visibility and never sets its text.
     */
    private AutoTextView eventDate3;

    public FlyerDesign32SandwichBoard(Context context) {
        super(context);
        init();
    }

    public FlyerDesign32SandwichBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign32SandwichBoard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public int getDesignNumber()
    {
        return DESIGN_NUMBER;
    }

    private void init()
    {
        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this view so the lookups below find the layout's children.
        inflater.inflate(R.layout.flyer_design_32_sandwich_board, this, true);

        fullscreenContent = findViewById(R.id.content);

        eventName = findViewById(R.id.event_name);
        eventLocation1 = findViewById(R.id.event_location_1);
        eventLocation2 = findViewById(R.id.event_location_2);
        eventDate1 = findViewById(R.id.event_date_1);
        eventDate2 = findViewById(R.id.event_date_2);
        eventDate3 = findViewById(R.id.event_date_3);

        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
        flourish = findViewById(R.id.flourish);

        if (getContext() != null)
        {
            Typeface arabella = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Arabella.ttf");
            eventName.setTypeface(arabella);

            // The bold face goes to the first two date lines; the italic face goes to the third
            // date line and both location lines.
            Typeface baskervaldBold = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/BaskervaldADFStd-Bold.otf");
            eventDate1.setTypeface(baskervaldBold);
            eventDate2.setTypeface(baskervaldBold);

            Typeface baskervaldItalic = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/BaskervaldADFStd-Italic.otf");
            eventDate3.setTypeface(baskervaldItalic);
            eventLocation1.setTypeface(baskervaldItalic);
            eventLocation2.setTypeface(baskervaldItalic);
        }
    }

    @Override
    protected void formatDate()
    {
        // Format the date (all GONE if no start date, 2nd and 3rd GONE if no end date,
        // 3rd GONE if same day, else all VISIBLE)
        if (event != null && eventDate1 != null && eventDate2 != null)
        {
            // Month abbreviation and day, with DateUtils.getDayOfMonthSuffix appended straight
            // after the day number and no space between them.
            SimpleDateFormat dateformat = new SimpleDateFormat("MMM d", Locale.US);

            if (event.getStartsAt() != null)
            {
                if (event.getEndsAt() != null)
                {
                    if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt()))
                    {
                        String text = dateformat.format(event.getStartsAt()) +
                                DateUtils.getDayOfMonthSuffix(event.getStartsAt());
                        eventDate1.setText(text);

                        text = DateUtils.formatTime(event.getStartsAt(), false, true) + " - " +
                                DateUtils.formatTime(event.getEndsAt(), false, true);
                        eventDate2.setText(text);
                        eventDate2.setVisibility(VISIBLE);

                        eventDate3.setVisibility(GONE);
                    } else
                    {
                        String text = dateformat.format(event.getStartsAt()) +
                                DateUtils.getDayOfMonthSuffix(event.getStartsAt()) +
                                " - " +
                                DateUtils.formatTime(event.getStartsAt(), false, true);
                        eventDate1.setText(text);

                        text = dateformat.format(event.getEndsAt()) +
                                DateUtils.getDayOfMonthSuffix(event.getEndsAt()) +
                                " - " +
                                DateUtils.formatTime(event.getEndsAt(), false, true);
                        eventDate2.setText(text);
                        eventDate2.setVisibility(VISIBLE);

                        eventDate3.setVisibility(VISIBLE);
                    }
                } else
                {
                    String text = dateformat.format(event.getStartsAt()) +
                            DateUtils.getDayOfMonthSuffix(event.getStartsAt()) +
                            " - " +
                            DateUtils.formatTime(event.getStartsAt(), false, true);
                    eventDate1.setText(text);
                    eventDate2.setVisibility(GONE);

                    eventDate3.setVisibility(GONE);
                }
                eventDate1.setVisibility(VISIBLE);
            } else
            {
                eventDate1.setVisibility(GONE);
                eventDate2.setVisibility(GONE);
                eventDate3.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void adjustLayoutViews()
    {
        // Any one visible line among the first date and the two locations is enough to show the
        // flourish; it is hidden only when all three are gone. These views must already be bound
        // by init.
        boolean makeVisible = eventDate1.getVisibility() == View.VISIBLE ||
                eventLocation1.getVisibility() == View.VISIBLE ||
                eventLocation2.getVisibility() == View.VISIBLE;
        flourish.setVisibility(makeVisible ? VISIBLE : GONE);
    }

    @Override
    public String getCustomImageEffect()
    {
        // Shares "effect_chrome" with the stadium design.
        return "effect_chrome";
    }
}
