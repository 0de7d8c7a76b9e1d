/*
 * Every constructor ends in init, which sets an oval ShapeDrawable filled with the given colour as
 * the background and gives the view a 4dp elevation converted to pixels. The constructors without
 * a colour use DEFAULT_BACKGROUND_COLOR.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view on a filled, slightly raised circle: the disc behind MaterialLoading's spinner.
 */
public class CustomCircleImageView extends AppCompatImageView {
    private static final int DEFAULT_BACKGROUND_COLOR = 0xFFFAFAFA;
    private static final float ELEVATION_DP = 4;

    public CustomCircleImageView(Context context) {
        this(context, DEFAULT_BACKGROUND_COLOR);
    }

    public CustomCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(DEFAULT_BACKGROUND_COLOR);
    }

    public CustomCircleImageView(Context context, int color) {
        super(context);
        init(color);
    }

    private void init(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        setBackground(circle);
        // Elevation is given in pixels, so the dp value is multiplied by the screen density; for
        // example, 4dp at density 2.0 gives 8px. The oval background gives the shadow its round
        // outline.
        setElevation(ELEVATION_DP * getResources().getDisplayMetrics().density);
    }
}
