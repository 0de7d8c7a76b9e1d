package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * An AutoTextView drawn as a block of its text colour with the letters cut out of it, so that
 * whatever lies behind the view shows through the text.
 */
public class PunchedOutAutoTextView extends AutoTextView {
    private final Paint fillPaint = new Paint();
    private final PorterDuffXfermode punch = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    public PunchedOutAutoTextView(Context context) {
        super(context);
    }

    public PunchedOutAutoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The cut-out needs its own layer, or it would clear the views drawn below this one.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        fillPaint.setColor(getCurrentTextColor());
        canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);

        TextPaint textPaint = getPaint();
        textPaint.setXfermode(punch);
        super.onDraw(canvas);
        textPaint.setXfermode(null);
        canvas.restoreToCount(layer);
    }
}
