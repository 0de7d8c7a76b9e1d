/*
 * Immutable record of one add or remove of a fixed view, with a nullable Integer index so that no
 * position can be told apart from position 0.
 */
package io.quarafen.quarafen.view.customview.refresh;

import android.view.View;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FixedViewUpdateInfo {

    @Action
    private final int action;
    private final View view;
    private final Integer index;

    FixedViewUpdateInfo(@Action int action, View view, Integer index) {
        this.action = action;
        this.view = view;
        this.index = index;
    }

    @Action
    int getAction() {
        return action;
    }

    View getView() {
        return view;
    }

    Integer getIndex() {
        return index;
    }

    /**
     * SOURCE retention lets lint restrict action to ACTION_ADD or ACTION_REMOVE without keeping
     * anything at runtime.
     */
    @IntDef({ACTION_ADD, ACTION_REMOVE})
    @Retention(RetentionPolicy.SOURCE)
    @interface Action {
    }

    static final int ACTION_ADD = 0;
    static final int ACTION_REMOVE = 1;
}
