package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A MaterialLoading that spins by itself whenever it is on screen, so callers only toggle its
 * visibility.
 */
public class LoadingView extends MaterialLoading {
    private boolean spinning;

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        spinning = false;
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        update();
    }

    private void update() {
        // Restarting a running spinner would make it jump, so only changes are passed on.
        boolean show = isAttachedToWindow() && isShown();
        if (show != spinning) {
            spinning = show;
            if (show) start();
            else stop();
        }
    }
}
