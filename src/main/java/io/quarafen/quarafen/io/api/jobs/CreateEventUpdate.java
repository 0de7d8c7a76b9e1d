/*
 * Sends a new update message for an event to the server, stores the update the server returns
 * through JSONParser, and reports the outcome on the EventBus. onRun checks that the user is
 * signed in and that the event ID and message are present. It then wraps the content and recipient
 * states in an "event_update" object and posts it to the event's updates path. Success posts
 * EventUpdateCreated with a null exception. A cancellation that yields an exception posts the same
 * event type carrying that exception.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.EventUpdateCreated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateEventUpdate extends BaseApiJob {

    private String eventId;
    private String message;
    private JSONArray recipientStates;

    public CreateEventUpdate(String eventId, String message, JSONArray recipientStates) {

        // Jobs in the "create-event-update" group run one after another, and the job waits for a
        // network connection. If it cannot start within 7000 ms it is cancelled, which leads to
        // onCancel.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("create-event-update"));

        this.eventId = eventId;
        this.message = message;
        this.recipientStates = recipientStates;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

        ApiException exception = buildException(cancelReason, throwable);

        // Post to bus only if we actually have an exception

        if (exception != null) {

            // Failure keeps the event ID as well, so listeners must tell success from failure by
            // whether the exception is null.
            EventBus.getDefault().post(new EventUpdateCreated(eventId, exception));
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Log.i("Quarafen - API", ">>> Creating event update...");

        // Make sure that we are authenticated

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {

            throw new IllegalStateException("User has to be authenticated for this request!");

        }

        // Do not continue if we're missing something

        if (!TextUtils.safeNullCheck(eventId) || !TextUtils.safeNullCheck(message)) {

            // The ID is needed to build the URL and the message becomes the "content" field, so
            // either one failing safeNullCheck stops the job before any request is sent.
            throw new IllegalStateException("Event ID or message can't be null!");
        }

        // Construct the request

        JSONObject payload = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("content", message);

        // The array is passed through unchanged; with org.json, putting a null value removes the
        // key, so a null array leaves "recipient_states" out of the payload.
        jsonObject.put("recipient_states", recipientStates);

        payload.put("event_update", jsonObject);

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

        // Perform request

        Response response = Api.post(Api.EVENTS_URL + "/" + eventId + "/updates", body, true, getApplicationContext());

        try {

            // Do not continue if the request failed

            if (!response.isSuccessful()) {

                // Thrown before the body is read or parsed, so nothing is stored locally on an
                // HTTP error; the finally block still closes the response.
                throw new ApiException(response);
            }

            // Create it locally

            JSONParser.parseEventUpdatePayload(new JSONObject(response.body().string()), eventId);

            // Success!

            EventBus.getDefault().post(new EventUpdateCreated(eventId, null));

        } finally {

            // Runs on success, on an HTTP error and on a parse failure, so the connection is
            // released on every path out of the try.
            response.close();
        }
    }
}
