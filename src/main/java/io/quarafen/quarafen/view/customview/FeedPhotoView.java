package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.quarafen.quarafen.R;

/**
 * Feed photo tile with a fixed 4:3 aspect ratio and an optional "more" overlay.
 */
public class FeedPhotoView extends FrameLayout {
    private SimpleDraweeView photo;
    private View moreOverlay;
    private TextView moreText;

    public FeedPhotoView(Context context) {
        super(context);
        init();
    }

    public FeedPhotoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FeedPhotoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.feed_photo_view, this, true);
        this.photo = view.findViewById(R.id.photo);
        this.moreOverlay = view.findViewById(R.id.more_overlay);
        this.moreText = view.findViewById(R.id.more_text);

        // move anchor from centre to slightly higher
        PointF focusPoint = new PointF(0.5f, 0.3f);
        // (0.5, 0.3) keeps the image centred horizontally and 30% from the top, so cropping
        // favours the upper part.
        this.photo.getHierarchy().setActualImageFocusPoint(focusPoint);
    }

    /**
     * Sets the photo view's image to the URL of an online resource.
     * @param photoUrl The URL to an online resource
     */
    public void setPhoto(String photoUrl) {
        if (this.photo != null) {
            this.photo.setImageURI(photoUrl);
        }
    }

    /**
     * Sets the photo view's "more" text.
     * @param moreText The text value to set
     */
    public void setMoreText(String moreText) {
        if (this.moreText != null) {
            this.moreText.setText(moreText);
        }
    }

    /**
     * Sets the photo view's "more" overlay status.
     * @param show true to show the overlay, false to hide it
     */
    public void showMoreOverlay(boolean show) {
        if (this.moreOverlay != null) {
            this.moreOverlay.setVisibility(show ? VISIBLE : GONE);
        }
    }

    private int calculateHeight(int screenWidth) {
        // Integer math truncates: width 1080 gives 810, and width 1001 gives 750.
        return screenWidth * 3 / 4;
    }

    /**
     * Sets the height of the view to 3/4 of its measured width
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Whatever height the parent requests is ignored. The height is always forced to EXACTLY
        // 3/4 of the width.
        final int height = calculateHeight(MeasureSpec.getSize(widthMeasureSpec));
        final int heightMeasureSpec_ = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec_);
    }
}
