/*
 * Defines a Realm-stored message record: its id, room, thread, type, author, timestamp, reply
 * count, and ordered lists of parts and reactions. Instances are built either empty or with an id
 * and type, then filled through setters and looked up again by id with findById.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;

public class PostMessage extends RealmObject{

    /**
     * Realm uses this no-argument constructor to create instances. The two-argument constructor
     * sets only id and type, which leaves both lists null and reply_count at 0.
     */
    public PostMessage() {
    }

    public PostMessage(String id, String type) {
        this.id = id;
        this.type = type;
    }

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    private String id;
    private String room_id;
    private String thread_id;
    private String type;
    private String user_id;
    /**
     * This is boxed, so it stays null until set, while the primitive reply_count below defaults to
     * 0.
     */
    private Long timestamp;


    private int reply_count;
    private RealmList<PostMessagePart> postMessagePart;
    private RealmList<PostMessageReact> reactions;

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

    /**
     * Returns the first stored message with this id. It returns null for a null or closed realm,
     * for an id that TextUtils.safeNullCheck rejects, or when nothing matches.
     */
    public static PostMessage findById(
            final String messageId,
            final Realm realm) {
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(messageId)) {
            RealmQuery<PostMessage> query = realm.where(PostMessage.class);
            // Add query conditions:
            query.equalTo("id", messageId);
            return query.findFirst();
        }
        return null;
    }

    public RealmList<PostMessageReact> getReactions() {
        return reactions;
    }

    public void setReactions(RealmList<PostMessageReact> reactions) {
        this.reactions = reactions;
    }

}
