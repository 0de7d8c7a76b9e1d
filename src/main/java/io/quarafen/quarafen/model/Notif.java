/*
 * Persists a single notification as a Realm object, described as a verb with an actor, an object
 * and a target. Each of these is held as a type string plus display fields such as names, avatar
 * and image URLs. The class only stores values: its accessors read and write fields directly, and
 * nothing checks them against the string constants it declares, so any string can be stored. A new
 * instance starts unread, and its timestamps stay null until set.
 */
package io.quarafen.quarafen.model;

import io.realm.RealmObject;

import java.util.Date;

public class Notif extends RealmObject {

    public static final String STATE_UNREAD = "unread";
    public static final String STATE_READ = "read";

    /**
     * Verb values are plain strings compared by content, and setVerb accepts any string, including
     * ones not listed here.
     */
    public static final String VERB_CREATED = "created";
    public static final String VERB_ADDED = "added";
    public static final String VERB_SENT = "sent";
    public static final String VERB_LIKED = "liked";
    public static final String VERB_ACCEPTED = "accepted";
    public static final String VERB_DECLINED = "declined";
    public static final String VERB_FAILED = "failed";

    /**
     * Actor, object and target constants reuse the same strings: ACTOR_USER and OBJECT_USER are
     * both "user", and OBJECT_PHOTO equals TARGET_PHOTO. A stored value is therefore meaningful
     * only together with the field it sits in.
     */
    public static final String ACTOR_USER = "user";
    public static final String ACTOR_INVITATION = "invitation";
    public static final String ACTOR_CONTACT = "contact";

    public static final String OBJECT_USER = "user";
    public static final String OBJECT_INVITATION = "invitation";
    public static final String OBJECT_PHOTO = "photo";
    public static final String OBJECT_COMMENT = "comment";
    public static final String OBJECT_EVENT_UPDATE = "event_update";
    public static final String OBJECT_INVITATION_REPLY_MESSAGE = "invitation_reply_message";

    public static final String TARGET_PHOTO = "photo";
    public static final String TARGET_EVENT = "event";


    /**
     * The identifier is kept as a String with no primary-key annotation, so Realm does not enforce
     * its uniqueness.
     */
    private String id;
    private boolean read;

    private String verb;
    private String actorType;

    private String objectType;
    private String targetType;

    private String actorId;
    private String actorName;
    private String actorAvatarUrl;

    private String objectContent;

    private String targetImageUrl;
    private String targetId;
    private String targetName;

    private String eventId;
    private String message;

    /**
     * The reply contact method and hash are stored exactly as given; this class neither computes
     * nor validates the hash.
     */
    private String replyContactMethod;
    private String replyContactHash;

    /**
     * Both timestamps are nullable Date values that nothing here sets automatically, so calling a
     * setter does not refresh updatedAt.
     */
    private Date createdAt;
    private Date updatedAt;

    /**
     * Realm needs a public no-argument constructor to create managed instances; this one also
     * marks a new notification unread.
     */
    public Notif() {
        this.read = false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * On a managed instance this setter, like every setter in the class, must run inside a Realm
     * write transaction.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public String getActorType() {
        return actorType;
    }

    public void setActorType(String actorType) {
        this.actorType = actorType;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public String getActorName() {
        return actorName;
    }

    public void setActorName(String actorName) {
        this.actorName = actorName;
    }

    public String getActorAvatarUrl() {
        return actorAvatarUrl;
    }

    public void setActorAvatarUrl(String actorAvatarUrl) {
        this.actorAvatarUrl = actorAvatarUrl;
    }

    public String getObjectContent() {
        return objectContent;
    }

    public void setObjectContent(String objectContent) {
        this.objectContent = objectContent;
    }

    public String getTargetImageUrl() {
        return targetImageUrl;
    }

    public void setTargetImageUrl(String targetImageUrl) {
        this.targetImageUrl = targetImageUrl;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReplyContactMethod() {
        return replyContactMethod;
    }

    public void setReplyContactMethod(String replyContactMethod) {
        this.replyContactMethod = replyContactMethod;
    }

    public String getReplyContactHash() {
        return replyContactHash;
    }

    public void setReplyContactHash(String replyContactHash) {
        this.replyContactHash = replyContactHash;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
