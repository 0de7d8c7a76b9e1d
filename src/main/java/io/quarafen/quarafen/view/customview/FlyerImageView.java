/*
 * Image view that keeps a portrait 9:16 shape by deriving its height from its width, whatever
 * height the parent asks for.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class FlyerImageView extends SimpleDraweeView {

    public FlyerImageView(final Context context) {
        super(context);
    }

    public FlyerImageView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FlyerImageView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * The multiplication comes first in integer math: a width of 1080 gives 1080*16/9 = 1920.
     */
    private int calculateHeight(final int width) {
        return width * 16 / 9;
    }

    /** Forces the height to be width * 16 / 9 */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The parent's height spec is never read, so a layout height has no effect on the measured
        // size.
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = calculateHeight(width);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        // super receives the height computed from the width rather than the reported height.
        super.onSizeChanged(width, calculateHeight(width), oldWidth, oldHeight);
    }
}
