/*
 * Tells the server that the signed-in user's activity feed has been read, with no local change and
 * no event. onRun posts an empty JSON object to the feed's read endpoint and turns any non-success
 * status into an ApiException; the response body is never read.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.content.Context;
import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MarkFeedAsRead extends BaseApiJob {

    public MarkFeedAsRead() {
        // LOW priority; singleInstanceBy keeps at most one such job waiting in the queue, so
        // repeated requests to mark the feed read do not pile up.
        super(new Params(Priority.LOW)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .singleInstanceBy("mark-feed-as-read"));
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Marking activity feed as read...");

        // Check user has tokens
        Context context = getApplicationContext();
        if (!AuthUtils.get(context).isAuthenticated())
            throw new IllegalStateException("User has to be authenticated for this request!");

        // Make API call
        RequestBody body;
        JSONObject json = new JSONObject();
        body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

        String url = Api.ACTIVITY_FEED_URL + "/read";
        Response response = Api.post(url, body, context);
        try {
            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }
        } finally {
            response.close();
        }
    }

    /**
     * Empty, so a cancelled or failed run is silent.
     */
    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }
}
