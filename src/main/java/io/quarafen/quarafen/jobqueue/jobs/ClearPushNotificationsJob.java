/*
 * Cancels this app's active notifications whose group equals the given group key. This happens
 * only on Android 6.0 and later, and the job never retries.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.jobqueue.Priority;

public class ClearPushNotificationsJob extends Job {

    /**
     * Compared with equals against each notification's group, so it must be non-null whenever the
     * version check passes.
     */
    private String notificationGroup;

    public ClearPushNotificationsJob(String notificationGroup) {
        super(new Params(Priority.LOW));
        this.notificationGroup = notificationGroup;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Android 6+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getActiveNotifications is only available from API 23, so on older versions the job
            // does nothing.
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                StatusBarNotification[] notifs = notificationManager.getActiveNotifications();
                if (notifs != null) {
                    for (StatusBarNotification notif : notifs) {
                        if (notif.getNotification() != null && notificationGroup.equals(notif.getNotification().getGroup())) {
                            // Cancelled by id alone, with no tag.
                            notificationManager.cancel(notif.getId());
                        }
                    }
                }
            }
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
