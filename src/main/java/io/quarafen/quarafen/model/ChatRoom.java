/*
 * Stores one messaging room as a Realm record keyed by its id. It holds the chat group it belongs
 * to, the channel name, an unread count, and a summary of the latest message: time, sender id and
 * first name, text, type, and whether it is mine. Each field changes only through its own setter.
 * The summary fields therefore agree with each other only if callers set them together, best in
 * one write transaction. findById looks up a room by key, and accessors route through
 * realmGet$/realmSet$ so managed proxies reach the database.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.ChatRoomRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The messaging room behind a chat group, stored in Realm under the server's room id: the
 * socket channel to join, the unread count and a summary of the last message.
 */
public class ChatRoom extends RealmObject implements ChatRoomRealmProxyInterface {

    /**
     * Realm keeps this key unique, so findById finds at most one room. Only realmSet$id sets it,
     * because there is no plain setter.
     */
    @PrimaryKey
    private String id;
    /**
     * groupId links the room to its chat group. Nothing here stops several rooms from sharing one
     * groupId.
     */
    private String groupId;
    private String channel;
    /**
     * The unread count is stored as given, not counted from messages. There is no increment
     * helper, so a bump is a read and then a write in one transaction (for example, 4 to 5).
     */
    private int unreadCount;
    /**
     * The unit of this long is not fixed by the class. It reads 0 until setLastMessageTimestamp
     * runs.
     */
    private long lastMessageTimestamp;
    /**
     * The fields from here down describe one message together. Updating only some of them mixes
     * two messages in the summary.
     */
    private boolean lastMessageIsMine;
    private String lastMessageText;
    private String lastMessageType;
    private String lastMessageUserId;
    private String lastMessageUserFirstname;

    public String getGroupId() {
        return realmGet$groupId();
    }

    public void setGroupId(String groupId) {
        realmSet$groupId(groupId);
    }

    public String getChannel() {
        return realmGet$channel();
    }

    public void setChannel(String channel) {
        realmSet$channel(channel);
    }

    public int getUnreadCount() {
        return realmGet$unreadCount();
    }

    public void setUnreadCount(int unreadCount) {
        realmSet$unreadCount(unreadCount);
    }

    public long getLastMessageTimestamp() {
        return realmGet$lastMessageTimestamp();
    }

    public void setLastMessageTimestamp(long lastMessageTimestamp) {
        realmSet$lastMessageTimestamp(lastMessageTimestamp);
    }

    public boolean isLastMessageIsMine() {
        return realmGet$lastMessageIsMine();
    }

    public void setLastMessageIsMine(boolean lastMessageIsMine) {
        realmSet$lastMessageIsMine(lastMessageIsMine);
    }

    public String getLastMessageText() {
        return realmGet$lastMessageText();
    }

    public void setLastMessageText(String lastMessageText) {
        realmSet$lastMessageText(lastMessageText);
    }

    public String getLastMessageType() {
        return realmGet$lastMessageType();
    }

    public void setLastMessageType(String lastMessageType) {
        realmSet$lastMessageType(lastMessageType);
    }

    public String getLastMessageUserId() {
        return realmGet$lastMessageUserId();
    }

    public void setLastMessageUserId(String lastMessageUserId) {
        realmSet$lastMessageUserId(lastMessageUserId);
    }

    public String getLastMessageUserFirstname() {
        return realmGet$lastMessageUserFirstname();
    }

    public void setLastMessageUserFirstname(String lastMessageUserFirstname) {
        realmSet$lastMessageUserFirstname(lastMessageUserFirstname);
    }

    /**
     * Returns null on a null or closed realm, on an id failing safeNullCheck, or when no room has
     * this id.
     */
    public static ChatRoom findById(String chatRoomId, Realm realm) {
        // A closed Realm throws on a query, so this guard returns null first. findFirst() already
        // returns null for an unknown id.
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(chatRoomId)) return null;

        // The room returned is a live object bound to this realm and its thread, and its setters
        // need a write transaction.
        return realm.where(ChatRoom.class)
                .equalTo("id", chatRoomId)
                .findFirst();
    }

    /**
     * These methods touch the fields only on an unmanaged instance. A managed proxy overrides them
     * to work on the stored row.
     */
    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public long realmGet$lastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    @Override
    public boolean realmGet$lastMessageIsMine() {
        return lastMessageIsMine;
    }

    @Override
    public String realmGet$lastMessageText() {
        return lastMessageText;
    }

    @Override
    public String realmGet$groupId() {
        return groupId;
    }

    @Override
    public String realmGet$lastMessageUserId() {
        return lastMessageUserId;
    }

    @Override
    public String realmGet$lastMessageType() {
        return lastMessageType;
    }

    @Override
    public String realmGet$channel() {
        return channel;
    }

    @Override
    public String realmGet$lastMessageUserFirstname() {
        return lastMessageUserFirstname;
    }

    @Override
    public int realmGet$unreadCount() {
        return unreadCount;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$lastMessageTimestamp(long lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    @Override
    public void realmSet$lastMessageIsMine(boolean lastMessageIsMine) {
        this.lastMessageIsMine = lastMessageIsMine;
    }

    @Override
    public void realmSet$lastMessageText(String lastMessageText) {
        this.lastMessageText = lastMessageText;
    }

    @Override
    public void realmSet$groupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public void realmSet$lastMessageUserId(String lastMessageUserId) {
        this.lastMessageUserId = lastMessageUserId;
    }

    @Override
    public void realmSet$lastMessageType(String lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    @Override
    public void realmSet$channel(String channel) {
        this.channel = channel;
    }

    @Override
    public void realmSet$lastMessageUserFirstname(String lastMessageUserFirstname) {
        this.lastMessageUserFirstname = lastMessageUserFirstname;
    }

    @Override
    public void realmSet$unreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
