package io.quarafen.quarafen.view.adapter;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * The default animator without the cross-fade on item changes, so a row that is rebound in place
 * (a new count, a new reaction) does not blink. Adds, removals and moves animate as usual.
 */
public class MyNoAlphaItemAnimator extends DefaultItemAnimator {

    public MyNoAlphaItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
