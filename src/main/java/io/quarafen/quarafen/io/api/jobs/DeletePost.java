/*
 * Deletes one post from a community topic on the server. onRun requires a signed-in user, sends a
 * DELETE to the post's URL under its community and topic, and posts PostHasBeenDeleted with a null
 * error on success. Any other response becomes an ApiException. onCancel reports the error from
 * buildException through the same event. No local storage is touched.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.PostHasBeenDeleted;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DeletePost extends BaseApiJob {

    private String communityId;
    private String topicId;
    private String postId;

    public DeletePost(String communityId, String topicId, String postId) {
        // Medium priority, runs only with a network, and is cancelled if not finished within 7000
        // ms.
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("leave-community"));

        this.communityId = communityId;
        this.topicId = topicId;
        this.postId = postId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", "Delete community...");

        boolean isAuthenticated = AuthUtils.get(getApplicationContext()).isAuthenticated();

        if(!isAuthenticated) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        JSONObject params = new JSONObject();
        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, params.toString());

        // The path is built as communities/{communityId}/topics/{topicId}/posts/{postId}.
        Response response = Api.delete(Api.COMMUNITIES_URL + "/" + communityId + "/topics/" + topicId + "/posts/" + postId,  getApplicationContext());
        try {
            if(response.isSuccessful()) {
                // Posted inside the try, so subscribers are notified before the response is
                // closed.
                EventBus.getDefault().post(new PostHasBeenDeleted(communityId, postId, null));
            } else {
                throw new ApiException(response);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // If buildException returns null, no event is posted.
        ApiException apiException = buildException(cancelReason, throwable);
        if(apiException != null) {
            EventBus.getDefault().post(new PostHasBeenDeleted(communityId, postId, apiException));
        }
    }
}
