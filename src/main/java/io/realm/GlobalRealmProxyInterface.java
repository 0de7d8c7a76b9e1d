/*
 * Accessors for a stored record of app-wide counters and update times, keyed by an int id. It
 * holds three int counts (new invites, unread feed, unread messages) and four long last-update
 * timestamps, one each for groups, events, feed and contacts.
 */
package io.realm;

public interface GlobalRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$newInviteCount();
    public void realmSet$newInviteCount(int value);
    public int realmGet$feedUnreadCount();
    public void realmSet$feedUnreadCount(int value);
    public int realmGet$messagesUnreadCount();
    public void realmSet$messagesUnreadCount(int value);
    /**
     * All four timestamps are primitive longs, so any one that has never been set reads 0.
     */
    public long realmGet$lastGroupsUpdateTimestamp();
    public void realmSet$lastGroupsUpdateTimestamp(long value);
    public long realmGet$lastEventsUpdateTimestamp();
    public void realmSet$lastEventsUpdateTimestamp(long value);
    public long realmGet$lastFeedUpdateTimestamp();
    public void realmSet$lastFeedUpdateTimestamp(long value);
    public long realmGet$lastContactsUpdateTimestamp();
    public void realmSet$lastContactsUpdateTimestamp(long value);
}
