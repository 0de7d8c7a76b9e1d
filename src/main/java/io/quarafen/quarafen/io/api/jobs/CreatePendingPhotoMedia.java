package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.MediumHasBeenCreated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;
import io.realm.RealmResults;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Job that retries every medium still in state "not_uploaded" or "not_uploaded_local".
 */
public class CreatePendingPhotoMedia extends BaseApiJob {


    public CreatePendingPhotoMedia() {

        // singleInstanceBy keeps at most one waiting copy of this job, so repeated triggers do not
        // stack up scans.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).singleInstanceBy("create-pending-photo-media"));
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

        Log.i("Quarafen - API", ">>> Searching for pending photo media...");

        // Make sure that we are authenticated

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        // Open a Realm instance

        Realm realm = Realm.getDefaultInstance();

        try {

            // Get all media that have not been uploaded yet

            RealmResults<Medium> result = realm.where(Medium.class)
                    .equalTo("state", "not_uploaded").or()
                        .equalTo("state", "not_uploaded_local")
                    .findAll();

            // A failed request throws out of this loop, so media after it are not tried in this
            // run.
            for (Medium medium : result) {

                // A medium lacking createdAt or upload data is first registered with a PUT. One
                // that has both goes straight to the file upload below.
                if (medium.getCreatedAt() == null || medium.getUploadData() == null) {

                    // Create a PUT request to upload the photo medium

                    JSONObject emptyObj = new JSONObject();
                    // The PUT body is the empty JSON object "{}". The path carries everything
                    // needed.
                    RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, emptyObj.toString());

                    Response response = Api.put(Api.EVENTS_URL + "/" + medium.getEventId() + "/photos/" + medium.getId(), body, getApplicationContext());

                    try {

                        // Do not continue if the request failed

                        if (!response.isSuccessful()) {

                            throw new ApiException(response);
                        }

                        // Create the photo medium so that we have the ID of the user who uploaded it etc...

                        String mediumId = JSONParser.parseMediumPayload(new JSONObject(response.body().string()));

                        // Success!

                        EventBus.getDefault().post(new MediumHasBeenCreated(mediumId, null));

                    } finally {

                        response.close();
                    }

                } else {

                    // The medium has already been posted to the API so we can jump straight to uploading the file

                    Api.uploadImage(medium.getId(), medium.getFileUrl(), "photo", medium.getUploadData(), getApplicationContext());
                }
            }

        } finally {

            realm.close();
        }
    }
}
