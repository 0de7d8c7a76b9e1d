/*
 * Creates a topic in a community through the REST API and saves the returned topic to Realm before
 * announcing it. onRun requires authentication and a non-empty community ID and name. It posts
 * {"topic": {"name", "description"}} to the community's topics URL, then parses the reply's
 * "topic" object inside one Realm transaction. The HTTP response is closed on every path after the
 * request. The Realm instance is closed even when parsing throws.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.TopicHasBeenCreated;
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

public class CreateTopic extends BaseApiJob {

    private String communityId;
    private String name;
    private String description;

    public CreateTopic(String communityId, String name, String description) {
        // singleInstanceBy("create-topic") keeps the queue from holding more than one waiting job
        // under that tag. The job is cancelled if it cannot start within 7 seconds.
        super(new Params(Priority.MID).requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .singleInstanceBy("create-topic"));

        this.communityId = communityId;
        this.name = name;
        this.description = description;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Creating new topic...");
        if(!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        if(!TextUtils.safeNullCheck(communityId) || !TextUtils.safeNullCheck(name)) {
            throw new IllegalStateException("Community ID and topic name can't be null!");
        }

        // ---- construct POST method for adding new topic
        String url = Api.COMMUNITIES_URL + "/" + communityId + "/"
                + "topics";

        final JSONObject params = new JSONObject();
        final JSONObject topic = new JSONObject();

        topic.put("name", name);
        // A null description is sent as an empty string rather than left out.
        topic.put("description", description != null ? description : "");

        params.put("topic", topic);

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, params.toString());

        Response response = Api.post(url, body, true, getApplicationContext());

        try {
            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }

            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            try {
                JSONObject responseJson = new JSONObject(response.body().string());
                responseJson = responseJson.getJSONObject("topic");
                JSONParser.parseCommunityTopic(responseJson, communityId,
                        null, realm);
                realm.commitTransaction();
            } finally {
                // If reading the body or parseCommunityTopic throws, the commit is never reached
                // and the transaction is still open. It is rolled back here before the instance is
                // closed.
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                realm.close();
            }
            // This is posted only after the commit; a null error in TopicHasBeenCreated marks
            // success.
            EventBus.getDefault().post(new TopicHasBeenCreated(null));
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if(e != null) {
            // Failures reach listeners through the same event type, carrying the exception.
            EventBus.getDefault().post(new TopicHasBeenCreated(e));
        }
    }
}
