/*
 * Loads the signed-in user's referral link, caches it in AuthUtils and announces it on the event
 * bus. FetchingReferralLink is posted first, before the authentication check, so listeners see the
 * start even when the job then fails. A successful body must hold referral_link.branch_link; that
 * string is saved and posted in FetchedReferralLink with no error. Failures reach listeners
 * through onCancel as the same event with a null link.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedReferralLink;
import io.quarafen.quarafen.events.FetchingReferralLink;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetMyReferralLink extends BaseApiJob {

    public GetMyReferralLink() {
        // singleInstanceBy lets the queue drop a new request while one with the same id is still
        // waiting.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).singleInstanceBy("fetch-referral-link"));
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving my referral link...");

        EventBus.getDefault().post(new FetchingReferralLink());

        AuthUtils authUtils = AuthUtils.get(getApplicationContext());
        if (!authUtils.isAuthenticated()) throw new IllegalStateException("User has to be authenticated " +
                "for this request!");

        Response response = Api.get(Api.REFERRAL_URL, getApplicationContext());
        try {
            if (response.isSuccessful()) {
                final JSONObject responseJson = new JSONObject(response.body().string());
                JSONObject referralLink = responseJson.getJSONObject("referral_link");

                // getJSONObject and getString throw JSONException when a key is missing, so a
                // malformed body fails the job before anything is cached.
                String branchLink = referralLink.getString("branch_link");
                AuthUtils.get(getApplicationContext()).setAuthUserReferralLink(branchLink);

                // Posted inside the try, after the link is stored, so listeners reading AuthUtils
                // see the new value.
                EventBus.getDefault().post(new FetchedReferralLink(branchLink, null));
            } else {
                throw new ApiException(response);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);

        if (e != null) {
            EventBus.getDefault().post(new FetchedReferralLink(null, e));
        }
    }
}
