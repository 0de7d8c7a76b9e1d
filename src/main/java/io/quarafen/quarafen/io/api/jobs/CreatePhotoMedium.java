package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.MediumHasBeenCreated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Job that registers one photo with the server by ID and stores the returned medium.
 */
public class CreatePhotoMedium extends BaseApiJob {


    private String eventId;
    private String photoId;

    public CreatePhotoMedium(String eventId, String photoId) {

        // Not grouped, so several photo jobs may run at the same time.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000));

        this.eventId = eventId;
        this.photoId = photoId;
    }


    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

        ApiException exception = buildException(cancelReason, throwable);

        // Post to bus only if we actually have an exception

        if (exception != null) {

            EventBus.getDefault().post(new MediumHasBeenCreated(null, exception));
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Log.i("Quarafen - API", ">>> Creating photo medium...");

        // Make sure that we are authenticated

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        // Do not continue if ID's are not set

        if (!TextUtils.safeNullCheck(eventId) || !TextUtils.safeNullCheck(photoId)) {
            throw new IllegalStateException("Event ID or photo ID can't be null!");
        }

        // Create a PUT request to upload photo medium

        JSONObject emptyObj = new JSONObject();
        // Sends "{}" as the body. The event and photo IDs in the path identify the record.
        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, emptyObj.toString());

        // For eventId "7" and photoId "p1", the path is EVENTS_URL + "/7/photos/p1".
        Response response = Api.put(Api.EVENTS_URL + "/" + eventId + "/photos/" + photoId, body, getApplicationContext());

        try {

            // Do not continue if the request failed

            if (!response.isSuccessful()) {

                // Throws before parsing, so nothing is stored and no success event is posted.
                throw new ApiException(response);
            }

            // Create the photo medium so that we have the ID of the user who uploaded it etc...

            String mediumId = JSONParser.parseMediumPayload(new JSONObject(response.body().string()));

            // Success!

            EventBus.getDefault().post(new MediumHasBeenCreated(mediumId, null));

        } finally {

            response.close();
        }
    }
}
