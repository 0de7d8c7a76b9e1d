/*
 * Defines the Realm-stored record of a comment on a post: its author, timing, send and read state,
 * and ordered lists of message parts and reactions. newInstance builds an unmanaged draft and does
 * not write it to any Realm, so the caller must store it. findById and findAllCommentsByPostId
 * read stored comments back. toSerializerMessage turns a comment's parts into a list of maps by
 * passing each part to PostMessagePart.toSerializerMessagePart.
 */
package io.quarafen.quarafen.model;

import android.content.Context;

import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public class PostComment extends RealmObject {

    /**
     * Send-state codes for the status field; a comment made by newInstance starts at
     * STATUS_NOT_SENT.
     */
    public final static int STATUS_SENT = 0;
    public final static int STATUS_SENDING = 1;
    public final static int STATUS_NOT_SENT = 2;
    public final static int STATUS_PENDING_LOCATION = 3;
    public final static int STATUS_PENDING_IMAGE = 4;
    public final static int STATUS_PENDING_IMAGE_PROCESSED = 5;
    /**
     * These read-state codes reuse the ints 0 to 2 from the group above, so a value means
     * something only together with the field it is stored in.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_READ = 1;
    public static final int STATUS_UNREAD = 2;

    /**
     * The Context is used only to get the signed-in user's id from AuthUtils. The id is a random
     * UUID string, and timestamp and updated_at both record the moment of creation, in epoch
     * milliseconds and as a Date. Both lists start empty rather than null, so toSerializerMessage
     * on a fresh comment returns an empty list.
     */
    public static PostComment newInstance(String postId, Context context) {
        PostComment comment = new PostComment();
        comment.setId(UUID.randomUUID().toString());
        comment.setPostId(postId);
        comment.setType(TYPE_CHAT);
        comment.setStatus(STATUS_NOT_SENT);//default not sent
        comment.setTimestamp(System.currentTimeMillis());
        comment.setUpdated_at(new Date());
        comment.setPostMessagePart(new RealmList<PostMessagePart>());
        comment.setReactions(new RealmList<PostMessageReact>());
        comment.setUser_id(AuthUtils.get(context).getAuthUserId());
        return comment;
    }

    private String replies;
    private String id;
    private String postId;
    private String user_id;
    private String type;
    private String room_id;
    private String thread_id;
    private Date edited_at;
    private Date updated_at;
    /**
     * This is a boxed Long, so it stays null on objects built without newInstance;
     * findAllCommentsByPostId sorts on this field.
     */
    private Long timestamp;
    private int reply_count;
    private RealmList<PostMessagePart> postMessagePart;
    private RealmList<PostMessageReact> reactions;
    private int status;
    private int readStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public String getThread_id() {
        return thread_id;
    }

    public void setThread_id(String thread_id) {
        this.thread_id = thread_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getEdited_at() {
        return edited_at;
    }

    public void setEdited_at(Date edited_at) {
        this.edited_at = edited_at;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public int getReply_count() {
        return reply_count;
    }

    public void setReply_count(int reply_count) {
        this.reply_count = reply_count;
    }

    public RealmList<PostMessagePart> getPostMessagePart() {
        return postMessagePart;
    }

    public void setPostMessagePart(RealmList<PostMessagePart> postMessagePart) {
        this.postMessagePart = postMessagePart;
    }

    public RealmList<PostMessageReact> getReactions() {
        return reactions;
    }

    public void setReactions(RealmList<PostMessageReact> reactions) {
        this.reactions = reactions;
    }

    public String getReplies() {
        return replies;
    }

    public void setReplies(String replies) {
        this.replies = replies;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    /**
     * Returns the first stored comment with a matching id. It returns null when the realm is null
     * or closed, when TextUtils.safeNullCheck rejects the id, or when nothing matches.
     */
    public static PostComment findById(
            final String postCommentId,
            final Realm realm) {
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(postCommentId)) {
            RealmQuery<PostComment> query = realm.where(PostComment.class);
            // Add query conditions:
            query.equalTo("id", postCommentId);
            return query.findFirst();
        }
        return null;
    }

    public static final String TYPE_CHAT = "chat";

    /**
     * Returns all comments for one post, oldest first by timestamp; for example, timestamps 1000,
     * 3000 and 2000 come back as 1000, 2000, 3000. For a null or closed realm or a rejected id it
     * returns null rather than an empty result, so callers must check for null.
     */
    public static RealmResults<PostComment> findAllCommentsByPostId(
            final String postId,
            final Realm realm
    ) {
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(postId)) {
            RealmQuery<PostComment> query = realm.where(PostComment.class);
            // Add query conditions:
            query.equalTo("postId", postId);
            return query.findAllSorted("timestamp", Sort.ASCENDING);
        }
        return null;
    }

    /**
     * Serializes the parts one by one in list order. A null comment or a null part list gives an
     * empty list, never null.
     */
    public static List<Map<String, Object>> toSerializerMessage(PostComment postComment, Realm realm) throws JSONException {
        List<Map<String, Object>> list = new ArrayList<>();
        if (postComment != null && postComment.getPostMessagePart() != null) {
            for (PostMessagePart messagePart : postComment.getPostMessagePart()) {
                list.add(PostMessagePart.toSerializerMessagePart(messagePart));
            }
        }
        return list;
    }

}
