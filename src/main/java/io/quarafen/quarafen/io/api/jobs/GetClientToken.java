/*
 * Fetches an app-level access token with the OAuth client_credentials grant, sending the client id
 * and secret from string resources. It stores the token through JSONParser and then posts
 * ClientTokenHasBeenUpdated. Client errors cancel the job, while any other failure is retried.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.ClientTokenHasBeenUpdated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;

import okhttp3.FormBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class GetClientToken extends BaseApiJob {

    public GetClientToken() {
        // singleInstanceBy keeps at most one of these jobs waiting in the queue.
        super(new Params(Priority.MID).requireNetwork().singleInstanceBy("get-client-token"));
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving client access token...");

        // Make the request
        FormBody requestBody = new FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("client_id", getApplicationContext().getString(R.string.quarafen_client_id))
                .add("client_secret", getApplicationContext().getString(R.string.quarafen_client_secret))
                .build();
        Response response = Api.post(Api.AUTH_URL, requestBody, false, getApplicationContext());
        try {
            if (response.isSuccessful()) {
                String rawResponse = response.body().string();
                // If parsing throws, no event is posted and the throwable goes to
                // shouldReRunOnThrowable.
                JSONParser.parseClientTokenAndStore(getApplicationContext(), rawResponse);
                EventBus.getDefault().post(new ClientTokenHasBeenUpdated());
            } else {
                throw new ApiException(response);
            }
        } finally {
            response.close();
        }
    }

    /**
     * Cancellation posts nothing, so listeners only ever hear of success.
     */
    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        if (throwable instanceof ApiException) {
            int code = ((ApiException)throwable).getHttpStatusCode();
            // For example, a 401 cancels the job, while a 503, or an IOException from the request,
            // retries it.
            return code >= 400 && code <= 499 ? RetryConstraint.CANCEL : RetryConstraint.RETRY;
        } else {
            return RetryConstraint.RETRY;
        }
    }
}
