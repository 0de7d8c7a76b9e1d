/*
 * Fetches all pages of likes for one medium and stores each page through the JSON parser. After
 * each successful page the next URL is extracted from the Link header, and the while loop ends
 * once the helper rejects it. An unsuccessful status throws; cancellation only writes an error log
 * and posts no event.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.Response;

import org.json.JSONObject;

public class GetMediumLikes extends BaseApiJob {
    private String mediumId;

    public GetMediumLikes(String mediumId) {
        // Requires network, with a 7000 ms deadline after which the queue cancels the job if that
        // is still not met.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000));
        this.mediumId = mediumId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving medium likes...");

        AuthUtils authUtils = AuthUtils.get(getApplicationContext());
        if (!authUtils.isAuthenticated()) throw new IllegalStateException("User has to be authenticated " +
                "for this request!");

        String url = Api.MEDIA_URL + "/" + mediumId + "/likes";

        // Follow the "next" links until all pages are fetched
        while (TextUtils.safeNullCheck(url)) {
            Response response = Api.get(url, getApplicationContext());
            try {
                if (response.isSuccessful()) {
                    final JSONObject responseJson = new JSONObject(response.body().string());
                    JSONParser.parseMediumLikesPayload(responseJson);
                    String linkHeader = response.header("Link");
                    // Replacing url here is what advances the loop, and the helper's result
                    // decides whether another request follows.
                    url = TextUtils.extractNextFromLinkHeader(linkHeader);
                } else {
                    throw new ApiException(response);
                }
            } finally {
                // Closed before the next iteration opens another response.
                response.close();
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);

        if (e != null) {
            Log.e("Quarafen - API", "Failed to retrieve likes for medium: " + mediumId);
        }
    }
}
