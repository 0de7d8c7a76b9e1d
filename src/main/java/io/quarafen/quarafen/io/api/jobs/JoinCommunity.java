/*
 * Joins the signed-in user to a community by id, records the join as an analytics event, and
 * reports the outcome. onRun posts a body holding an empty join_request object to the community's
 * join endpoint; CommunityHasBeenJoined always carries the community id, with a null error on
 * success and the exception from onCancel on failure.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.content.Context;
import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.CommunityHasBeenJoined;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class JoinCommunity extends BaseApiJob {

    private String communityId;

    public JoinCommunity(String communityId) {
        // Shares the "join-community" group with IssueGuestFreeTicketsByHost, so the two kinds of
        // job run one at a time.
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("join-community"));
        this.communityId = communityId;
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
        JSONObject json = new JSONObject();
        json.put("join_request", new JSONObject());
        body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

        // The id goes straight into the path, so id "42" gives COMMUNITIES_URL + "/42/join".
        String url = Api.COMMUNITIES_URL + "/" + communityId + "/join";
        Response response = Api.post(url, body, true, context);
        try {
            if (response.isSuccessful()) {
                // Tracked only after a successful response and before the event, so a failed join
                // is never recorded.
                Mixpanel.getInstance(getApplicationContext())
                        .track("Community Joined", "community_id", communityId, Mixpanel.HIGH);
                EventBus.getDefault()
                        .post(new CommunityHasBeenJoined(communityId, null));
            } else {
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
                    .post(new CommunityHasBeenJoined(communityId, e));
        }
    }
}
