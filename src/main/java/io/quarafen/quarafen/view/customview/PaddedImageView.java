/*
 * Pads a Drawee image evenly on all four sides by a fraction of the view's size, never going below
 * a fixed minimum in pixels. Both values come from the PaddedImageView styleable at construction.
 * The padding is applied in onSizeChanged.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;

public class PaddedImageView extends SimpleDraweeView {
    private float paddingInPercent;

    private int minPadding;

    public PaddedImageView(Context context) {
        super(context);
        init(null, 0);
    }

    public PaddedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PaddedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.PaddedImageView, defStyle, 0);

        try {
            // Index 1 is the fraction and index 0 the minimum in pixels; both default to 0, which
            // gives no padding.
            setPaddingInPercent(a.getFloat(1, 0));
            setMinPadding(a.getDimensionPixelSize(0, 0));
        } finally {
            a.recycle();
        }
    }

    // ================================================================================
    // Properties
    // ================================================================================
    public void setPaddingInPercent(float paddingInPercent) {
        // invalidate only redraws. The padding itself is recomputed only in onSizeChanged, so a
        // new value takes effect at the next size change.
        this.paddingInPercent = paddingInPercent;
        invalidate();
    }

    public void setMinPadding(int minPadding) {
        this.minPadding = minPadding;
        invalidate();
    }

    // ================================================================================
    // Life cycle
    // ================================================================================
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The sides are averaged in integers before scaling, and the value acts as a fraction:
        // w=101, h=100 gives 100, and 0.1 then gives 10 px.
        int padding = (int) ((w + h) / 2 * paddingInPercent);

        // The minimum wins when it is larger: w=h=40 with 0.1 gives 4, which a minPadding of 8
        // raises to 8.
        padding = Math.max(padding, minPadding);

        // Replaces any padding set earlier in XML or code on every size change.
        setPadding(padding, padding, padding, padding);
    }
}
