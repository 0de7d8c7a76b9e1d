/*
 * Pushes the locally stored authenticated user to the server and stores the server's reply. onRun
 * checks authentication, reads the user from the default Realm, sends it under a "user" key to the
 * user endpoint with a PUT, parses the reply through JSONParser and then posts UserHasBeenUpdated
 * with no error. The user id is kept in a field so onCancel can post the same event carrying the
 * failure. Jobs sharing this group id run one after another in the queue, so two of these updates
 * do not overlap.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.UserHasBeenUpdated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpdateCurrentUser extends BaseApiJob {

    private String userId;

    public UpdateCurrentUser() {
        // The job needs network and is cancelled if that requirement is not met within 7000 ms.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("update-current-user"));
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Updating current user...");

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
            throw new IllegalStateException("User has to be authenticated for this request!");

        Realm r = Realm.getDefaultInstance();
        try {

            final User user = AuthUtils.get(getApplicationContext()).getAuthUser(r);
            if (user == null)
                throw new IllegalStateException("Could not find user in Realm!");

            // Stored before the request so a later cancellation can still report which user it
            // concerned; it stays null if the job fails before this point.
            userId = user.getId();

            JSONObject json = new JSONObject();
            json.put("user", user.toJSON());
            RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

            Response response = Api.put(Api.USER_URL, body, getApplicationContext());
            try {
                if (!response.isSuccessful()) {
                    throw new ApiException(response);
                }

                JSONParser.parseUserPayload(new JSONObject(response.body().string()));
            } finally {
                // Closed even when the status check or parsing throws, so the connection is
                // released on every path.
                response.close();
            }

            EventBus.getDefault().post(new UserHasBeenUpdated(userId, null));

        } finally {
            r.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);

        if (e != null) {
            EventBus.getDefault().post(new UserHasBeenUpdated(userId, e));
        }
    }

    @Override
    public void onAdded() {

    }
}
