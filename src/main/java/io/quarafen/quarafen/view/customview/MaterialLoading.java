/*
 * Shows a circular progress indicator: a CustomCircleImageView hosts a
 * CustomMaterialProgressDrawable and is added as the only child. Both constructors with fewer
 * arguments chain to the three-argument one, so the child is built once; start and stop just
 * forward to the drawable.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import io.quarafen.quarafen.R;

public class MaterialLoading extends FrameLayout {
    /**
     * An opaque light grey used for both the circle and the drawable's background.
     */
    private static final int CIRCLE_BG_LIGHT = 0xFFFAFAFA;
    private static final int MAX_ALPHA = 255;

    private CustomMaterialProgressDrawable mProgress;
    private CustomCircleImageView mCircleView;

    public MaterialLoading(Context context) {
        this(context, null);
    }

    public MaterialLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialLoading(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        createProgressView();
    }

    private void createProgressView() {
        mCircleView = new CustomCircleImageView(getContext(), CIRCLE_BG_LIGHT);
        mProgress = new CustomMaterialProgressDrawable(getContext(), this);
        mProgress.setBackgroundColor(CIRCLE_BG_LIGHT);
        // The drawable is given two colours, celadon and ice_cold, as its colour scheme.
        mProgress.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.celadon), ContextCompat.getColor(getContext(), R.color.ice_cold));
        // 255 is the largest alpha value, so the drawable is fully opaque.
        mProgress.setAlpha(MAX_ALPHA);
        mCircleView.setImageDrawable(mProgress);
        addView(mCircleView);
    }

    public void start() {
        if (mProgress != null) mProgress.start();
    }

    public void stop() {
        if (mProgress != null) mProgress.stop();
    }
}
