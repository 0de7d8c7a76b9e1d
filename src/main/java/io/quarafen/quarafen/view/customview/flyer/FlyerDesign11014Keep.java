/*
 * Image-only flyer design: init inflates its layout into this view and binds just the inherited
 * background and custom image overlay fields. It runs after the superclass constructor in each
 * constructor. The two getters report this design's effect identifier and number.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import io.quarafen.quarafen.R;

public class FlyerDesign11014Keep extends FlyerBase {

    public static final int DESIGN_NUMBER = 11014;


    public FlyerDesign11014Keep(Context context) {
        super(context);
        init();
    }

    public FlyerDesign11014Keep(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign11014Keep(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // With attachToRoot true the children join this view, so the two findViewById calls below
        // can find them.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_11014_keep, this, true);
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
