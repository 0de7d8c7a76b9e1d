/*
 * Draws a row of grey dots and, while animated, lifts each dot in turn along a half-sine arch.
 * startAnimation builds one endlessly repeating linear animator whose value, running from 0 to 1,
 * is stored as phase and triggers a redraw. stopAnimation cancels it and puts phase back to 0 so
 * every dot rests; it also runs on detach. onMeasure asks for the row's width and two diameters of
 * height, and onDraw centres the row in that space and turns phase into each dot's lift.
 */
package io.quarafen.quarafen.view.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Three dots that rise and fall one after the other while someone is typing.
 */
public class TypingIndicatorView extends View {
    private static final int DOT_COUNT = 3;
    private static final float DOT_DIAMETER_DP = 6;
    private static final float DOT_GAP_DP = 4;
    private static final long CYCLE_MS = 1200;
    private static final int DOT_COLOR = 0xFF9E9E9E;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotDiameter;
    private final float dotGap;
    /**
     * Null whenever no animation runs; startAnimation creates it only then, so repeated calls
     * never stack animators.
     */
    private ValueAnimator animator;
    private float phase;

    public TypingIndicatorView(Context context) {
        this(context, null);
    }

    public TypingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are given in dp and turned into pixels: at density 2 a dot is 12 px across with 8
        // px gaps.
        float density = getResources().getDisplayMetrics().density;
        dotDiameter = DOT_DIAMETER_DP * density;
        dotGap = DOT_GAP_DP * density;
        paint.setColor(DOT_COLOR);
    }

    public void startAnimation() {
        if (animator != null) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CYCLE_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        phase = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for the dots side by side, and for one dot's rise above its resting place.
        int width = (int) Math.ceil(DOT_COUNT * dotDiameter + (DOT_COUNT - 1) * dotGap) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * dotDiameter) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = dotDiameter / 2;
        float contentWidth = DOT_COUNT * dotDiameter + (DOT_COUNT - 1) * dotGap;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2;
        // restY is a resting dot's centre: the two-diameter block is centred vertically and the
        // dot sits in its lower half. With height 24, no padding and a 12 px dot, restY is 24 - 0
        // - 6 = 18, so a full lift of 12 brings the dot's top to 0.
        float restY = getHeight() - getPaddingBottom() - (getHeight() - getPaddingTop() - getPaddingBottom() - 2 * dotDiameter) / 2 - radius;
        for (int i = 0; i < DOT_COUNT; i++) {
            // Each dot jumps during its own third of the cycle: up and back down along a sine arch.
            float local = phase * DOT_COUNT - i;
            // At phase 0.5, dot 1 has local 0.5 and rises a full diameter, while dots 0 and 2 have
            // local 1.5 and -0.5 and stay at rest.
            float lift = local >= 0 && local < 1 ? (float) Math.sin(Math.PI * local) * dotDiameter : 0;
            canvas.drawCircle(left + radius + i * (dotDiameter + dotGap), restY - lift, radius, paint);
        }
    }
}
