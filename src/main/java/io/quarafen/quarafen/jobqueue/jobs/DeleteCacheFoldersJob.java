/*
 * Deletes storage directory 5 when forced or when the last recorded deletion is older than three
 * days, then stores the current time through AuthUtils. The stored timestamp is read and written
 * around the delete, so repeated enqueues within the window do nothing.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DiskUtils;

/**
 * Deletes all cache files in this app while keeping track of the last deleted timestamp
 */
public class DeleteCacheFoldersJob extends Job {

    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, within int range, so the int multiplication does
     * not overflow.
     */
    private static final long DELAY_BEFORE_DELETE = 3 * 24 * 60 * 60 * 1000; // 3 days

    private boolean forceDelete;

    public DeleteCacheFoldersJob() {
        this(false);
    }

    public DeleteCacheFoldersJob(boolean forceDelete) {
        super(new Params(Priority.LOW).singleInstanceBy("delete_cache_folders"));
        this.forceDelete = forceDelete;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        long now = System.currentTimeMillis();
        long lastDelete = AuthUtils.get(getApplicationContext()).getCacheDeletedTimestamp();

        // Example: a deletion four days ago passes; one exactly three days ago does not, because
        // the comparison is strict.
        if (forceDelete || lastDelete + DELAY_BEFORE_DELETE < now) {

            // The timestamp is written only after this returns, so a throwing delete leaves the
            // old time and cancels the job.
            DiskUtils.deleteStorageDirectory(getApplicationContext(), 5);

            // Record timestamp to skip deletion if cache is only recently cleared
            AuthUtils.get(getApplicationContext()).setCacheDeletedTimestamp(now);
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        if (throwable != null) {
            Log.e("Quarafen - Cache", "Error when deleting cache root folder!", throwable);
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
        int maxRunCount) {
        return RetryConstraint.CANCEL;
    }
}
