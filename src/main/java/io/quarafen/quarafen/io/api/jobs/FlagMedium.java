/*
 * Flags a medium on the server, then stores the flag time on the local copy. It POSTs an empty
 * JSON object to the medium's flag endpoint and reads flag.updated_at from the response. That time
 * is written as the medium's flagged time, and MediumHasBeenFlagged is posted. Jobs are grouped by
 * medium ID. onCancel posts the same event carrying the error.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.MediumHasBeenFlagged;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class FlagMedium extends BaseApiJob {

    private String mediumId;

    /**
     * Constructs a new FlagMedium job
     *
     * @param mediumId The ID of the medium to be flagged
     */
    public FlagMedium(String mediumId) {
        // The group key includes the medium ID, so jobs sharing that key run one at a time while
        // other media are not held back.
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("flag-unflag-" + mediumId));

        this.mediumId = mediumId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Flagging photo medium...");

        boolean isAuthenticated = AuthUtils.get(getApplicationContext()).isAuthenticated();

        if(!isAuthenticated) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        // Checked after authentication and before any request.
        if(!TextUtils.safeNullCheck(mediumId)) {
            throw new IllegalStateException("Medium ID can't be null!");
        }

        // The request body is just the empty object {}.
        JSONObject params = new JSONObject();
        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, params.toString());
        Response response = Api.post(Api.MEDIA_URL + "/" + mediumId + "/flag", body, getApplicationContext());
        try {
            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }

            // The response is parsed before Realm is opened, so malformed JSON fails without
            // touching the store.
            JSONObject payload = new JSONObject(response.body().string());
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            try {
                Medium medium = Medium.findById(mediumId, realm);
                // If the medium is not stored locally, nothing is written, but the event is still
                // posted.
                if(medium != null) {
                    // The pattern expects a timestamp with milliseconds and a literal trailing Z.
                    medium.setFlaggedAt(DateUtils.parseFormattedDate(payload.getJSONObject("flag").getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                }
            } finally {
                // The transaction is committed and the instance closed even if reading the payload
                // threw.
                realm.commitTransaction();
                realm.close();
            }

            // Posted before the response is closed; the null error means success.
            EventBus.getDefault().post(new MediumHasBeenFlagged(mediumId, null));
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // If buildException returns null, no event is posted.
        ApiException apiException = buildException(cancelReason, throwable);
        if(apiException != null) {
            EventBus.getDefault().post(new MediumHasBeenFlagged(mediumId, apiException));
        }
    }
}
