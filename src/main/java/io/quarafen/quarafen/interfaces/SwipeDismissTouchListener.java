/*
 * Handles one gesture at a time. A press starts velocity tracking if the callbacks allow it, and
 * movement past the touch slop turns the gesture into a drag that translates the view. Release or
 * cancel then chooses between slide-out and spring-back, and tracking is reset.
 */
package io.quarafen.quarafen.interfaces;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the user drag a view away to dismiss it. direction 2 drags it up or down, any other value
 * left or right; the container fades while the view moves. Let go past a quarter of the view's
 * size, or flung away, the view slides out and the callbacks' onDismiss runs; otherwise it springs
 * back. Taps and long presses on the view keep working until a drag starts.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked with the token on each press. onDismiss runs once the slide-out
     * animation has ended, with the same view and token.
     */
    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View view;
    private final View container;
    private final boolean vertical;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final long animationTime;

    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Non-null only from a press the callbacks allowed until the matching up or cancel. The other
     * events treat it as the sign that a gesture is being tracked.
     */
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, View container, int direction, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.container = container;
        this.vertical = direction == 2;
        this.token = token;
        this.callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        this.touchSlop = configuration.getScaledTouchSlop();
        // This is the platform's minimum fling speed times 16, so only a fast flick counts as a
        // fling without a long drag.
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        this.animationTime = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates, since the view itself moves under the finger
        float delta = vertical ? event.getRawY() - downY : event.getRawX() - downX;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                if (callbacks.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // Not consumed, so the view still sees clicks and long presses
                return false;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float across = vertical ? event.getRawX() - downX : event.getRawY() - downY;
                // A drag starts once movement along the axis passes the touch slop and beats the
                // movement across it. With a slop of 16, moving 20 along and 5 across starts a
                // drag; 20 along and 25 across does not.
                if (!swiping && Math.abs(delta) > touchSlop && Math.abs(across) < Math.abs(delta)) {
                    swiping = true;
                    if (view.getParent() != null) {
                        // Stops a scrolling parent from taking over the rest of the gesture.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // End the view's own press handling now that this is a drag
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    moveBy(delta);
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null) {
                    return false;
                }
                boolean wasSwiping = swiping;
                if (swiping) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = vertical ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
                    // Velocity is in pixels per second. It must also point the same way as the
                    // drag, so flicking back towards the start does not dismiss.
                    boolean flung = Math.abs(velocity) >= minFlingVelocity && Math.signum(velocity) == Math.signum(delta);
                    // For a view 400 wide, a drag of more than 100 dismisses it.
                    if (Math.abs(delta) > size() / 4f || flung) {
                        dismiss(delta);
                    } else {
                        restore();
                    }
                }
                reset();
                // The release is consumed only after a drag, so a plain tap still reaches the view
                // as a click.
                return wasSwiping;

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) {
                    return false;
                }
                if (swiping) {
                    restore();
                }
                reset();
                return false;
        }
        return false;
    }

    private int size() {
        // Returns at least 1, so moveBy's division and the quarter test never divide by zero
        // before the view has been laid out.
        return Math.max(1, vertical ? view.getHeight() : view.getWidth());
    }

    private void moveBy(float delta) {
        if (vertical) {
            view.setTranslationY(delta);
        } else {
            view.setTranslationX(delta);
        }
        // The container fades in step with the drag: 100 out of 400 leaves alpha 0.75, and a drag
        // of a full size or more leaves it at 0.
        container.setAlpha(Math.max(0f, 1f - Math.abs(delta) / size()));
    }

    private void dismiss(float delta) {
        // The target translation is one whole size in the drag's direction, which moves the view
        // clear of its original bounds.
        float target = Math.signum(delta) * size();
        container.animate().alpha(0f).setDuration(animationTime);
        (vertical ? view.animate().translationY(target) : view.animate().translationX(target))
                .setDuration(animationTime)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only after the slide-out finishes. The view is left translated and
                        // the container transparent, so the callback decides what happens to them
                        // next.
                        callbacks.onDismiss(view, token);
                    }
                });
    }

    private void restore() {
        container.animate().alpha(1f).setDuration(animationTime);
        // Both translations go back to 0, whichever axis was dragged.
        view.animate().translationX(0f).translationY(0f).setDuration(animationTime);
    }

    private void reset() {
        // Reached only after the null checks in the up and cancel branches, since recycle needs a
        // live tracker.
        velocityTracker.recycle();
        velocityTracker = null;
        swiping = false;
    }
}
