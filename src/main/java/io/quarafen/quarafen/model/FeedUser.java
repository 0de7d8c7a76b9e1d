/*
 * Stores, in Realm, one person attached to a FeedItem's users list: first and last name, an avatar
 * URL, whether they use the app, and an activity timestamp. The id is the primary key, so Realm
 * keeps at most one FeedUser per id.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class FeedUser extends RealmObject {
    @PrimaryKey
    private String id;
    private String firstname;
    private String lastname;
    private String avatarUrl;
    private boolean appUser;
    private long activityTimestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public boolean isAppUser() {
        return appUser;
    }

    public void setAppUser(boolean appUser) {
        this.appUser = appUser;
    }

    public long getActivityTimestamp() {
        return activityTimestamp;
    }

    public void setActivityTimestamp(long activityTimestamp) {
        this.activityTimestamp = activityTimestamp;
    }

    /**
     * Computed on each call from firstname and lastname through TextUtils.getFullname; it is not a
     * stored field, so Realm queries cannot filter on it.
     */
    public String getFullname() {
        return TextUtils.getFullname(firstname, lastname);
    }
}
