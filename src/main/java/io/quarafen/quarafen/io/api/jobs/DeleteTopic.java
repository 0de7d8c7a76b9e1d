/*
 * Deletes a topic from a community on the server and announces the result with
 * TopicHasBeenDeleted. onRun requires a signed-in user and both IDs passing the null check before
 * it sends the DELETE. A non-success response is thrown as ApiException. On cancellation, an error
 * built by buildException is sent through the same event.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.TopicHasBeenDeleted;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class DeleteTopic extends BaseApiJob {

    private String communityId;
    private String topicId;

    public DeleteTopic(String communityId, String topicId) {
        // Low priority, runs only with a network, and is cancelled if not finished within 7000 ms.
        super(new Params(Priority.LOW)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("delete-topic"));

        this.communityId = communityId;
        this.topicId = topicId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Deleting topic...");

        boolean isAuthenticated = AuthUtils.get(getApplicationContext()).isAuthenticated();

        if(!isAuthenticated) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        // Both IDs are checked before any request, since either one missing would make the URL
        // wrong.
        if(!TextUtils.safeNullCheck(communityId) || !TextUtils.safeNullCheck(topicId)) {
            throw new IllegalStateException("Topic ID and Community ID can't be null!");
        }

        Response response = Api.delete(Api.COMMUNITIES_URL + "/" + communityId + "/topics/" + topicId, getApplicationContext());
        try {
            if(!response.isSuccessful()) {
                throw new ApiException(response);
            }
        } finally {
            // Closed on both paths, and before the event is posted.
            response.close();
        }

        // Only reached after a successful response; the null error means success.
        EventBus.getDefault().post(new TopicHasBeenDeleted(topicId, null));
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // If buildException returns null, no event is posted.
        ApiException apiException = buildException(cancelReason, throwable);
        if(apiException != null) {
            EventBus.getDefault().post(new TopicHasBeenDeleted(topicId, apiException));
        }
    }
}
