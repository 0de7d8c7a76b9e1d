/*
 * Fades a view out while sliding it down from its laid-out position to the parent's bottom edge.
 */
package io.quarafen.quarafen.animation.animator;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import io.quarafen.quarafen.animation.BaseViewAnimator;

public class SlideOutDownAnimator extends BaseViewAnimator {
    @Override
    public void prepare(View target) {
        // The parent must be a ViewGroup; with a parent 1000 px high and a top of 600, the view
        // ends 400 px lower.
        int distance = ((ViewGroup) target.getParent()).getHeight() - target.getTop();

        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 1, 0),
                ObjectAnimator.ofFloat(target, "translationY", 0, distance)
        );
    }
}
