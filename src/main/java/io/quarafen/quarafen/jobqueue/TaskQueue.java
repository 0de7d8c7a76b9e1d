/*
 * Holds one JobManager for general tasks, created on first use, that runs up to two jobs together
 * and keeps no worker alive when idle.
 */
package io.quarafen.quarafen.jobqueue;

import android.content.Context;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;

public class TaskQueue {

    /**
     * Built by the first getInstance call and shared by all callers. The context from that first
     * call is the one the manager receives.
     */
    private static JobManager mInstance;

    /**
     * synchronized, so concurrent first calls cannot create two managers.
     */
    public synchronized static JobManager getInstance(Context context) {
        if (mInstance == null) {
            configureJobManager(context);
        }

        return mInstance;
    }

    private static void configureJobManager(Context context) {
        Configuration.Builder builder = new Configuration.Builder(context)
                .id("task")
                .minConsumerCount(0)
                .maxConsumerCount(2)//up to 2 consumers at a time
                .consumerKeepAlive(120);//wait 2 minute
        mInstance = new JobManager(builder.build());
    }
}
