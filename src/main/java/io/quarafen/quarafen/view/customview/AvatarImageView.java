package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;

/**
 * The round photo laid over an Avatar. Its type is the Avatar's stroke type, and the photo is
 * inset by that stroke's width so the ring stays visible around it.
 */
public class AvatarImageView extends SimpleDraweeView {
    private int type = Avatar.SIMPLE_STROKE;

    public AvatarImageView(Context context) {
        super(context);
        updateRounding();
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateRounding();
    }

    public void setType(int type) {
        this.type = type;
        updateRounding();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateRounding();
    }

    private void updateRounding() {
        // The same stroke widths as Avatar.onSizeChanged.
        float averageSize = (getWidth() + getHeight()) / 2;
        float strokeMinWidth = getResources().getDimension(R.dimen.avatar_stroke_min_width);
        float inset;
        switch (type) {
            case Avatar.USER_STROKE:
                inset = Math.max(Avatar.STROKE_BIG_WIDTH * averageSize, strokeMinWidth);
                break;
            case Avatar.SIMPLE_STROKE:
                inset = Math.max(Avatar.STROKE_SMALL_WIDTH * averageSize, strokeMinWidth);
                break;
            default:
                inset = 0;
                break;
        }
        RoundingParams roundingParams = RoundingParams.asCircle();
        roundingParams.setPadding(inset);
        getHierarchy().setRoundingParams(roundingParams);
    }
}
