package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;

import io.quarafen.quarafen.R;

/**
 * Shows one chat picture over the whole screen. The thumbnail already in cache is drawn first and
 * is replaced by the large picture once it has loaded. A tap anywhere closes the screen.
 */
public class FullscreenImageActivity extends BaseFullscreenActivity {

    public static final String EXTRA_IMAGE_LARGE_URL = "extra_image_large_url";
    public static final String EXTRA_IMAGE_THUMBNAIL_URL = "extra_image_thumbnail_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Fade());
                getWindow().setReturnTransition(new Fade());
            } catch (Exception ignored) {
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);

        SimpleDraweeView image = findViewById(R.id.image);

        Intent intent = getIntent();
        String largeUrl = intent.getStringExtra(EXTRA_IMAGE_LARGE_URL);
        String thumbnailUrl = intent.getStringExtra(EXTRA_IMAGE_THUMBNAIL_URL);

        // ImageRequest.fromUri gives null for a null url, which the builder takes as no request.
        image.setController(Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(ImageRequest.fromUri(thumbnailUrl))
                .setImageRequest(ImageRequest.fromUri(largeUrl))
                .setAutoPlayAnimations(true)
                .setOldController(image.getController())
                .build());

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitActivity();
            }
        });
    }

    public static void startUsing(Activity activity, String imageLargeUrl, String imageThumbnailUrl) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, FullscreenImageActivity.class);
        intent.putExtra(EXTRA_IMAGE_LARGE_URL, imageLargeUrl);
        intent.putExtra(EXTRA_IMAGE_THUMBNAIL_URL, imageThumbnailUrl);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
