/*
 * Applies one named effect to a downsampled copy of an image and stores the result as a JPEG at a
 * file chosen by effect and signature, then reports the outcome to an optional callback. If that
 * file already exists, nothing is decoded and success is reported at once. Each run calls the
 * callback once, with the exception on failure or with null on success, and the job never retries.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import android.content.Context;
import android.graphics.Bitmap;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.image.effects.ImageFilter;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.ImageUtils;

import java.io.File;

public class ApplyEffectJob extends Job {

    private Context context;
    private String effect;
    private String originalFilePath;
    private String signature;
    private int width;
    private int height;
    /**
     * May be null; every call to it is guarded.
     */
    private DoneCallback<Exception> callback;


    public ApplyEffectJob(Context context, String effect, String originalFilePath, String signature, int width, int height, DoneCallback<Exception> callback) {
        super(new Params(Priority.MID));
        this.context = context;
        this.effect = effect;
        this.originalFilePath = originalFilePath;
        this.signature = signature;
        this.width = width;
        this.height = height;
        this.callback = callback;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Destination file of the filtered image; skip work if it already exists
        File dest = ImageFilter.getFlavorFile(context, effect, signature);
        if (!dest.exists()) {
            Bitmap original;
            try {
                // The source is decoded at a sampled size guided by width and height, not at full
                // resolution. A decode failure is logged and reported, and no file is written.
                original = ImageUtils.decodeSampledBitmapFromFile(originalFilePath, width, height);
            } catch (Exception e) {
                e.printStackTrace();
                CrashReport.logException(e);

                if (callback != null) {
                    callback.done(e);
                }
                return;
            }

            Bitmap flavored;
            try {
                flavored = ImageFilter.applyEffect(context, original, effect);
                // A null result writes no file and is reported to the callback as an error.
                if (flavored != null) {
                    // Saved at JPEG quality 90. The filtered bitmap is recycled as soon as it is
                    // written.
                    DiskUtils.saveImage(flavored, dest, Bitmap.CompressFormat.JPEG, 90);
                    flavored.recycle();
                } else {
                    // Thrown inside the try, so the catch below logs and reports it like any other
                    // effect failure.
                    throw new IllegalStateException("Effect produced no image: " + effect);
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashReport.logException(e);

                if (callback != null) {
                    callback.done(e);
                }
                return;
            }

            original.recycle();
        }

        if (callback != null) {
            // null means success. This includes the case where the file was already there.
            callback.done(null);
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.CANCEL;
    }
}
