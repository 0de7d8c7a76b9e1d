/*
 * Shows the upload of a new community's cover image and creates the community on the server once
 * that upload finishes. onCreate calls updateDataAndUpload, which loads the Community from Realm,
 * shows its cover and a blurred copy, and starts Api.uploadImage2. Upload service broadcasts reach
 * uploadReceiver only between onResume and onPause; they drive the progress bar, and on completion
 * the matching Upload2 record leads to Api.createCommunity. The CommunityHasBeenCreated event on
 * the EventBus, received between onStart and onStop, finishes the activity with RESULT_OK or
 * RESULT_CANCELED. An upload error finishes it with RESULT_CANCELED.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.transitionseverywhere.TransitionManager;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.animation.transition.ProgressTransition;
import io.quarafen.quarafen.events.CommunityHasBeenCreated;
import io.quarafen.quarafen.image.effects.BlurImageAsyncTask;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.Upload2;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the upload progress of a new community's cover image and creates the community once the upload is done.
 */
public class CommunityLoadingPageActivity extends BaseFullscreenActivity {
    private ViewGroup rootLayout;
    private ImageView background;
    private SimpleDraweeView image;
    private ProgressBar progressBar;

    /**
     * Used both to match the Upload2 record's external id after upload and to filter
     * CommunityHasBeenCreated events.
     */
    private String communityId;

    private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {
        @Override
        public void onProgress(Context context, final UploadInfo uploadInfo) {
            super.onProgress(context, uploadInfo);

            // Update progress bar
            if (uploadInfo != null) {
                // Maps upload percent into the range 5 to 95, keeping the initial 5 and leaving
                // 100 for success; for example 50% gives 5 + 45 = 50, and 33% gives 5 + (int) 29.7
                // = 34.
                int progress = 5 + (int) (uploadInfo.getProgressPercent() * 0.90);
                TransitionManager.beginDelayedTransition(rootLayout, new ProgressTransition());
                progressBar.setProgress(progress);
            }
        }

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            super.onCompleted(context, uploadInfo, serverResponse);

            if (uploadInfo != null) {
                // The image has been uploaded.
                // Tell the server to add the image to the community
                Upload2 upload2 = Upload2.findById(uploadInfo.getUploadId(), getRealm());

                // Only an upload whose Upload2 record has this community as its external id goes
                // on to create the community; other completed uploads are ignored.
                if (upload2 != null && communityId.equals(upload2.getExternalId())) {
                    Api.createCommunity(communityId, upload2.getId(), CommunityLoadingPageActivity.this);
                }
            }
        }

        @Override
        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
            super.onError(context, uploadInfo, serverResponse, exception);
            // The server response is missing when the upload failed before getting an answer
            String response = serverResponse != null
                    ? serverResponse.getHttpCode() + " - " + serverResponse.getBodyAsString()
                    : "no response";
            Log.e("Quarafen", "Cover image failed to upload: " + response, exception);
            // Returns RESULT_CANCELED to the caller.
            quitActivity(Activity.RESULT_CANCELED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new AutoTransition());
                getWindow().setReturnTransition(new AutoTransition());
                // The transparent status bar lets the blurred background show behind it.
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } catch (Exception ignored) {}
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_loading_page);

        Intent intent = getIntent();
        this.communityId = intent.getStringExtra("extra_community_id");

        this.rootLayout = findViewById(R.id.root_layout);
        this.background = findViewById(R.id.background);
        this.image = findViewById(R.id.image);
        this.progressBar = findViewById(R.id.progress_bar);

        // Starting at 5 matches the offset used in onProgress, so the bar never jumps back when
        // the first progress broadcast arrives.
        this.progressBar.setProgress(5);

        updateDataAndUpload();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Upload broadcasts, including completion, that arrive while the activity is paused do not
        // reach uploadReceiver.
        this.uploadReceiver.register(this);
    }

    @Override
    protected void onPause() {
        this.uploadReceiver.unregister(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityHasBeenCreated busMessage) {
        // Events for other communities are ignored.
        if (busMessage.communityId.equals(this.communityId)) {
            // This is for us
            if (busMessage.exception == null) {
                // Success
                this.progressBar.setProgress(100);
                quitActivity(Activity.RESULT_OK);
            } else {
                // Error
                quitActivity(Activity.RESULT_CANCELED);
            }
        }
    }

    /**
     * If the id fails TextUtils.safeNullCheck, the community is missing, or it has no cover path,
     * no upload starts and the bar stays at 5.
     */
    private void updateDataAndUpload() {
        if (TextUtils.safeNullCheck(communityId)) {
            Community community = Community.findById(communityId, getRealm());
            if (community != null && TextUtils.safeNullCheck(community.getCoverImageFinalPath())) {
                // Cover image blurred
                new BlurImageAsyncTask(this, community.getCoverImageFinalPath(),
                        new ResultCallback<Bitmap, Exception>() {
                    @Override
                    public void done(Bitmap blurredImage, Exception e) {
                        background.setImageBitmap(blurredImage);
                    }
                }).execute();

                // Cover image
                this.image.setImageURI(DiskUtils.getUriFromPath(this, community.getCoverImageFinalPath()));

                // Upload community cover
                Api.uploadImage2(this.communityId, community.getCoverImageFinalPath(), "community_cover", "image/jpeg", false,
                        getApplicationContext());
            }
        }
    }

    public static void startForResultUsing(Activity source, String communityId) {
        final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(source);
        final Intent intent = new Intent(source, CommunityLoadingPageActivity.class);

        // The same literal key is read in onCreate.
        intent.putExtra("extra_community_id", communityId);

        // The caller receives RESULT_OK or RESULT_CANCELED under request code REQUEST_UPLOAD_COMMUNITY_COVER.
        ActivityCompat.startActivityForResult(source, intent, RequestCodes.REQUEST_UPLOAD_COMMUNITY_COVER, options.toBundle());
    }
}
