/*
 * Fades a view in while sliding it up from the parent's bottom edge to its laid-out position.
 */
package io.quarafen.quarafen.animation.animator;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import io.quarafen.quarafen.animation.BaseViewAnimator;

public class SlideInUpAnimator extends BaseViewAnimator {
    @Override
    public void prepare(View target) {
        // The parent must be a ViewGroup; with a parent 1000 px high and a top of 600, the view
        // starts 400 px lower.
        int distance = ((ViewGroup) target.getParent()).getHeight() - target.getTop();

        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                ObjectAnimator.ofFloat(target, "translationY", distance, 0)
        );
    }
}
