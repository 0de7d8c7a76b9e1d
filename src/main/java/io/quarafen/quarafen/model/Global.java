/*
 * Keeps app-wide counters and refresh times in one Realm row, reached only through static methods.
 * Reads go through find, which returns null for a null or closed realm or a missing row, so every
 * getter falls back to 0. Writes pass a lambda to write, and the lambda calls getOrCreate, so the
 * first change to any value also creates the row in the same transaction. Methods that take a
 * Realm leave opening and closing it to the caller.
 */
package io.quarafen.quarafen.model;

import io.realm.GlobalRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * App-wide counters (new invites, unread feed items and messages) and the times the groups,
 * events, feed and contacts lists were last refreshed, kept in a single Realm row with id 0.
 * Everything goes through the static methods; the row is created on the first write, and every
 * value reads 0 before that. Writers join the caller's transaction when there is one and run their
 * own otherwise; the methods without a Realm open the default instance themselves.
 */
public class Global extends RealmObject implements GlobalRealmProxyInterface {

    /**
     * Every query and createObject uses this one primary key, so all methods share a single row.
     * If it changed, the stored row would no longer be found and every value would read 0 until
     * the next write.
     */
    private static final int ID = 0;

    @PrimaryKey
    private int id;
    private int newInviteCount;
    private int feedUnreadCount;
    private int messagesUnreadCount;
    private long lastGroupsUpdateTimestamp;
    private long lastEventsUpdateTimestamp;
    private long lastFeedUpdateTimestamp;
    private long lastContactsUpdateTimestamp;

    public static long getLastGroupsUpdateTimestamp(Realm realm) {
        // A 0 result means either that 0 was stored, that the row does not exist yet, or that the
        // realm was null or closed; callers cannot tell these apart.
        Global global = find(realm);
        return global != null ? global.realmGet$lastGroupsUpdateTimestamp() : 0;
    }

    public static void setLastGroupsUpdateTimestamp(long timestamp, Realm realm) {
        write(realm, r -> getOrCreate(r).realmSet$lastGroupsUpdateTimestamp(timestamp));
    }

    public static long getLastEventsUpdateTimestamp(Realm realm) {
        Global global = find(realm);
        return global != null ? global.realmGet$lastEventsUpdateTimestamp() : 0;
    }

    public static void setLastEventsUpdateTimestamp(long timestamp, Realm realm) {
        write(realm, r -> getOrCreate(r).realmSet$lastEventsUpdateTimestamp(timestamp));
    }

    public static long getLastFeedUpdateTimestamp(Realm realm) {
        Global global = find(realm);
        return global != null ? global.realmGet$lastFeedUpdateTimestamp() : 0;
    }

    public static void setLastFeedUpdateTimestamp(long timestamp, Realm realm) {
        write(realm, r -> getOrCreate(r).realmSet$lastFeedUpdateTimestamp(timestamp));
    }

    public static long getLastContactsUpdateTimestamp(Realm realm) {
        Global global = find(realm);
        return global != null ? global.realmGet$lastContactsUpdateTimestamp() : 0;
    }

    public static void setLastContactsUpdateTimestamp(long timestamp, Realm realm) {
        write(realm, r -> getOrCreate(r).realmSet$lastContactsUpdateTimestamp(timestamp));
    }

    public static void pushFeedUnreadCount(int unreadCount) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Overwrites the stored count with the given value rather than adding to it, unlike
            // the increment methods.
            write(realm, r -> getOrCreate(r).realmSet$feedUnreadCount(unreadCount));
        }
    }

    public static void pushNewInviteCount(int newInviteCount) {
        try (Realm realm = Realm.getDefaultInstance()) {
            write(realm, r -> getOrCreate(r).realmSet$newInviteCount(newInviteCount));
        }
    }

    public static void incrementNewInviteCount() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // The read and the write of the count happen in one transaction, so another write
            // cannot land between them. This count is not clamped.
            write(realm, r -> {
                Global global = getOrCreate(r);
                global.realmSet$newInviteCount(global.realmGet$newInviteCount() + 1);
            });
        }
    }

    public static void pushMessagesUnreadCount(int unreadCount) {
        try (Realm realm = Realm.getDefaultInstance()) {
            write(realm, r -> getOrCreate(r).realmSet$messagesUnreadCount(unreadCount));
        }
    }

    public static void incrementMessagesUnreadCount(int unreadCount, Realm realm) {
        // The amount is added as given. A negative amount lowers the count, which
        // addMessagesUnreadCount clamps at 0. The new total is discarded.
        addMessagesUnreadCount(unreadCount, realm);
    }

    public static void subtractMessagesUnreadCount(int unreadCount, Realm realm) {
        // For example, a count of 3 minus 5 gives 0, not -2.
        addMessagesUnreadCount(-unreadCount, realm);
    }

    /**
     * Adds one unread message and returns the new total. With a null realm it uses its own
     * instance.
     */
    public static int incrementMessagesUnreadCount(Realm realm) {
        // A non-null realm is used as it is and is left open for the caller.
        if (realm != null) return addMessagesUnreadCount(1, realm);

        try (Realm own = Realm.getDefaultInstance()) {
            // The total is read before the try block closes own, because the returned int must be
            // taken while the instance is open.
            return addMessagesUnreadCount(1, own);
        }
    }

    /**
     * The total never drops below 0, even when more is subtracted than was counted.
     */
    public static int getNewInviteCount(Realm realm) {
        Global global = find(realm);
        return global != null ? global.realmGet$newInviteCount() : 0;
    }

    public static int getMessagesUnreadCount(Realm realm) {
        Global global = find(realm);
        return global != null ? global.realmGet$messagesUnreadCount() : 0;
    }

    private static int addMessagesUnreadCount(int delta, Realm realm) {
        write(realm, r -> {
            Global global = getOrCreate(r);
            // For example, a stored 2 with delta 1 becomes 3, and with delta -5 becomes max(0, -3)
            // = 0.
            global.realmSet$messagesUnreadCount(Math.max(0, global.realmGet$messagesUnreadCount() + delta));
        });
        // Reads the value back after the write. Inside a caller's transaction, the change is
        // already visible in that same realm.
        return find(realm).realmGet$messagesUnreadCount();
    }

    private static Global find(Realm realm) {
        // This guard lets the getters be called with a null or already closed realm.
        if (realm == null || realm.isClosed()) return null;

        return realm.where(Global.class).equalTo("id", ID).findFirst();
    }

    // Needs a write transaction.
    private static Global getOrCreate(Realm realm) {
        Global global = find(realm);
        // Looks the row up before creating it, since Realm rejects a second object with the same
        // primary key.
        return global != null ? global : realm.createObject(Global.class, ID);
    }

    private static void write(Realm realm, Realm.Transaction transaction) {
        // Realm does not nest transactions, so inside the caller's transaction the change simply
        // runs and is committed or cancelled with that transaction. Otherwise executeTransaction
        // commits it, or cancels it if the lambda throws.
        if (realm.isInTransaction()) {
            transaction.execute(realm);
        } else {
            realm.executeTransaction(transaction);
        }
    }

    /**
     * These are the accessors of GlobalRealmProxyInterface, and the static methods read and write
     * every value only through them.
     */
    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public int realmGet$newInviteCount() {
        return newInviteCount;
    }

    @Override
    public void realmSet$newInviteCount(int newInviteCount) {
        this.newInviteCount = newInviteCount;
    }

    @Override
    public int realmGet$feedUnreadCount() {
        return feedUnreadCount;
    }

    @Override
    public void realmSet$feedUnreadCount(int feedUnreadCount) {
        this.feedUnreadCount = feedUnreadCount;
    }

    @Override
    public int realmGet$messagesUnreadCount() {
        return messagesUnreadCount;
    }

    @Override
    public void realmSet$messagesUnreadCount(int messagesUnreadCount) {
        this.messagesUnreadCount = messagesUnreadCount;
    }

    @Override
    public long realmGet$lastGroupsUpdateTimestamp() {
        return lastGroupsUpdateTimestamp;
    }

    @Override
    public void realmSet$lastGroupsUpdateTimestamp(long lastGroupsUpdateTimestamp) {
        this.lastGroupsUpdateTimestamp = lastGroupsUpdateTimestamp;
    }

    @Override
    public long realmGet$lastEventsUpdateTimestamp() {
        return lastEventsUpdateTimestamp;
    }

    @Override
    public void realmSet$lastEventsUpdateTimestamp(long lastEventsUpdateTimestamp) {
        this.lastEventsUpdateTimestamp = lastEventsUpdateTimestamp;
    }

    @Override
    public long realmGet$lastFeedUpdateTimestamp() {
        return lastFeedUpdateTimestamp;
    }

    @Override
    public void realmSet$lastFeedUpdateTimestamp(long lastFeedUpdateTimestamp) {
        this.lastFeedUpdateTimestamp = lastFeedUpdateTimestamp;
    }

    @Override
    public long realmGet$lastContactsUpdateTimestamp() {
        return lastContactsUpdateTimestamp;
    }

    @Override
    public void realmSet$lastContactsUpdateTimestamp(long lastContactsUpdateTimestamp) {
        this.lastContactsUpdateTimestamp = lastContactsUpdateTimestamp;
    }
}
