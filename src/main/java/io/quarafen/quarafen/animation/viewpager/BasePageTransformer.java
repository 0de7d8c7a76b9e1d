/*
 * Adapts the ViewPager page callback for subclasses by adding the page index read from the page's
 * tag, and offers position tests in which 0 is the centered page.
 */
package io.quarafen.quarafen.animation.viewpager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public abstract class BasePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(final View page, final float position) {
        // Each page's tag must hold an Integer; a null tag fails unboxing with a
        // NullPointerException.
        transformPage(page, (Integer) page.getTag(), position);
    }

    protected abstract void transformPage(final View page, int pageIndex, float position);

    public static boolean inRange(final float position) {
        return position <= 1 && position >= -1;
    }

    public static boolean isLeftPage(final float position) {
        return position < 0;
    }

    public static boolean isRightPage(final float position) {
        return position > 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
