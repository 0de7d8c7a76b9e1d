/*
 * Loads the ticket types of one event-type container through a GraphQL query and stores them with
 * JSONParser. The container id is quoted into the query and the response is checked for GraphQL
 * errors. The parsed data, or null when errors came back, goes to the parser. A
 * TicketTypesForContainerFetched event is posted, and the inherited request-map entry removed,
 * only while jobIdActivityMap holds this job's id. HTTP failures throw an ApiException that
 * records whether the user was signed out.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.TicketTypesForContainerFetched;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetTicketTypesForContainer extends BaseApiJob {
    private String containerId;

    public GetTicketTypesForContainer(String containerId) {
        // LOW priority; the single-instance id is the same for every container id.
        super(new Params(Priority.LOW).requireNetwork().overrideDeadlineToCancelInMs(7000)
                .singleInstanceBy("get-ticket-types-for-container"));
        this.containerId = containerId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving ticket types for container...");

        // Auth state does not stop the request; it only goes into the ApiException on failure.
        boolean unauthenticated = !AuthUtils.get(getApplicationContext()).isAuthenticated();

        // The id is inserted as an escaped, quoted string literal
        String query = String.format("{ticket_types_for_container(container_id: %s, " +
                        "container_type: \"event\")" +
                        "{id container_id container_type label price description inserted_at updated_at archived_at}}",
                JSONObject.quote(containerId));

        // Example: container id c1 yields {ticket_types_for_container(container_id: "c1",
        // container_type: "event"){id container_id ...}}.
        JSONObject request = new JSONObject();
        request.put("query", query);

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, request.toString());
        Response response = Api.post(Api.GRAPH_QL2_URL, body, true, false, getApplicationContext());

        try {
            if (response.isSuccessful()) {
                JSONObject responseJson = new JSONObject(response.body().string());

                ApiException apiException = apiResponseErrors(responseJson);

                JSONObject data = null;
                if (apiException == null) {
                    data = responseJson.getJSONObject("data");
                }

                // Called with null when apiException is set. It runs before the event, so stored
                // ticket types are in place when listeners hear of success.
                JSONParser.parseTicketTypesForContainer(data);

                if (jobIdActivityMap.containsKey(getId())) {
                    removeReqIncMapByJobId(getId());
                    EventBus.getDefault().post(new TicketTypesForContainerFetched(containerId,
                            apiException));
                }
            } else {
                throw new ApiException(response, unauthenticated);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);

        if (e != null) {
            // Cancellation posts the bare ApiException rather than a
            // TicketTypesForContainerFetched event.
            if (jobIdActivityMap.containsKey(getId())) {
                removeReqIncMapByJobId(getId());
                EventBus.getDefault().post(e);
            }
        }
    }
}
