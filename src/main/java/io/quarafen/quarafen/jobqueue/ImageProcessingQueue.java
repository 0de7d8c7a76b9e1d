/*
 * Holds one JobManager for image work, created on first use, that runs at most one job at a time
 * and keeps no worker thread alive when idle.
 */
package io.quarafen.quarafen.jobqueue;

import android.content.Context;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;

public class ImageProcessingQueue {

    /**
     * Built by the first getInstance call and shared by every later caller.
     */
    private static JobManager mInstance;

    /**
     * synchronized, so two first calls made at the same time cannot build two managers.
     */
    public synchronized static JobManager getInstance(Context context) {
        if (mInstance == null) {
            configureJobManager(context);
        }

        return mInstance;
    }

    private static void configureJobManager(Context context) {
        Configuration.Builder builder = new Configuration.Builder(context)
                .id("image_processing")
                .minConsumerCount(0)
                .maxConsumerCount(1)//one consumer at a time
                .consumerKeepAlive(120);//wait 2 minute
        mInstance = new JobManager(builder.build());
    }
}
