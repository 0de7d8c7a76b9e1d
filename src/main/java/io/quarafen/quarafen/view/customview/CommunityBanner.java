/*
 * Inflates the community_banner layout into this frame and fills its cover image, gradient overlay
 * and name label from a Community. setCommunity stores the community, then updateContent sets the
 * name's typeface and text, picks the overlay and its opacity, and either loads a custom cover
 * image through Glide or clears the image. The DoneCallback receives null on success or the
 * exception on failure; with no community it gets an exception and the views are left as they
 * were. The child views are looked up only in init, so the layout must be inflated before any
 * update runs.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.FontCache;
import io.quarafen.quarafen.utils.TextUtils;

public class CommunityBanner extends FrameLayout {
  public static final int FULL_DEFAULT_WIDTH = 2560;
  public static final int FULL_DEFAULT_HEIGHT = 1440;
  /**
   * Close to FULL_DEFAULT_WIDTH / FULL_DEFAULT_HEIGHT: 2560 / 1440 = 1.777…, rounded to 1.78.
   */
  public static final float BANNER_RATIO = 1.78f;

  private ImageView coverImage;
  private ImageView coverGradient;
  private AutoTextView communityName;
  private Community community;

  public CommunityBanner(Context context) {
    super(context);
    init();
  }

  public CommunityBanner(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CommunityBanner(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public void setCommunity(Community community, DoneCallback<Exception> callback) {
    this.community = community;
    updateContent(callback);
  }

  private void init() {
    // Instantiate the banner view
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The child view fields are assigned only when the inflater service is returned.
    if (inflater != null) {
      inflater.inflate(R.layout.community_banner, this, true);

      this.coverImage = findViewById(R.id.cover_image);
      this.coverGradient = findViewById(R.id.cover_gradient);
      this.communityName = findViewById(R.id.cover_name);
    }

  }

  private void updateContent(final DoneCallback<Exception> callback) {
    // Report an error if community has not been set
    if (community == null) {

      if (callback != null) {
        callback.done(new Exception("Could not update community banner's content. Community is null..."));
      }

      return;
    }

    // Update Community Name Text
    if (TextUtils.safeNullCheck(community.getCoverImageFontFile()) && community != null && TextUtils.safeNullCheck(community.getName())) {
      communityName.setTypeface(FontCache.getTypeface(getContext(), community.getCoverImageFontFile()));
      communityName.setAllCaps(community.isCoverImageFontAllCaps());
      communityName.setText(community.getName());
    } else {
      communityName.setText("");
    }
    // Update Gradient Overlay
    if (community.getCoverImageOverlayResId() == R.drawable.ic_overlay_blank_72dp) {
      coverGradient.setImageResource(android.R.color.transparent);
    } else {
      coverGradient.setImageResource(community.getCoverImageOverlayResId());
    }
    // Opacity is stored on a 0–100 scale, so a value of 40 gives an alpha of 0.4f.
    coverGradient.setAlpha(community.getCoverImageOpacityValue() / 100f);

    // Update Cover Image
    final String imagePath = community.getCoverImageCustomPath();
    // With a custom path, the callback waits until Glide reports success or failure.
    if (TextUtils.safeNullCheck(imagePath)) {
      displayBackgroundImage(imagePath, callback);
    } else {
      // Without a custom image, the cover is cleared and the callback gets null right away.
      coverImage.setImageResource(android.R.color.transparent);
      if (callback != null) {
        callback.done(null);
      }
    }
  }

  private void displayBackgroundImage(final String imagePath, final DoneCallback<Exception> callback) {
    // Use a Handler to push onto the UI Thread through a Runnable
    Handler handler = new Handler(getContext().getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Exceptions thrown while the request is being set up go to the callback instead of
        // propagating.
        try {
          Glide.with(getContext())
                  .load(imagePath)
                  .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                      coverImage.setImageDrawable(resource);
                      // The view is set visible once the image arrives.
                      coverImage.setVisibility(VISIBLE);

                      if (callback != null) {
                        callback.done(null);
                      }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                      super.onLoadFailed(e, errorDrawable);

                      if (callback != null) {
                        callback.done(e);
                      }
                    }

                  });
        } catch (Exception e) {
          if (callback != null) {
            callback.done(e);
          }
        }
      }
    });
  }

  private void redraw() {
    invalidate();
    requestLayout();
  }
}
