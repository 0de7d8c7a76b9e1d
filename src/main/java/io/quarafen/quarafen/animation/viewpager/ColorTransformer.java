/*
 * Paints each ViewPager page's background from a color list indexed by page, blending neighbouring
 * colors as a page moves so the color shifts smoothly during a swipe.
 */
package io.quarafen.quarafen.animation.viewpager;

import android.graphics.Color;
import android.view.View;

public class ColorTransformer extends BasePageTransformer {

    private int[] colors = new int[]{Color.BLACK};

    public ColorTransformer(final int[] colors) {
        super();
        this.colors = colors;
    }

    /**
     * Mixes each ARGB channel linearly: ratio 1 gives color1, ratio 0 gives color2, and fractions
     * are truncated by the int cast.
     */
    private static int blendColors(final int color1, final int color2, final float ratio) {
        return Color.argb(
                (int) (ratio * Color.alpha(color1) + (1 - ratio) * Color.alpha(color2)),
                (int) (ratio * Color.red(color1) + (1 - ratio) * Color.red(color2)),
                (int) (ratio * Color.green(color1) + (1 - ratio) * Color.green(color2)),
                (int) (ratio * Color.blue(color1) + (1 - ratio) * Color.blue(color2))
        );
    }

    @Override
    public void transformPage(final View page, final int pageIndex, final float position) {
        try {
            if (inRange(position)) {
                if (isRightPage(position)) {
                    // A page right of center blends in the previous page's color by position; for
                    // page 2 at 0.25 with three colors, that is 25% of colors[1] and 75% of
                    // colors[2]. Page 0 blends colors[0] with itself.
                    final int leftIndex = Math.max(0, (pageIndex - 1));
                    page.setBackgroundColor(blendColors(colors[leftIndex % colors.length], colors[pageIndex % colors.length], position));
                } else if (isLeftPage(position)) {
                    final int leftIndex = pageIndex;
                    page.setBackgroundColor(blendColors(colors[leftIndex % colors.length], colors[(leftIndex + 1) % colors.length], 1 - Math.abs(position)));
                } else {
                    page.setBackgroundColor(colors[pageIndex % colors.length]);
                }
            } else {
                page.setBackgroundColor(colors[pageIndex % colors.length]);
            }
        } catch (Exception e) {
        }
    }
}
