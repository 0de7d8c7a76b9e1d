/*
 * Removes the signed-in user from a community by id and reports the outcome. onRun posts an empty
 * JSON object to the community's leave endpoint, logs a "Community Left" analytics event on
 * success, and posts CommunityHasBeenLeft with a null error; onCancel posts the same event with
 * the exception when one is built.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.content.Context;
import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.CommunityHasBeenLeft;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class LeaveCommunity extends BaseApiJob {

    private String communityId;

    public LeaveCommunity(String communityId) {
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("leave-community"));
        this.communityId = communityId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", "Leaving community...");

        // Check user has tokens
        Context context = getApplicationContext();
        if (!AuthUtils.get(context)
                .isAuthenticated())
            throw new IllegalStateException("User has to be authenticated for this request!");

        // Make API call
        RequestBody body;
        JSONObject json = new JSONObject();
        // The body is just "{}"; the community is named only by the path.
        body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

        String url = Api.COMMUNITIES_URL + "/" + communityId + "/leave";
        Response response = Api.post(url, body, true, context);
        try {
            if (response.isSuccessful()) {
                Mixpanel.getInstance(getApplicationContext()).track("Community Left", "community_id", communityId, Mixpanel.HIGH);
                EventBus.getDefault().post(new CommunityHasBeenLeft(communityId, null));
            } else {
                // A failed status is raised here, so the analytics call and the success event are
                // skipped.
                throw new ApiException(response);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if (e != null) {
            EventBus.getDefault()
                    .post(new CommunityHasBeenLeft(communityId, e));
        }
    }
}
