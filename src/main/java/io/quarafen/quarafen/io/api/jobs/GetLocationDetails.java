/*
 * Looks up a location by ID, sending the ID as the place_id query parameter, and parses the reply
 * with parseLocationPayload. It then posts FetchedLocationDetails with both the requested ID and
 * the ID the parser returned. Signed-out users can run it in guest mode, and guest status is
 * passed to the request and to any ApiException.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedLocationDetails;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.Pair;
import io.quarafen.quarafen.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetLocationDetails extends BaseApiJob {

    private String requestedLocationId;

    public GetLocationDetails(String locationId) {
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("fetch-location-details"));
        this.requestedLocationId = locationId;
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving location details...");

        boolean isGuest = !AuthUtils.get(getApplicationContext()).isAuthenticated();

        // The ID is checked before the request is built, so a null or empty place_id is never
        // sent.
        if(!TextUtils.safeNullCheck(requestedLocationId)) {
            throw new IllegalStateException("Location ID can't be null!");
        }

        // The ID goes into a parameter list handed to Api.get, not joined into the URL path as in
        // the other jobs here.
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair("place_id", requestedLocationId));

        Response response = Api.get(Api.LOCATION_DETAILS_URL, isGuest, params, getApplicationContext());

        try {
            if (response.isSuccessful()) {

                JSONObject json = new JSONObject(response.body().string());
                // The returned ID comes from the payload. The event carries it next to the
                // requested one so a listener can match by what it asked for.
                String returnedLocationId = JSONParser.parseLocationPayload(json);

                EventBus.getDefault().post(new FetchedLocationDetails(requestedLocationId, returnedLocationId, null));
            } else {
                throw new ApiException(response, isGuest);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

        ApiException ex = buildException(reason, throwable);

        if(ex != null) {
            // The failure event keeps the requested ID and sets the returned ID to null.
            EventBus.getDefault().post(new FetchedLocationDetails(requestedLocationId, null, ex));
        }
    }
}
