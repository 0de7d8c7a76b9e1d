/*
 * Loads the user's event list page by page from the events endpoint, letting JSONParser store each
 * page and return the URL of the next one. With onlyFirstPage the job stops after one page of 25;
 * otherwise it follows pages of 100 until no next URL is returned. After the first page it records
 * the completion time in Global. It posts FetchedEvents after each page, and a cancellation posts
 * FetchedEvents with the built error.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedEvents;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class GetEvents extends BaseApiJob {
    private boolean onlyFirstPage;

    /**
     * singleInstanceBy("fetch-events") keeps at most one such job pending, whichever page mode it
     * was built with.
     */
    public GetEvents(boolean onlyFirstPage) {
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .singleInstanceBy("fetch-events")
        );
        this.onlyFirstPage = onlyFirstPage;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving events...");
        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }
        int maxNumPages = -1; // Default: keep going until there are no more pages to fetch
        int currentNumPages = 0;
        if (onlyFirstPage) {
            maxNumPages = 1; // Override default value, fetching only one page
        }

        int perPage = 100;
        if (onlyFirstPage) {
            perPage = 25;
        }
        String requestUrl = Api.EVENTS_URL + "?page=1&per_page=" + perPage;
        // Example: onlyFirstPage true gives maxNumPages 1 and per_page 25, so once page 1 is done
        // currentNumPages is 1 and the loop ends. onlyFirstPage false gives -1, so only the next
        // URL from the parser stops the loop.
        while ((maxNumPages < 0 || currentNumPages < maxNumPages) && TextUtils.safeNullCheck(requestUrl)) {
            currentNumPages++;
            Log.i("Quarafen - API", ">>> Retrieving events (page " + currentNumPages + ")");
            Response response = Api.get(requestUrl, getApplicationContext());
            try {
                if (response.isSuccessful()) {
                    requestUrl = JSONParser.parseEventsPayload(response, getApplicationContext());
                } else {
                    throw new ApiException(response);
                }
            } finally {
                response.close();
            }
            // The timestamp is written once, right after page 1, so it marks when page 1 arrived
            // and not when the last page finished.
            if (currentNumPages == 1) {
                // First page fetched, store timestamp of completion
                Realm realm = Realm.getDefaultInstance();
                Global.setLastEventsUpdateTimestamp(System.currentTimeMillis(), realm);
                realm.close();
            }
            EventBus.getDefault().post(new FetchedEvents(null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if (e != null) {
            EventBus.getDefault().post(new FetchedEvents(e));
        }
    }
}
