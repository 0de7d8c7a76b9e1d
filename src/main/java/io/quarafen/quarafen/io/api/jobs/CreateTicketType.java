/*
 * Creates a ticket type for an event through a GraphQL mutation, records the new ticket type
 * locally, and announces that the operation finished. onRun checks authentication and the
 * container ID, then builds the mutation text with that ID formatted straight into it. It passes
 * the response's data object to JSONParser.parseTicketTypeCreated. Only the HTTP status is
 * checked. A reply without a data object makes getJSONObject throw a JSONException, which ends the
 * run.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.ArchiveOrCreateTicketTypeFinished;
import io.quarafen.quarafen.events.EventHasBeenActivated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class CreateTicketType extends BaseApiJob {

    private String containerId;
    private int ticketType;

    public CreateTicketType(String containerId, int ticketType) {
        // The "archive-ticket-types" group makes this job run one at a time with any other job in
        // that group. It is cancelled if it cannot start within 7 seconds.
        super(new Params(Priority.MID).requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("archive-ticket-types"));

        this.containerId = containerId;
        this.ticketType = ticketType;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Activating event...");
        if(!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        if(!TextUtils.safeNullCheck(containerId)){
            throw new IllegalStateException("Event ID can't be null!");
        }

        // ---- construct GraphQL query for API
        String graphQuery = String.format("mutation CreateTicketType{create_ticket_type(ticket_type_params:{container_id:\"%s\" container_type:\"event\" label:\"child\" price:0}){id}}",
                containerId);

        final JSONObject params = new JSONObject();
        params.put("query", graphQuery);

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, params.toString());

        Response response = Api.post(Api.GRAPH_QL2_URL, body, getApplicationContext());

        if (!response.isSuccessful())
            throw new ApiException(response);

        JSONObject graphQLResponse = new JSONObject(response.body().string());

        // ---- NOTE: GraphQL JSON response has the following format:
        // ---- {"data": { API-method {id:"", ...}}}

        JSONObject data = graphQLResponse.getJSONObject("data");
        JSONParser.parseTicketTypeCreated(data, containerId);
        EventBus.getDefault().post(new ArchiveOrCreateTicketTypeFinished(false));

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        // A failure is reported as an EventHasBeenActivated carrying the container ID and the
        // exception. Nothing is posted when buildException returns null.
        if(e != null) {
            EventBus.getDefault().post(new EventHasBeenActivated(containerId, e));
        }
    }
}
