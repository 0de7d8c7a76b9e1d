/*
 * Issues tickets against an invitation through a GraphQL mutation and reports the resulting data
 * or errors. onRun wraps the invitation id and the caller's order line items into the mutation's
 * input variables, posts query and variables to the GraphQL endpoint, and checks the body with
 * apiResponseErrors before reading data. IssueGuestFreeTickeCreated carries either the data object
 * or an exception, never both.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.content.Context;
import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.IssueGuestFreeTickeCreated;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class IssueGuestFreeTicketsByHost extends BaseApiJob {

    private String invitationId;
    /**
     * Sent unchanged as order_line_items in the mutation input.
     */
    private JSONArray orderItems;

    public IssueGuestFreeTicketsByHost(String invitationId, JSONArray orderItems) {
        // The group id is the same as JoinCommunity's, so the queue runs these jobs and community
        // joins one after another.
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("join-community"));
        this.invitationId = invitationId;
        this.orderItems = orderItems;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", "Joining community...");

        // Check user has tokens
        Context context = getApplicationContext();
        if (!AuthUtils.get(context)
                .isAuthenticated())
            throw new IllegalStateException("User has to be authenticated for this request!");

        // Make API call
        RequestBody body;
        JSONObject variables = new JSONObject();
        JSONObject input = new JSONObject();
        JSONObject params = new JSONObject();
        params.put("id", invitationId);
        input.put("invitation", params);
        input.put("order_line_items", orderItems);
        // Resulting variables: {"input": {"invitation": {"id": invitationId}, "order_line_items":
        // orderItems}}.
        variables.put("input", input);

        JSONObject json = new JSONObject();
        json.put("query", "mutation IssueTickets($input: IssueTicketsInput!) {" +
                "      issue_tickets(input: $input) {" +
                "        successful" +
                "        messages { field message }" +
                "        result {" +
                "          id" +
                "         tickets { id }" +
                "        }" +
                "      }" +
                "    }");
        json.put("variables", variables);
        body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

        Response response = Api.post(Api.GRAPH_QL2_URL, body, context);
        if (response.isSuccessful()) {
            JSONObject jsonResponse = new JSONObject(response.body().string());
            // An HTTP success can still carry mutation errors; when apiResponseErrors returns one,
            // data stays null and the error goes into the event instead of being thrown.
            ApiException e = apiResponseErrors(jsonResponse);
            JSONObject data = null;
            if (e == null) {
                data = jsonResponse.getJSONObject("data");
            }
            EventBus.getDefault().post(new IssueGuestFreeTickeCreated(data, e));
        } else {
            throw new ApiException(response);
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if (e != null) {
            EventBus.getDefault()
                    .post(new IssueGuestFreeTickeCreated(null, e));
        }
    }
}
