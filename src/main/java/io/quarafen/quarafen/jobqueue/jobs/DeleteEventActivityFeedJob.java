/*
 * Deletes every FeedItem whose eventId matches this job's event, inside one transaction on the
 * default Realm. All instances share one group, so the queue runs them one after another instead
 * of in parallel.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.FeedItem;
import io.realm.Realm;
import io.realm.RealmResults;

public class DeleteEventActivityFeedJob extends Job {

    private String eventId;

    public DeleteEventActivityFeedJob(String eventId) {
        super(new Params(Priority.LOW).groupBy("delete-event-activity-feed"));
        this.eventId = eventId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Logging comes before the null check, so a null id still shows up in the log.
        Log.i("Quarafen - Tasks", ">>> Deleting activity feed related to event: " + eventId);

        if (eventId == null) {
            // Thrown to the queue, which cancels the job without retry and logs the error in
            // onCancel.
            throw new IllegalArgumentException("Event ID can't be null");
        }

        Realm realm = Realm.getDefaultInstance();

        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override public void execute(Realm realm) {
                    RealmResults<FeedItem> feedItems =
                        realm.where(FeedItem.class).equalTo("eventId", eventId).findAll();
                    // The size check skips the delete when no items match; executeTransaction
                    // commits on return or cancels if the block throws.
                    if (feedItems.size() > 0) {
                        feedItems.deleteAllFromRealm();
                    }
                }
            });
        } finally {
            // Closing in finally releases the instance even when the transaction throws.
            realm.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        if (throwable != null) {
            Log.e("Quarafen", "Error when deleting activity feed for event!", throwable);
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.CANCEL;
    }
}
