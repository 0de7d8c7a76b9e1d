/*
 * Queries the GraphQL endpoint for all orders of one event under one invitation. Each order
 * includes its tickets, their state and their ticket type. The result is posted as the data object
 * in EventInvitationTickets. No sign-in check is made before the request. A non-2xx status throws
 * ApiException, while a 2xx reply with GraphQL errors is reported through the event.
 */
package io.quarafen.quarafen.io.api.jobs;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.EventInvitationTickets;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetInvitationTickets extends BaseApiJob {

    private String eventId;
    private String invitationId;

    public GetInvitationTickets(String eventId, String invitationId) {
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("get-event-ticket-counts"));
        this.eventId = eventId;
        this.invitationId = invitationId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // The two %s slots take eventId and then invitationId, in that order. Both are placed
        // inside quoted GraphQL string arguments.
        String queryString = "{list_all_orders_for_event(event_id:\"%s\" invitation_id:\"%s\")" +
                "{orders{container_id tickets{id state ticket_type{container_id id label} }}}}";

        queryString = String.format(queryString, eventId, invitationId);

        JSONObject json = new JSONObject();
        // The query text is sent as the "query" field of a JSON body.
        json.put("query", queryString);

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

        Response response = Api.post(Api.GRAPH_QL2_URL, body, true, false, getApplicationContext());

        try {
            if (response.isSuccessful()) {

                json = new JSONObject(response.body().string());

                // A 2xx reply can still carry GraphQL errors; then responseJson stays null and the
                // event carries the error instead.
                ApiException error = apiResponseErrors(json);
                JSONObject responseJson = error == null ? json.getJSONObject("data"  ) : null;

                EventBus.getDefault().post(new EventInvitationTickets(responseJson, error));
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

        if (ex != null) {
            // The failure event has null data and only the exception.
            EventBus.getDefault().post(new EventInvitationTickets(null, ex));
        }
    }
}
