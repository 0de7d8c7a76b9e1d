/*
 * Creates and deletes community posts and reports the results as EventBus events. create sends the
 * GraphQL mutation in query, with title, message and topic id as variables. It passes the returned
 * post to JSONParser.parsePostDataList and then posts a CreatePostPayload. delete sends a REST
 * DELETE and posts PostHasBeenDeleted. In both cases a failure message becomes an ApiException on
 * the posted event.
 */
package io.quarafen.quarafen.io.api.requests;

import android.content.Context;
import android.util.Log;

import io.quarafen.quarafen.events.CreatePostPayload;
import io.quarafen.quarafen.events.PostHasBeenDeleted;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.util.Date;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostRequest {
    /**
     * GraphQL mutation that expects the non-null variables topicId (UUID), title (String) and
     * message (Json); its result selection is the post shape that parsePostDataList receives.
     */
    static String query = "mutation create_post($topicId: UUID!, $title: String!, $message: Json!) {   create_community_post(post: {message: $message, title: $title, topic_id: $topicId}) {     successful    messages { field message }    result {       id       room_id       message_id       inserted_at       title       channel       community_member {         id         avatar_url         first_name         last_name         __typename       }       topic {         id         name         __typename       }       recent_participants {         id         avatar_url         first_name         last_name         __typename       }       message_count       message {         id         user_id         room_id         thread_id         timestamp         reactions {           slug           user_ids           __typename         }         message_parts {           id           body           type           metadata           sort_order           link_previews {             title_link             service_link             description             image_url             __typename           }           __typename         }         __typename       }       __typename     }     __typename   } } ";

    public static void create(String communityId, String title, String message, String topicId, Context context) {
        Log.i("Quarafen\u00A0-\u00A0API", ">>> Activating event...");
        try {
            // The outer catch handles both precondition failures, so they do not reach the caller;
            // each becomes a failed CreatePostPayload posted on the caller's thread, and no
            // request is sent.
            if (!AuthUtils.get(context).isAuthenticated()) {
                throw new IllegalStateException("User has to be authenticated for this request!");
            }
            if (!TextUtils.safeNullCheck(communityId)) {
                throw new IllegalStateException("community ID can't be null!");
            }
            JSONObject jsonVarBody = new JSONObject();
            jsonVarBody.put("message", message);
            jsonVarBody.put("title", title);
            // These keys must match the $-names declared in query: topicId, title and message.
            jsonVarBody.put("topicId", topicId);

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("query", query);
            jsonBody.put("variables", jsonVarBody);

            RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, jsonBody.toString());
            HttpUtils.post(Api.GRAPH_QL2_URL, requestBody, context, (Response response, Exception exception) -> {
                if (exception == null) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        JSONObject data = null;
                        if (json.has("data")) {
                            data = json.getJSONObject("data");
                        }
                        if (data != null && !data.isNull("create_community_post")) {
                            JSONObject createPostJson = data.getJSONObject("create_community_post");
                            if (createPostJson != null && !createPostJson.isNull("result")) {
                                JSONObject postJSON = createPostJson.getJSONObject("result");
                                // getString throws when inserted_at is absent, and the catch
                                // reports that as a failed create.
                                String insertedAt = postJSON.getString("inserted_at");
                                // most_recent_activity_at comes from inserted_at, or from the
                                // current time formatted by DateUtils when inserted_at fails
                                // safeNullCheck, so the parser gets that field either way.
                                if (TextUtils.safeNullCheck(insertedAt)) {
                                    postJSON.put("most_recent_activity_at", insertedAt);
                                } else {
                                    postJSON.put("most_recent_activity_at", DateUtils.formatDateForServer(new Date()));
                                }
                                // parsePostDataList takes an array, so the single post is wrapped
                                // in a one-element JSONArray.
                                JSONArray postsJSON = new JSONArray();
                                postsJSON.put(postJSON);
                                JSONParser.parsePostDataList(communityId, postsJSON, context);
                                notificationCreate(communityId, null);
                                // Returning here stops the failure notification below from also
                                // being posted.
                                return;
                            }
                        }

                        // Reached when data or result is missing, so such a response is
                        // reported as a failure.
                        notificationCreate(communityId, json.has("errors") ? json.get("errors").toString() : "Post could not be created");
                    } catch (Exception e) {
                        // Covers reading the body, JSON parsing and any exception from
                        // parsePostDataList.
                        notificationCreate(communityId, e.getMessage());
                    }
                } else {
                    notificationCreate(communityId, exception.getMessage());
                }
            });
        } catch (Exception e) {
            notificationCreate(communityId, e.getMessage());
        }
    }

    /**
     * Unlike create, this check sits outside any try, so an unauthenticated call throws
     * IllegalStateException to the caller and posts nothing.
     */
    public static void delete(final String communityId, final String topicId, final String postId, Context context) {
        if (!AuthUtils.get(context).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }
        // Example path: communityId c1, topicId t1 and postId p1 give
        // COMMUNITIES_URL/c1/topics/t1/posts/p1. The body is never read; only whether an exception
        // arrived decides the outcome.
        HttpUtils.delete(Api.COMMUNITIES_URL + "/" + communityId + "/topics/" + topicId + "/posts/" + postId, context, (Response response, Exception exception) -> {
            notificationDelete(communityId, postId, exception != null ? exception.getMessage() : null);
        });
    }
    /**
     * msg becomes an ApiException only when TextUtils.safeNullCheck accepts it; otherwise the
     * payload signals success.
     */
    private static void notificationCreate(String communityId, String msg) {
        ApiException exception = null;
        if (TextUtils.safeNullCheck(msg)) {
            exception = new ApiException(msg);
        }
        EventBus.getDefault().post(new CreatePostPayload(communityId, exception));
    }
    /**
     * Carries postId as well as communityId, so subscribers know which post the result refers to.
     */
    private static void notificationDelete(String communityId, String postId, String msg) {
        ApiException exception = null;
        if (TextUtils.safeNullCheck(msg)) {
            exception = new ApiException(msg);
        }
        EventBus.getDefault().post(new PostHasBeenDeleted(communityId, postId, exception));
    }
}
