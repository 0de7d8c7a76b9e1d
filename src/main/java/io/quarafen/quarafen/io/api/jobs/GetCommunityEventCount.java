package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedCommunityEventCount;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Community;
import io.realm.Realm;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a community's event count, stores it, and flags unread events when the count grew.
 */
public class GetCommunityEventCount extends BaseApiJob {

    private String communityId;

    public GetCommunityEventCount(String communityId) {
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("fetch-community-event-count"));
        this.communityId = communityId;
    }

    @Override public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving community event count (" + this.communityId + ")");

        String url = Api.COMMUNITIES_URL + "/" + this.communityId + "/events/count";
        Response response = Api.get(url, getApplicationContext());
        try {
            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }
            int count;
            boolean hasUnreadEvents = false;
            Realm realm = Realm.getDefaultInstance();
            // The transaction opens before parsing so a malformed body cancels it instead of
            // committing partial changes.
            realm.beginTransaction();
            try {
                JSONObject responseBody = new JSONObject(response.body().string());

                JSONObject eventCountData = responseBody.getJSONObject("events");
                count = eventCountData.getInt("count");

                Community community = Community.findById(communityId, realm);
                if (community != null) {
                    // Only an increase marks events unread. For example, stored 3 and server 5
                    // sets the flag; server 2 stores 2 and leaves the flag as it was.
                    if (community.getEventCount() < count) {
                        community.setUnreadEvents(true);
                    }
                    community.setEventCount(count);
                    // If the community is not stored locally, nothing is written and the event
                    // reports false.
                    hasUnreadEvents = community.hasUnreadEvents();
                }
                realm.commitTransaction();
            } catch (JSONException e) {
                realm.cancelTransaction();
                throw e;
            } finally {
                realm.close();
            }
            // count is always assigned here because the JSONException path rethrows.
            EventBus.getDefault().post(new FetchedCommunityEventCount(communityId, count, hasUnreadEvents));
        } finally {
            response.close();
        }
    }

    @Override public void onAdded() {}

    @Override protected void onCancel(int cancelReason, Throwable throwable) {}
}
