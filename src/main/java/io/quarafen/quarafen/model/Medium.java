/*
 * Realm-persisted record of one photo in an event, holding its upload state, author, like and
 * comment counters, and timestamps, plus the logic that turns like data into a display sentence.
 * The static finders read from a Realm passed in by the caller. They return null instead of
 * querying when that Realm is null or closed, or when the id is rejected. formatLikeStatus
 * combines the stored likes list with a like count and liked flag, which callers may override. It
 * reads the signed-in user's id through AuthUtils to keep that user out of the list of names.
 */
package io.quarafen.quarafen.model;

import android.content.Context;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.Date;

public class Medium extends RealmObject {

    public static final long TIME_BEFORE_FULL_UPDATE = 5 * 60 * 1000; // 5 min

    public static final String TYPE_PHOTO = "photo";

    /**
     * Values meant for the state field; nothing in this class checks that state holds one of them,
     * and the _local variants are separate strings from their plain counterparts.
     */
    public static final String STATE_PROCESSED_LOCAL = "processed_local";
    public static final String STATE_NOT_UPLOADED_LOCAL = "not_uploaded_local";
    public static final String STATE_PROCESSING = "processing";
    public static final String STATE_PROCESSED = "processed";
    public static final String STATE_NOT_UPLOADED = "not_uploaded";

    public static final String EXTRA_PHOTO_ID = "extra_photo_id";
    public static final String EXTRA_IS_FLAGGED = "extra_is_flagged";
    public static final String EXTRA_IS_MY_PHOTO = "extra_is_my_photo";

    private String id;
    private String eventId;

    private String state;
    private String type;
    private String fileUrl;
    private String fileThumbnailUrl;

    private UploadData uploadData;
    private int uploadProgress;

    private User author;

    private boolean liked;
    /**
     * Per-user like records, used here only to name people in formatLikeStatus; likesCount, not
     * the size of this list, is the total that drives the sentence, so the two can differ.
     */
    private RealmList<MediumLike> likes;
    private int likesCount;
    private int commentsCount;

    private Date createdAt;
    private Date updatedAt;
    private Date fullyFetchedAt;

    private Date flaggedAt;
    private String feedItemId;

    private long activityTimestamp;

    /**
     * Every new Medium starts as TYPE_PHOTO, the only type constant defined here; setType can
     * change it afterwards.
     */
    public Medium() {
        setType(TYPE_PHOTO);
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

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileThumbnailUrl() {
        return fileThumbnailUrl;
    }

    public void setFileThumbnailUrl(String fileThumbnailUrl) {
        this.fileThumbnailUrl = fileThumbnailUrl;
    }

    public UploadData getUploadData() {
        return uploadData;
    }

    public void setUploadData(UploadData uploadData) {
        this.uploadData = uploadData;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public RealmList<MediumLike> getLikes() {
        return likes;
    }

    public void setLikes(RealmList<MediumLike> likes) {
        this.likes = likes;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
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

    public Date getFullyFetchedAt() {
        return fullyFetchedAt;
    }

    public void setFullyFetchedAt(Date fullyFetchedAt) {
        this.fullyFetchedAt = fullyFetchedAt;
    }

    public Date getFlaggedAt() {
        return flaggedAt;
    }

    public void setFlaggedAt(Date flaggedAt) {
        this.flaggedAt = flaggedAt;
    }

    public String getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(String feedItemId) {
        this.feedItemId = feedItemId;
    }

    public long getActivityTimestamp() {
        return activityTimestamp;
    }

    public void setActivityTimestamp(long activityTimestamp) {
        this.activityTimestamp = activityTimestamp;
    }

    /**
     * True only when a user is signed in, an author is set, and their ids are equal; a missing
     * author or signed-out state gives false.
     */
    public boolean isMyPhoto(Context context) {
        String userId = AuthUtils.get(context).getAuthUserId();
        return userId != null && getAuthor() != null && userId.equals(getAuthor().getId());
    }

    public String formatLikeStatus(Context context) {
        // Uses the stored liked flag and likesCount; the overload below lets callers pass other
        // values without changing the fields.
        return formatLikeStatus(context, liked, likesCount);
    }

    /**
     * Builds the sentence as an optional "you", then other likers' first names, then a count of
     * the rest, then a like_status suffix; with a count of zero or less it returns only
     * like_status_empty. Example: likedForce false, likesCountForce 3, likes B, C, D: B is name 1
     * with no separator, C is name 2 and gets ", " since 2 is not 3, D is name 3 and gets " and ",
     * giving "B, C and D" plus like_status_1.
     */
    public String formatLikeStatus(Context context, boolean likedForce, int likesCountForce) {
        StringBuilder status = new StringBuilder();
        int displayNameCount = 0;

        if (likesCountForce > 0) {
            // If liked, first element is you

            if (likedForce) {
                status.append(context.getString(R.string.you));
                displayNameCount++;
            }

            // Names of the other people who liked
            if (likes != null) {
                String userId = AuthUtils.get(context).getAuthUserId();
                for (MediumLike like : likes) {
                    // Stops after two names only when there are more than three likes in total;
                    // with three or fewer, every liker can be named. Example: liked, count 5,
                    // likes me, B, C: "you" makes 1, me is skipped, B makes 2, then the loop stops
                    // and 3 others are counted below.
                    if (displayNameCount >= 2 && likesCountForce > 3) break;

                    // Skips the signed-in user, already shown as "you"; if no user is signed in,
                    // userId is null and every like is named.
                    if (!like.getUserId().equals(userId)) {
                        // The separator depends on the total: " and " only before the name that
                        // brings the shown count up to likesCountForce, ", " before any other name
                        // after the first.
                        if (++displayNameCount > 1) {
                            if (displayNameCount == likesCountForce) {
                                status.append(" and ");
                            }
                            else status.append(", ");
                        }

                        status.append(like.getUserFirstname());
                        // The last name is added only when there is exactly one like in total and
                        // TextUtils.safeNullCheck accepts it.
                        if (likesCountForce == 1 && TextUtils.safeNullCheck(like.getUserLastname())) {
                            status.append(" ").append(like.getUserLastname());
                        }
                    }
                }
            }

            // If not all names have been displayed
            if (displayNameCount < likesCountForce) {
                // No names were shown, for instance because likes is null or holds only the
                // signed-in user while likedForce is false, so the whole count is given as a
                // plural of people.
                if (displayNameCount == 0) {
                    status.append(context.getResources().getQuantityString(R.plurals.numberOfPeople, likesCountForce, likesCountForce));
                } else {
                    // Example: a count of 5 with two names shown gives remaining 3 for the
                    // numberOfOthers plural.
                    int remaining = likesCountForce - displayNameCount;
                    status.append(" ");
                    status.append(context.getString(R.string.and));
                    status.append(" ").append(context.getResources().getQuantityString(R.plurals.numberOfOthers, remaining, remaining));
                }
            }

            // like_status_2 is used only for a single like that is not the user's own; every other
            // case, including the user as the sole liker, takes like_status_1.
            if (likesCountForce == 1 && !likedForce) status.append(" ").append(context.getString(R.string.like_status_2));
            else status.append(" ").append(context.getString(R.string.like_status_1));
        }

        // Reached only when likesCountForce is zero or negative, since any positive count appends
        // at least the suffix.
        if (status.length() == 0) {
            status.append(context.getString(R.string.like_status_empty));
        }

        return status.toString();
    }

    public static Medium findById(String id, Realm realm) {
        // Returns null without querying when the Realm is null or closed or the id fails
        // TextUtils.safeNullCheck; otherwise the first Medium with that id, or null when none
        // matches.
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(id)) return null;
        return realm.where(Medium.class).equalTo("id", id).findFirst();
    }

    /**
     * Same guards as findById, but returns every Medium with the id as live results, which can
     * hold several rows since no field here is declared a primary key.
     */
    public static RealmResults<Medium> findAllById(String id, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(id)) return null;
        return realm.where(Medium.class)
                .equalTo("id", id)
                .findAll();
    }
}
