/*
 * Accessors for a stored medium, tied to a feed item and an event through feedItemId and eventId.
 * Besides a string type, file URLs, a state and four Date stamps, it links to one User as author,
 * one UploadData record and a RealmList of MediumLike entries. It also keeps int comment, like and
 * upload-progress counts, a liked flag and a long activityTimestamp.
 */
package io.realm;

import io.quarafen.quarafen.model.MediumLike;
import io.quarafen.quarafen.model.UploadData;
import io.quarafen.quarafen.model.User;

import java.util.Date;

public interface MediumRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$feedItemId();
    public void realmSet$feedItemId(String value);
    public String realmGet$eventId();
    public void realmSet$eventId(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$fileUrl();
    public void realmSet$fileUrl(String value);
    public String realmGet$fileThumbnailUrl();
    public void realmSet$fileThumbnailUrl(String value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
    public Date realmGet$updatedAt();
    public void realmSet$updatedAt(Date value);
    public Date realmGet$fullyFetchedAt();
    public void realmSet$fullyFetchedAt(Date value);
    public Date realmGet$flaggedAt();
    public void realmSet$flaggedAt(Date value);
    /**
     * author and uploadData are single-object links, so their getters return the linked Realm
     * object, or null when none is set.
     */
    public User realmGet$author();
    public void realmSet$author(User value);
    public int realmGet$commentsCount();
    public void realmSet$commentsCount(int value);
    public int realmGet$likesCount();
    public void realmSet$likesCount(int value);
    public UploadData realmGet$uploadData();
    public void realmSet$uploadData(UploadData value);
    public int realmGet$uploadProgress();
    public void realmSet$uploadProgress(int value);
    public boolean realmGet$liked();
    public void realmSet$liked(boolean value);
    /**
     * likesCount is an int kept apart from the likes list, and these accessors do not keep the two
     * in step.
     */
    public RealmList<MediumLike> realmGet$likes();
    public void realmSet$likes(RealmList<MediumLike> value);
    public long realmGet$activityTimestamp();
    public void realmSet$activityTimestamp(long value);
    public String realmGet$state();
    public void realmSet$state(String value);
}
