/*
 * Declares paired accessors for a stored chat room record that keeps a summary of its last message
 * alongside a channel String and an unread count.
 */
package io.realm;

public interface ChatRoomRealmProxyInterface {
    public String realmGet$id();
    public long realmGet$lastMessageTimestamp();
    /**
     * The lastMessage fields are stored copies on the room, not a link to a message object, so
     * each one must be set on its own.
     */
    public boolean realmGet$lastMessageIsMine();
    public String realmGet$lastMessageText();
    public String realmGet$groupId();
    public String realmGet$lastMessageUserId();
    public String realmGet$lastMessageType();
    public String realmGet$channel();
    public String realmGet$lastMessageUserFirstname();
    public int realmGet$unreadCount();
    public void realmSet$id(String value);
    public void realmSet$lastMessageTimestamp(long value);
    public void realmSet$lastMessageIsMine(boolean value);
    public void realmSet$lastMessageText(String value);
    public void realmSet$groupId(String value);
    public void realmSet$lastMessageUserId(String value);
    public void realmSet$lastMessageType(String value);
    public void realmSet$channel(String value);
    public void realmSet$lastMessageUserFirstname(String value);
    public void realmSet$unreadCount(int value);
}
