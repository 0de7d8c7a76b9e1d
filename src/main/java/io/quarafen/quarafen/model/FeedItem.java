/*
 * Defines the Realm-stored feed entry that the feed list shows, plus the vocabulary used to
 * describe and group entries. The string constants name the actor, verb, object and target parts
 * listed in the comment below. The int TYPE_ constants pick which kind of aggregated entry an item
 * is. Each item carries user, event, group and photo fields and three lists of FeedUser, FeedChat
 * and Medium records gathered into it. The static finders query an open Realm and return null,
 * without querying, when the Realm is null or closed. ViewHolder caches the header views of a row.
 */
package io.quarafen.quarafen.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

public class FeedItem extends RealmObject {
    /*
     * Feed items are described by these parts:
     * <feed-item-type,feed-item-actor-type,feed-item-verb,feed-item-object-type,feed-item-target-type>
     */

    public static final String ACTOR_USER = "user";
    public static final String ACTOR_INVITATION = "invitation";
    public static final String ACTOR_CONTACT = "contact";
    public static final String VERB_LIKED = "liked";
    public static final String VERB_CREATED = "created";
    public static final String VERB_SENT = "sent";
    public static final String VERB_FAILED = "failed";
    public static final String VERB_ACCEPTED = "accepted";
    public static final String VERB_DECLINED = "declined";
    public static final String VERB_REFERRED = "referred";
    public static final String VERB_HOST_INVITED = "host_invited";
    public static final String VERB_COHOST_INVITED = "cohost_invited";
    public static final String VERB_COHOST = "cohost";
    public static final String VERB_ADDED = "added";
    public static final String OBJECT_USER = "user";
    public static final String OBJECT_REFERRAL_LINK = "referral_link";
    public static final String OBJECT_PHOTO = "photo";
    public static final String OBJECT_COMMENT = "comment";
    public static final String OBJECT_GROUP_MEMBER = "group_member";
    public static final String OBJECT_INVITATION = "invitation";
    public static final String OBJECT_INVITATION_REPLY_MESSAGE = "invitation_reply_message";
    public static final String OBJECT_EVENT_UPDATE = "event_update";
    public static final String TARGET_EVENT = "event";
    public static final String TARGET_PHOTO = "photo";
    public static final String TARGET_CREDIT = "credit_log";
    public static final String TARGET_NAMED_GROUP = "named_group";
    /**
     * String forms of an item's read state; the item itself stores whether it is read as the
     * boolean read field.
     */
    public static final String STATE_UNREAD = "unread";
    public static final String STATE_READ = "read";
    /**
     * 120000 milliseconds, which is two minutes.
     */
    public static final long DELAY_BEFORE_NEW_AGGREGATION = 120000L;

    /********************************/
    /**** Feed item aggregations ****/
    /********************************/
    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_FOOTER = 1;
    public final static int TYPE_NEW_INVITE = 2;
    public final static int TYPE_EVENT_UPDATE = 3;
    public final static int TYPE_INVITATION_FAILED = 4;
    public final static int TYPE_INVITATION_ACCEPTED = 5;
    public final static int TYPE_INVITATION_DECLINED = 6;
    public final static int TYPE_EVENT_CHAT = 7;
    public final static int TYPE_EVENT_PHOTO = 8;
    public final static int TYPE_GROUP_MEMBER = 9;

    // Host & co-host notifications
    public final static int TYPE_HOST_INVITED = 10;
    public final static int TYPE_COHOST_INVITED = 11;
    public final static int TYPE_PROMOTED_TO_COHOST = 12;

    // Referral notifications
    public final static int TYPE_REFERRED_FRIENDS = 13;
    public final static int TYPE_REFERRED_BY = 14;

    // my photo notifications
    public final static int TYPE_PHOTO_LIKE = 15;
    public final static int TYPE_PHOTO_COMMENT = 16;

    /**
     * Random UUID string assigned by FeedItem(int); as the primary key it lets findById match at
     * most one stored item.
     */
    @PrimaryKey
    private String id;
    private boolean read;
    private int type;
    /**
     * Sort key for findAll, which returns items newest first; it is separate from createdAt, which
     * is stamped from the device clock.
     */
    private long timestamp;
    /**
     * Device clock time in milliseconds, set by the typed constructor and reset by every setType
     * call.
     */
    private long createdAt;
    private int credits;

    // User
    private boolean activeUser;
    private String userId;
    private String userFullname;
    private String userPhoto;

    // Event
    private boolean myEvent;
    /**
     * Marks items whose event fields still need filling; findAllIncompleteByEvent selects on it
     * together with eventId.
     */
    private boolean incompleteEventData;
    private String eventId;
    private String eventName;
    private String flyerThumbnailUrl;
    private String flyerUrl;
    private String groupId;
    private String groupName;
    private String groupThumbnailUrl;
    private int groupMembersCount;

    // Photo
    private String mediumId;
    private String mediumUrl;

    private String message;
    /**
     * Users, chat messages and photos gathered into this one entry; the typed constructor starts
     * each list empty so entries can be added without a null check.
     */
    private RealmList<FeedUser> users;
    private RealmList<FeedChat> chatMessages;
    private RealmList<Medium> photos;

    /**
     * Builds a new unmanaged item ready to fill: a fresh UUID id, the given type, createdAt set to
     * now, and three empty lists. The first assignment to type is overwritten two lines later, so
     * the stored type is always the argument.
     */
    public FeedItem(int type) {
        this.type = TYPE_UNKNOWN;
        this.id = UUID.randomUUID().toString();
        this.type = type;
        this.createdAt = System.currentTimeMillis();
        this.users = new RealmList<>();
        this.chatMessages = new RealmList<>();
        this.photos = new RealmList<>();
    }

    /**
     * No-argument constructor, as Realm needs one to create instances; it leaves id, createdAt and
     * the three lists unset, so on an unmanaged item made this way the list getters return null.
     */
    public FeedItem() {
        this.type = TYPE_UNKNOWN;
    }

    public int getType() {
        return type;
    }

    /**
     * Changing the type also re-stamps createdAt with the current time, so calling this after
     * setCreatedAt overwrites that value.
     */
    public void setType(int type) {
        this.type = type;
        this.createdAt = System.currentTimeMillis();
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

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserFullname() {
        return userFullname;
    }

    public void setUserFullname(String userFullname) {
        this.userFullname = userFullname;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public boolean isActiveUser() {
        return activeUser;
    }

    public void setActiveUser(boolean activeUser) {
        this.activeUser = activeUser;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getFlyerThumbnailUrl() {
        return flyerThumbnailUrl;
    }

    public void setFlyerThumbnailUrl(String flyerThumbnailUrl) {
        this.flyerThumbnailUrl = flyerThumbnailUrl;
    }

    public String getFlyerUrl() {
        return flyerUrl;
    }

    public void setFlyerUrl(String flyerUrl) {
        this.flyerUrl = flyerUrl;
    }

    public boolean isMyEvent() {
        return myEvent;
    }

    public void setMyEvent(boolean myEvent) {
        this.myEvent = myEvent;
    }

    public boolean isIncompleteEventData() {
        return incompleteEventData;
    }

    public void setIncompleteEventData(boolean incompleteEventData) {
        this.incompleteEventData = incompleteEventData;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupThumbnailUrl() {
        return groupThumbnailUrl;
    }

    public void setGroupThumbnailUrl(String groupThumbnailUrl) {
        this.groupThumbnailUrl = groupThumbnailUrl;
    }

    public int getGroupMembersCount() {
        return groupMembersCount;
    }

    public void setGroupMembersCount(int groupMembersCount) {
        this.groupMembersCount = groupMembersCount;
    }

    public String getMediumId() {
        return mediumId;
    }

    public void setMediumId(String mediumId) {
        this.mediumId = mediumId;
    }

    public String getMediumUrl() {
        return mediumUrl;
    }

    public void setMediumUrl(String mediumUrl) {
        this.mediumUrl = mediumUrl;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public RealmList<FeedUser> getUsers() {
        return users;
    }

    public void setUsers(RealmList<FeedUser> users) {
        this.users = users;
    }

    public RealmList<FeedChat> getChatMessages() {
        return chatMessages;
    }

    public void setChatMessages(RealmList<FeedChat> chatMessages) {
        this.chatMessages = chatMessages;
    }

    public RealmList<Medium> getPhotos() {
        return photos;
    }

    public void setPhotos(RealmList<Medium> photos) {
        this.photos = photos;
    }

    public int getCredits() {
        return credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    /**
     * Returns the item with this primary key, or null when none matches, when the Realm is null or
     * closed, or when TextUtils.safeNullCheck rejects the id.
     */
    public static FeedItem findById(String id, Realm realm) {
        FeedItem feedItem = null;
        if(realm != null && !realm.isClosed() && TextUtils.safeNullCheck(id))
            feedItem = realm.where(FeedItem.class)
                    .equalTo("id", id)
                    .findFirst();
        return feedItem;
    }

    /**
     * Every item pointing at the given photo id; on a null or closed Realm, or an id rejected by
     * safeNullCheck, it returns null rather than an empty result, so callers must check for null.
     */
    public static RealmResults<FeedItem> findAllByMedium(String mediumId, Realm realm) {
        RealmResults<FeedItem> results = null;
        if(realm != null && !realm.isClosed() && TextUtils.safeNullCheck(mediumId))
            results = realm.where(FeedItem.class)
                    .equalTo("mediumId", mediumId)
                    .findAll();
        return results;
    }

    /**
     * Both equalTo conditions must hold: only items for this event still flagged
     * incompleteEventData are returned, e.g. two items for event e1 with the flag true and false
     * yield just the first. Same null rules as the other finders.
     */
    public static RealmResults<FeedItem> findAllIncompleteByEvent(String eventId, Realm realm) {
        RealmResults<FeedItem> results = null;
        if(realm != null && !realm.isClosed() && TextUtils.safeNullCheck(eventId))
            results = realm.where(FeedItem.class)
                    .equalTo("incompleteEventData", true)
                    .equalTo("eventId", eventId)
                    .findAll();
        return results;
    }

    /**
     * All items sorted by timestamp descending, so items with timestamps 100, 300 and 200 come
     * back as 300, 200, 100. Returns null when the Realm is null or closed.
     */
    public static RealmResults<FeedItem> findAll(Realm realm) {
        RealmResults<FeedItem> feedItems = null;
        if(realm != null && !realm.isClosed())
            feedItems = realm.where(FeedItem.class)
                    .findAllSorted("timestamp", Sort.DESCENDING);
        return feedItems;
    }

    /**
     * Returns one stored item, or null on a null or closed Realm or an empty table; no sort is
     * applied, so the result need not be the one findAll puts first.
     */
    public static FeedItem findFirst(Realm realm) {
        FeedItem feedItem = null;
        if(realm != null && !realm.isClosed())
            feedItem = realm.where(FeedItem.class).findFirst();
        return feedItem;
    }

    /**
     * Row holder for a feed item's header; it looks the four views up once when built so binding a
     * reused row skips findViewById. A view missing from the inflated layout leaves its field
     * null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View header;
        public ImageView headerPhoto;
        public TextView headerTitle, headerTimestamp;

        public ViewHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.header);
            headerPhoto = itemView.findViewById(R.id.header_photo);
            headerTitle = itemView.findViewById(R.id.header_title);
            headerTimestamp = itemView.findViewById(R.id.header_timestamp);
        }
    }
}
