/*
 * Renders a CommunityBanner view for one community off screen into a bitmap, saves it as a JPEG,
 * stores the file path on the community row and posts CommunityBannerGenerated with that path.
 * onRun loads the community, hands an unmanaged copy to the view, and all rendering happens in the
 * view's done callback. The callback opens and closes its own Realm instead of using the one onRun
 * closes after setCommunity. A missing community cancels the job; an error reported to the
 * callback posts a null result instead.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.events.CommunityBannerGenerated;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.view.customview.CommunityBanner;
import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;

public class GenerateCommunityBannerJob extends Job {

    private String communityId;

    public GenerateCommunityBannerJob(String communityId) {
        // The single-instance key includes the community id, so each community has its own
        // slot.
        super(new Params(Priority.HIGH).singleInstanceBy("generate-community-banner-" + communityId));
        this.communityId = communityId;
    }

    @Override public void onAdded() {

    }

    @Override public void onRun() throws Throwable {
        Log.d("Quarafen - Job", ">>> Generating community banner...");

        Realm realm = Realm.getDefaultInstance();
        Community community = Community.findById(communityId, realm);

        if (community == null) {
            // Closed before throwing so the instance does not stay open; the throw cancels the
            // job.
            realm.close();
            throw new IllegalStateException("Could not find community!");
        }

        final CommunityBanner bannerView = new CommunityBanner(getApplicationContext());
        // copyFromRealm yields an unmanaged object that stays readable after this Realm instance
        // is closed below.
        bannerView.setCommunity(realm.copyFromRealm(community), new DoneCallback<Exception>() {
            @Override public void done(Exception e) {
                if (e != null) {
                    Log.e("Quarafen - Job", ">>> Error when generating community banner!", e);
                    // No path tells the listeners that no banner was made
                    EventBus.getDefault().post(new CommunityBannerGenerated(null));
                    return;
                }

                // Size comes from fixed CommunityBanner constants, not the screen, so every banner
                // has the same pixel dimensions.
                Point optimalDimensions = new Point(CommunityBanner.FULL_DEFAULT_WIDTH, CommunityBanner.FULL_DEFAULT_HEIGHT);

                // Set view layout parameters
                bannerView.layout(0, 0, optimalDimensions.x, optimalDimensions.y);

                // Measure view and set measured values
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(optimalDimensions.x, View.MeasureSpec.EXACTLY);
                // EXACTLY specs force the measured size to FULL_DEFAULT_WIDTH x FULL_DEFAULT_HEIGHT regardless of what the view
                // requests. The second layout then applies that measured size.
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(optimalDimensions.y, View.MeasureSpec.EXACTLY);
                bannerView.measure(widthMeasureSpec, heightMeasureSpec);
                bannerView.layout(0, 0, bannerView.getMeasuredWidth(), bannerView.getMeasuredHeight());

                // ARGB_8888 takes 4 bytes per pixel, so memory is width × height × 4 bytes until
                // the recycle below.
                Bitmap bitmap =
                    Bitmap.createBitmap(optimalDimensions.x, optimalDimensions.y, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                bannerView.draw(canvas);

                String filename = "community_banner_" + communityId;
                // Saved to storage directory 1 at JPEG quality 70; the returned path is both
                // stored on the row and posted.
                String path = DiskUtils.saveImage(getApplicationContext(), bitmap, 1, filename, Bitmap.CompressFormat.JPEG, 70);

                // Recycle bitmap to release memory instantly
                bitmap.recycle();

                // A fresh instance is opened here because the callback cannot rely on the one
                // onRun closes.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();

                // Save path to community cover image to database
                Community community = Community.findById(communityId, realm);

                // The community may have been deleted since onRun; the transaction then commits
                // with no change, but the path is still posted.
                if (community != null) {
                    community.setCoverImageFinalPath(path);
                }

                realm.commitTransaction();

                // Notify anyone listening that we are done generating new community banner
                EventBus.getDefault().post(new CommunityBannerGenerated(path));

                // Closed only after the event is posted.
                realm.close();

                // Requests collection after the large bitmap work; the runtime may ignore it.
                System.gc();
            }
        });

        // Closes only onRun's instance; the callback manages its own.
        realm.close();
    }

    @Override protected void onCancel(int cancelReason, Throwable throwable) {
        if (throwable != null) {
            Log.e("Quarafen - Job", ">>> Error when generating community banner!", throwable);
        }

        System.gc();
    }

    @Override protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Failures are never retried; onCancel logs them and requests a collection.
        return RetryConstraint.CANCEL;
    }
}
