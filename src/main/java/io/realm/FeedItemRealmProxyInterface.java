/*
 * Declares the accessors for a stored feed entry, with one realmGet$/realmSet$ pair per persisted
 * field. Realm's proxy class implements these so that reads and writes go to the object's stored
 * row, and on a managed object the setters must run inside a write transaction. The scalar fields
 * are strings, longs, ints and booleans. The pairs for photos, users and chatMessages are to-many
 * links to Medium, FeedUser and FeedChat objects.
 */
package io.realm;

import io.quarafen.quarafen.model.FeedChat;
import io.quarafen.quarafen.model.FeedUser;
import io.quarafen.quarafen.model.Medium;

public interface FeedItemRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    /**
     * timestamp and createdAt are separate primitive longs, and the accessors keep no relation
     * between them; each reads 0 until it is set.
     */
    public long realmGet$timestamp();
    public void realmSet$timestamp(long value);
    public String realmGet$eventId();
    public void realmSet$eventId(String value);
    public String realmGet$eventName();
    public void realmSet$eventName(String value);
    public String realmGet$flyerUrl();
    public void realmSet$flyerUrl(String value);
    public String realmGet$flyerThumbnailUrl();
    public void realmSet$flyerThumbnailUrl(String value);
    public int realmGet$credits();
    public void realmSet$credits(int value);
    /**
     * The boolean and int fields here are primitives with no null state, so an unset flag reads
     * false and an unset count reads 0.
     */
    public boolean realmGet$incompleteEventData();
    public void realmSet$incompleteEventData(boolean value);
    public boolean realmGet$myEvent();
    public void realmSet$myEvent(boolean value);
    public String realmGet$userId();
    public void realmSet$userId(String value);
    public String realmGet$userFullname();
    public void realmSet$userFullname(String value);
    public String realmGet$userPhoto();
    public void realmSet$userPhoto(String value);
    public String realmGet$groupId();
    public void realmSet$groupId(String value);
    public String realmGet$groupName();
    public void realmSet$groupName(String value);
    public String realmGet$groupThumbnailUrl();
    public void realmSet$groupThumbnailUrl(String value);
    public int realmGet$groupMembersCount();
    public void realmSet$groupMembersCount(int value);
    public String realmGet$mediumId();
    public void realmSet$mediumId(String value);
    public String realmGet$mediumUrl();
    public void realmSet$mediumUrl(String value);
    /**
     * photos, users and chatMessages are link lists: on a managed object the getter returns
     * Realm's list bound to the stored links, so adding or removing through it changes the stored
     * data and needs a write transaction.
     */
    public RealmList<Medium> realmGet$photos();
    public void realmSet$photos(RealmList<Medium> value);
    public RealmList<FeedUser> realmGet$users();
    public void realmSet$users(RealmList<FeedUser> value);
    public boolean realmGet$read();
    public void realmSet$read(boolean value);
    public long realmGet$createdAt();
    public void realmSet$createdAt(long value);
    public int realmGet$type();
    public void realmSet$type(int value);
    public String realmGet$message();
    public void realmSet$message(String value);
    public boolean realmGet$activeUser();
    public void realmSet$activeUser(boolean value);
    public RealmList<FeedChat> realmGet$chatMessages();
    public void realmSet$chatMessages(RealmList<FeedChat> value);
}
