/*
 * Fetches the active flyer design galleries through a GraphQL query. The query is written by hand
 * as a JSON string, with escaped quotes inside it. Gallery names stored by AuthUtils are added as
 * an additional_galleries argument. Guests may run it, and the guest flag is passed on to the
 * request and to ApiException. The response's data object is parsed, and FetchedActiveFlyers
 * carries whether additional galleries were found.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedActiveFlyers;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import java.util.Set;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetActiveFlyers extends BaseApiJob {

    public GetActiveFlyers() {
        // singleInstanceBy keeps at most one job with this key in the queue at a time.
        super(new Params(Priority.LOW)
                .requireNetwork()
                .singleInstanceBy("get-active-flyers")
                .overrideDeadlineToCancelInMs(7000L));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving active flyers...");

        // There is no sign-in requirement; a guest is marked for the request and the error
        // instead.
        boolean isGuest = !AuthUtils.get(getApplicationContext()).isAuthenticated();

        StringBuilder payload = new StringBuilder();
        payload.append("{\"query\": \"{  flyer_designs {    active_galleries");

        Set<String> unlockedGalleries = AuthUtils.get(getApplicationContext()).getGalleriesToUnlock();
        // The argument is left out when the set is null or empty.
        if(unlockedGalleries != null && unlockedGalleries.size() > 0) {
            payload.append("(additional_galleries: [");
            for(String gallery : unlockedGalleries) {
                // Each name gets escaped quotes and a comma, so galleries a and b give
                // (additional_galleries: [\"a\",\"b\",]); in GraphQL, commas count as whitespace.
                payload.append("\\\"").append(gallery).append("\\\",");
            }
            payload.append("]) ");
        }

        // This closes the query with the fields requested for each gallery and design, and the
        // repeated spaces are insignificant.
        payload.append("{      slug      flyer_designs {        design_slug        design_number        version        default_type        filter_slug        layout_slug        image_bg_slug        image_overlay_slug        video_bg_slug        video_overlay_slug        status      }    }  }}\"}");

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

        Response response = Api.post(Api.GRAPH_QL_URL, body, true, isGuest, getApplicationContext());
        try {
            if(response.isSuccessful()) {
                JSONObject responsePayload = new JSONObject(response.body().string());
                // Only the "data" object is parsed, and its result is forwarded in the
                // event.
                boolean hasAdditionalGalleries = JSONParser.parseActiveFlyersPayload(getApplicationContext(), responsePayload.getJSONObject("data"), false);

                EventBus.getDefault().post(new FetchedActiveFlyers(hasAdditionalGalleries, null));
            } else {
                // Non-success responses fail the run; onCancel is empty, so no failure event is
                // posted.
                throw new ApiException(response, isGuest);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }
}
