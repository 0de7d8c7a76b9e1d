/*
 * Maps each animation technique to its animator class; getAnimator builds a new instance through
 * the class's no-argument constructor on each call and turns any reflective failure into an Error.
 */
package io.quarafen.quarafen.animation;

import io.quarafen.quarafen.animation.animator.SlideInUpAnimator;
import io.quarafen.quarafen.animation.animator.SlideOutDownAnimator;

public enum Techniques {
    SlideInUp(SlideInUpAnimator.class),
    SlideOutDown(SlideOutDownAnimator.class);

    private Class animatorClass;

    Techniques(Class clazz) {
        animatorClass = clazz;
    }

    public BaseViewAnimator getAnimator() {
        try {
            return (BaseViewAnimator) animatorClass.newInstance();
        } catch (Exception e) {
            throw new Error("Can not init animatorClazz instance");
        }
    }
}
