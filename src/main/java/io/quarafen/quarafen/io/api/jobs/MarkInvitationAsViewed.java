/*
 * Tells the events API that one invitation has been viewed, then passes the server's reply to
 * JSONParser so it is stored locally. The constructor only keeps the invitation. onRun runs later
 * on the job queue: it checks login and the invitation, wraps the invitation's own JSON in a body
 * and posts it to events/{eventId}/invitations/{id}/view. Any exception makes the queue call
 * onCancel, which only logs the error.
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

public class MarkInvitationAsViewed extends BaseApiJob {

  private Invitation invitation;

  public MarkInvitationAsViewed(Invitation invitation) {
    // Jobs in the "mark-invitation-viewed" group run one after another. If the network requirement
    // is not met within 7 seconds, the queue cancels the job instead of running it.
    super(new Params(Priority.MID)
        .requireNetwork()
        .overrideDeadlineToCancelInMs(7000)
        .groupBy("mark-invitation-viewed"));
    this.invitation = invitation;
  }

  @Override public void onAdded() {

  }

  @Override public void onRun() throws Throwable {
    Log.i("Quarafen - API", ">>> Marking invitation as viewed...");

    if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
      throw new IllegalStateException("User has to be authenticated for this request!");
    }

    if (invitation == null) {
      throw new IllegalStateException("Invitation object can't be null!");
    }

    JSONObject payload = new JSONObject();
    // The server receives the invitation's full JSON under the "invitation" key, not only its ids.
    payload.put("invitation", invitation.toJSON());

    RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

    String url = Api.EVENTS_URL + "/" + invitation.getEventId() + "/invitations/"
        + invitation.getId() + "/view";

    Response response = Api.post(url, body, true, getApplicationContext());
    // The response is closed in finally, so the connection is released even when the status check
    // or the parsing throws.
    try {
      if (!response.isSuccessful()) {
        throw new ApiException(response);
      }

      JSONParser.parseInvitationPayload(
          new JSONObject(response.body().string()),
          AuthUtils.get(getApplicationContext()).getAuthUserId());
    } finally {
      response.close();
    }
  }

  @Override protected void onCancel(int cancelReason, Throwable throwable) {
    // buildException can return null, and then nothing is logged.
    ApiException exception = buildException(cancelReason, throwable);

    if (exception != null) {
      Log.e("Quarafen - API", "Failed to mark invitation as viewed!", exception);
    }
  }

}
