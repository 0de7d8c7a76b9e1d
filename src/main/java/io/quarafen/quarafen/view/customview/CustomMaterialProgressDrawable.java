package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.view.View;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * The material spinner of the pull-to-refresh indicator, sized 40dp so that a wrap_content
 * ImageView shows it at its usual size.
 */
public class CustomMaterialProgressDrawable extends CircularProgressDrawable {
    private static final int CIRCLE_DIAMETER_DP = 40;

    private final int size;

    /**
     * @param parent the view that shows the spinner; it is redrawn through the drawable's callback,
     * which the hosting ImageView sets.
     */
    public CustomMaterialProgressDrawable(Context context, View parent) {
        super(context);
        setStyle(DEFAULT);
        size = Math.round(CIRCLE_DIAMETER_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
