/*
 * Resolves a pending chat image upload. It loads the stored upload record by id, fetches that
 * record's callback URL and hands the JSON to JSONParser. It then updates the post comment and the
 * chat message that share the upload's comment id, whichever of them exist. On the processed state
 * each record found gets the large image URL in its text and a pending-image-processed status,
 * which chat messages get only when they have a group id. Any other state marks them not sent.
 * Failures are only logged.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.ChatImageFinishedUpload;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatImageUpload;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.PostComment;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetChatImageUpload extends BaseApiJob {

    private String chatImageUploadId;

    public GetChatImageUpload(String chatImageUploadId) {
        // groupBy makes jobs with this group id run one at a time; the job is cancelled if its
        // network requirement is still unmet after 7000 ms.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("fetch-chat-image-upload"));
        this.chatImageUploadId = chatImageUploadId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving chat image upload...");

        // Check if user is authenticated
        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        Realm realm = Realm.getDefaultInstance();
        try {
            // A missing record throws before any network request is made.
            ChatImageUpload upload = ChatImageUpload.findById(chatImageUploadId, realm);
            if (upload == null) {
                throw new IllegalStateException("Image upload data can't be null!");
            }
            // The request goes to the callback URL stored on the upload record, not to an API
            // constant.
            Response response = Api.get(upload.getCallbackUrl(), getApplicationContext());
            try {
                if (response.isSuccessful()) {
                    // Parse the response
                    String rawResponse = response.body().string();
                    JSONObject json = new JSONObject(rawResponse);
                    // The upload's state and image URLs are read only after this call.
                    JSONParser.parseChatImageUploadPayload(json, chatImageUploadId);

                    // An image comment on a post takes the picture into its image part; the
                    // comments screen then sends it.
                    PostComment postComment = PostComment.findById(upload.getCommentId(), realm);
                    if (postComment != null) {
                        // Calling equals on the literal means a null state counts as not processed
                        // instead of throwing.
                        boolean processed = "processed".equals(upload.getState());
                        realm.beginTransaction();
                        if (processed) {
                            // This assumes the comment has at least one message part. Only the
                            // first part gets the share text and a metadata JSON, and its
                            // url_medium key also holds the large image URL.
                            postComment.getPostMessagePart().first().setBody(String.format(getApplicationContext().getString(R.string.share_image_text), upload.getImageLargeUrl()));
                            postComment.getPostMessagePart().first().setMetadata(new JSONObject().put("url_medium", upload.getImageLargeUrl()).toString());
                        }
                        // The status is set in the same transaction either way, so an unprocessed
                        // upload leaves the post comment not sent; the event below is posted in
                        // both cases.
                        postComment.setStatus(processed ? PostComment.STATUS_PENDING_IMAGE_PROCESSED : PostComment.STATUS_NOT_SENT);
                        realm.commitTransaction();
                        EventBus.getDefault().post(new ChatImageFinishedUpload());
                    }

                    // The same comment id is looked up again as a chat message, so one upload can
                    // update both a post comment and a chat message.
                    ChatMessage comment = ChatMessage.findById(realm, upload.getCommentId());
                    if (comment != null) {
                        if ("processed".equals(upload.getState())) {
                            realm.beginTransaction();
                            // Storing the upload id links the message back to this upload.
                            comment.setUploadId(chatImageUploadId);
                            comment.setImageThumbnailUrl(upload.getImageThumbnailUrl());
                            comment.setImageLargeUrl(upload.getImageLargeUrl());
                            comment.setContent(String.format(getApplicationContext().getString(R.string.share_image_text), upload.getImageLargeUrl()));
                            // Status is STATUS_PENDING_IMAGE_PROCESSED when the message has a group id, STATUS_NOT_SENT otherwise.
                            if (TextUtils.safeNullCheck(comment.getGroupId())) {
                                comment.setStatus(ChatMessage.STATUS_PENDING_IMAGE_PROCESSED);
                            } else {
                                comment.setStatus(ChatMessage.STATUS_NOT_SENT);
                            }
                            realm.commitTransaction();

                            EventBus.getDefault().post(new ChatImageFinishedUpload());
                        } else {
                            // Any state other than "processed" sets STATUS_NOT_SENT without touching the
                            // image fields.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm r) {
                                    comment.setStatus(ChatMessage.STATUS_NOT_SENT);
                                }
                            });


                        }
                    }
                } else {
                    throw new ApiException(response);
                }
            } finally {
                response.close();
            }
        } finally {
            realm.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException exception = buildException(cancelReason, throwable);
        if (exception != null) {
            Log.e("Quarafen - API", "Failed to get image upload", exception);
        }
    }
}
