/*
 * Asks the GraphQL endpoint for the post count of one community and posts the result as a
 * GetSpacePostCountSuccess event. A 2xx response leads to an event carrying either the data or the
 * GraphQL error. A non-2xx status throws an ApiException built with whether the user was signed
 * out. Cancellation posts nothing.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.GetSpacePostCountSuccess;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetSpacePostCount extends BaseApiJob {
    private String communityId;

    public GetSpacePostCount(String communityId) {
        // LOW priority; the single-instance id is the same for every community id.
        super(new Params(Priority.LOW).requireNetwork().overrideDeadlineToCancelInMs(7000)
                .singleInstanceBy("get-space-post-count-for-container"));
        this.communityId = communityId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving ticket types for container...");

        // Computed before the request and passed to ApiException on failure; the request is sent
        // whether or not the user is signed in.
        boolean unauthenticated = !AuthUtils.get(getApplicationContext()).isAuthenticated();

        // The id is inserted as an escaped, quoted string literal
        String query = String.format("{communities(ids:[%s])" +
                "{id post_count}}",
                JSONObject.quote(communityId));

        // Example: community id abc gives the query {communities(ids:["abc"]){id post_count}}.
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

                // Posted whether or not the body carried GraphQL errors; data is null exactly when
                // apiException is not.
                EventBus.getDefault().post(new GetSpacePostCountSuccess(data, apiException));
            } else {
                throw new ApiException(response, unauthenticated);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }
}
