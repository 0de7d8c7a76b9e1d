package io.quarafen.quarafen.view.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.ImageUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.view.customview.HudAlert;

/**
 * Crops a picture to a fixed aspect ratio (width / height). The frame is the largest one of that
 * ratio that fits the picture; the user drags it to the part to keep. The cropped picture is saved
 * as a new file whose path goes back as "extra_image_path" under request code REQUEST_CROP_IMAGE.
 */
public class CropImageActivity extends BaseActivity {

    public static final String EXTRA_IMAGE_PATH = "extra_image_path";
    public static final String EXTRA_ASPECT_RATIO = "extra_aspect_ratio";

    /**
     * Ratio used when the caller gives none: the 9:16 portrait of a flyer.
     */
    private static final float FLYER_ASPECT_RATIO = 9f / 16f;

    /**
     * Longest side the picture is loaded at, so a camera photo does not fill the memory.
     */
    private static final int MAX_IMAGE_SIZE = 2048;

    private ImageView imageView;
    private View cropFrame;

    private Bitmap bitmap;
    private float aspectRatio;

    /**
     * Where the picture is drawn and where the frame is, in the coordinates of the image view.
     */
    private final RectF imageBounds = new RectF();
    private final RectF frame = new RectF();
    private float lastTouchX, lastTouchY;

    @SuppressLint("ClickableViewAccessibility")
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
        setContentView(R.layout.activity_crop_image);

        Toolbar toolbar = findViewById(R.id.toolbar);
        View container = findViewById(R.id.crop_container);
        imageView = findViewById(R.id.crop_image);
        cropFrame = findViewById(R.id.crop_frame);
        hudView = findViewById(R.id.hud);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        Intent intent = getIntent();
        aspectRatio = intent.getFloatExtra(EXTRA_ASPECT_RATIO, FLYER_ASPECT_RATIO);

        // An upright, size-limited copy: camera photos are often stored sideways with an EXIF tag.
        String uprightPath = ImageUtils.resizeImage(intent.getStringExtra(EXTRA_IMAGE_PATH), "crop", MAX_IMAGE_SIZE, 1, this);
        bitmap = uprightPath != null ? BitmapFactory.decodeFile(uprightPath) : null;
        if (bitmap == null) {
            AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.dialog_error_select_image), false, error -> quitActivity(RESULT_CANCELED));
            return;
        }
        imageView.setImageBitmap(bitmap);

        // The frame can only be placed once the picture has its size on screen.
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                placeFrame();
            }
        });

        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        moveFrame(event.getX() - lastTouchX, event.getY() - lastTouchY);
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Centres the largest frame of the wanted ratio on the picture as it is drawn.
     */
    private void placeFrame() {
        imageBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageView.getImageMatrix().mapRect(imageBounds);
        imageBounds.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());

        float width = imageBounds.width();
        float height = width / aspectRatio;
        if (height > imageBounds.height()) {
            height = imageBounds.height();
            width = height * aspectRatio;
        }
        frame.set(0, 0, width, height);
        frame.offsetTo(imageBounds.centerX() - width / 2, imageBounds.centerY() - height / 2);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cropFrame.getLayoutParams();
        params.width = Math.round(width);
        params.height = Math.round(height);
        cropFrame.setLayoutParams(params);
        showFrame();
    }

    /**
     * Moves the frame by the drag, keeping it inside the picture.
     */
    private void moveFrame(float dx, float dy) {
        float left = Math.max(imageBounds.left, Math.min(frame.left + dx, imageBounds.right - frame.width()));
        float top = Math.max(imageBounds.top, Math.min(frame.top + dy, imageBounds.bottom - frame.height()));
        frame.offsetTo(left, top);
        showFrame();
    }

    private void showFrame() {
        cropFrame.setX(imageView.getLeft() + frame.left);
        cropFrame.setY(imageView.getTop() + frame.top);
    }

    private void cropAndQuit() {
        if (bitmap == null || imageBounds.isEmpty()) {
            return;
        }
        // From screen to picture pixels; rounding must not step outside the picture.
        float scale = bitmap.getWidth() / imageBounds.width();
        int x = Math.max(0, Math.round((frame.left - imageBounds.left) * scale));
        int y = Math.max(0, Math.round((frame.top - imageBounds.top) * scale));
        int width = Math.min(bitmap.getWidth() - x, Math.round(frame.width() * scale));
        int height = Math.min(bitmap.getHeight() - y, Math.round(frame.height() * scale));
        if (width <= 0 || height <= 0) {
            return;
        }

        String croppedPath = DiskUtils.saveImage(this, Bitmap.createBitmap(bitmap, x, y, width, height), 1);
        if (croppedPath == null) {
            AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.dialog_error_create_file), false, null);
            return;
        }

        Intent data = new Intent();
        data.putExtra(EXTRA_IMAGE_PATH, croppedPath);
        setResult(RESULT_OK, data);
        quitActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_option, menu);
        View doneView = menu.findItem(R.id.custom_action).getActionView();
        ((TextView) doneView.findViewById(R.id.action_text)).setText(R.string.done);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAndQuit();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        quitActivity(RESULT_CANCELED);
    }

    public static void startForResultUsing(Activity activity, String imagePath) {
        startForResultUsing(activity, imagePath, FLYER_ASPECT_RATIO);
    }

    public static void startForResultUsing(Activity activity, String imagePath, float aspectRatio) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
        intent.putExtra(EXTRA_ASPECT_RATIO, aspectRatio);
        // Callers match request code REQUEST_CROP_IMAGE and read the new path from the result data.
        ActivityCompat.startActivityForResult(activity, intent, RequestCodes.REQUEST_CROP_IMAGE, options.toBundle());
    }
}
