/*
 * Both touch hooks pass events to ScrollView only while scrollable is true. Otherwise they return
 * false, so the view neither takes touches from its children nor consumes its own, and unconsumed
 * touches go back to the parent.
 */
package io.quarafen.quarafen.view.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose dragging can be switched off. Scrolling from code still works while locked.
 */
public class LockableScrollView extends ScrollView {
    private boolean scrollable = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && skips super entirely while locked, so ScrollView never starts tracking a drag.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}
