/*
 * Fetches one event by id from the events endpoint, hands the JSON to JSONParser for storage, and
 * reports the outcome on the EventBus as a FetchedEvent. onRun makes the request. When updateFeed
 * is set, it also copies the stored event's name and flyer URLs into the feed items that are still
 * incomplete for that event. onCancel turns the cancel reason into an ApiException through
 * buildException and, when one results, posts a FetchedEvent that carries the error instead of an
 * id.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedEvent;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.FeedItem;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;
import io.realm.RealmResults;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetEvent extends BaseApiJob {
    private String requestedEventId;
    private boolean updateFeed = false;

    public GetEvent(String requestedEventId, boolean updateFeed) {
        // singleInstanceBy keys on the requested id, so queuing the same event twice while one job
        // is pending yields only one job. The 7000 ms deadline cancels the job if its network
        // requirement is not met in time.
        super(new Params(Priority.HIGH)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .singleInstanceBy("fetch-event-" + requestedEventId)
        );
        this.requestedEventId = requestedEventId;
        this.updateFeed = updateFeed;
    }

    public GetEvent(String requestedEventId) {
        this(requestedEventId, false);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving event: " + requestedEventId);
        // Anonymous users still get the event by sending the client token instead of the user
        // token, and the same flag is passed to ApiException on failure.
        boolean useClientToken = !AuthUtils.get(getApplicationContext()).isAuthenticated();
        Response response = Api.get(Api.EVENTS_URL + "/" + requestedEventId, useClientToken, null, getApplicationContext());
        try {
            if (response.isSuccessful()) {
                JSONObject responseJson = new JSONObject(response.body().string());
                // The parser returns the stored event's id. It is posted next to requestedEventId
                // rather than assumed to equal it, and it is the id used for the feed lookup
                // below.
                String eventId = JSONParser.parseEventPayload(responseJson, getApplicationContext());
                // Ensure that job has not been cancelled yet
                if (jobIdActivityMap.containsKey(getId())) {
                    // Remove reference from map as request has finished
                    removeReqIncMapByJobId(getId());
                    // Broadcast data to interested Activity
                    EventBus.getDefault().post(new FetchedEvent(requestedEventId, eventId, null));
                }

                // Feed items are patched only when the event was stored with a flyer. Otherwise
                // the transaction opens and commits with no changes.
                if (updateFeed) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    Event event = Event.findById(eventId, realm);
                    if (event != null && event.getFlyer() != null) {
                        RealmResults<FeedItem> feedItems = FeedItem.findAllIncompleteByEvent(eventId, realm);
                        if (feedItems != null && feedItems.size() > 0) {
                            for (FeedItem item : feedItems) {
                                item.setEventName(event.getName());
                                item.setFlyerThumbnailUrl(event.getFlyer().getFinalFlyerThumbnailUrl());
                                item.setFlyerUrl(event.getFlyer().getFinalFlyerUrl());
                            }
                        }
                    }
                    realm.commitTransaction();
                    realm.close();
                }
            } else {
                throw new ApiException(response, useClientToken);
            }
        } finally {
            // Closing in finally releases the response on both the success path and the
            // ApiException path.
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if (e != null) {
            // Broadcast exception to interested Activity
            EventBus.getDefault().post(new FetchedEvent(requestedEventId, null, e));
        }
    }
}
