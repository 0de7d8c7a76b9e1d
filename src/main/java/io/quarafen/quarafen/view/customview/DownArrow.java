/*
 * onSizeChanged works out the stroke width and a three-point path from the size inside the
 * padding. onDraw only strokes that stored path with the white, round-capped paint, so no geometry
 * is computed per frame. The path is rebuilt only when the size changes.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A white chevron pointing down, drawn to fill the view (less padding).
 */
public class DownArrow extends View {
    /**
     * Stroke width as a share of the smaller content side.
     */
    private static final float STROKE_FRACTION = 0.12f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public DownArrow(Context context) {
        super(context);
        init();
    }

    public DownArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float width = w - getPaddingLeft() - getPaddingRight();
        float height = h - getPaddingTop() - getPaddingBottom();
        // The chevron is twice as wide as it is tall, centred; the stroke stays inside the view.
        float stroke = STROKE_FRACTION * Math.min(width, height);
        // Example: a 100 by 40 content area gives stroke 4.8, arrowWidth min(100, 80) - 4.8 =
        // 75.2, arrowHeight 37.6 and top 1.2 below the padding. The subtracted stroke leaves room
        // for the round caps at the ends.
        float arrowWidth = Math.min(width, 2 * height) - stroke;
        float arrowHeight = arrowWidth / 2;
        float cx = getPaddingLeft() + width / 2;
        float top = getPaddingTop() + (height - arrowHeight) / 2;

        paint.setStrokeWidth(stroke);
        // reset clears the points from the previous size before the new ones are added.
        path.reset();
        path.moveTo(cx - arrowWidth / 2, top);
        path.lineTo(cx, top + arrowHeight);
        path.lineTo(cx + arrowWidth / 2, top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
