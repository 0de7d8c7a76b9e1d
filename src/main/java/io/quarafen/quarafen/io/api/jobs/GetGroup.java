/*
 * Fetches one chat group by its ID from the groups endpoint and passes the JSON to the parser
 * along with the signed-in user's ID. It then posts FetchedChatGroup with a null error. When a
 * failure ends in onCancel, the same event type carries an ApiException instead.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedChatGroup;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetGroup extends BaseApiJob {

    private String groupId;

    public GetGroup(String groupId) {
        // Jobs in the "fetch-chat-group" group run one at a time. A job that has not run within 7
        // seconds is cancelled, which leads to onCancel.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("fetch-chat-group"));
        this.groupId = groupId;
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving chat group (" + groupId + ")");

        if(!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        Response response = Api.get(Api.GROUPS_URL + "/" + groupId, getApplicationContext());

        try {
            if(response.isSuccessful()) {
                JSONObject json = new JSONObject(response.body().string());
                JSONParser.parseChatGroupPayload(json, AuthUtils.get(getApplicationContext()).getAuthUserId());

                EventBus.getDefault().post(new FetchedChatGroup(groupId, null));
            } else {
                throw new ApiException(response);
            }
        } finally {
            // The response is closed in finally, so the connection is released after parsing and
            // also when ApiException or a JSON error is thrown.
            response.close();
        }
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

        ApiException ex = buildException(reason, throwable);

        // When buildException gives null, no failure event is posted, and listeners hear nothing
        // about that cancel.
        if(ex != null) {
            EventBus.getDefault().post(new FetchedChatGroup(groupId, ex));
        }
    }
}
