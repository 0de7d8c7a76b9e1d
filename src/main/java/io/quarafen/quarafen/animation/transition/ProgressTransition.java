/*
 * Records each ProgressBar's progress before and after a scene change under one key, then builds
 * an int animator on the end view between the two numbers. The framework captures start values,
 * then end values, then calls createAnimator with both; views that are not ProgressBars get no
 * entry and no animation.
 */
package io.quarafen.quarafen.animation.transition;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionValues;

/**
 * Animates the progress of every ProgressBar in the scene from its old value to its new one.
 */
public class ProgressTransition extends Transition {

    private static final String PROPNAME_PROGRESS = "quarafen:progressTransition:progress";
    private static final String[] TRANSITION_PROPERTIES = {PROPNAME_PROGRESS};

    @Override
    public String[] getTransitionProperties() {
        return TRANSITION_PROPERTIES;
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    /**
     * Stores the boxed Integer from getProgress, which is what the casts in createAnimator rely
     * on.
     */
    private void captureValues(TransitionValues transitionValues) {
        if (transitionValues.view instanceof ProgressBar) {
            transitionValues.values.put(PROPNAME_PROGRESS, ((ProgressBar) transitionValues.view).getProgress());
        }
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // A null capture means the view lacks a start or end state; returning null gives it no
        // animator.
        if (startValues == null || endValues == null || !(endValues.view instanceof ProgressBar)) {
            return null;
        }
        Integer start = (Integer) startValues.values.get(PROPNAME_PROGRESS);
        Integer end = (Integer) endValues.values.get(PROPNAME_PROGRESS);
        // Equal values, say 40 and 40, would animate nothing, so none is made; 30 and 70 go on.
        if (start == null || end == null || start.equals(end)) {
            return null;
        }
        // The bar already shows the end value; the animator moves it back to start and runs to end.
        return ObjectAnimator.ofInt(endValues.view, "progress", start, end);
    }
}
