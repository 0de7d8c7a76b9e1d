/*
 * Downloads a community's events over REST, lets JSONParser.parseEventsPayload read the response,
 * and announces completion with FetchedCommunityEvents on the default EventBus.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedCommunityEvents;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class GetCommunityEvents extends BaseApiJob {

    private String communityId;

    public GetCommunityEvents(String communityId) {
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("fetch-community-events"));
        this.communityId = communityId;
    }

    @Override public void onRun() throws Throwable {
        Log.i("Quarafen - API", "Retrieving community events (" + this.communityId + ")");

        // For community "c1" this requests COMMUNITIES_URL + "/c1/events".
        String url = Api.COMMUNITIES_URL + "/" + this.communityId + "/events";
        Response response = Api.get(url, getApplicationContext());
        try {
            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }

            // The parser receives the Response itself and reads its body, so the close in finally
            // has to come after this call.
            JSONParser.parseEventsPayload(response, getApplicationContext());

            EventBus.getDefault().post(new FetchedCommunityEvents(communityId));
        } finally {
            response.close();
        }
    }

    @Override public void onAdded() {}

    /**
     * Nothing is posted on cancel, so listeners waiting for FetchedCommunityEvents get no failure
     * signal.
     */
    @Override protected void onCancel(int cancelReason, Throwable throwable) {}
}
