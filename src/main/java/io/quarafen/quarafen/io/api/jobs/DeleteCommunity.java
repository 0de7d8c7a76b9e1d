/*
 * Deletes a community on the server with a DELETE request to its URL. The outcome is reported as a
 * CommunityHasBeenLeft event carrying the community ID. No local data is changed here. Listeners
 * get a null error on success or the ApiException on failure.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.CommunityHasBeenLeft;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DeleteCommunity extends BaseApiJob {

    private String communityId;

    public DeleteCommunity(String communityId) {
        // The "leave-community" group makes this job run one at a time with others in that group.
        // It is cancelled if it cannot start within 7 seconds.
        super(new Params(Priority.MID).requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("leave-community"));

        this.communityId = communityId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", "Delete community...");
        if(!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        final JSONObject params = new JSONObject();

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, params.toString());

        Response response = Api.delete(Api.COMMUNITIES_URL + "/" + communityId,
                getApplicationContext());
        try {
            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }

            EventBus.getDefault().post(new CommunityHasBeenLeft(communityId, null));
        } finally {
            // Closing the response in finally releases it even when the status check throws.
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if(e != null) {
            EventBus.getDefault().post(new CommunityHasBeenLeft(communityId, e));
        }
    }
}
