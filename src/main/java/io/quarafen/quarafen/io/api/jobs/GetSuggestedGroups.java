/*
 * Fetches the suggested groups list for the signed-in user over REST and stores it through the
 * JSON parser, passing the current user id along with the payload. Once parsing returns,
 * FetchedSuggestedGroups is posted with no error. A failed status throws, and onCancel posts the
 * same event carrying the built ApiException when there is one.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedSuggestedGroups;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetSuggestedGroups extends BaseApiJob {

    public GetSuggestedGroups() {
        // LOW priority; the single-instance id lets the queue drop a new request while an
        // identical one still waits.
        super(new Params(Priority.LOW).requireNetwork().overrideDeadlineToCancelInMs(7000).singleInstanceBy("fetch-suggested-groups"));
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving suggested groups...");

        AuthUtils authUtils = AuthUtils.get(getApplicationContext());
        if (!authUtils.isAuthenticated()) throw new IllegalStateException("User has to be authenticated " +
                "for this request!");

        Response response = Api.get(Api.GROUPS_URL + "/suggested", getApplicationContext());
        try {
            if (response.isSuccessful()) {
                final JSONObject responseJson = new JSONObject(response.body().string());
                // Read after the response arrives, from the same AuthUtils state the check above
                // used.
                String userId = AuthUtils.get(getApplicationContext()).getAuthUserId();
                JSONParser.parseSuggestedGroupsPayload(responseJson, userId);
            } else {
                throw new ApiException(response);
            }
        } finally {
            response.close();
        }

        // Posted after the finally block closes the response, and only when no exception left the
        // try.
        EventBus.getDefault().post(new FetchedSuggestedGroups(null));
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);

        if (e != null) {
            EventBus.getDefault().post(new FetchedSuggestedGroups(e));
        }
    }
}
