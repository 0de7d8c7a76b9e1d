/*
 * Checks that starting the home screen deletes cached files when the stored clean-up time is more
 * than three days old, and keeps files cached since on a second start the same day. A job-queue
 * callback counts finished DeleteCacheFoldersJob runs, and each wait is keyed to that count, so a
 * start's job has finished before its checks run. The AuthUtils values set before the first start,
 * the onboarding flag and the last clean-up time, decide which case each start meets.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import io.quarafen.quarafen.jobqueue.TaskQueue;
import io.quarafen.quarafen.jobqueue.jobs.DeleteCacheFoldersJob;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.view.activity.HomeActivity;

/** Each start of the main screen clears the cache folders once the last clean-up is three days old. */
@RunWith(RobolectricTestRunner.class)
public class CacheCleanupTest extends WithStubServer {

    /**
     * A day in milliseconds: 24*60*60 = 86,400 in int, then *1000L gives 86,400,000 as a long, so
     * 4 * DAY below is 345,600,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void startClearsTheCacheEveryThreeDays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AuthUtils auth = AuthUtils.get(app);
        AtomicInteger runs = new AtomicInteger();
        // Registered before any activity starts so no run is missed; only DeleteCacheFoldersJob
        // completions are counted and other jobs are ignored.
        TaskQueue.getInstance(app).addCallback(new JobManagerCallbackAdapter() {
            @Override
            public void onDone(Job job) {
                if (job instanceof DeleteCacheFoldersJob) runs.incrementAndGet();
            }
        });
        auth.setBeenThroughOnboarding(true);
        // Four days back is past the three-day limit, so the first start must clear the cache.
        auth.setCacheDeletedTimestamp(System.currentTimeMillis() - 4 * DAY);
        File old = cacheFile(app, 4, "old.jpg");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Exactly one completed run is expected; Await fails after its 60-second bound if the
        // count never gets there.
        Await.until("the clean-up", () -> runs.get() == 1);
        assertFalse(old.exists());
        long cleared = auth.getCacheDeletedTimestamp();
        // A time within the last day shows this run stored a new time rather than leaving the one
        // set four days back.
        assertTrue(cleared > System.currentTimeMillis() - DAY);

        // Started again the same day: what was cached since stays
        File recent = cacheFile(app, 1, "recent.jpg");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The second start also queues the job, so waiting for the count to reach 2 makes sure it
        // has finished before the file and the time are checked.
        Await.until("the second start's job", () -> runs.get() == 2);
        assertTrue(recent.exists());
        // An unchanged time means the second run recorded no new clean-up.
        assertEquals(cleared, auth.getCacheDeletedTimestamp());
    }

    private static File cacheFile(Context context, int storageType, String name) throws Exception {
        File file = new File(DiskUtils.getStorageDirectory(context, storageType), name);
        // createNewFile returns false when the file already exists, so a file left over from an
        // earlier run fails here.
        assertTrue(file.createNewFile());
        return file;
    }
}
