/*
 * Loads an event's media page by page, starting at page 1, and each page's parser returns the next
 * page URL. With onlyFirstPage set, at most one page is fetched; otherwise paging goes on until no
 * next URL comes back. FetchedMedia is posted after each page, so listeners can refresh as pages
 * arrive.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedMedia;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetMedia extends BaseApiJob {

    private String eventId;
    private boolean onlyFirstPage;

    public GetMedia(String eventId, boolean onlyFirstPage) {
        super(new Params(Priority.LOW).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("fetch-media"));
        this.eventId = eventId;
        this.onlyFirstPage = onlyFirstPage;
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving event's media...");

        if(!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        int pagesFetched = 0;
        // A value of -1 means no cap, because the first clause of the loop condition is then
        // always true.
        int maxPages = onlyFirstPage ? 1 : -1;

        Response response;

        String next_page = Api.EVENTS_URL + "/" + eventId + "/media" + "?page=1";

        // For example, onlyFirstPage gives maxPages 1. After page 1, pagesFetched is 1, and 1 < 1
        // is false, so the loop stops even if a next page was returned.
        while (((maxPages < 0) || pagesFetched < maxPages) && TextUtils.safeNullCheck(next_page)) {

            response = Api.get(next_page, getApplicationContext());

            try {
                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(response.body().string());

                    next_page = JSONParser.parseMediaPayload(json);
                } else {
                    throw new ApiException(response);
                }
            } finally {
                response.close();
            }

            pagesFetched++;

            // This event is posted once per page, after the response is closed. A failed page
            // throws before reaching it.
            EventBus.getDefault().post(new FetchedMedia(null));
        }
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

        ApiException ex = buildException(reason, throwable);

        if(ex != null) {
            EventBus.getDefault().post(new FetchedMedia(ex));
        }
    }
}
