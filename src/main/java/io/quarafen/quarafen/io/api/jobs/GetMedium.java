/*
 * Fetches one medium of an event over the REST API as a queued background job and stores it
 * through the JSON parser. onRun checks authentication, requests the medium, and parses a
 * successful body; only after that does it post a FetchedMedium event with no error. A failed
 * status throws, and onCancel turns the cancellation into an ApiException posted in the same event
 * type.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedMedium;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetMedium extends BaseApiJob {
    private String eventId;
    private String mediumId;

    public GetMedium(String eventId, String mediumId) {
        // Runs only with network and is cancelled if that is not met within 7000 ms. It shares the
        // fetch-medium group, so these jobs run one at a time.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("fetch-medium"));
        this.eventId = eventId;
        this.mediumId = mediumId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving medium...");

        AuthUtils authUtils = AuthUtils.get(getApplicationContext());
        if (!authUtils.isAuthenticated()) throw new IllegalStateException("User has to be authenticated " +
                "for this request!");

        Response response = Api.get(Api.EVENTS_URL + "/" + eventId + "/media/" + mediumId, getApplicationContext());
        try {
            if (response.isSuccessful()) {
                final JSONObject responseJson = new JSONObject(response.body().string());
                JSONParser.parseMediumPayload(responseJson);
            } else {
                throw new ApiException(response);
            }
        } finally {
            // Closes the response on every path, including parse failures and the thrown
            // ApiException.
            response.close();
        }

        // Reached only when parsing returned normally, so the null error signals success.
        EventBus.getDefault().post(new FetchedMedium(mediumId, null));
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);

        if (e != null) {
            EventBus.getDefault().post(new FetchedMedium(mediumId, e));
        }
    }
}
