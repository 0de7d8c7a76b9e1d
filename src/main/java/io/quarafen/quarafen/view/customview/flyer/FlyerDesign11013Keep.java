/*
 * Flyer design made only of a background image and a custom image overlay, both bound to inherited
 * FlyerBase fields by init after each superclass constructor. No text views are bound here. The
 * getters return the fixed effect identifier and this design's number.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import io.quarafen.quarafen.R;

public class FlyerDesign11013Keep extends FlyerBase {

    public static final int DESIGN_NUMBER = 11013;


    public FlyerDesign11013Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11013Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11013Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Attaching the inflated layout to this view lets findViewById locate the background and
        // overlay children immediately afterwards.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_11013_keep, this, true);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
    }

    @Override
    public String getCustomImageEffect() {
        return "effect_none";
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
