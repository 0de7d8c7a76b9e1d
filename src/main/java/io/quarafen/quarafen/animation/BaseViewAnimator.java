package io.quarafen.quarafen.animation;

import android.animation.AnimatorSet;
import android.view.View;

/**
 * Base of the animators listed in Techniques. Subclasses fill the shared AnimatorSet in prepare.
 */
public abstract class BaseViewAnimator {

    private final AnimatorSet animatorSet = new AnimatorSet();

    /**
     * Adds this animation's animators for target to getAnimatorAgent().
     */
    public abstract void prepare(View target);

    public AnimatorSet getAnimatorAgent() {
        return animatorSet;
    }
}
