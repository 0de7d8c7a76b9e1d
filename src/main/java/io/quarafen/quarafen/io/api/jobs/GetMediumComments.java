/*
 * Downloads every page of a medium's comments and hands each page to the JSON parser, which stores
 * them. The loop starts from the first comments URL, then takes the next URL from each response's
 * Link header. It stops when the helper no longer accepts that URL. A non-success status throws an
 * ApiException out of the loop, and onCancel only logs, so no event reports success or failure.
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

public class GetMediumComments extends BaseApiJob {
    private String mediumId;

    public GetMediumComments(String mediumId) {
        // Needs network and is cancelled if that is not met within 7000 ms. It has no group or
        // single-instance id, so several can queue at once.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000));
        this.mediumId = mediumId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving medium comments...");

        AuthUtils authUtils = AuthUtils.get(getApplicationContext());
        if (!authUtils.isAuthenticated()) throw new IllegalStateException("User has to be authenticated " +
                "for this request!");

        String url = Api.MEDIA_URL + "/" + mediumId + "/comments";

        // Follow the "next" links until all pages are fetched
        while (TextUtils.safeNullCheck(url)) {
            Response response = Api.get(url, getApplicationContext());
            try {
                if (response.isSuccessful()) {
                    final JSONObject responseJson = new JSONObject(response.body().string());
                    // Each page is parsed before the next request, so pages already stored stay
                    // stored if a later page fails.
                    JSONParser.parseMediumCommentsPayload(responseJson);
                    String linkHeader = response.header("Link");
                    url = TextUtils.extractNextFromLinkHeader(linkHeader);
                } else {
                    throw new ApiException(response);
                }
            } finally {
                response.close();
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);

        if (e != null) {
            Log.e("Quarafen - API", "Failed to retrieve comments for medium: " + mediumId);
        }
    }
}
