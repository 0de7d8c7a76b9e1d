/*
 * Realm-persisted like by one user on one medium, keyed by mediumId and userId strings, with the
 * liker's name and avatar copied in for display. Medium.formatLikeStatus reads userId, first name
 * and last name from these records. The static finders query a caller-supplied Realm and return
 * null instead of querying when the Realm is null or closed or an id fails
 * TextUtils.safeNullCheck.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

public class MediumLike extends RealmObject {

    private String id;
    private String mediumId;

    private String userId;
    private String userFirstname;
    private String userLastname;
    private String userAvatarUrl;
    private boolean userAppUser;

    private Date createdAt;
    private Date updatedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMediumId() {
        return mediumId;
    }

    public void setMediumId(String mediumId) {
        this.mediumId = mediumId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserFirstname() {
        return userFirstname;
    }

    public void setUserFirstname(String userFirstname) {
        this.userFirstname = userFirstname;
    }

    public String getUserLastname() {
        return userLastname;
    }

    public void setUserLastname(String userLastname) {
        this.userLastname = userLastname;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public void setUserAvatarUrl(String userAvatarUrl) {
        this.userAvatarUrl = userAvatarUrl;
    }

    public boolean isUserAppUser() {
        return userAppUser;
    }

    public void setUserAppUser(boolean userAppUser) {
        this.userAppUser = userAppUser;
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

    /**
     * Returns the first like with this id, or null when the guards fail or nothing matches.
     */
    public static MediumLike findById(String id, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(id)) return null;
        return realm.where(MediumLike.class).equalTo("id", id).findFirst();
    }

    /**
     * Finds the like a given user left on a given medium; both ids must pass the checks. If
     * several records match, findFirst returns only one of them.
     */
    public static MediumLike findByMediumAndUser(String mediumId, String userId, Realm realm) {
        if (realm == null
                || realm.isClosed()
                || !TextUtils.safeNullCheck(mediumId)
                || !TextUtils.safeNullCheck(userId)) return null;

        return realm.where(MediumLike.class)
                .equalTo("mediumId", mediumId)
                .equalTo("userId", userId)
                .findFirst();
    }

    /**
     * Sorted by first name, then by last name among equal first names, both ascending, so likers
     * come out in alphabetical order; null is returned when the guards fail.
     */
    public static RealmResults<MediumLike> findAllByMedium(String mediumId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(mediumId)) return null;
        return realm.where(MediumLike.class)
                .equalTo("mediumId", mediumId)
                .findAllSorted(new String[] { "userFirstname", "userLastname" }, new Sort[] { Sort.ASCENDING, Sort.ASCENDING });
    }
}
