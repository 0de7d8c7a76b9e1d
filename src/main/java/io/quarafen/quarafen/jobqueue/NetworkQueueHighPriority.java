/*
 * Holds one JobManager for high-priority network jobs, created on first use. Its own id keeps its
 * stored jobs apart from the other network queues, while its consumer limits are the same.
 */
package io.quarafen.quarafen.jobqueue;

import android.content.Context;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;

public class NetworkQueueHighPriority {

    /**
     * Built by the first getInstance call and shared afterwards.
     */
    private static JobManager mInstance;

    public synchronized static JobManager getInstance(Context context) {
        if (mInstance == null) {
            // The application context is used so that a caller such as an activity is not kept.
            configureJobManager(context.getApplicationContext());
        }

        return mInstance;
    }

    private static void configureJobManager(Context context) {
        // A load factor of 10 lets one consumer carry about ten waiting jobs before another one
        // starts, up to three.
        Configuration.Builder builder = new Configuration.Builder(context)
                .id("network_high_priority")
                .minConsumerCount(1)//always keep at least one consumer alive
                .maxConsumerCount(3)//up to 3 consumers at a time
                .loadFactor(10)
                .consumerKeepAlive(120);//wait 2 minute
        mInstance = new JobManager(builder.build());
    }
}
