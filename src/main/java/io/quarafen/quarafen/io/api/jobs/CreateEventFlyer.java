package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.EventFlyerHasBeenCreated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.ImageUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import java.io.IOException;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job that asks the API to render a flyer for an event that already has flyer settings stored in
 * Realm, saves the result onto that flyer, then uploads it. Failure and success are both reported
 * as EventFlyerHasBeenCreated.
 */
public class CreateEventFlyer extends BaseApiJob {

    private String eventId;

    public CreateEventFlyer(String eventId) {
        // If the network requirement is not met within 7000 ms, the job queue cancels the job
        // instead of running it, and onCancel reports it.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000));

        this.eventId = eventId;
    }


    /**
     * Failure is reported with a null ID, so listeners must tell success from failure by the
     * exception, not by the ID.
     */
    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

        ApiException exception = buildException(cancelReason, throwable);

        // Post to bus only if we actually have an exception

        if (exception != null) {

            EventBus.getDefault().post(new EventFlyerHasBeenCreated(null, exception));
        }
    }

    @Override
    public void onAdded() {

    }

    /**
     * Steps run in order: checks, request, Realm write, upload, then the success post. An
     * exception at any step means no success event from this run.
     */
    @Override
    public void onRun() throws Throwable {

        Log.i("Quarafen - API", ">>> Creating event flyer...");

        // Make sure that we are authenticated

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        // Do not continue if event ID is not set

        if (!TextUtils.safeNullCheck(eventId)) {
            throw new IllegalStateException("Event ID can't be null!");
        }

        // Open a Realm instance

        Realm realm = Realm.getDefaultInstance();

        // Every exit, including the IllegalStateExceptions below, goes through the finally block,
        // so the Realm instance opened above is always closed.
        try {

            // Try to get the event from Realm

            Event event = Event.findById(eventId, realm);

            if (event == null) {
                throw new IllegalStateException("Could not find event in Realm!");
            }

            // Make sure that the event has been created with some flyer properties before
            // we try to create a flyer

            if (event.getFlyer() == null) {
                throw new IllegalStateException("Event does not have a flyer!");
            }

            // Find the flyer design corresponding to event->flyer->designNumber

            FlyerDesign design = FlyerDesign.findById(event.getFlyer().getDesignNumber(), realm);

            if (design == null) {
                // The design number comes from the stored flyer. A number with no FlyerDesign row
                // in Realm stops the job before any request is sent.
                throw new IllegalStateException("Flyer design number " + event.getFlyer().getDesignNumber() + " is not supported yet...");
            }

            // Check if we need to create an image or a video flyer

            if (design.isVideo(event.getFlyer(), getApplicationContext())) {

                // Create video flyer

                createVideoFlyer(event, realm);

            } else {

                // Create image flyer

                createImageFlyer(event, realm);
            }

            // If we're done creating flyers, upload the flyer and custom image

            event.uploadFlyerAndCustomImage(getApplicationContext());

            // Post success

            EventBus.getDefault().post(new EventFlyerHasBeenCreated(eventId, null));

        } finally {

            realm.close();
        }
    }

    /**
     * Posts to EVENTS_URL + "/" + eventId + "/image_flyers/". For eventId "42" the path ends in
     * "/42/image_flyers/".
     */
    private void createImageFlyer(Event event, Realm realm) throws JSONException, IOException, ApiException {

        String url = Api.EVENTS_URL + "/" + eventId + "/image_flyers/";

        JSONObject payload = new JSONObject();
        JSONObject imageFlyerJson = new JSONObject();

        imageFlyerJson.put("design_number", event.getFlyer().getDesignNumber());

        // Upload image as JPEG

        JSONObject mimeType = new JSONObject();
        mimeType.put("mimetype", "image/jpeg");

        imageFlyerJson.put("image_upload_attributes", mimeType);

        // Add background into the request if one has been set

        if (TextUtils.safeNullCheck(event.getFlyer().getCustomImageLocalPath())) {

            String contentType = ImageUtils.getMimeType(event.getFlyer().getCustomImageLocalPath());

            // If no MIME type can be derived from the path, the background is declared as JPEG
            // rather than sent without a type.
            if (!TextUtils.safeNullCheck(contentType)) {
                contentType = "image/jpeg";
            }

            JSONObject bgMimeType = new JSONObject();
            bgMimeType.put("mimetype", contentType);

            imageFlyerJson.put("image_bg_upload_attributes", bgMimeType);
        }

        payload.put("image_flyer", imageFlyerJson);

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

        // Perform request

        Response response = Api.post(url, body, getApplicationContext());

        try {

            // A non-success status throws before any Realm write, so the stored flyer is left
            // unchanged.
            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }

            // Insert image flyer into Realm

            realm.beginTransaction();

            // The parsed flyer is written onto event.getFlyer() inside this transaction.
            // uploadFlyerAndCustomImage runs after the commit and so sees the parsed data.
            JSONParser.parseImageFlyer(new JSONObject(response.body().string()).getJSONObject("image_flyer"), event.getFlyer(), realm);

            realm.commitTransaction();

        } finally {

            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }

            response.close();
        }
    }

    /**
     * Same flow as createImageFlyer, but there is no background part, and it posts to
     * "/video_flyers/" under the "video_flyer" key.
     */
    private void createVideoFlyer(Event event, Realm realm) throws JSONException, IOException, ApiException {

        String url = Api.EVENTS_URL + "/" + eventId + "/video_flyers/";

        JSONObject payload = new JSONObject();
        JSONObject videoFlyerJson = new JSONObject();

        videoFlyerJson.put("design_number", event.getFlyer().getDesignNumber());

        // Upload video as MP4

        JSONObject mimeType = new JSONObject();
        mimeType.put("mimetype", "video/mp4");

        videoFlyerJson.put("video_upload_attributes", mimeType);

        payload.put("video_flyer", videoFlyerJson);

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

        // Perform request

        Response response = Api.post(url, body, getApplicationContext());

        try {

            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }

            // Insert video flyer into Realm

            realm.beginTransaction();

            JSONParser.parseVideoFlyer(new JSONObject(response.body().string()).getJSONObject("video_flyer"), event.getFlyer(), realm);

            realm.commitTransaction();

        } finally {

            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }

            response.close();
        }
    }
}
