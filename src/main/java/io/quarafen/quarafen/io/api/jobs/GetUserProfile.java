/*
 * Fetches one user's profile over REST, stores it through JSONParser and reports the result as
 * FetchedUserProfile keyed by the user id. onRun requires authentication, parses a successful body
 * with a null second argument, and posts the event with no error from inside the try. A failed
 * status throws, and onCancel posts the event with the built ApiException.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedUserProfile;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetUserProfile extends BaseApiJob {
    private String userId;

    public GetUserProfile(String userId) {
        // Shares the fetch-user-profile group, so profile fetches run one after another; a 7000 ms
        // deadline cancels the job if network stays unavailable.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("fetch-user-profile"));
        this.userId = userId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving user profile...");

        AuthUtils authUtils = AuthUtils.get(getApplicationContext());
        if (!authUtils.isAuthenticated()) throw new IllegalStateException("User has to be authenticated " +
                "for this request!");

        Response response = Api.get(Api.USERS_URL + "/" + userId + "/profile", getApplicationContext());
        try {
            if (response.isSuccessful()) {
                final JSONObject responseJson = new JSONObject(response.body().string());
                JSONParser.parseUserProfilePayload(responseJson, null);
                // Posted after parsing and before the finally block closes the response.
                EventBus.getDefault().post(new FetchedUserProfile(userId, null));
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
            EventBus.getDefault().post(new FetchedUserProfile(userId, e));
        }
    }
}
