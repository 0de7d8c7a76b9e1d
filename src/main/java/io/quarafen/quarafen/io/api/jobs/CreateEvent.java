/*
 * Publishes a draft event and creates its flyer. onRun loads the event from Realm. For a draft, it
 * counts the invitations marked toAdd, and for a local draft it first sends the event JSON with
 * PUT and takes the event ID returned by JSONParser. It then requests the flyer and sets activated
 * unless skipActivation is true. EventHasBeenCreated is posted only while the job still has an
 * entry in jobIdActivityMap, whether on success or on cancellation, and the entry is cleared
 * before posting.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.EventHasBeenCreated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import java.util.UUID;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateEvent extends BaseApiJob {
  private String eventId;
  private boolean skipActivation;

  public CreateEvent(String eventId, boolean skipActivation) {
    // Unlike the other jobs, no group or single-instance key is set, so the queue does not run
    // create-event jobs one at a time by group.
    super(
        new Params(Priority.MID)
            .requireNetwork()
            .overrideDeadlineToCancelInMs(7000L)
    );
    this.eventId = eventId;
    this.skipActivation = skipActivation;
  }

  @Override
  public void onRun() throws Throwable {
    Log.i("Quarafen - API", ">>> Creating event...");

    boolean isUserAuthenticated = AuthUtils.get(getApplicationContext()).isAuthenticated();
    if (!isUserAuthenticated) {
      throw new IllegalStateException("User has to be authenticated for this request!");
    }

    if (!TextUtils.safeNullCheck(eventId)) {
      throw new IllegalStateException("Event ID can't be null!");
    }

    Realm realm = Realm.getDefaultInstance();
    try {
      Event event = Event.findById(eventId, realm);
      if (event == null) {
        throw new IllegalStateException("Could not find event in Realm!");
      }

      int invitationsCount = 0;
      boolean activated = false;
      // Events that are neither draft nor local draft skip all network work, and are reported with
      // activated false and a count of 0.
      if (event.isDraft() || event.isLocalDraft()) {
        // Only invitations for this event with toAdd true are counted, and the long count is
        // narrowed to int.
        invitationsCount = (int) realm.where(Invitation.class)
            .equalTo("eventId", event.getId())
            .equalTo("toAdd", Boolean.valueOf(true)).count();

        if (event.isLocalDraft()) {
          String url = Api.EVENTS_URL + "/" + event.getId();

          JSONObject body = new JSONObject();
          JSONObject eventObject = Event.toJSON(event, realm);
          if (!eventObject.has("ticket_types_attributes")) {
            // Assign one free ticket type if none is set.
            JSONArray ticketTypesAttributes = new JSONArray();
            JSONObject firstTicket = new JSONObject();
            // The ticket ID is a random UUID made on the device, with label 1 and price 0.00.
            firstTicket.put("id", UUID.randomUUID().toString());
            firstTicket.put("label", 1);
            firstTicket.put("price", 0.00);
            ticketTypesAttributes.put(firstTicket);
            eventObject.put("ticket_types_attributes", ticketTypesAttributes);
          }
          body.put("event", eventObject);

          RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, body.toString());

          Response response = Api.put(url, requestBody, getApplicationContext());
          try {
            if (!response.isSuccessful()) {
              throw new ApiException(response);
            }

            JSONObject json = new JSONObject(response.body().string());
            // eventId is replaced by the ID parsed from the response, and that ID is used for the
            // flyer and the event.
            eventId = JSONParser.parseEventPayload(json, getApplicationContext());
          } finally {
            response.close();
          }
        }

        // The flyer is requested for both kinds of draft, and for a local draft only after its PUT
        // succeeded.
        Api.createEventFlyer(eventId, getApplicationContext());
        activated = !skipActivation;
      }

      if (jobIdActivityMap.containsKey(getId())) {
        removeReqIncMapByJobId(getId());
        EventBus.getDefault().post(new EventHasBeenCreated(eventId, activated, invitationsCount, null));
      }
    } finally {
      realm.close();
    }
  }

  @Override
  protected void onCancel(int cancelReason, Throwable throwable) {
    ApiException exception = buildException(cancelReason, throwable);
    if (exception != null && jobIdActivityMap.containsKey(getId())) {
      removeReqIncMapByJobId(getId());
      // Cancellation reports a null event ID, not activated, and zero invitations.
      EventBus.getDefault().post(new EventHasBeenCreated(null, false, 0, exception));
    }
  }

  @Override
  public void onAdded() {

  }
}
