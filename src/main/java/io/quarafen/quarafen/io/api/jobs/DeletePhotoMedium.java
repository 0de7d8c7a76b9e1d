/*
 * Deletes a photo medium on the server, then removes it and its related feed items from the local
 * Realm store. The user must be signed in and the medium ID must pass the null check. If the
 * medium is not in Realm yet, it is fetched from the event's media endpoint and parsed in, because
 * the delete request needs its event ID, type and update time. After a successful delete, one
 * transaction removes the medium and its feed items, and a MediumHasBeenDeleted event is posted.
 * onCancel posts the same event carrying the error.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.MediumHasBeenDeleted;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.FeedItem;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmResults;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DeletePhotoMedium extends BaseApiJob {

    private String mediumId;
    /**
     * Used only to fetch a medium that is missing locally; the delete URL takes the event ID from
     * the medium itself.
     */
    private String eventId;

    public DeletePhotoMedium(String mediumId, String eventId) {
        // Low priority, runs only with a network, is cancelled if not finished within 7000 ms, and
        // shares a group key with other photo-medium deletions.
        super(new Params(Priority.LOW)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("delete-photo-medium"));

        this.mediumId = mediumId;
        this.eventId = eventId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Deleting photo medium...");

        boolean isAuthenticated = AuthUtils.get(getApplicationContext()).isAuthenticated();

        if(!isAuthenticated) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        if(!TextUtils.safeNullCheck(mediumId)) {
            throw new IllegalStateException("Medium ID can't be null!");
        }

        // Opened before the lookup and closed by the outer finally on every path; the medium
        // object is only usable while this instance is open.
        Realm realm = Realm.getDefaultInstance();
        Response response;
        try {
            Medium medium = Medium.findById(mediumId, realm);

            if(medium == null) {
                // The parsed medium is not returned here, so the code queries Realm again after
                // parsing.
                response = Api.get(Api.EVENTS_URL + "/" + eventId + "/media/" + mediumId, getApplicationContext());
                try {
                    if(response.isSuccessful()) {
                        JSONObject payload = new JSONObject(response.body().string());
                        JSONParser.parseMediumPayload(payload);
                        medium = Medium.findById(mediumId, realm);
                    } else {
                        throw new ApiException(response);
                    }
                } finally {
                    response.close();
                }
            }

            if(medium == null) {
                throw new IllegalStateException("Could not find medium to delete!");
            }

            // The query string sends the medium type and its last update time in server format
            // along with the delete.
            response = Api.delete(Api.EVENTS_URL + "/" + medium.getEventId() + "/photos/" + mediumId + "?photo[medium_type]=" + medium.getType() + "&photo[last_updated_at]=" + DateUtils.formatDateForServer(medium.getUpdatedAt()), getApplicationContext());
            try {
                if(response.isSuccessful()) {
                    // Read before deleteFromRealm, because a Realm object can no longer be read
                    // once it is deleted.
                    String feedItemId = medium.getFeedItemId();

                    realm.beginTransaction();
                    medium.deleteFromRealm();
                    if(TextUtils.safeNullCheck(feedItemId)) {
                        FeedItem feedItem = FeedItem.findById(feedItemId, realm);
                        // The owning feed item is removed only if its photo list exists and is
                        // empty after this medium is gone.
                        if(feedItem != null && feedItem.getPhotos() != null && feedItem.getPhotos().size() == 0) {
                            feedItem.deleteFromRealm();
                        }
                    }

                    RealmResults<FeedItem> feedItems = FeedItem.findAllByMedium(mediumId, realm);
                    if(feedItems != null && feedItems.size() > 0) {
                        feedItems.deleteAllFromRealm();
                    }
                    // The medium and all feed item removals are committed together.
                    realm.commitTransaction();
                } else {
                    throw new ApiException(response);
                }
            } finally {
                response.close();
            }
        } finally {
            realm.close();
        }

        // Reached only when nothing threw; the null error marks success to subscribers.
        EventBus.getDefault().post(new MediumHasBeenDeleted(mediumId, null));
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // If buildException returns null, no event is posted.
        ApiException apiException = buildException(cancelReason, throwable);
        if(apiException != null) {
            EventBus.getDefault().post(new MediumHasBeenDeleted(mediumId, apiException));
        }
    }
}
