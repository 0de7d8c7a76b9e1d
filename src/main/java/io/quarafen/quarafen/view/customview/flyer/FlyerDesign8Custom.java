/*
 * Shows only a custom image and no event text: init binds just the background, the custom image
 * overlay and a placeholder view. createContent chooses between the custom image and the
 * placeholder. When the event's flyer uses a custom image, the inherited displayCustomImage does
 * the loading and this class only redraws and passes on its result.
 */
package io.quarafen.quarafen.view.customview.flyer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.DoneCallback;

/**
 * FlyerDesign8 is the custom only design
 */
public class FlyerDesign8Custom extends FlyerBase {

    public static final int DESIGN_NUMBER = 8;

    /**
     * Placeholder shown only when the flyer has no custom image.
     */
    private View emptyView;

    public FlyerDesign8Custom(Context context) {
        super(context);
        init();
    }

    public FlyerDesign8Custom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlyerDesign8Custom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * inits
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flyer_design_8_custom, this, true);

        emptyView = findViewById(R.id.empty_view);
        backgroundImage = findViewById(R.id.flyer_background);
        customImageOverlay = findViewById(R.id.custom_image_overlay);
    }

    @Override
    protected void createContent(final DoneCallback<Exception> callback) {
        if (event != null) {
            if (event.getFlyer() != null && event.getFlyer().isUsingCustomImage()) {
                emptyView.setVisibility(GONE);
                // Redrawing and re-layout wait until the image step reports back, and any
                // exception it passes is forwarded to the caller unchanged.
                displayCustomImage(new DoneCallback<Exception>() {
                    @Override
                    public void done(Exception e) {
                        invalidate();
                        requestLayout();
                        if (callback != null) {
                            callback.done(e);
                        }
                    }
                });
            } else if (backgroundImage != null && emptyView != null) {
                // Without a custom image the background is cleared to transparent so no earlier
                // image stays on screen, the placeholder is shown, and completion is reported with
                // null as the error.
                backgroundImage.setImageResource(android.R.color.transparent);
                emptyView.setVisibility(VISIBLE);
                invalidate();
                requestLayout();
                if (callback != null) {
                    callback.done(null);
                }
            }
        } else {
            invalidate();
            requestLayout();
        }
    }

    @Override
    public int getDesignNumber() {
        return DESIGN_NUMBER;
    }
}
