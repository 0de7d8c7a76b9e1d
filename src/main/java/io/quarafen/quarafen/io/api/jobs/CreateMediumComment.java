/*
 * Sends a comment that already exists in Realm to the server and keeps its local state in step
 * with the request. onRun marks the comment "sending" in its own committed transaction. It then
 * PUTs the comment's content to the medium's comments path, using the comment's own ID. On success
 * a single transaction stores the server's copy of the comment and raises the medium's comment
 * count by one. If the job is cancelled with an exception, onCancel sets the stored comment's
 * state to "failed".
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.model.MediumComment;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class CreateMediumComment extends BaseApiJob {

    /**
     * Identifies the MediumComment row to send. The row must already be in Realm, or onRun throws
     * before any request is made.
     */
    private String commentId;

    public CreateMediumComment(String commentId) {

        // Comment jobs in the "create-medium-comment" group run one at a time. Each job waits for
        // a network connection and is cancelled if it cannot start within 7000 ms.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("create-medium-comment"));

        this.commentId = commentId;
    }


    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

        ApiException exception = buildException(cancelReason, throwable);

        // Set medium comment to failed

        if (exception != null) {

            Log.e("Quarafen - API", "Failed to create medium comment: " + commentId);

            // Update medium comment

            Realm realm = Realm.getDefaultInstance();

            try {

                // onRun closes its Realm in finally, so a new default instance is opened here. The
                // comment is looked up again inside the transaction, and a comment that is no
                // longer stored is left alone.
                realm.executeTransaction(new Realm.Transaction() {

                    @Override
                    public void execute(Realm realm) {

                        MediumComment mediumComment = MediumComment.findById(commentId, realm);

                        if (mediumComment != null) {

                            mediumComment.setState("failed");
                        }
                    }
                });

            } finally {

                realm.close();
            }
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Log.i("Quarafen - API", ">>> Creating medium comment...");

        // Make sure that we are authenticated

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        // Do not continue if ID's are not set

        if (!TextUtils.safeNullCheck(commentId)) {
            throw new IllegalStateException("Comment ID can't be null!");
        }

        // Open a Realm instance

        Realm realm = Realm.getDefaultInstance();

        try {

            // Try to get the medium comment from Realm

            MediumComment comment = MediumComment.findById(commentId, realm);

            if (comment == null) {
                throw new IllegalStateException("Could not find medium comment in Realm!");
            }

            // Update medium comment

            realm.beginTransaction();

            // Committed on its own, before the network call, so the "sending" state is saved while
            // the request runs. If the request fails, this state stays until onCancel sets
            // "failed".
            comment.setState("sending");

            realm.commitTransaction();

            // Construct the request

            JSONObject payload = new JSONObject();
            JSONObject commentJson = new JSONObject();

            // Content and medium ID are read from the managed object, so this must happen before
            // the outer finally closes the Realm.
            commentJson.put("content", comment.getContent());

            payload.put("comment", commentJson);

            RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

            // Perform request

            Response response = Api.put(Api.MEDIA_URL + "/" + comment.getMediumId() + "/comments/" + commentId, body, getApplicationContext());

            try {

                // Do not continue if the request failed

                if (!response.isSuccessful()) {

                    throw new ApiException(response);
                }

                // Parsing the server comment and raising the count share one transaction, so
                // either both are committed or neither is. A throw in between leaves the
                // transaction open for the outer finally to cancel.
                realm.beginTransaction();

                // Update medium comment

                JSONParser.parseMediumComment(new JSONObject(response.body().string()).getJSONObject("comment"), realm);

                // Increment the medium's comment count

                Medium medium = Medium.findById(comment.getMediumId(), realm);

                if (medium != null) {

                    // For example, a count of 4 becomes 5. If the medium is not stored locally, no
                    // count is changed.
                    medium.setCommentsCount(medium.getCommentsCount() + 1);
                }

                realm.commitTransaction();

            } finally {

                // Closes the response before the outer finally runs, on both success and failure.
                response.close();
            }

        } finally {

            // Cancels a transaction left open by an exception between beginTransaction and
            // commitTransaction, so the Realm is never closed with a transaction still open.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }

            realm.close();
        }
    }
}
