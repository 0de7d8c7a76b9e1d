package io.quarafen.quarafen.io;

import android.content.Context;
import android.util.Log;
import io.quarafen.quarafen.model.Emoji;
import io.quarafen.quarafen.model.LinkPreview;
import io.quarafen.quarafen.model.Post;
import io.quarafen.quarafen.model.PostComment;
import io.quarafen.quarafen.model.PostMessage;
import io.quarafen.quarafen.model.PostMessagePart;
import io.quarafen.quarafen.model.PostMessageReact;
import io.quarafen.quarafen.model.RealmString;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns post and post comment payloads into Realm model objects.
 */
public class JSONParser {
    public static void parsePostDataList(String communityId, final JSONArray json, Context context) throws JSONException {
        int failedPostsCount = 0;

        // This method owns its own Realm instance and transactions; callers must not hold a
        // transaction open on this thread.
        Realm realm = Realm.getDefaultInstance();
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject postData = json.getJSONObject(i);

                try {
                    try {
                        // Each post gets its own transaction so a failing post is rolled back
                        // without undoing posts already committed.
                        realm.beginTransaction();
                        parsePost(communityId, postData, realm, context);
                    } catch (Exception e) {
                        realm.cancelTransaction();
                        throw e;
                    }

                    realm.commitTransaction();
                } catch (JSONException e) {
                    Log.e("Quarafen - Parser", "Error parsing posts. " + e.getMessage() + " - Post: " + postData.toString());
                    failedPostsCount++;

                    // The count equals json.length() only when every entry has failed, so partial
                    // failures are logged and skipped and only a batch with no successes is
                    // rethrown. An empty array never throws. Exceptions other than JSONException
                    // are not caught here and end the whole loop.
                    if (failedPostsCount == json.length()) { // already tried with all the posts
                        Log.e("Quarafen - Parser", "Not a single post could be parsed. Throwing exception...");
                        throw e;
                    }
                }
            }
        } finally {
            // The instance opened above is closed here even when an exception escapes; returned
            // posts are not used past this point.
            realm.close();
        }
    }

    /**
     * Must run inside an open write transaction on realm, since it creates and deletes objects.
     * Returns null for null input or a destroyed post, otherwise the created or updated post.
     */
    public static Post parsePost(String communityId, JSONObject postData, Realm realm, Context context) throws JSONException {
        if (postData == null || realm == null) {
            return null;
        }

        Post post;

        String id = postData.getString("id");

        post = Post.findById(id, realm);

        // A destroyed post is removed and not recreated. This check must come before createObject.
        // If the date does not parse, the post is treated as live and upserted.
        if (postData.has("destroyed_at")) {
            Date destroyedDate = DateUtils.parseFormattedDate(postData.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            if (destroyedDate != null) { // post destroyed: delete it and return
                if (post != null) {
                    post.deleteFromRealm();
                }
                return null;
            }
        }

        if (post == null) {
            // Posts are upserted by id, so re-parsing the same payload updates the existing row.
            post = realm.createObject(Post.class, id);
        }

        post.setTitle(postData.optString("title"));
        post.setCommunity_id(communityId);

        if (postData.has("inserted_at")) {
            post.setInserted_at(DateUtils.parseFormattedDate(postData.getString("inserted_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }

        if (postData.has("updated_at")) {
            post.setUpdated_at(DateUtils.parseFormattedDate(postData.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }

        if (postData.has("most_recent_activity_at")) {
            post.setMost_recent_activity_at(DateUtils.parseFormattedDate(postData.getString("most_recent_activity_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }

        if (postData.has("last_read_at")) {
            post.setLast_read_at(postData.optLong("last_read_at"));
        }

        JSONObject topic = postData.optJSONObject("topic");
        if (topic != null) {
            post.setTopic_id(topic.optString("id"));
            post.setTopic_name(topic.optString("name"));
        }

        if (!postData.isNull("community_member")) {
            JSONObject member = postData.optJSONObject("community_member");
            post.setFirst_name(member.optString("first_name"));
            post.setLast_name(member.optString("last_name"));
            post.setAvatar_url(member.optString("avatar_url"));
            post.setUser_id(member.optString("id"));
        }

        post.setMessage_count(postData.optInt("message_count"));
        post.setMessage_id(postData.optString("message_id"));
        post.setRoom_id(postData.optString("room_id"));
        post.setChannel(postData.optString("channel"));

        JSONArray recentParticipantsData = postData.optJSONArray("recent_participants");
        if (recentParticipantsData == null) {
            recentParticipantsData = new JSONArray();
        }
        // Stored as JSON text; a missing or non-array value is saved as "[]".
        post.setRecent_participants(recentParticipantsData.toString());

        if (!postData.isNull("message")) {
            JSONObject message = postData.getJSONObject("message");
            final String messageId = message.optString("id");
            final String type = message.optString("type");
            JSONArray messageParts = message.optJSONArray("message_parts");

            // The message object is attached only once. Later payloads update type, timestamp and
            // parts on the attached message even if their message id differs, while new parts take
            // the new id.
            if (post.getPostMessage() == null) { // init
                PostMessage postMessage = PostMessage.findById(messageId, realm);
                if (postMessage == null) {
                    postMessage = realm.createObject(PostMessage.class, messageId);
                }
                post.setPostMessage(postMessage);
            }

            post.getPostMessage().setType(type);
            if (message.has("timestamp")) {
                post.getPostMessage().setTimestamp(message.getLong("timestamp"));
            }
            // The parts list is rebuilt on every parse, so parts absent from the payload are
            // detached from the message.
            post.getPostMessage().setPostMessagePart(new RealmList<>());
            if (messageParts != null) {
                for (int i = 0; i < messageParts.length(); i++) {
                    JSONObject messagePartData = messageParts.getJSONObject(i);
                    PostMessagePart messagePart = PostMessagePart.findById(messagePartData.optString("id"), realm);
                    if (messagePart == null) {
                        // Body is set only when a part is first built; an existing part keeps its
                        // stored body and only type and metadata are refreshed.
                        messagePart = new PostMessagePart(messagePartData.optString("id"), messageId, messagePartData.optString("body"), messagePartData.optString("type"));
                    }
                    messagePart.setType(messagePartData.optString("type"));
                    JSONObject metadata = messagePartData.optJSONObject("metadata");
                    if (metadata == null) {
                        metadata = new JSONObject();
                    }
                    messagePart.setMetadata(metadata.toString());

                    // Previews are replaced only when the payload has a non-empty array; a missing
                    // or empty array leaves an existing part's previews as they were.
                    if (messagePartData.optJSONArray("link_previews") != null && messagePartData.optJSONArray("link_previews").length() > 0) {
                        JSONArray previewArray = messagePartData.optJSONArray("link_previews");

                        messagePart.setLinkPreviews(new RealmList<>());

                        for (int k = 0; k < previewArray.length(); k++) {
                            JSONObject linkData = previewArray.getJSONObject(k);
                            String postLinkId = linkData.optString("id");
                            LinkPreview messageLink = LinkPreview.findById(postLinkId, realm);
                            if (messageLink == null) {
                                messageLink = realm.createObject(LinkPreview.class, postLinkId);
                            }
                            messageLink.setDescription(linkData.optString("description"));
                            messageLink.setImage_url(linkData.optString("image_url"));
                            messageLink.setService_link(linkData.optString("service_link"));
                            messageLink.setTitle_link(linkData.optString("title_link"));
                            messageLink.setSort_order(linkData.optInt("sort_order"));

                            messagePart.getLinkPreviews().add(messageLink);
                        }
                    }

                    post.getPostMessage().getPostMessagePart().add(messagePart);
                }
            }
            // isNull is true for a missing key as well as JSON null, so the stored reactions are
            // reset only when the payload carries the key.
            if (!message.isNull("reactions")) {
                JSONArray reactions = message.optJSONArray("reactions");
                post.getPostMessage().setReactions(new RealmList<>());
                for (int k = 0; k < reactions.length(); k ++) {
                    JSONObject reactionsData = reactions.getJSONObject(k);
                    String reactionsKey = reactionsData.getString("slug");
                    // One reaction record per message and emoji, shared across parses, e.g.
                    // message "m1" with slug "smile" gives key "m1_smile".
                    String reactionsReactKey = messageId + "_" + reactionsKey;
                    PostMessageReact reactions2 = PostMessageReact.findById(reactionsReactKey, realm);
                    if (reactions2 == null) {
                        reactions2 = realm.createObject(PostMessageReact.class, reactionsReactKey);
                    }
                    reactions2.setEmojiName(reactionsKey);
                    reactions2.setMessageId(messageId);
                    Emoji emoji = Emoji.findByKey(reactions2.getEmojiName(), realm);
                    if (emoji != null) {
                        reactions2.setEmojiValue(emoji.getValue());
                    } else {
                        // An emoji slug with no local entry is stored with an empty value.
                        reactions2.setEmojiValue("");
                    }
                    JSONArray users = reactionsData.optJSONArray("user_ids");
                    // When user_ids is absent, count, user ids and mine keep their values from an
                    // earlier parse.
                    if (users != null) {
                        reactions2.setCount(users.length());
                        reactions2.setUserIds(new RealmList<>());
                        boolean mine = false;
                        String userId = AuthUtils.get(context).getAuthUserId();
                        for (int m = 0; m < users.length(); m++) {
                            // Each parse creates new RealmString rows for the ids.
                            RealmString userIdItem = realm.createObject(RealmString.class);
                            userIdItem.setValue(users.getString(m));
                            reactions2.getUserIds().add(userIdItem);
                            // Once the signed-in user's id is seen, mine stays true for the
                            // remaining ids.
                            if (mine || (userId != null && userId.equals(userIdItem.getValue()))) {
                                mine = true;
                            }
                        }
                        reactions2.setMine(mine);
                    }
                    post.getPostMessage().getReactions().add(reactions2);
                }
            }
        }
        return post;
    }

    public static void parsePostCommentsData(JSONArray json, String postId, Context context) throws JSONException {
        // A null array returns before a Realm instance is opened.
        if (json == null) return;

        Realm realm = Realm.getDefaultInstance();

        // postId must name a stored post that already has a message; the main message id is needed
        // to filter the comment list.
        Post post = Post.findById(postId, realm);
        String mainMessageId = post.getPostMessage().getId();

        int failedPostsCommentCount = 0;
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject postCommentData = json.getJSONObject(i);

                String id = postCommentData.optString("id");
                // Comments without an id are skipped, as is the entry whose id matches the post's
                // own message, since that message is stored on the post and not as a comment.
                // Skipped entries still count toward json.length(): with 3 entries, 1 skipped and
                // 2 failing, the failure count reaches 2, not 3, and nothing is thrown.
                if (!TextUtils.safeNullCheck(id) || id.equals(mainMessageId)) {
                    continue;
                }

                try {
                    try {
                        realm.beginTransaction();
                        parsePostComment(postCommentData, post, postId, realm, context);
                    } catch (Exception e) {
                        realm.cancelTransaction();
                        throw e;
                    }

                    realm.commitTransaction();
                } catch (JSONException e) {
                    Log.e("Quarafen - Parser", "Error parsing postComments. " + e.getMessage() + " - postComment: " + postCommentData.toString());
                    failedPostsCommentCount++;

                    if (failedPostsCommentCount == json.length()) { // already tried with all the postComments
                        Log.e("Quarafen - Parser", "Not a single postComment could be parsed. Throwing exception...");
                        throw e;
                    }
                }
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Same transaction rule as parsePost. post must be non-null whenever the payload has a
     * timestamp.
     */
    public static PostComment parsePostComment(JSONObject postCommentData, Post post, String postId, Realm realm, Context context) throws JSONException {
        if (postCommentData == null || realm == null) {
            return null;
        }

        PostComment postComment;

        final String id = postCommentData.getString("id");

        postComment = PostComment.findById(id, realm);

        // Same rule as for posts: a parseable destroyed_at deletes the comment and returns null.
        if (postCommentData.has("destroyed_at")) {
            Date destroyedDate = DateUtils.parseFormattedDate(postCommentData.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            if (destroyedDate != null) {
                if (postComment != null) {
                    postComment.deleteFromRealm();
                }
                return null;
            }
        }

        if (postComment == null) {
            postComment = realm.createObject(PostComment.class, id);
        }

        postComment.setPostId(postId);

        if (postCommentData.has("edited_at")) {
            postComment.setEdited_at(DateUtils.parseFormattedDate(postCommentData.getString("edited_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }

        if (postCommentData.has("updated_at")) {
            postComment.setUpdated_at(DateUtils.parseFormattedDate(postCommentData.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }

        if (postCommentData.has("timestamp")) {
            Long timestamp = postCommentData.optLong("timestamp");
            postComment.setTimestamp(timestamp);
            // Raises the post's last-read time to the newest comment timestamp and never lowers
            // it.
            if (timestamp > post.getLast_read_at()) {
                post.setLast_read_at(timestamp);
            }
        }

        postComment.setRoom_id(postCommentData.optString("room_id"));
        postComment.setThread_id(postCommentData.optString("thread_id"));
        postComment.setUser_id(postCommentData.optString("user_id"));
        postComment.setReply_count(postCommentData.optInt("reply_count"));
        // Every comment parsed from the server has its status reset to 0.
        postComment.setStatus(0);

        JSONArray messageParts = postCommentData.optJSONArray("message_parts");
        // Unlike the post's message, the comment's parts are replaced only when message_parts is
        // present; otherwise the stored parts stay.
        if (messageParts != null) {
            postComment.setPostMessagePart(new RealmList<>());
            for (int i = 0; i < messageParts.length(); i++) {
                JSONObject messagePartData = messageParts.getJSONObject(i);

                PostMessagePart messagePart = PostMessagePart.findById(messagePartData.optString("id"), realm);
                if (messagePart == null) {
                    messagePart = new PostMessagePart(messagePartData.optString("id"), id, messagePartData.optString("body"), messagePartData.optString("type"));
                }
                messagePart.setType(messagePartData.optString("type"));
                JSONObject metadata = messagePartData.optJSONObject("metadata");
                if (metadata == null) {
                    metadata = new JSONObject();
                }
                messagePart.setMetadata(metadata.toString());

                if (messagePartData.optJSONArray("link_previews") != null && messagePartData.optJSONArray("link_previews").length() > 0) {
                    JSONArray previewArray = messagePartData.optJSONArray("link_previews");

                    messagePart.setLinkPreviews(new RealmList<>());

                    for (int k = 0; k < previewArray.length(); k++) {
                        JSONObject linkData = previewArray.getJSONObject(k);
                        String postLinkId = linkData.optString("id");
                        LinkPreview messageLink = LinkPreview.findById(postLinkId, realm);
                        if (messageLink == null) {
                            messageLink = realm.createObject(LinkPreview.class, postLinkId);
                        }
                        messageLink.setDescription(linkData.optString("description"));
                        messageLink.setImage_url(linkData.optString("image_url"));
                        messageLink.setService_link(linkData.optString("service_link"));
                        messageLink.setTitle_link(linkData.optString("title_link"));
                        messageLink.setSort_order(linkData.optInt("sort_order"));

                        messagePart.getLinkPreviews().add(messageLink);
                    }
                }

                postComment.getPostMessagePart().add(messagePart);
            }
        }
        if (!postCommentData.isNull("reactions")) {
            JSONArray reactions = postCommentData.optJSONArray("reactions");
            postComment.setReactions(new RealmList<>());
            for (int k = 0; k < reactions.length(); k ++) {
                JSONObject reactionsData = reactions.getJSONObject(k);
                String reactionsKey = reactionsData.getString("slug");
                String reactionsReactKey = id + "_" + reactionsKey;
                PostMessageReact reactions2 = PostMessageReact.findById(reactionsReactKey, realm);
                if (reactions2 == null) {
                    reactions2 = realm.createObject(PostMessageReact.class, reactionsReactKey);
                }
                reactions2.setEmojiName(reactionsKey);
                reactions2.setMessageId(id);
                Emoji emoji = Emoji.findByKey(reactions2.getEmojiName(), realm);
                if (emoji != null) {
                    reactions2.setEmojiValue(emoji.getValue());
                } else {
                    reactions2.setEmojiValue("");
                }
                JSONArray users = reactionsData.optJSONArray("user_ids");
                if (users != null) {
                    reactions2.setCount(users.length());
                    reactions2.setUserIds(new RealmList<>());
                    boolean mine = false;
                    String userId = AuthUtils.get(context).getAuthUserId();
                    for (int m = 0; m < users.length(); m++) {
                        RealmString userIdItem = realm.createObject(RealmString.class);
                        userIdItem.setValue(users.getString(m));
                        reactions2.getUserIds().add(userIdItem);
                        if (mine || (userId != null && userId.equals(userIdItem.getValue()))) {
                            mine = true;
                        }
                    }
                    reactions2.setMine(mine);
                }
                postComment.getReactions().add(reactions2);
            }
        }

        JSONArray repliesData = postCommentData.optJSONArray("replies");
        if (repliesData == null) {
            repliesData = new JSONArray();
        }
        // Replies are kept as raw JSON text, "[]" when missing.
        postComment.setReplies(repliesData.toString());

        return postComment;
    }

    /**
     * The unchecked cast to T is erased, so ex is thrown unchanged and a checked exception can
     * escape without being declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable ex) throws T {
        throw (T) ex;
    }
}
