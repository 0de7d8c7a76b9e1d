/*
 * Realm-persisted comment on a medium, linked by a mediumId string rather than an object
 * reference. It carries the author's name and avatar copied into the comment, plus a send state.
 * newInstanceForMedium builds a fresh comment ready for sending. The static finders query a
 * caller-supplied Realm and return null instead of querying when it is null or closed or the id
 * fails TextUtils.safeNullCheck.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;
import java.util.UUID;

public class MediumComment extends RealmObject {

    /**
     * Send states; newInstanceForMedium always starts a comment at STATE_SENDING, and this class
     * never moves it to another state itself.
     */
    public static final String STATE_SENT = "sent";
    public static final String STATE_SENDING = "sending";
    public static final String STATE_FAILED = "failed";

    private String id;
    private String mediumId;
    private String state;

    private String content;

    private String userId;
    private String userFirstname;
    private String userLastname;
    private String userAvatarUrl;
    private boolean userAppUser;

    private Date createdAt;
    private Date updatedAt;

    public MediumComment() {}

    /**
     * Gives each new comment a random UUID as its id at once. The author fields and updatedAt stay
     * unset, and the object belongs to no Realm until the caller stores it.
     */
    public static MediumComment newInstanceForMedium(String mediumId, String content) {
        MediumComment comment = new MediumComment();
        comment.setId(UUID.randomUUID().toString());
        comment.setMediumId(mediumId);
        comment.setContent(content);
        comment.setState(STATE_SENDING);
        comment.setCreatedAt(new Date());

        return comment;
    }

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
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
     * Returns the first comment with this id, or null when the guards fail or nothing matches.
     */
    public static MediumComment findById(String id, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(id)) return null;
        return realm.where(MediumComment.class).equalTo("id", id).findFirst();
    }

    /**
     * Returns the medium's comments newest first, sorted by createdAt descending. When the guards
     * fail it returns null rather than empty results, so callers must check for null.
     */
    public static RealmResults<MediumComment> findAllByMedium(String mediumId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(mediumId)) return null;
        return realm.where(MediumComment.class)
                .equalTo("mediumId", mediumId)
                .findAllSorted("createdAt", Sort.DESCENDING);
    }
}
