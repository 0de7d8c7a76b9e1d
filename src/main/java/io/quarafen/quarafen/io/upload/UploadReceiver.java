/*
 * Handles the background upload service's completion and error broadcasts and updates the stored
 * Realm records for each finished upload. Both callbacks use the upload id, which is looked up
 * first as an Upload and then as a ChatImageUpload. A response code of 400 or above, or an error
 * broadcast, goes to handleError, which restarts the upload a limited number of times and, for
 * chat images, finally marks the chat message as not sent. On success, a plain Upload is announced
 * over EventBus. A chat image is instead marked uploaded, and then a request for its download
 * token is started.
 */
package io.quarafen.quarafen.io.upload;

import android.content.Context;
import android.util.Log;

import io.quarafen.quarafen.events.UploadComplete;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ChatImageUpload;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.Upload;
import io.realm.Realm;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.greenrobot.eventbus.EventBus;

import java.net.HttpURLConnection;

public class UploadReceiver extends UploadServiceBroadcastReceiver {

    @Override
    public void onCompleted(final Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        super.onCompleted(context, uploadInfo, serverResponse);

        Log.i("Quarafen - Upload", "Upload complete :-) [HTTP code: " + serverResponse.getHttpCode() + "]");

        // Without upload info there is no id to look up, so nothing is announced, marked or
        // retried.
        if (uploadInfo == null) {
            return;
        }

        // Handle unsuccessful upload
        if (serverResponse.getHttpCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            // A transfer that completed can still carry a 4xx or 5xx code, such as 413 or 500.
            // Such an upload takes the same retry path as a failed one, and its records are not
            // marked here.
            handleError(context, uploadInfo.getUploadId());
            return;
        }
        // This Realm instance is closed at the end of the method, after both lookups and the
        // transaction.
        Realm realm = Realm.getDefaultInstance();

        // A plain upload is announced with UploadComplete; a chat image upload is marked uploaded.
        Upload upload = realm.where(Upload.class).equalTo("id", uploadInfo.getUploadId()).findFirst();
        // The Upload table is checked first, so an id found there is never also treated as a chat
        // image.
        if (upload != null) {
            EventBus.getDefault().post(new UploadComplete(upload.getId()));
        } else {
            final ChatImageUpload chatUpload = realm.where(ChatImageUpload.class).equalTo("id", uploadInfo.getUploadId()).findFirst();
            if (chatUpload != null) {
                // executeTransaction commits the state change before it returns, so the state is
                // already "uploaded" when the token request below starts.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        chatUpload.setState("uploaded");
                    }
                });

                // Retrieve download token
                Api.getChatImageUpload(chatUpload.getId(), context);
            }
        }
        realm.close();
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        super.onError(context, uploadInfo, serverResponse, exception);

        // The response may be null on an error, so its code and body are logged only when it is
        // present.
        if(serverResponse != null) {
            Log.e("Quarafen - Upload", "Upload error: " + serverResponse.getHttpCode() + " - " + serverResponse.getBodyAsString());
        }

        // Without upload info there is no id, so neither the crash report nor the retry below
        // happens.
        if (uploadInfo == null) {
            return;
        }

        if (exception != null) {
            Log.e("Quarafen - Upload", "Upload failed: " + exception.getMessage(), exception);

            // The new exception copies the original stack trace, so the crash report shows the
            // "Upload failed:" message at the failure's own location. The original is not attached
            // as a cause.
            Exception e = new Exception("Upload failed: " + exception.getMessage());
            e.setStackTrace(exception.getStackTrace());
            CrashReport.logException(e);
        }

        // Every error that has upload info reaches the retry logic, whether or not an exception
        // was supplied.
        handleError(context, uploadInfo.getUploadId());
    }

    /**
     * Retries while the stored retry count is below 3. The count goes up after each new attempt is
     * started, so counts 0, 1 and 2 retry and the next failure gives up. A chat image that has
     * used its retries gets its chat message set to STATUS_NOT_SENT.
     */
    private void handleError(Context context, String uploadId) {
        // The finally block closes this Realm on every path, including when a lookup or
        // transaction throws.
        Realm realm = Realm.getDefaultInstance();
        try {
            // Upload records are checked first. An id that matches neither table is ignored. A
            // plain Upload whose count is already 3 or more is left unchanged, with no retry and
            // no status change.
            final Upload upload = Upload.findById(uploadId, realm);

            // Handle upload of image
            if (upload != null) {
                // Try to reupload it up to 3 times
                if (upload.getRetryCount() < 3) {
                    Log.w("Quarafen - UploadReceiver", "Retrying to upload image (" + upload.getRetryCount() + ")");
                    // The count logged above is the number of retries already made, so the first
                    // retry logs 0.
                    Api.uploadImage(uploadId, context);
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            upload.incrementRetryCount();
                            upload.setLastTry(System.currentTimeMillis());
                        }
                    });
                }
            }

            // Handle upload of chat image
            else {
                final ChatImageUpload chatUpload = ChatImageUpload.findById(uploadId, realm);

                if (chatUpload != null) {
                    // Try reuploading it
                    if (chatUpload.getRetryCount() < 3) {
                        Log.w("Quarafen - UploadReceiver", "Retrying to upload chat image (" + chatUpload.getRetryCount() + ")");
                        // uploadChatImage receives the record itself rather than its id. The count
                        // and last-try time are written only after the call returns.
                        Api.uploadChatImage(chatUpload, context);
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                chatUpload.incrementRetryCount();
                                chatUpload.setLastTry(System.currentTimeMillis());
                            }
                        });
                    }

                    // Mark it as not sent
                    else {
                        Log.e("Quarafen - UploadReceiver", "Failed to upload chat image! Marking it as not sent...");
                        // The message is found through the upload's comment id. If that message no
                        // longer exists, nothing is marked.
                        final ChatMessage message = ChatMessage.findById(realm, chatUpload.getCommentId());
                        if (message != null) {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    message.setStatus(ChatMessage.STATUS_NOT_SENT);
                                }
                            });
                        }
                    }
                }
            }
        }
        finally {
            realm.close();
        }
    }
}
