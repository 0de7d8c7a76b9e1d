/*
 * Sends a GraphQL revoke_tickets mutation for a list of ticket ids and reports the result as a
 * RevokeGuestFreeTickeCreated event. The constructor keeps the ids and an operation type. onRun
 * requires login, places both values under input in the variables and posts the query to the
 * GraphQL endpoint. It passes the parsed body to apiResponseErrors and puts the result in the
 * event. A non-2xx status throws instead, and onCancel then posts the event with the built
 * exception.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.RevokeGuestFreeTickeCreated;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class RevokeGuestFreeTicketsByHost  extends BaseApiJob {


  private String invitationId;
  private JSONArray ticketsIds;
  /**
   * Sent unchanged as input.operation_type. This class does not limit its values.
   */
  private String operationType;

  public RevokeGuestFreeTicketsByHost(String invitationId,JSONArray ticketsIds,String operationType) {
    super(new Params(Priority.MID)
        .requireNetwork()
        .overrideDeadlineToCancelInMs(7000)
        .groupBy("join-community"));
    this.invitationId = invitationId;
    this.ticketsIds  = ticketsIds;
    this.operationType = operationType;
  }

  @Override public void onAdded() {

  }

  @Override public void onRun() throws Throwable {

    Log.i("Quarafen - API", "Joining community...");


    if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
      throw new IllegalStateException("User has to be authenticated for this request!");
    }

    // The finished payload looks like {"query": ..., "variables": {"input": {"operation_type":
    // ..., "ids": [...]}}}.
    JSONObject variables = new JSONObject();
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("operation_type", operationType);
    jsonObject.put("ids", ticketsIds);
    variables.put("input", jsonObject);

    JSONObject payload = new JSONObject();
    payload.put("query", "mutation RevokeTickets($input: RevokeTicketsInput!) {" +
            "      revoke_tickets(input: $input) {        successful        messages { field message }      }    }");
    payload.put("variables", variables);

    RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

    Response response = Api.post(Api.GRAPH_QL2_URL, body, getApplicationContext());
    if (!response.isSuccessful()) {
      throw new ApiException(response);
    }

    // A 2xx GraphQL reply can still report failure in its body. The event carries whatever
    // apiResponseErrors returns, so success and failure reach listeners through the same event
    // type.
    ApiException apiResponseErrors =  apiResponseErrors(new JSONObject(
                        response.body().string()));

        EventBus.getDefault().post(new RevokeGuestFreeTickeCreated(apiResponseErrors));

  }



  @Override protected void onCancel(int cancelReason, Throwable throwable) {
    ApiException exception = buildException(cancelReason, throwable);

    if (exception != null) {

    EventBus.getDefault().post(new RevokeGuestFreeTickeCreated(exception));
    }
  }
}
