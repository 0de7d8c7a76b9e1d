/*
 * Asks the GraphQL endpoint for the signed-in user's communities, with their members, colours,
 * topics and messaging group ids, and hands the communities array to JSONParser. Errors reported
 * inside a successful response body are thrown just like HTTP failures. The job's entry in
 * jobIdActivityMap, keyed by job id, is removed on success. On cancel the ApiException is posted
 * on the EventBus only if that entry is still present.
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
import org.json.JSONObject;

public class GetCommunityByUser extends BaseApiJob {

    /**
     * The fragments are joined with no separators, so each fragment's leading spaces are what keep
     * field names apart. Dropping them would fuse names such as id and avatar_url into one token.
     */
    String query = "query communityByUser {" +
            "   me {" +
            "     id" +
            "     communities {" +
            "       id" +
            "       avatar_url" +
            "       name" +
            "       destroyed_at" +
            "       slug" +
            "       community_color {" +
            "         color_value" +
            "         custom_color_hexcode" +
            "         __typename" +
            "       }" +
            "       community_members {" +
            "          id" +
            "          user_id" +
            "          name" +
            "          first_name" +
            "          last_name" +
            "          avatar_url" +
            "          role" +
            "          joined_at " +
            "          __typename" +
            "       }" +
            "       community_initials" +
            "       my_community_member {" +
            "         id" +
            "         user_id" +
            "         community_color {" +
            "           color_value" +
            "           custom_color_hexcode" +
            "           __typename" +
            "         }" +
            "         community_initials" +
            "         role" +
            "         __typename" +
            "       }" +
            "        messaging_groups_connection {" +
            "            messaging_groups {" +
            "               id" +
            "            }" +
            "       }" +
            "      topics {" +
            "         id" +
            "         name" +
            "         destroyed_at" +
            "        __typename" +
            "       }" +
            "       __typename" +
            "     }" +
            "     __typename" +
            "   }" +
            " } ";


    public GetCommunityByUser() {
        // This uses the same group as GetCommunity, so the two never run at the same time.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("fetch-community"));
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving communitys by user");

        // This is taken before the request and passed into ApiException on an HTTP failure; the
        // request is sent whether or not the user is authenticated.
        boolean isNotAuthenticated = !AuthUtils.get(getApplicationContext()).isAuthenticated();

        // The query takes no arguments, so variables is an empty object.
        JSONObject variables = new JSONObject();
        JSONObject queryObject = new JSONObject();
        queryObject.put("query", query);
        queryObject.put("variables", variables);
        RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, queryObject.toString());
        Response response = Api.post(Api.GRAPH_QL2_URL, requestBody, true, false, getApplicationContext());
        try {
            if (response.isSuccessful()) {
                String rawResponse = response.body().string();
                JSONObject json = new JSONObject(rawResponse);

                // A successful HTTP status can still carry errors in the body; a non-null result
                // ends the run before any data is parsed.
                ApiException exception = apiResponseErrors(json);
                if (exception != null) {
                    throw exception;
                }

                JSONObject data = (exception == null) ? json.getJSONObject("data") : null;
                try {
                    // A null me or a null communities field parses nothing and still counts as
                    // success, which clears the map entry below.
                    if (data != null && !data.isNull("me")) {
                        JSONObject me = data.getJSONObject("me");
                        if (me != null) {
                            if (!me.isNull("communities")) {
                                JSONParser.parseCommunitiesByUser(me.getJSONArray("communities"), getApplicationContext());
                            }
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }
                // The entry is removed only when present, so a job started without one finishes
                // without touching the map.
                if (jobIdActivityMap.containsKey(getId())) {
                    removeReqIncMapByJobId(getId());
                }
            } else {
                throw new ApiException(response, isNotAuthenticated);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException exception = buildException(cancelReason, throwable);
        // Nothing is posted when buildException returns null or the map has no entry for this job.
        // Otherwise the bare ApiException itself is the event, not a wrapper type.
        if (exception != null && jobIdActivityMap.containsKey(getId())) {
            removeReqIncMapByJobId(getId());
            EventBus.getDefault().post(exception);
        }
    }
}
