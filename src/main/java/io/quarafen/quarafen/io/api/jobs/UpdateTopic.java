/*
 * Renames a community topic and sets its description through a PATCH, then stores the returned
 * topic in Realm. The community id, topic id and name are required; a null description is sent as
 * an empty string. The reply's "topic" object is written inside a Realm transaction that is
 * cancelled if parsing throws, so a partial write is never committed. TopicHasBeenUpdated is
 * posted with the topic id, with no error on success or with the error built in onCancel.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.TopicHasBeenUpdated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpdateTopic extends BaseApiJob {

    /**
     * All four values are fixed at construction; name and description are sent as given, and no
     * local record is read before the request.
     */
    private String communityId, topicId, name, description;

    public UpdateTopic(String communityId, String topicId, String name, String description) {
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).singleInstanceBy("update-topic"));
        this.communityId = communityId;
        this.topicId = topicId;
        this.name = name;
        this.description = description;
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Updating topic...");

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
            throw new IllegalStateException("User has to be authenticated for this request!");

        if (!TextUtils.safeNullCheck(communityId) || !TextUtils.safeNullCheck(topicId) || !TextUtils.safeNullCheck(name))
            throw new IllegalStateException("Community ID, topic ID and topic name can't be null!");

        String url = Api.COMMUNITIES_URL + "/" + communityId + "/topics/" + topicId;

        JSONObject json = new JSONObject();
        JSONObject topic_json = new JSONObject();
        topic_json.put("name", name);
        topic_json.put("description", (description == null) ? "" : description);
        json.put("topic", topic_json);
        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

        Response response = Api.patch(url, body, true, getApplicationContext());
        try {
            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }

            // The Realm is opened only after a successful status check, so a failed request never
            // touches local data.
            Realm r = Realm.getDefaultInstance();
            try {
                r.beginTransaction();
                JSONParser.parseCommunityTopic(new JSONObject(response.body().string()).getJSONObject("topic"), communityId, null, r);
                r.commitTransaction();
            } finally {
                // If reading the body or parsing threw, the transaction is still open here and is
                // rolled back before the Realm closes; after a commit isInTransaction is false and
                // nothing is cancelled.
                if (r.isInTransaction()) {
                    r.cancelTransaction();
                }
                r.close();
            }

            // Reached only when the status check and the Realm write both succeed; the response is
            // closed afterwards by the outer finally block.
            EventBus.getDefault().post(new TopicHasBeenUpdated(topicId, null));
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);

        if (e != null) {
            EventBus.getDefault().post(new TopicHasBeenUpdated(topicId, e));
        }
    }

    @Override
    public void onAdded() {

    }
}
