/*
 * Sends a user's rating, with an optional text message, to the feedback endpoint and reports the
 * result on the EventBus. onRun requires a signed-in user and a rating from 0 to 5. It builds a
 * "feedback" object and posts it. Success posts FeedbackCreated with a null exception. A
 * cancellation with an exception posts FeedbackCreated carrying that exception. The server's
 * response body is never read.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FeedbackCreated;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class CreateFeedback extends BaseApiJob {

    private String message;
    private int rating;

    public CreateFeedback(int rating, String message) {

        // The "create-feedback" group makes queued feedback jobs run one at a time. The job needs
        // a network connection and is cancelled if it cannot start within 7000 ms.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("create-feedback"));

        this.rating = rating;
        this.message = message;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

        ApiException exception = buildException(cancelReason, throwable);

        // Post to bus only if we actually have an exception

        if (exception != null) {

            // FeedbackCreated carries only the exception, so listeners cannot tell which
            // submission failed.
            EventBus.getDefault().post(new FeedbackCreated(exception));
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Log.i("Quarafen - API", ">>> Creating feedback...");

        // Make sure that we are authenticated

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {

            throw new IllegalStateException("User has to be authenticated for this request!");

        }

        // Do not continue if we're missing something

        if (rating < 0 || rating > 5) {

            // Both ends are inclusive: 0 and 5 are sent, while -1 or 6 throw here before any
            // request is built.
            throw new IllegalStateException("Rating must be between 0 and 5!");
        }

        // Construct the request

        JSONObject payload = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("rating", rating);

        // The message is optional. When it fails safeNullCheck, "content" is left out and only the
        // rating is sent.
        if (TextUtils.safeNullCheck(message)) {

            jsonObject.put("content", message);
        }

        payload.put("feedback", jsonObject);

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

        // Perform request

        Response response = Api.post(Api.FEEDBACK_URL, body, true, getApplicationContext());

        try {

            // Do not continue if the request failed

            if (!response.isSuccessful()) {

                // An unsuccessful status skips the success post below. The response is still
                // closed in finally.
                throw new ApiException(response);
            }

            // Success!

            EventBus.getDefault().post(new FeedbackCreated(null));

        } finally {

            response.close();
        }
    }
}
