/*
 * Leaves a chat group on the server and passes the group payload it returns to the parser. onRun
 * posts an empty body to the group's leave endpoint, then hands the response together with the
 * signed-in user's id to JSONParser.parseChatGroupPayload before posting GroupHasBeenLeft. A null
 * error in that event means success; onCancel posts it with the exception.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.content.Context;
import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.GroupHasBeenLeft;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class LeaveGroup extends BaseApiJob {

    private String groupId;

    public LeaveGroup(String groupId) {
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("leave-chat-group"));
        this.groupId = groupId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Leaving chat group...");

        // Check user has tokens
        Context context = getApplicationContext();
        if (!AuthUtils.get(context)
                .isAuthenticated())
            throw new IllegalStateException("User has to be authenticated for this request!");

        // Make API call
        RequestBody body;
        JSONObject json = new JSONObject();
        body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

        String url = Api.GROUPS_URL + "/" + groupId + "/leave";
        Response response = Api.post(url, body, context);
        try {
            if (response.isSuccessful()) {
                JSONObject jsonResponse = new JSONObject(response.body().string());
                // Get data from user's credentials
                String authUserId = AuthUtils.get(context)
                        .getAuthUserId();
                // Parsing finishes before the event is posted, so anything it stores is in place
                // when subscribers react.
                JSONParser.parseChatGroupPayload(jsonResponse, authUserId);
                EventBus.getDefault().post(new GroupHasBeenLeft(groupId, null));
            } else {
                // Raised before the body is read; the finally block still closes the response.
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
                    .post(new GroupHasBeenLeft(groupId, e));
        }
    }
}
