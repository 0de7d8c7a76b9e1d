/*
 * Fetches direct-message chats by id over GraphQL and hands the response's data object to
 * JSONParser for storage against the signed-in user. It then reports completion on the EventBus.
 * Whether request building fails, the network call fails or parsing fails, each path ends in
 * notificationGetChats. That method posts the same FetchedChatGroups event used for group loading,
 * so listeners cannot tell the two sources apart.
 */
package io.quarafen.quarafen.io.api.requests;

import android.content.Context;
import android.util.Log;

import io.quarafen.quarafen.events.FetchedChatGroups;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class DirectMsgRequest {

    /**
     * Selects each DM chat with its members, unread counts and full last message, including
     * message parts, link previews and reactions.
     */
    static String query = "query dmChats(" +
            "     $ids: [UUID!]" +
            "   ) {" +
            "     community_dm_chats(ids: $ids) {" +
            "       id" +
            "       name" +
            "       avatars" +
            "       channel" +
            "       community_id" +
            "       community_members {" +
            "         id " +
            "         avatar_url " +
            "         community_id " +
            "         destroyed_at " +
            "         first_name " +
            "         last_name " +
            "         name " +
            "         role " +
            "         inserted_at " +
            "         updated_at " +
            "         user_id" +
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

    /**
     * dmChatIds is sent unchanged as the "ids" variable.
     */
    public static void getChats(JSONArray dmChatIds, Context context) {
        AuthUtils.get(context).isAuthenticated();
        try {
            Log.i("Quarafen - API", ">>> get direct chat group...");

            JSONObject variables = new JSONObject();
            variables.put("ids", dmChatIds);

            JSONObject payload = new JSONObject();
            payload.put("query", query);
            payload.put("variables", variables);
            RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

            HttpUtils.post(Api.GRAPH_QL2_URL, body, context, (response, e) -> {
                // Branches on whether a response exists, not on the error. With a response, parse
                // errors are printed and reported in the posted event.
                if (response != null) {
                    String parseError = null;
                    try {
                        JSONObject responseData = new JSONObject(response.body().string());
                        // A response without "data" passes null to the parser; what the parser
                        // does with null decides whether an error is reported.
                        JSONObject data = responseData.has("data") ? responseData.getJSONObject("data") : null;
                        JSONParser.parseChatGroupsByDmChat(data, AuthUtils.get(context).getAuthUserId());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        parseError = exception.getMessage() != null ? exception.getMessage() : exception.toString();
                    } finally {
                        // Posted with the parse error message, or with no message when parsing
                        // succeeded.
                        notificationGetChats(parseError);
                    }
                } else {
                    // With no response, the error's message is posted; a null message means the
                    // event carries no error.
                    notificationGetChats(e.getMessage());
                }
            });
        } catch (Exception e) {
            // Failures while building the payload are reported through the same event.
            notificationGetChats(e.getMessage());
        }
    }

    /**
     * Wraps the message in an ApiException only when TextUtils.safeNullCheck accepts it; otherwise
     * listeners see success. For example, "timeout" posts FetchedChatGroups with
     * ApiException("timeout"), while null posts FetchedChatGroups(null).
     */
    private static void notificationGetChats(String message) {
        ApiException apiException = TextUtils.safeNullCheck(message) ? new ApiException(message) : null;
        EventBus.getDefault().post(new FetchedChatGroups(apiException));
    }


}
