/*
 * Refreshes the signed-in user's contact methods from the user API and stores them through
 * JSONParser.parseContactMethodsPayload under the auth user's id. It posts UserHasBeenUpdated in
 * both cases: with the user id on success, or with the exception on a final failure.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.UserHasBeenUpdated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetCurrentContactMethods extends BaseApiJob {

    public GetCurrentContactMethods() {
        // Low priority; when a job is added while another with the same single-instance id is
        // still waiting, the queue cancels the new one.
        super(new Params(Priority.LOW)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .singleInstanceBy("get-current-contact-methods"));
    }

    @Override public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving current user contact methods...");

        // Ends the run before any request is made when nobody is signed in.
        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        Response response = Api.get(Api.USER_URL + "/" + "contact_methods", getApplicationContext());
        try {
            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }

            // The contact methods are stored under this id, and the same id goes in the event.
            String userId = AuthUtils.get(getApplicationContext()).getAuthUserId();

            JSONObject body = new JSONObject(response.body().string());

            JSONParser.parseContactMethodsPayload(body, userId);

            EventBus bus = EventBus.getDefault();
            bus.post(new UserHasBeenUpdated(userId, true, null));
        } finally {
            response.close();
        }
    }

    @Override public void onAdded() {}

    @Override protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException exception = buildException(cancelReason, throwable);
        // Posted only when buildException returns an exception; otherwise the cancel passes
        // without an event.
        if (exception != null) {
            EventBus bus = EventBus.getDefault();
            bus.post(new UserHasBeenUpdated(null, exception));
        }
    }
}
