/*
 * Downloads the update feed of one event page by page, following the next link from each
 * response's Link header, and hands each page to JSONParser for storage. A FetchedEventUpdates is
 * posted after every page, so listeners may refresh several times during one run. Unauthenticated
 * users fail at once with IllegalStateException. onCancel posts the built error in a
 * FetchedEventUpdates when buildException returns one.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedEventUpdates;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetEventUpdates extends BaseApiJob {
    private String eventId;

    public GetEventUpdates(String eventId) {
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("fetch-event-updates")
        );
        this.eventId = eventId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving event updates...");
        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        String requestUrl = Api.EVENTS_URL + "/" + eventId + "/updates";
        // requestUrl is replaced by the next link after each page, and the loop ends when
        // safeNullCheck rejects it. A failure on a later page leaves the earlier pages already
        // stored.
        while (TextUtils.safeNullCheck(requestUrl)) {
            Response response = Api.get(requestUrl, getApplicationContext());
            try {
                if (response.isSuccessful()) {
                    JSONObject responseJson = new JSONObject(response.body().string());
                    JSONParser.parseEventUpdatesPayload(responseJson, eventId);

                    String linkHeader = response.header("Link");
                    requestUrl = TextUtils.extractNextFromLinkHeader(linkHeader);
                } else {
                    throw new ApiException(response);
                }
            } finally {
                response.close();
            }
            // This sits after the finally block, so it runs only when the page was parsed without
            // throwing.
            EventBus.getDefault().post(new FetchedEventUpdates(eventId, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if (e != null) {
            EventBus.getDefault().post(new FetchedEventUpdates(eventId, e));
        }
    }
}
