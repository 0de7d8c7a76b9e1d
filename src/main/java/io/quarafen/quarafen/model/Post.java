/*
 * Persists a discussion post as a Realm object, with snake_case fields for its community, room,
 * topic, author details, read state, counts and timestamps, plus one linked PostMessage. Besides
 * plain accessors it offers two static lookups against a Realm supplied by the caller. findById
 * fetches one post, and findAllFeatured fetches a community's posts, optionally narrowed to one
 * topic and ordered by newest activity first. Both return null without querying when the Realm is
 * null or closed or the required id fails TextUtils.safeNullCheck, so callers must handle null as
 * well as an empty result.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

public class Post extends RealmObject {

    public static final String EXTRA_POST_ID = "extra_post_id";

    private String id;
    private String community_id;
    private String room_id;
    private String message_id;
    private String channel;
    private String topic_id;
    private String topic_name;
    private String title;
    private String recent_participants;
    private String user_id;
    private boolean is_read;
    private int message_count;
    /**
     * This is a boxed Long so it can be null, unlike the primitive is_read and message_count,
     * which default to false and 0.
     */
    private Long last_read_at;
    private Date inserted_at;
    private Date destroyed_at;
    private Date updated_at;
    private Date most_recent_activity_at;

    private String avatar_url;
    private String first_name;
    private String last_name;

    /**
     * This links to a single PostMessage object and stays null unless set.
     */
    private PostMessage postMessage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDestroyed_at() {
        return destroyed_at;
    }

    public void setDestroyed_at(Date destroyed_at) {
        this.destroyed_at = destroyed_at;
    }

    public Date getInserted_at() {
        return inserted_at;
    }

    public void setInserted_at(Date inserted_at) {
        this.inserted_at = inserted_at;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMessage_count() {
        return message_count;
    }

    public void setMessage_count(int message_count) {
        this.message_count = message_count;
    }

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Long getLast_read_at() {
        return last_read_at;
    }

    public void setLast_read_at(Long last_read_at) {
        this.last_read_at = last_read_at;
    }

    public String getCommunity_id() {
        return community_id;
    }

    public void setCommunity_id(String community_id) {
        this.community_id = community_id;
    }

    public String getTopic_id() {
        return topic_id;
    }

    public void setTopic_id(String topic_id) {
        this.topic_id = topic_id;
    }

    public boolean isIs_read() {
        return is_read;
    }

    public void setIs_read(boolean is_read) {
        this.is_read = is_read;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public PostMessage getPostMessage() {
        return postMessage;
    }

    public void setPostMessage(PostMessage postMessage) {
        this.postMessage = postMessage;
    }

    public String getTopic_name() {
        return topic_name;
    }

    public void setTopic_name(String topic_name) {
        this.topic_name = topic_name;
    }

    /**
     * Returns null when the lookup is skipped, and also when no stored post has that id, since
     * findFirst yields null when nothing matches.
     */
    public static Post findById(final String postId, final Realm realm) {
        Post post = null;
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(postId)) {
            // The field name "id" is matched as a string, so renaming the id field without
            // updating this literal makes the query fail at runtime.
            post = realm.where(Post.class)
                    .equalTo("id", postId)
                    .findFirst();
        }
        return post;
    }

    /**
     * The topic filter is optional. When TextUtils.safeNullCheck rejects topicKey, every post of
     * the community is returned; otherwise only posts whose topic_id equals topicKey are returned.
     */
    public static RealmResults<Post> findAllFeatured(final String communityId, final String topicKey, final Realm realm) {
        RealmResults<Post> posts = null;
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(communityId)) {
            RealmQuery<Post> query = realm.where(Post.class).equalTo("community_id", communityId);
            if (TextUtils.safeNullCheck(topicKey)) {
                query.equalTo("topic_id", topicKey);
            }
            // Sorting is descending on most_recent_activity_at, so posts last active at 10:00,
            // 09:00 and 11:00 come back as 11:00, 10:00, 09:00. The result is a live RealmResults
            // tied to the given Realm and is usable only while that Realm stays open on its
            // thread.
            posts = query.findAllSorted("most_recent_activity_at", Sort.DESCENDING);
        }
        return posts;
    }

    public String getRecent_participants() {
        return recent_participants;
    }

    public void setRecent_participants(String recent_participants) {
        this.recent_participants = recent_participants;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    public Date getMost_recent_activity_at() {
        return most_recent_activity_at;
    }

    public void setMost_recent_activity_at(Date most_recent_activity_at) {
        this.most_recent_activity_at = most_recent_activity_at;
    }
}
