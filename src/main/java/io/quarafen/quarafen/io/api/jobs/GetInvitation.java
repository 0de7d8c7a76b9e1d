/*
 * Fetches one invitation of an event, for signed-in users and guests alike, and parses it. It
 * posts FetchedInvitation with both the requested ID and the ID the parser returned. Guest status
 * comes from the auth state and is passed both to the request and to any ApiException.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedInvitation;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetInvitation extends BaseApiJob {

    private String eventId;
    private String requestedInvitationId;

    public GetInvitation(String eventId, String invitationId) {
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("fetch-invitation"));
        this.eventId = eventId;
        this.requestedInvitationId = invitationId;
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving invitation...");

        // Being signed out does not stop this job; it only switches the request to guest mode.
        boolean isGuest = !AuthUtils.get(getApplicationContext()).isAuthenticated();

        // Both IDs are checked before the URL is built, so a null or empty ID never becomes part
        // of the request path.
        if(!TextUtils.safeNullCheck(eventId) || !TextUtils.safeNullCheck(requestedInvitationId)) {
            throw new IllegalStateException("Event ID or invitation ID can't be null!");
        }

        Response response = Api.get(Api.EVENTS_URL + "/" + eventId + "/invitations/" + requestedInvitationId, isGuest, null, getApplicationContext());

        try {
            if(response.isSuccessful()) {

                JSONObject json = new JSONObject(response.body().string());
                // The returned ID is kept apart from requestedInvitationId. The event carries
                // both, so a listener can match the reply by the ID it asked for.
                String returnedInvitationId = JSONParser.parseInvitationPayload(json, AuthUtils.get(getApplicationContext()).getAuthUserId());

                EventBus.getDefault().post(new FetchedInvitation(requestedInvitationId, returnedInvitationId, null));
            } else {
                throw new ApiException(response, isGuest);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

        ApiException ex = buildException(reason, throwable);

        if(ex != null) {
            // The failure event still carries the requested ID so the asking listener can
            // recognise it; the returned ID is null.
            EventBus.getDefault().post(new FetchedInvitation(requestedInvitationId, null, ex));
        }
    }
}
