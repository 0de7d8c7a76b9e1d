/*
 * Fetches community DM chats by id with a GraphQL POST and passes the returned "data" object to
 * JSONParser.parseChatGroupsByDmChat, together with the signed-in user's id. The constructor
 * captures the ids, and onRun builds the request body from the query field and those ids. onCancel
 * turns a final failure into an ApiException and posts it on the default EventBus. On both success
 * and failure the job's entry is cleared through removeReqIncMapByJobId when jobIdActivityMap
 * holds it, but only failure posts an event.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetCommunityDmChat extends BaseApiJob {

    /**
     * UUID strings for the $ids variable; they are put into the variables object unchanged.
     */
    JSONArray ids;

    /**
     * GraphQL document sent unchanged as the body's "query" member, with $ids bound from the
     * variables object built in onRun; the pieces are joined without newlines, and the leading
     * spaces keep the tokens apart.
     */
    String query = "query dmChats(" +
            "     $ids: [UUID!]" +
            "   ) {" +
            "     community_dm_chats(ids: $ids) {" +
            "       id" +
            "       name" +
            "       avatars" +
            "       channel" +
            "       community_id" +
            "       community_members {" +
            "         id" +
            "          avatar_url" +
            "          community_id" +
            "          destroyed_at" +
            "          first_name" +
            "          last_name" +
            "          name" +
            "          role" +
            "          inserted_at" +
            "          updated_at" +
            "          user_id" +
            "       }" +
            "       destroyed_at" +
            "       message_count" +
            "       last_read_at" +
            "       last_message {" +
            "         id" +
            "         user_id" +
            "         room_id" +
            "         thread_id" +
            "         message_parts {" +
            "           id" +
            "           body" +
            "           type" +
            "           metadata" +
            "           sort_order" +
            "           link_previews {" +
            "             id" +
            "             sort_order" +
            "             destroyed_at" +
            "             title_link" +
            "             service_link" +
            "             description" +
            "             image_url" +
            "           }" +
            "         }" +
            "         reactions {" +
            "           slug" +
            "           user_ids" +
            "         }" +
            "         type" +
            "         reply_count" +
            "         timestamp" +
            "       }" +
            "       room_id" +
            "       unread_mentions_count" +
            "       inserted_at" +
            "     }" +
            "   }";

    public GetCommunityDmChat(JSONArray ids) {
        // Medium priority and needs network; the job is cancelled if it cannot run within 7000 ms,
        // and it shares a group with other DM-chat fetches so the queue runs them one at a time.
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("fetch-community-dm-chat"));
        this.ids = ids;
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving GetCommunityDmChat...");

        // Captured before the call so it can be passed to ApiException if the HTTP status is a
        // failure.
        boolean isAnonymous = !AuthUtils.get(getApplicationContext()).isAuthenticated();
        JSONObject variables = new JSONObject();
        variables.put("ids", ids);

        // The request has the shape {"query": ..., "variables": {"ids": [...]}}.
        JSONObject body = new JSONObject();
        body.put("query", query);
        body.put("variables", variables);

        RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, body.toString());

        Response response = Api.post(Api.GRAPH_QL2_URL, requestBody, true, false, getApplicationContext());
        try {
            if (!response.isSuccessful()) {
                throw new ApiException(response, isAnonymous);
            }
            // A 2xx status can still carry GraphQL errors in the body, so the parsed body is
            // checked before "data" is read.
            JSONObject responseBody = new JSONObject(response.body().string());

            // On API errors the error is thrown and the parser is not called
            Throwable apiError = apiResponseErrors(responseBody);
            if (apiError != null) {
                throw apiError;
            }
            JSONObject data = responseBody.getJSONObject("data");

            JSONParser.parseChatGroupsByDmChat(data, AuthUtils.get(getApplicationContext()).getAuthUserId());

            // Clears this job's tracking entry; unlike onCancel, no event is posted here.
            if (jobIdActivityMap.containsKey(getId())) {
                removeReqIncMapByJobId(getId());
            }
        } finally {
            // Closing in finally releases the connection even when a status, JSON or GraphQL error
            // is thrown.
            response.close();
        }
    }

    @Override
    public void onAdded() {}

    /**
     * buildException can return null; an exception is reported only when it is non-null and the
     * job is still tracked, and the tracking entry is removed first.
     */
    @Override protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException exception = buildException(cancelReason, throwable);
        if (exception != null && jobIdActivityMap.containsKey(getId())) {
            removeReqIncMapByJobId(getId());

            EventBus bus = EventBus.getDefault();
            bus.post(exception);
        }
    }
}
