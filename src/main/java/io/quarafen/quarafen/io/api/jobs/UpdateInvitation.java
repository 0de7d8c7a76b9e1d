/*
 * Sends an edited invitation to the server as a PATCH on the event's invitation path and stores
 * the parsed reply. The invitation passed in is serialized with toJSON under an "invitation" key,
 * and the URL is built from its event id and its own id. Unlike the other update jobs, it posts no
 * event on success or failure; a cancellation is only logged.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UpdateInvitation extends BaseApiJob {

    private Invitation invitation;

    public UpdateInvitation(Invitation invitation) {
        // The queue holds at most one waiting job with this single-instance id; the job also needs
        // network and is cancelled if that is not met within 7000 ms.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).singleInstanceBy("update-invitation"));
        this.invitation = invitation;
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Updating invitation...");

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
            throw new IllegalStateException("User has to be authenticated for this request!");

        if (invitation == null)
            throw new IllegalStateException("Invitation object can't be null!");

        // Both ids come straight from the invitation object, so it must already carry its event id
        // and its own id.
        String url = Api.EVENTS_URL + "/" + invitation.getEventId() + "/invitations/" + invitation.getId();

        JSONObject json = new JSONObject();
        json.put("invitation", invitation.toJSON());
        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

        Response response = Api.patch(url, body, true, getApplicationContext());
        try {
            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }

            // Parsing receives the authenticated user's id along with the payload.
            JSONParser.parseInvitationPayload(new JSONObject(response.body().string()), AuthUtils.get(getApplicationContext()).getAuthUserId());
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);

        if (e != null) {
            Log.e("Quarafen - API", "Failed to edit invitation!", e);
        }
    }

    @Override
    public void onAdded() {

    }
}
