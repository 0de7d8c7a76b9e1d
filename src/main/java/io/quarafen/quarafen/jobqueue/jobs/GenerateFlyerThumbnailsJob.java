/*
 * For one event, renders each flyer design's view off screen at screen-based dimensions, scales it
 * to a 300×533 thumbnail and saves it as a JPEG in storage directory 4. FlyerThumbnailGenerated is
 * posted with the design's position after each save. onRun empties that directory first, then
 * copies the event and sorted designs out of Realm and closes it, so the render loop works only on
 * unmanaged copies. Null designs, design 8 and designs with no view are skipped; a missing event
 * cancels the job.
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

import io.quarafen.quarafen.events.FlyerThumbnailGenerated;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.view.customview.flyer.FlyerBase;
import io.realm.Realm;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GenerateFlyerThumbnailsJob extends Job {

    private String eventId;

    public GenerateFlyerThumbnailsJob(String eventId) {
        // The single-instance key is fixed rather than per event, so jobs for different events
        // share one slot in the queue.
        super(new Params(Priority.HIGH).singleInstanceBy("generate-flyer-thumbnails"));
        this.eventId = eventId;
    }

    @Override public void onAdded() {

    }

    @Override public void onRun() throws Throwable {
        // Clear flyer thumbnails folder
        DiskUtils.deleteStorageDirectory(getApplicationContext(), 4);

        // The directory has already been emptied at this point, so a missing event still leaves no
        // thumbnails on disk.
        Realm realm = Realm.getDefaultInstance();
        Event storedEvent = Event.findById(eventId, realm);
        if (storedEvent == null) {
            // Closed before throwing so the instance is released; the throw cancels the job.
            realm.close();
            throw new IllegalStateException("Could not find event!");
        }
        // Copies are taken because the Realm is closed before the render loop reads them.
        Event event = realm.copyFromRealm(storedEvent);
        List<FlyerDesign> flyerDesigns = realm.copyFromRealm(FlyerDesign.findAllSorted(realm));
        realm.close();

        for (FlyerDesign flyerDesign : flyerDesigns) {
            if (flyerDesign == null) {
                continue;
            }

            // Flyer design 8 gets no thumbnail
            if (flyerDesign.getId() == 8) {
                continue;
            }

            // Load real flyer view to ensure proper flyer design
            FlyerBase flyerView = Flyer.getFlyerView(getApplicationContext(), flyerDesign.getId());
            if (flyerView == null) {
                Log.e("Quarafen - Flyers", "Could not instantiate flyer. Please check that flyer number ("+ flyerDesign.getId() +") is supported...");
                continue;
            }

            flyerDesign.isVideo(event.getFlyer(), getApplicationContext());

            // Set event object holding final values from Realm
            flyerView.setEventSync(event, false);

            // Get screen dimensions
            Point optimalDimensions = Flyer.getOptimizedDimensionsForScreen(getApplicationContext(), true);

            // Set view layout parameters
            flyerView.layout(0, 0, optimalDimensions.x, optimalDimensions.y);

            // Measure view and set measured values
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(optimalDimensions.x, View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(optimalDimensions.y, View.MeasureSpec.EXACTLY);
            // EXACTLY specs force the measured size to the screen-based dimensions; the second
            // layout applies that measured size.
            flyerView.measure(widthMeasureSpec, heightMeasureSpec);
            flyerView.layout(0, 0, flyerView.getMeasuredWidth(), flyerView.getMeasuredHeight());

            // The full-size ARGB_8888 bitmap is 4 bytes per pixel and lives only until the scaled
            // copy exists.
            Bitmap bitmap =
                Bitmap.createBitmap(optimalDimensions.x, optimalDimensions.y, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            flyerView.draw(canvas);

            // Every thumbnail is forced to 300×533 whatever the source aspect; filter false skips
            // bilinear filtering.
            Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, 300, 533, false);

            // Recycle bitmap to release memory instantly
            bitmap.recycle();

            // Save JPG thumbnail using unique event signature
            String filename = "flyer_thumb_" + event.getSignature() + "_" + flyerDesign.getId();
            // Example: signature "abc" and design 3 give "flyer_thumb_abc_3", so each design per
            // event has its own file.
            DiskUtils.saveImage(getApplicationContext(), thumbBitmap, 4, filename, Bitmap.CompressFormat.JPEG, 70);

            // Recycled right after saving so only one bitmap pair is held at a time across the
            // loop.
            thumbBitmap.recycle();

            // Notify anyone listening that we've just generated a flyer thumbnail
            EventBus.getDefault().post(new FlyerThumbnailGenerated(flyerDesign.getPosition()));
        }

        // Requests collection once all designs are rendered; the runtime may ignore it.
        System.gc();
    }

    @Override protected void onCancel(int cancelReason, Throwable throwable) {
        if (throwable != null) {
            Log.e("Quarafen - Flyers", "Error when generating flyers!", throwable);
        }

        System.gc();
    }

    @Override protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Failures are never retried; onCancel logs them and requests a collection.
        return RetryConstraint.CANCEL;
    }
}
