/*
 * Deletes a single link from an event on the server and reports the result as
 * EventLinkHasBeenDeleted. The caller supplies the link's updatedAt, which is sent as
 * link[last_updated_at] in the query string. Nothing is changed in Realm here.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.EventLinkHasBeenDeleted;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.util.Date;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class DeleteEventLink extends BaseApiJob {

    private String linkId;
    private String eventId;
    private Date updatedAt;

    public DeleteEventLink(String eventId, String linkId, Date updatedAt) {
        super(new Params(Priority.LOW).requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("delete-event-link"));

        this.eventId = eventId;
        this.linkId = linkId;
        this.updatedAt = updatedAt;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Deleting event link...");
        if(!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        // All three values are required because each one forms part of the request URL. A missing
        // value fails the run before any request is sent.
        if(!TextUtils.safeNullCheck(linkId) || !TextUtils.safeNullCheck(eventId)
                || updatedAt == null) {
            throw new IllegalStateException("Link ID, event ID or updatedAt can't be null!");
        }

        // The URL takes the form
        // EVENTS_URL/{eventId}/links/{linkId}?link[last_updated_at]={formatted date}.
        Response response = Api.delete(Api.EVENTS_URL + "/" + eventId + "/"
                + "links" + "/" + linkId + "?" + "link" + "[" +
                "last_updated_at" + "]=" + DateUtils.formatDateForServer(updatedAt),
                getApplicationContext());
        try {
            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }
        } finally {
            response.close();
        }

        // This is reached only after a successful status, once the response has been closed. A
        // null error marks success.
        EventBus.getDefault().post(new EventLinkHasBeenDeleted(linkId, null));
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if(e != null) {
            // Failures are posted with the same event type, keyed by link ID and carrying the
            // exception.
            EventBus.getDefault().post(new EventLinkHasBeenDeleted(linkId, e));
        }
    }
}
