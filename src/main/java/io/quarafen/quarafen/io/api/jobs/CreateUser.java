/*
 * Registers a new user by posting the user's creation JSON, wrapped under a "user" key, to the
 * users endpoint. The created user's ID is reported through the EventBus. No authentication check
 * is made before the request, and a null user fails the run at once.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.UserHasBeenCreated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.User;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class CreateUser extends BaseApiJob {

    private User user;

    public CreateUser(User user) {
        super(new Params(Priority.MID).requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .singleInstanceBy("create-user"));

        this.user = user;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Creating new user...");
        if(user == null) {
            throw new IllegalStateException("User to create can't be null!");
        }

        final JSONObject params = new JSONObject();
        params.put("user", user.toJSONForCreation());

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, params.toString());

        Response response = Api.post(Api.USERS_URL, body, true, true, getApplicationContext());

        try {
            if (!response.isSuccessful()) {
                throw new ApiException(response, true);
            }

            JSONObject responseJson = new JSONObject(response.body().string());
            // parseUserPayload reads the reply and returns the new user's ID. That ID is posted
            // with a null error to mark success.
            String id = JSONParser.parseUserPayload(responseJson);

            EventBus.getDefault().post(new UserHasBeenCreated(id, null));
        } finally {
            // The response is closed whether parsing succeeds or throws.
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if(e != null) {
            // A failure produces UserHasBeenCreated with a null ID and the exception.
            EventBus.getDefault().post(new UserHasBeenCreated(null, e));
        }
    }
}
