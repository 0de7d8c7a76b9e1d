/*
 * Stores chat messages in Realm, builds them from server JSON, and answers the queries that list
 * them. parseForGroup inserts or updates a message by id, or deletes it when the server marks it
 * destroyed. It then refreshes link previews and reactions and keeps thread bookkeeping: a reply's
 * sort timestamp becomes its root's timestamp plus one, its server time stays in
 * threadRealTimestamp, and the newest reply in each thread carries threadLastMessage. The
 * conversation queries return only messages outside threads, thread roots and those flagged
 * replies, so each flagged reply sorts right beside its root. Parsing creates managed objects, so
 * it must run inside a Realm write transaction; toJSON builds the outgoing payload.
 */
package io.quarafen.quarafen.model;

import android.content.Context;

import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is one persisted message row; the Realm-annotated fields below are the columns the
 * static queries filter and sort on by their string names, so renaming a field means updating
 * those strings too.
 */
public class ChatMessage extends RealmObject {

    public static final String EXTRA_THREAD_ID = "extra_thread_id";
    public static final String EXTRA_MESSAGE_ID = "extra_message_id";

    public static final String TYPE_CHAT = "chat";
    public static final String TYPE_ANNOUNCEMENT = "announcement";

    public static final String SUBTYPE_TEXT = "text";
    public static final String SUBTYPE_IMAGE = "image";
    public static final String SUBTYPE_LOCATION = "location";
    public static final String SUBTYPE_REPLY_MESSAGE = "invitation_reply_message";

    /**
     * Send-state codes for status; STATUS_SENT shares the value 0 with STATUS_NONE, so both
     * compare equal once stored, and both factories and parseForGroup write STATUS_SENT.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_NOT_SENT = 2;
    public static final int STATUS_PENDING_LOCATION = 3;
    public static final int STATUS_PENDING_IMAGE = 4;
    public static final int STATUS_PENDING_IMAGE_PROCESSED = 5;
    public static final int STATUS_SENT = 0;

    /**
     * Codes for the separate readStatus field; the factories start it at STATUS_NONE (0), which is
     * neither of these two values.
     */
    public static final int STATUS_UNREAD = 2;
    public static final int STATUS_READ = 1;

    /**
     * Locally created messages get a random UUID here, while parsed ones use the server id;
     * parseForGroup looks a row up by this key to update it in place rather than duplicate it.
     */
    @PrimaryKey
    private String id;
    /**
     * newInstanceForEvent sets only eventId and newInstanceForGroup only groupId, so a fresh
     * message is bound to exactly one of the two.
     */
    @Index
    private String eventId;
    @Index
    private String groupId;
    /**
     * Only the featured queries filter on this column; parseForGroup does not set it.
     */
    @Index
    private String communityId;
    private String topicName;
    /**
     * Featured queries match on this flag and order by featuredAt, newest first.
     */
    private boolean featured;
    private String content;
    @Index
    private String authorId;
    /**
     * Resolved from authorId during parsing with User.findById, so it holds whatever that lookup
     * returns for the id.
     */
    private User author;
    private int status;
    private String type;
    private String subtype;
    private String imageThumbnailUrl;
    private String imageLargeUrl;
    private int imageWidth;
    private int imageHeight;
    private String replyMessageEventId;
    private String replyMessageInvitationId;
    private double latitude;
    private double longitude;
    private String uploadId;
    /**
     * Milliseconds, and the main sort key of the conversation queries; parseForGroup overwrites it
     * for thread replies, so use threadRealTimestamp for the real send time of a reply.
     */
    @Index
    private long timestamp;
    private Date updatedAt;
    private int readStatus;
    @Index
    private boolean mentioningMe;
    @Index
    private boolean threadRoot;
    @Index
    private String threadId;
    /**
     * Set on a thread root: the real server time, in milliseconds, of its newest known reply.
     */
    private long threadLastMessageTimestamp;
    /**
     * Set on at most one reply per thread after each parse step, the reply that findByGroup shows
     * next to the root.
     */
    private boolean threadLastMessage;
    /**
     * Server time in milliseconds, copied from timestamp before any thread reordering; the
     * factories leave it at 0.
     */
    private long threadRealTimestamp;
    private int replyCount; //just for messages in threadRoot (number of replies)

    private RealmList<ChatGroupMember> membersWhoRead;
    private RealmList<ChatMessageLink> links;
    private RealmList<ChatReaction> reactions;

    private Date featuredAt;

    /**
     * Builds an unmanaged text message for an event with a new UUID, the current time and empty
     * lists; it is not stored until the caller copies it into a Realm.
     */
    public static ChatMessage newInstanceForEvent(String eventId, String content) {
        ChatMessage message = new ChatMessage();
        message.setId(UUID.randomUUID().toString());
        message.setEventId(eventId);
        message.setContent(content);
        message.setStatus(ChatMessage.STATUS_SENT);
        message.setType(ChatMessage.TYPE_CHAT);
        message.setSubtype(ChatMessage.SUBTYPE_TEXT);
        long currentMillis = System.currentTimeMillis();
        message.setTimestamp(currentMillis);
        message.setUpdatedAt(new Date());
        message.setReadStatus(STATUS_NONE);
        message.setMembersWhoRead(new RealmList<>());
        message.setLinks(new RealmList<>());
        message.setReactions(new RealmList<>());
        return message;
    }

    /**
     * Same as newInstanceForEvent except that the message is tied to a group through groupId.
     */
    public static ChatMessage newInstanceForGroup(String groupId, String content) {
        ChatMessage message = new ChatMessage();
        message.setId(UUID.randomUUID().toString());
        message.setGroupId(groupId);
        message.setContent(content);
        message.setStatus(ChatMessage.STATUS_SENT);
        message.setType(ChatMessage.TYPE_CHAT);
        message.setSubtype(ChatMessage.SUBTYPE_TEXT);
        long currentMillis = System.currentTimeMillis();
        message.setTimestamp(currentMillis);
        message.setUpdatedAt(new Date());
        message.setReadStatus(STATUS_NONE);
        message.setMembersWhoRead(new RealmList<>());
        message.setLinks(new RealmList<>());
        message.setReactions(new RealmList<>());
        return message;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getImageThumbnailUrl() {
        return imageThumbnailUrl;
    }

    public void setImageThumbnailUrl(String imageThumbnailUrl) {
        this.imageThumbnailUrl = imageThumbnailUrl;
    }

    public String getImageLargeUrl() {
        return imageLargeUrl;
    }

    public void setImageLargeUrl(String imageLargeUrl) {
        this.imageLargeUrl = imageLargeUrl;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getReplyMessageEventId() {
        return replyMessageEventId;
    }

    public void setReplyMessageEventId(String replyMessageEventId) {
        this.replyMessageEventId = replyMessageEventId;
    }

    public String getReplyMessageInvitationId() {
        return replyMessageInvitationId;
    }

    public void setReplyMessageInvitationId(String replyMessageInvitationId) {
        this.replyMessageInvitationId = replyMessageInvitationId;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public boolean isThreadRoot() {
        return threadRoot;
    }

    public void setThreadRoot(boolean threadRoot) {
        this.threadRoot = threadRoot;
    }

    public long getThreadLastMessageTimestamp() {
        return threadLastMessageTimestamp;
    }

    public void setThreadLastMessageTimestamp(long threadLastMessageTimestamp) {
        this.threadLastMessageTimestamp = threadLastMessageTimestamp;
    }

    public boolean isThreadLastMessage() {
        return threadLastMessage;
    }

    public void setThreadLastMessage(boolean threadLastMessage) {
        this.threadLastMessage = threadLastMessage;
    }

    public long getThreadRealTimestamp() {
        return threadRealTimestamp;
    }

    public void setThreadRealTimestamp(long threadRealTimestamp) {
        this.threadRealTimestamp = threadRealTimestamp;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public boolean isMentioningMe() {
        return mentioningMe;
    }

    public void setMentioningMe(boolean mentioningMe) {
        this.mentioningMe = mentioningMe;
    }

    public RealmList<ChatGroupMember> getMembersWhoRead() {
        return membersWhoRead;
    }

    public void setMembersWhoRead(RealmList<ChatGroupMember> membersWhoRead) {
        this.membersWhoRead = membersWhoRead;
    }

    public RealmList<ChatMessageLink> getLinks() {
        return links;
    }

    public void setLinks(RealmList<ChatMessageLink> links) {
        this.links = links;
    }

    public RealmList<ChatReaction> getReactions() {
        return reactions;
    }

    public void setReactions(RealmList<ChatReaction> reactions) {
        this.reactions = reactions;
    }

    public Date getFeaturedAt() {
        return featuredAt;
    }

    public void setFeaturedAt(Date featuredAt) {
        this.featuredAt = featuredAt;
    }

    /**
     * Only content is sent for text or null subtypes; other subtypes add a metadata object whose
     * body_type names the subtype. org.json drops a key whose value is null, so missing URLs or
     * upload id are simply omitted.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("content", getContent());

        if (getSubtype() != null && !getSubtype().equals(ChatMessage.SUBTYPE_TEXT)) {
            JSONObject metadata = new JSONObject();
            metadata.put("body_type", getSubtype());

            // Subtypes other than image and location, such as the reply-message subtype, get a
            // metadata object with only body_type.
            switch (getSubtype()) {
                case ChatMessage.SUBTYPE_IMAGE:
                    metadata.put("thumb_url", getImageThumbnailUrl());
                    metadata.put("large_url", getImageLargeUrl());
                    metadata.put("upload_id", getUploadId());
                    break;
                case ChatMessage.SUBTYPE_LOCATION:
                    // Coordinates go out as strings, e.g. latitude 52.5 becomes "52.5" and
                    // longitude 13.4 becomes "13.4".
                    metadata.put("latitude", String.valueOf(getLatitude()));
                    metadata.put("longitude", String.valueOf(getLongitude()));
                    break;
            }

            payload.put("metadata", metadata);
        }

        return payload;
    }

    /**
     * Delegates with mentioningMe false, which leaves any mention flag already stored on the row
     * unchanged.
     */
    public static ChatMessage parseForGroup(JSONObject object, final String groupId, Realm realm,
                                            Context context) throws JSONException {
        return parseForGroup(object, groupId, false, realm, context);
    }

    /**
     * Returns null when object, groupId or realm is null or when the message was destroyed, and
     * throws JSONException when id, timestamp, user_id or required metadata keys are missing; the
     * created and changed objects need an open write transaction.
     */
    public static ChatMessage parseForGroup(JSONObject object, final String groupId,
                                            boolean mentioningMe,
                                            Realm realm,
                                            Context context) throws JSONException {
        if (object != null && realm != null && groupId != null) {
            String messageId = object.getString("id");

            ChatMessage message = realm.where(ChatMessage.class)
                    .equalTo("id", messageId)
                    .findFirst();
            // A date parsed from destroyed_at means the server removed the message, so any local
            // copy is deleted and nothing is created.
            Date destroyedDate = DateUtils.parseFormattedDate(object.optString("destroyed_at"),
                    "yyyy-MM-dd'T'HH:mm:ss.SSSSSS");

            if (destroyedDate != null) {
                if (message != null) {
                    message.deleteFromRealm();
                }

                return null;
            }

            // Upsert: an existing row with this id is reused, so every field below is rewritten on
            // each parse.
            if (message == null) {
                message = realm.createObject(ChatMessage.class, messageId);
            }

            message.setGroupId(groupId);
            message.setContent(object.optString("body"));
            //multiply by 1000, because time is given in seconds, not in milliseconds
            message.setTimestamp(object.getLong("timestamp") * 1000);
            // Captures the real send time before thread handling may move timestamp next to the
            // thread root.
            message.setThreadRealTimestamp(message.getTimestamp());
            message.setAuthorId(object.getString("user_id"));
            message.setStatus(ChatMessage.STATUS_SENT);
            // Missing type or sub_type fall back to chat and text; a missing reply_count becomes 0
            // through optInt.
            message.setType(object.optString("type", ChatMessage.TYPE_CHAT));
            message.setSubtype(object.optString("sub_type", ChatMessage.SUBTYPE_TEXT));
            message.setReplyCount(object.optInt("reply_count"));
            // The flag is only raised, never cleared, so parsing without mentioningMe keeps an
            // earlier true.
            if (mentioningMe) {
                message.setMentioningMe(true);
            }

            message.setAuthor(User.findById(message.getAuthorId(), realm));

            // optString yields a string even when the key is absent; values
            // TextUtils.safeNullCheck rejects are turned into null so the isNull threadId queries
            // treat the message as outside any thread.
            String threadId = object.optString("thread_id");
            if (threadId != null && !TextUtils.safeNullCheck(threadId)) {
                threadId = null;
            }

            message.setThreadId(threadId);
            // A null threadId never equals the id, so messages outside threads are never roots.
            message.setThreadRoot(messageId.equals(threadId));

            //process thread structure
            if (TextUtils.safeNullCheck(threadId) && !message.isThreadRoot()) {
                //if this is not thread root - make sure that it saves the last message in the thread
                ChatMessage threadRootMessage = ChatMessage.findById(realm, threadId);
                // If the root is not stored yet, the reply keeps its own timestamp and no flags
                // change; the root branch below repairs the thread when the root is parsed later.
                if (threadRootMessage != null) {

                    // update thread details on the thread root and on this message
                    if (message.getTimestamp() >= threadRootMessage.getThreadLastMessageTimestamp()) {
                        // The comparison above still sees the real server time because timestamp
                        // is only rewritten further down; e.g. root last-reply time 2000 and reply
                        // at 3000 means this reply becomes the thread's last message.
                        threadRootMessage.setThreadLastMessageTimestamp(message.getTimestamp());

                        // Clearing every flagged reply first, then flagging this one, leaves a
                        // single flagged reply; this message may itself be in the results and is
                        // flagged again right after.
                        for (ChatMessage m : ChatMessage.findLastMessagesInThread(realm, threadId)) {
                            m.setThreadLastMessage(false);
                        }

                        message.setThreadLastMessage(true);
                        // The count runs after this message was created with its threadId, so it
                        // includes it; Math.max keeps the shown count at least 1.
                        long replyCount = ChatMessage.countRepliesInThread(realm, threadId);
                        message.setReplyCount(Math.max(1, (int) replyCount));
                    }

                    //place the reply right after its thread root when sorting by timestamp;
                    //the real time stays in threadRealTimestamp
                    message.setTimestamp(threadRootMessage.getTimestamp() + 1);
                }
            } else if (TextUtils.safeNullCheck(threadId) && message.isThreadRoot()) {
                // The root arrived after its replies, so the newest stored reply by real time is
                // found and promoted here.
                ChatMessage lastReplyInThread = ChatMessage.findLastReplyInThread(realm, threadId);
                if (lastReplyInThread != null) {

                    // set the timestamp of the last reply on the thread root message and mark
                    // that reply as the last message in the thread with the number of replies
                    message.setThreadLastMessageTimestamp(lastReplyInThread.getThreadRealTimestamp());

                    for (ChatMessage m : ChatMessage.findLastMessagesInThread(realm, threadId)) {
                        m.setThreadLastMessage(false);
                    }

                    // Same order as in the reply branch: unflag all replies in the thread, then
                    // flag only the newest.
                    lastReplyInThread.setThreadLastMessage(true);
                    long replyCount = ChatMessage.countRepliesInThread(realm, threadId);
                    lastReplyInThread.setReplyCount(Math.max(1, (int) replyCount));

                    //place the last reply right after the thread root when sorting by timestamp
                    lastReplyInThread.setTimestamp(message.getTimestamp() + 1);
                }
            }

            // Required keys for image, location and reply-message subtypes are read with getString
            // or getDouble, so a missing one throws; image size falls back to 0.
            JSONObject metadata = object.optJSONObject("metadata");

            if (metadata != null) {
                if (ChatMessage.SUBTYPE_IMAGE.equals(message.getSubtype())) {
                    message.setImageThumbnailUrl(metadata.getString("url_thumbnail"));
                    message.setImageLargeUrl(metadata.getString("url_large"));
                    message.setImageWidth(metadata.optInt("width", 0));
                    message.setImageHeight(metadata.optInt("height", 0));
                } else if (ChatMessage.SUBTYPE_LOCATION.equals(message.getSubtype())) {
                    message.setLatitude(metadata.getDouble("latitude"));
                    message.setLongitude(metadata.getDouble("longitude"));
                } else if (ChatMessage.SUBTYPE_REPLY_MESSAGE.equals(message.getSubtype())) {
                    message.setReplyMessageEventId(metadata.getString("event_id"));
                    message.setReplyMessageInvitationId(metadata.getString("invitation_id"));
                }
            }

            // Links are always cleared and rebuilt, so a response without link_previews removes
            // all links; ChatMessageLink rows themselves are reused by id.
            message.getLinks().clear();
            JSONArray linkArray = object.optJSONArray("link_previews");
            if (linkArray != null && linkArray.length() > 0) {
                for (int j = 0; j < linkArray.length(); j++) {
                    JSONObject lObj = linkArray.getJSONObject(j);
                    String linkId = lObj.getString("id");
                    ChatMessageLink messageLink = ChatMessageLink.findById(linkId, realm);
                    if (messageLink == null) {
                        messageLink = realm.createObject(ChatMessageLink.class, linkId);
                    }

                    messageLink.setMessageId(messageId);
                    messageLink.setUrl(lObj.getString("title_link"));

                    messageLink.setTitle(lObj.optString("title"));
                    messageLink.setDescription(lObj.optString("description"));
                    messageLink.setServiceName(lObj.optString("service_name"));
                    messageLink.setServiceUrl(lObj.optString("service_link"));
                    messageLink.setFaviconUrl(lObj.optString("favicon_url"));
                    messageLink.setImageUrl(lObj.optString("image_url"));

                    int imageWidth = lObj.optInt("image_width");
                    int imageHeight = lObj.optInt("image_height");
                    // Ratio is width over height, e.g. 800 by 400 gives 2.0; if either side is 0
                    // the ratio is stored as 0 instead of an Infinity or NaN from float division.
                    if (imageWidth != 0 && imageHeight != 0) {
                        messageLink.setImageRatio(((float) imageWidth) / ((float) imageHeight));
                    } else {
                        messageLink.setImageRatio(0);
                    }

                    message.getLinks().add(messageLink);
                }
            }

            // Unlike links, reactions are replaced only when the array is present; a response
            // without reactions keeps the stored ones.
            JSONArray reactionsArr = object.optJSONArray("reactions");

            if (reactionsArr != null) {
                message.getReactions().clear();

                for (int j = 0; j < reactionsArr.length(); j++) {
                    JSONObject reactionObj = reactionsArr.getJSONObject(j);
                    // Reactions have no key to reuse, so a fresh ChatReaction row is created on
                    // every parse.
                    ChatReaction reaction = realm.createObject(ChatReaction.class);
                    reaction.setEmojiName(reactionObj.getString("slug"));
                    reaction.setMessageId(messageId);

                    // A slug with no stored Emoji gets an empty value rather than null.
                    Emoji emoji = Emoji.findByKey(reaction.getEmojiName(), realm);
                    if (emoji != null) {
                        reaction.setEmojiValue(emoji.getValue());
                    } else {
                        reaction.setEmojiValue("");
                    }

                    JSONArray userIdsArr = reactionObj.getJSONArray("user_ids");
                    // The count is the number of user ids listed for this reaction.
                    reaction.setCount(userIdsArr.length());
                    reaction.setUserIds(new RealmList<>());
                    boolean mine = false;

                    for (int k = 0; k < userIdsArr.length(); k++) {
                        RealmString rs = realm.createObject(RealmString.class);
                        rs.setValue(userIdsArr.getString(k));
                        reaction.getUserIds().add(rs);

                        // mine becomes true as soon as any listed user id equals the signed-in
                        // user's id and stays true for the remaining ids.
                        String authUserId = AuthUtils.get(context).getAuthUserId();
                        if (mine || (authUserId != null && authUserId.equals(rs.getValue()))) {
                            mine = true;
                        }
                    }

                    reaction.setMine(mine);

                    message.getReactions().add(reaction);
                }
            }
            return message;
        } else {
            return null;
        }
    }

    /**
     * Returns null when the realm is null or closed or the id fails TextUtils.safeNullCheck,
     * otherwise the row with that primary key or null.
     */
    public static ChatMessage findById(Realm realm, String id) {
        ChatMessage result = null;
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(id)) {
            result = realm.where(ChatMessage.class)
                    .equalTo("id", id)
                    .findFirst();
        }
        return result;
    }

    /**
     * Conversation list: top-level messages, thread roots and each thread's flagged last reply.
     * Sorted by timestamp descending, the reply at root plus one comes directly before its root,
     * e.g. reply 1001 then root 1000; threadId breaks ties. Null on an invalid realm or group id.
     */
    public static RealmResults<ChatMessage> findByGroup(Realm realm, String groupId) {
        RealmResults<ChatMessage> result = null;
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(groupId)) {

            String[] columns = new String[]{"timestamp", "threadId"};
            Sort[] sorts = new Sort[]{Sort.DESCENDING, Sort.DESCENDING};

            result = realm.where(ChatMessage.class)
                    .equalTo("groupId", groupId)
                    .beginGroup()
                    .isNull("threadId")
                    .or()
                    .equalTo("threadRoot", true)
                    .or()
                    .equalTo("threadLastMessage", true)
                    .endGroup()
                    .findAllSorted(columns, sorts);
        }
        return result;
    }

    /**
     * Featured top-level messages and thread roots of a community, newest featuredAt first;
     * replies are excluded.
     */
    public static RealmResults<ChatMessage> findAllFeatured(Realm realm, String communityId) {
        RealmResults<ChatMessage> result = null;
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(communityId)) {
            result = realm.where(ChatMessage.class)
                    .equalTo("communityId", communityId)
                    .equalTo("featured", true)
                    .beginGroup()
                    .isNull("threadId")
                    .or()
                    .equalTo("threadRoot", true)
                    .endGroup()
                    .findAllSorted("featuredAt", Sort.DESCENDING);
        }

        return result;
    }

    /**
     * The first entry of findAllFeatured is the most recently featured message; null when there is
     * none or the query could not run.
     */
    public static ChatMessage findLastFeatured(Realm realm, String communityId) {
        RealmResults<ChatMessage> featuredMessages = findAllFeatured(realm, communityId);
        if (featuredMessages != null && featuredMessages.size() > 0) {
            return featuredMessages.first();
        } else {
            return null;
        }
    }

    /**
     * Replies of one thread without the root, ordered by real send time because their stored
     * timestamp was rewritten.
     */
    public static RealmResults<ChatMessage> findByThread(Realm realm, String threadId) {
        RealmResults<ChatMessage> result = null;
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(threadId)) {
            result = realm.where(ChatMessage.class)
                    .equalTo("threadId", threadId)
                    .equalTo("threadRoot", false)
                    .findAllSorted("threadRealTimestamp", Sort.ASCENDING);
        }
        return result;
    }

    /**
     * Image messages of a group, replies included, newest real send time first; messages built by
     * the factories sort as time 0 until parsed.
     */
    public static RealmResults<ChatMessage> findAllImages(Realm realm, String groupId) {
        RealmResults<ChatMessage> result = null;
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(groupId)) {
            result = realm.where(ChatMessage.class)
                    .equalTo("groupId", groupId)
                    .equalTo("subtype", ChatMessage.SUBTYPE_IMAGE)
                    .findAllSorted("threadRealTimestamp", Sort.DESCENDING);
        }
        return result;
    }

    /**
     * Only text messages with the mention flag count, newest real send time first.
     */
    public static RealmResults<ChatMessage> findAllMentioningMe(Realm realm, String groupId) {
        RealmResults<ChatMessage> result = null;
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(groupId)) {
            result = realm.where(ChatMessage.class)
                    .equalTo("groupId", groupId)
                    .equalTo("subtype", ChatMessage.SUBTYPE_TEXT)
                    .equalTo("mentioningMe", true)
                    .findAllSorted("threadRealTimestamp", Sort.DESCENDING);
        }

        return result;
    }

    /**
     * Counts replies only; 0 when the realm or thread id is invalid.
     */
    public static long countRepliesInThread(Realm realm, String threadId) {
        long result = 0;
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(threadId)) {
            result = realm.where(ChatMessage.class)
                    .equalTo("threadId", threadId)
                    .equalTo("threadRoot", false)
                    .count();
        }
        return result;
    }

    /**
     * Returns every reply flagged as last so callers can clear them all before flagging a new one.
     */
    public static RealmResults<ChatMessage> findLastMessagesInThread(Realm realm, String threadId) {
        RealmResults<ChatMessage> result = null;
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(threadId)) {
            result = realm.where(ChatMessage.class)
                    .equalTo("threadId", threadId)
                    .equalTo("threadLastMessage", true)
                    .findAll();
        }
        return result;
    }

    /**
     * Picks the reply with the greatest real send time, or null when the thread has no stored
     * replies.
     */
    public static ChatMessage findLastReplyInThread(Realm realm, String threadId) {
        ChatMessage result = null;
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(threadId)) {
            RealmResults<ChatMessage> results = realm.where(ChatMessage.class)
                    .equalTo("threadId", threadId)
                    .equalTo("threadRoot", false)
                    .findAllSorted("threadRealTimestamp", Sort.DESCENDING);

            if (results.size() > 0) {
                result = results.first();
            }
        }
        return result;
    }

    /**
     * The signed-in user's newest top-level message or thread root with timestamp at or before
     * lastReadAt, which must be in milliseconds like timestamp.
     */
    public static ChatMessage findMyLatestReadMessageInConversation(String authUserId,
                                                                    String groupId, long lastReadAt,
                                                                    Realm realm) {
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(groupId)) {
            RealmResults<ChatMessage> results = realm.where(ChatMessage.class)
                    .equalTo("groupId", groupId)
                    .equalTo("authorId", authUserId)
                    .lessThanOrEqualTo("timestamp", lastReadAt)
                    .beginGroup()
                    .isNull("threadId")
                    .or()
                    .equalTo("threadRoot", true)
                    .endGroup()
                    .findAllSorted("timestamp", Sort.DESCENDING);

            if (results.size() > 0) {
                return results.first();
            }
        }

        return null;
    }

    /**
     * Counterpart of the read lookup: the user's newest top-level message or root strictly after
     * lastReadAt.
     */
    public static ChatMessage findMyLatestUnreadMessageInConversation(String authUserId,
                                                                      String groupId,
                                                                      long lastReadAt, Realm realm) {
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(groupId)) {
            RealmResults<ChatMessage> results = realm.where(ChatMessage.class)
                    .equalTo("groupId", groupId)
                    .equalTo("authorId", authUserId)
                    .greaterThan("timestamp", lastReadAt)
                    .beginGroup()
                    .isNull("threadId")
                    .or()
                    .equalTo("threadRoot", true)
                    .endGroup()
                    .findAllSorted("timestamp", Sort.DESCENDING);

            if (results.size() > 0) {
                return results.first();
            }
        }

        return null;
    }

    /**
     * The user's newest top-level message or thread root in the group, ignoring read state.
     */
    public static ChatMessage findMyLatestMessageInConversation(String authUserId,
                                                                String groupId, Realm realm) {
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(groupId)) {
            RealmResults<ChatMessage> results = realm.where(ChatMessage.class)
                    .equalTo("groupId", groupId)
                    .equalTo("authorId", authUserId)
                    .beginGroup()
                    .isNull("threadId")
                    .or()
                    .equalTo("threadRoot", true)
                    .endGroup()
                    .findAllSorted("timestamp", Sort.DESCENDING);

            if (results.size() > 0) {
                return results.first();
            }
        }

        return null;
    }

    /**
     * Oldest top-level message or thread root of the group by timestamp; null when none match.
     */
    public static ChatMessage findFirstMessageInConversation(String groupId, Realm realm) {
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(groupId)) {
            RealmResults<ChatMessage> results = realm.where(ChatMessage.class)
                    .equalTo("groupId", groupId)
                    .beginGroup()
                    .isNull("threadId")
                    .or()
                    .equalTo("threadRoot", true)
                    .endGroup()
                    .findAllSorted("timestamp", Sort.ASCENDING);

            if (results.size() > 0) {
                return results.first();
            }
        }

        return null;
    }

    /**
     * Unlike the other conversation lookups this includes replies, and a reply's timestamp is its
     * root's plus one, so the result is the last by sort position, not necessarily by real send
     * time.
     */
    public static ChatMessage findLastMessageInConversation(String groupId, Realm realm) {
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(groupId)) {
            RealmResults<ChatMessage> results = realm.where(ChatMessage.class)
                    .equalTo("groupId", groupId)
                    .findAllSorted("timestamp", Sort.ASCENDING);

            if (results.size() > 0) {
                return results.last();
            }
        }

        return null;
    }

}
