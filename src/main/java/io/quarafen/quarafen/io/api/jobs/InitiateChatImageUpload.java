/*
 * Asks the server to start an upload of a locally stored chat image for a peer and reports the id
 * it gets back. onRun reads the ChatImageUpload row by id, derives a file name from its MIME type,
 * closes Realm, then posts the MIME type, file name and peer id; JSONParser handles the response
 * against the same local id. ChatImageUploadInitiated carries the upload id on success or the
 * exception from onCancel, and always the message id so listeners can match the message.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.content.Context;
import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.ChatImageUploadInitiated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatImageUpload;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class InitiateChatImageUpload extends BaseApiJob {
    private String peerId;
    private String messageId;
    /**
     * messageId is only echoed back in the event; chatImageUploadId keys both the Realm lookup and
     * the response parsing.
     */
    private String chatImageUploadId;

    public InitiateChatImageUpload(String peerId, String messageId, String chatImageUploadId) {
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("initiate-chat-image-upload"));
        this.peerId = peerId;
        this.messageId = messageId;
        this.chatImageUploadId = chatImageUploadId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Initiating chat image upload...");

        // Check user has tokens
        Context context = getApplicationContext();
        // Checked before Realm is opened, so a signed-out user fails without touching the
        // database.
        if (!AuthUtils.get(context).isAuthenticated())
            throw new IllegalStateException("User has to be authenticated for this request!");

        Realm realm = Realm.getDefaultInstance();
        ChatImageUpload chatImageUpload = ChatImageUpload.findById(chatImageUploadId, realm);

        // Needs both the stored upload row and a peer id that passes the check; otherwise Realm is
        // closed and IllegalStateException is thrown.
        if (chatImageUpload != null && TextUtils.safeNullCheck(peerId)) {
            // Make API call
            RequestBody body;
            JSONObject jsonObject = new JSONObject();
            JSONObject uploadJsonObject = new JSONObject();
            uploadJsonObject.put("mime_type", chatImageUpload.getMimeType());

            String name = "image";
            // Picks the extension from the MIME type: "image/png" gives "image.png", while any
            // type outside the three cases leaves the bare name "image".
            switch (chatImageUpload.getMimeType()) {
                case "image/jpeg":
                    name += ".jpg";
                    break;
                case "image/png":
                    name += ".png";
                    break;
                case "image/gif":
                    name += ".gif";
                    break;
                default:
                    break;
            }
            // Closed after the last read of chatImageUpload and before the request, so no Realm
            // instance is held during the network call.
            realm.close();
            uploadJsonObject.put("file_name", name);
            uploadJsonObject.put("peer_id", peerId);
            jsonObject.put("upload", uploadJsonObject);
            body = RequestBody.create(Api.MEDIA_TYPE_JSON, jsonObject.toString());

            String url = Api.UPLOAD_GROUP_CHAT_IMAGE_URL;
            Response response = Api.post(url, body, true, context);
            try {
                if (response.isSuccessful()) {
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    // The id the parser returns, not chatImageUploadId, is what the event carries.
                    String uploadId = JSONParser.parseChatImageUploadPayload(jsonResponse, chatImageUploadId); // Parse response

                    EventBus.getDefault().post(new ChatImageUploadInitiated(uploadId, messageId, null));
                } else {
                    throw new ApiException(response);
                }
            } finally {
                response.close();
            }
        } else {
            realm.close();
            throw new IllegalStateException("Peer ID or image upload data can't be null!");
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if (e != null) {
            EventBus.getDefault().post(new ChatImageUploadInitiated(null, messageId, e));
        }
    }
}
