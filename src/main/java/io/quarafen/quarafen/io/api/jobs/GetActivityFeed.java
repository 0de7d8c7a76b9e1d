package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedFeedItems;
import io.quarafen.quarafen.events.InviteCountChanged;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.FeedItem;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import java.util.Date;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages through the activity feed, stores each item in Realm and keeps the newest (head) and
 * oldest (tail) stored timestamps in AuthUtils. FILTER_HEAD stops once it reaches already stored
 * items. FILTER_TAIL stores only items older than the stored tail. Any other value pages with neither
 * limit.
 */
public class GetActivityFeed extends BaseApiJob {

    private int filter;

    public GetActivityFeed(int filter) {
        // singleInstanceBy keeps at most one feed fetch queued, and the job is cancelled if it has
        // not run within 7 seconds.
        super(new Params(Priority.LOW).requireNetwork().overrideDeadlineToCancelInMs(7000).singleInstanceBy("fetch-feed"));
        this.filter = filter;
    }


    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving activity feed...");

        // Check if user is authenticated
        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        Realm realm = Realm.getDefaultInstance();
        try {
            // Before getting the feed, let's check if there is already a feed there
            final FeedItem feedItem = FeedItem.findFirst(realm);
            // With nothing stored, both timestamps go to 0, so head == 0 below limits the run to
            // one page and the tail is taken from the first stored item.
            if (feedItem == null) {
                // If empty, reset the feed update times
                AuthUtils.get(getApplicationContext()).setFeedUpdateHeadTimestamp(0);
                AuthUtils.get(getApplicationContext()).setFeedUpdateTailTimestamp(0);
            }

            // Get feed update timestamps
            long headTimestamp = AuthUtils.get(getApplicationContext()).getFeedUpdateHeadTimestamp();
            long tailTimestamp = AuthUtils.get(getApplicationContext()).getFeedUpdateTailTimestamp();

            // Only retrieve a single page when no feed has been stored yet
            int pagesToRetrieve = (headTimestamp == 0) ? 1 : -1;
            int pagesRetrieved = 0;
            int successfulParses = 0;

            // Reached head feed timestamp
            boolean reachedHead = false;

            // Newer top-most timestamp
            long newHeadTimestamp = headTimestamp;

            // Send the first request
            String url = Api.ACTIVITY_FEED_URL + "?page=1";
            boolean nextIsOldestPreviouslyStored = false;
            // A page limit of -1 means no limit. The limit is ignored while nothing has been
            // parsed, so pages holding only destroyed or skipped items do not end the run. The run
            // also stops when there is no next link or, for FILTER_HEAD, when a stored item is
            // reached.
            while (// Only retrieve up to a preset number of pages
                    ((pagesToRetrieve < 0 || pagesRetrieved < pagesToRetrieve) || successfulParses == 0)
                    && // Retrieve until no more pages are left
                    TextUtils.safeNullCheck(url)
                    && // Retrieve until we reach the new head
                    (filter != Api.FILTER_HEAD || !reachedHead)) {

                // Do synchronous HTTP request
                Response response = Api.get(url, getApplicationContext());
                try {
                    if (response.isSuccessful()) {
                        // Parse the response
                        String rawResponse = response.body().string();
                        JSONObject json = new JSONObject(rawResponse);

                        // Check for more, respecting the state of the tailTimestamp
                        url = TextUtils.extractNextFromLinkHeader(response.header("Link"));
                        AuthUtils.get(getApplicationContext()).setFeedUpdateHasMore((url != null));

                        JSONObject meta = json.getJSONObject("meta");
                        // The unread count is pushed once per page, and a missing key counts as 0.
                        Global.pushFeedUnreadCount(meta.optInt("unread_count", 0));

                        JSONArray data = json.getJSONArray("activities");
                        // Counts only JSONExceptions on this page. Skipped or destroyed items are
                        // not counted.
                        int failedParses = 0;
                        if (data.length() > 0) {
                            // Parse the data
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject feedObject = data.getJSONObject(i);
                                try {
                                    // Ignore destroyed feed items
                                    Date destroyed = DateUtils.parseFormattedDate(
                                            feedObject.getString("destroyed_at"),
                                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                                    );
                                    if (destroyed != null) {
                                        continue;
                                    }
                                    long currentFeedItemTimestamp = DateUtils.parseFormattedDate(
                                            feedObject.getString("created_at"),
                                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                                    ).getTime();

                                    // Stop at older items if the newer ones are being loaded
                                    if (filter == Api.FILTER_HEAD && currentFeedItemTimestamp <= headTimestamp) {
                                        // Set reached head to true
                                        reachedHead = true;
                                        // The rest of this page is left unparsed and reachedHead
                                        // ends the loop. With head 1000, an item at 1001 is stored
                                        // and an item at 1000 stops the run.
                                        break;
                                    }
                                    // Ignore newer items if the older ones are being loaded
                                    if (filter == Api.FILTER_TAIL && currentFeedItemTimestamp >= tailTimestamp) {
                                        continue;
                                    }

                                    // The first item older than the stored tail caps the run.
                                    // Found on page 1 (pagesRetrieved 0), the limit becomes 2, so
                                    // at most one more page is fetched.
                                    if (filter == Api.FILTER_TAIL && !nextIsOldestPreviouslyStored && currentFeedItemTimestamp < tailTimestamp) {
                                        nextIsOldestPreviouslyStored = true;
                                        // Load at most one more page after this one
                                        pagesToRetrieve = pagesRetrieved + 2;
                                    }

                                    // Execute DB ops in a transaction
                                    try {
                                        // Each item commits in its own transaction, so a later
                                        // failure does not roll back items already stored.
                                        realm.beginTransaction();
                                        FeedItem item = JSONParser.parseFeedItem(getApplicationContext(), feedObject, realm);
                                        realm.commitTransaction();
                                        if (item != null) {
                                            successfulParses++;

                                            // An item counts as new only when it is newer than
                                            // everything stored so far, including earlier items in
                                            // this run.
                                            if (currentFeedItemTimestamp > newHeadTimestamp) {
                                                // Increment the invite count for new invite items
                                                if (item.getType() == FeedItem.TYPE_NEW_INVITE) {
                                                    Global.incrementNewInviteCount();
                                                    EventBus.getDefault().post(new InviteCountChanged());
                                                }

                                                // Update newer timestamp
                                                newHeadTimestamp = currentFeedItemTimestamp;
                                            }
                                            // 0 means no tail has been set yet.
                                            if (tailTimestamp == 0 || currentFeedItemTimestamp < tailTimestamp) {
                                                tailTimestamp = currentFeedItemTimestamp;
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // Cancel before rethrowing so the shared Realm is not left
                                        // inside an open transaction.
                                        realm.cancelTransaction();
                                        throw ex;
                                    }
                                } catch (JSONException ex) {
                                    // Log parsing errors for the feed item and fail only if no item could be parsed
                                    Log.e("Quarafen - Parser", "Error parsing feed item. " + ex.getMessage() + " - Feed item: " + feedObject.toString());
                                    failedParses++;
                                    // The page fails only when every entry threw a JSONException.
                                    // Partial failures are logged and skipped.
                                    if (failedParses == data.length()) {
                                        Log.e("Quarafen - Parser", "Not a single feed item could be parsed. Throwing exception...");
                                        throw ex;
                                    }
                                }
                            }
                        }

                        // Update (increase) number of retrieved pages
                        pagesRetrieved++;

                    } else {
                        // If not successful, throw the exception
                        throw new ApiException(response);
                    }
                } finally {
                    // Timestamps are written even when the page fails, so items committed before
                    // the error keep a matching head and tail.
                    response.close();

                    // Write the timestamps after each page
                    AuthUtils.get(getApplicationContext()).setFeedUpdateHeadTimestamp(newHeadTimestamp);
                    AuthUtils.get(getApplicationContext()).setFeedUpdateTailTimestamp(tailTimestamp);
                }
            }

            // Exit gracefully if no errors happened. Otherwise an exception will be thrown
            if (filter == Api.FILTER_HEAD || filter == Api.FILTER_ALL) {
                // Loading older pages (FILTER_TAIL) does not count as a refresh of the feed.
                Global.setLastFeedUpdateTimestamp(System.currentTimeMillis(), realm);
            }
            // A null exception signals success. Failures reach listeners through onCancel with the
            // built exception.
            EventBus.getDefault().post(new FetchedFeedItems(null));

        } finally {
            // Make sure to close the realm
            realm.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException exception = buildException(cancelReason, throwable);
        // When no exception is built, no event is posted.
        if (exception != null) {
            EventBus.getDefault().post(new FetchedFeedItems(exception));
        }
    }
}
