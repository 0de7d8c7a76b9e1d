/*
 * Likes a medium on the server and mirrors the like locally. After checking authentication and the
 * id, onRun posts an empty body to the medium's like endpoint, parses the returned "like" object
 * into a MediumLike in Realm, and attaches it to the stored Medium, setting the liked flag and
 * raising the count by one. Failures are only logged from onCancel; no event is posted.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.content.Context;
import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.model.MediumLike;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LikeMedium extends BaseApiJob {
    private String mediumId;

    public LikeMedium(String mediumId) {
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("like-unlike-" + mediumId));
        this.mediumId = mediumId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Liking photo medium...");

        // Check user has tokens
        Context context = getApplicationContext();
        if (!AuthUtils.get(context).isAuthenticated())
            throw new IllegalStateException("User has to be authenticated for this request!");

        if (TextUtils.safeNullCheck(mediumId)) {
            // Make API call
            RequestBody body;
            JSONObject json = new JSONObject();
            body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

            String url = Api.MEDIA_URL + "/" + mediumId + "/like";
            Response response = Api.post(url, body, context);
            try {
                if (response.isSuccessful()) {
                    JSONObject jsonResponse = new JSONObject(response.body().string());

                    // Realm is opened only after a successful response, so a failed request writes
                    // nothing locally.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    try {
                        // Save like
                        MediumLike mediumLike = JSONParser.parseMediumLike(jsonResponse.getJSONObject("like"), realm);

                        // Update likes count and media
                        Medium medium = Medium.findById(mediumId, realm);
                        // When the medium is not stored locally, the parsed like is still saved
                        // but no medium is updated.
                        if (medium != null) {
                            // A null likes list is replaced with an empty one before adding; a
                            // count of 4 becomes 5 here.
                            if (medium.getLikes() == null)
                                medium.setLikes(new RealmList<MediumLike>());
                            medium.getLikes().add(mediumLike);
                            medium.setLiked(true);
                            medium.setLikesCount(medium.getLikesCount() + 1);
                        }
                        realm.commitTransaction();
                    } finally {
                        // If parsing or the update throws, the open transaction is cancelled so
                        // the like is not half-written, and the instance is closed either way.
                        if (realm.isInTransaction())
                            realm.cancelTransaction();
                        realm.close();
                    }
                } else {
                    throw new ApiException(response);
                }
            } finally {
                response.close();
            }
        } else {
            throw new IllegalStateException("Medium ID can't be null!");
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if (e != null) {
            Log.e("Quarafen - API", "Failed to like medium: " + mediumId);
        }
    }
}
