/*
 * Creates a community post through a GraphQL create_community_post mutation in a background job,
 * stores the returned post locally, and notifies listeners through the EventBus. onRun checks
 * authentication and the community ID, then sends message, title and topic ID as query variables.
 * The result is parsed only when apiResponseErrors finds no GraphQL errors. The communityId is
 * never sent to the server; it only files the parsed post under its community. Both success and
 * GraphQL errors end in a CreatePostPayload, while a cancelled or failed job posts a bare
 * ApiException.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.CreatePostPayload;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.util.Date;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreatePost extends BaseApiJob {

    private String message;
    private String communityId;
    private String title;
    private String topicId;

    /**
     * Every field requested here reaches JSONParser.parsePostDataList, because the result object
     * is passed on unchanged apart from one added key.
     */
    String query = "mutation create_post($topicId: UUID!, $title: String!, $message: Json!) {   create_community_post(post: {message: $message, title: $title, topic_id: $topicId}) {     successful    messages { field message }    result {       id       room_id       message_id       inserted_at       title       channel       community_member {         id         avatar_url         first_name         last_name         __typename       }       topic {         id         name         __typename       }       recent_participants {         id         avatar_url         first_name         last_name         __typename       }       message_count       message {         id         user_id         room_id         thread_id         timestamp         reactions {           slug           user_ids           __typename         }         message_parts {           id           body           type           metadata           sort_order           link_previews {             title_link             service_link             description             image_url             __typename           }           __typename         }         __typename       }       __typename     }     __typename   } } ";


    public CreatePost(String communityId, String title, String message, String topicId) {
        // The job needs network and is cancelled if it cannot start within 7000 ms (7 seconds).
        // The "create-post" group makes such jobs run one at a time.
        super(new Params(Priority.MID).requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("create-post"));

        this.communityId = communityId;
        this.title = title;
        this.message = message;
        this.topicId = topicId;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Activating event...");
        if(!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        if(!TextUtils.safeNullCheck(communityId)){
            throw new IllegalStateException("community ID can't be null!");
        }

        final JSONObject variables = new JSONObject();
        variables.put("message", message);
        variables.put("title", title);
        variables.put("topicId", topicId);

        final JSONObject params = new JSONObject();
        params.put("query", query);
        params.put("variables", variables);

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, params.toString());

        Response response = Api.post(Api.GRAPH_QL2_URL, body, getApplicationContext());

        if (!response.isSuccessful())
            throw new ApiException(response);

        JSONObject graphQLResponse = new JSONObject(response.body().string());

        // A non-null value means the GraphQL body reported errors even though the HTTP status was
        // successful. In that case data stays null, parsing is skipped, and the error travels in
        // the payload below.
        ApiException responseError = apiResponseErrors(graphQLResponse);

        JSONObject data = null;
        if(responseError == null){
            data = graphQLResponse.getJSONObject("data");
        }

        try {
                // ---- NOTE: GraphQL JSON response has the following format:
                // ---- {"data": { API-method {id:"", ...}}}
                if(data != null && !data.isNull("create_community_post")) {
                    JSONObject dataBody = data.getJSONObject("create_community_post");
                    if (dataBody != null && !dataBody.isNull("result")) {
                        JSONObject result = dataBody.getJSONObject("result");

                        // The post gets an activity time from inserted_at; if that string is
                        // empty, the current time formatted for the server is used instead, so the
                        // added key is always present.
                        String insertedAt = result.getString("inserted_at");

                        // Set the fake most recent activity
                        if(TextUtils.safeNullCheck(insertedAt)) {
                            result.put("most_recent_activity_at", insertedAt);
                        } else {
                            result.put("most_recent_activity_at", DateUtils.formatDateForServer(new Date()));
                        }

                        // parsePostDataList takes a list, so the single result is wrapped in a
                        // one-element array.
                        JSONArray array = new JSONArray();
                        array.put(result);

                        JSONParser.parsePostDataList(communityId, array, getApplicationContext());
                    }
                }
        } catch (Exception e) {
            throw e;
        }

        // The payload is posted only while this job's ID is still registered in jobIdActivityMap.
        // The entry is removed first, so the same check in onCancel no longer passes for this job.
        if(jobIdActivityMap.containsKey(getId())) {
            removeReqIncMapByJobId(getId());
            EventBus.getDefault().post(new CreatePostPayload(communityId, responseError));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // When buildException yields null, nothing is posted.
        ApiException e = buildException(cancelReason, throwable);
        if(e != null && jobIdActivityMap.containsKey(getId())) {
            removeReqIncMapByJobId(getId());
            EventBus.getDefault().post(e);
        }
    }
}
