/*
 * Requests invitation ticket counts for one event through a GraphQL query, passes the data to
 * JSONParser and announces completion with EventTicketCountsFetched. GraphQL errors that
 * apiResponseErrors finds in the body travel inside that event. HTTP failures and cancellations
 * post a bare ApiException instead. Every broadcast first checks jobIdActivityMap for this job id
 * and removes the entry, so a job whose entry is already gone posts nothing.
 */
package io.quarafen.quarafen.io.api.jobs;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.EventTicketCountsFetched;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetEventTicketCounts extends BaseApiJob {
    private String containerId;

    public GetEventTicketCounts(String containerId) {
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("get-event-ticket-counts")
        );
        this.containerId = containerId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // containerId is inserted as is between quotes, so the query holds exactly one id; for
        // example, abc gives events(ids:["abc"]).
        String query = String.format("{events(ids:[\"%s\"]){id invitations{id rsvp_state ticket_counts{ticket_type_id ticket_count}}}}", containerId);
        JSONObject postData = new JSONObject();
        postData.put("query", query);
        RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, postData.toString());
        try (Response response = Api.post(Api.GRAPH_QL_URL, requestBody, true, false, getApplicationContext())) {
            if (response.isSuccessful()) {
                JSONObject responseJson = new JSONObject(response.body().string());
                ApiException error = apiResponseErrors(responseJson);
                JSONObject data = null;
                // When the body reports errors, data stays null and is still passed to the parser.
                // The error is then delivered inside the posted event rather than thrown.
                if (error == null)
                    data = responseJson.getJSONObject("data");
                JSONParser.parseGetEventTicketCounts(data);
                if (jobIdActivityMap.containsKey(getId())) {
                    // Remove reference from map as job has finished
                    removeReqIncMapByJobId(getId());

                    EventTicketCountsFetched event = new EventTicketCountsFetched(error);
                    EventBus.getDefault().post(event);
                }
            } else {
                ApiException e = new ApiException(response);
                // Ensure that job has not been cancelled yet
                if (jobIdActivityMap.containsKey(getId())) {
                    // Remove reference from map as job has finished
                    removeReqIncMapByJobId(getId());
                    // Broadcast error
                    EventBus.getDefault().post(e);
                }
                // Rethrowing after the post marks the run as failed. Because the map entry was
                // already removed, onCancel finds no entry and does not post the error a second
                // time.
                throw e;
            }
        }

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if (e != null) {
            if (jobIdActivityMap.containsKey(getId())) {
                // Remove reference from map as job has finished
                removeReqIncMapByJobId(getId());
                // Broadcast error
                EventBus.getDefault().post(e);
            }
        }
    }
}
