/*
 * Fetches the activity feed, filtered to InvitationReplyMessage items whose target is one event,
 * and hands the JSON to the notifications parser. It then posts FetchedInvitationReplyMessages for
 * that event. The user must be signed in and the event ID set. If either check fails, the job
 * throws before any request.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedInvitationReplyMessages;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetInvitationReplyMessages extends BaseApiJob {

    private String eventId;

    public GetInvitationReplyMessages(String eventId) {
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("fetch-invitation-reply-messages"));
        this.eventId = eventId;
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving invitation reply messages...");

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        if(!TextUtils.safeNullCheck(eventId)) {
            throw new IllegalStateException("Event ID can't be null!");
        }

        // Both filters go in the query string: object_type limits the feed to reply messages, and
        // target_id limits it to this event.
        Response response = Api.get(Api.ACTIVITY_FEED_URL + "?filter[object_type]=InvitationReplyMessage&filter[target_id]=" + eventId, getApplicationContext());

        try {
            if(response.isSuccessful()) {
                JSONObject json = new JSONObject(response.body().string());
                // The parser gets the application Context along with the payload. Nothing is
                // returned, so the event carries only the event ID.
                JSONParser.parseNotificationsPayload(getApplicationContext(), json);

                EventBus.getDefault().post(new FetchedInvitationReplyMessages(eventId, null));
            } else {
                throw new ApiException(response);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

        ApiException ex = buildException(reason, throwable);

        if(ex != null) {
            // On failure the event ID is kept so listeners can tell which event's messages failed
            // to load.
            EventBus.getDefault().post(new FetchedInvitationReplyMessages(eventId, ex));
        }
    }
}
