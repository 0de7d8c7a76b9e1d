/*
 * Saves the user's RSVP for an invitation, first in Realm and then on the server. onRun looks up
 * the invitation by id, writes the new rsvp state in a transaction and serializes the updated
 * invitation. It then posts to an accept, decline or undecide endpoint chosen by the rsvp string.
 * The reply is parsed back into storage and RsvpInvitationChanged is posted. Failures reach
 * listeners as the same event, with an exception, from onCancel.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.RsvpInvitationChanged;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class RsvpInvitation extends BaseApiJob {

  private String invitationId;
  private String rsvp;

  public RsvpInvitation(String invitationId, String rsvp) {
    super(new Params(Priority.MID)
        .requireNetwork()
        .overrideDeadlineToCancelInMs(7000)
        .groupBy("rsvp-invitation"));
    this.invitationId = invitationId;
    this.rsvp = rsvp;
  }

  @Override public void onAdded() {

  }

  @Override public void onRun() throws Throwable {
    Log.i("Quarafen - API", ">>> RSVPing event invitation -> " + rsvp);

    if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
      throw new IllegalStateException("User has to be authenticated for this request!");
    }

    // This Realm instance is closed in the outer finally, which covers every exception below,
    // including the one thrown when the invitation is missing.
    Realm realm = Realm.getDefaultInstance();
    try {

    Invitation invitation = Invitation.findById(invitationId, realm);
    if (invitation != null && TextUtils.safeNullCheck(rsvp)) {

      // The local state is committed before any request is sent.
      realm.beginTransaction();
      invitation.setRsvpState(rsvp);
      realm.commitTransaction();

      JSONObject payload = new JSONObject();
      // toJSON is called after the commit, so the payload already holds the new rsvp value.
      payload.put("invitation", invitation.toJSON());

      RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

      String url = Api.EVENTS_URL + "/" + invitation.getEventId() + "/invitations/"
          + invitation.getId();

      // Example: "accepted" gives .../invitations/{id}/accept and "declined" gives /decline. Any
      // other string that passed the check above gives /undecide.
      switch (rsvp) {
        case "accepted":
          url += "/accept";
          break;
        case "declined":
          url += "/decline";
          break;
        default:
          url += "/undecide";
      }
      Response response = Api.post(url, body, true, getApplicationContext());
      try {
        if (!response.isSuccessful()) {
          throw new ApiException(response);
        }

        JSONParser.parseInvitationPayload(
            new JSONObject(response.body().string()),
            AuthUtils.get(getApplicationContext()).getAuthUserId());

        EventBus.getDefault().post(new RsvpInvitationChanged(null));
      } finally {
        response.close();
      }
    } else {
      // Reached when no stored invitation has this id, or when rsvp fails safeNullCheck.
      throw new IllegalStateException("Invitation object or RSVP state can't be null!");
    }
    } finally {
      realm.close();
    }
  }

  @Override protected void onCancel(int cancelReason, Throwable throwable) {
    ApiException exception = buildException(cancelReason, throwable);

    if (exception != null) {
      Log.e("Quarafen - API", "Failed to RSVP invitation!", exception);
      EventBus.getDefault().post(new RsvpInvitationChanged(exception));
    }
  }

}
