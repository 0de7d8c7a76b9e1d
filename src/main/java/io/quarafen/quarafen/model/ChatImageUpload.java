/*
 * Keeps one chat image upload as a Realm record. The three-argument constructor gives it a random
 * id and the local file details. The setters later fill in the state, the upload and callback URLs
 * and the result image URLs, and copy() carries the local details onto a record under a different
 * id. Each public accessor goes through its realmGet$/realmSet$ pair rather than the field, so a
 * managed proxy can send it to the database. findById reads a record back by its key.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.ChatImageUploadRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

/**
 * An image sent in a chat, stored in Realm while it is uploaded. It starts under a local random
 * id; the server's reply (JSONParser.parseChatImageUploadPayload) moves it to the server id with
 * copy(). commentId is the id of the chat message or post comment showing the image.
 */
public class ChatImageUpload extends RealmObject implements ChatImageUploadRealmProxyInterface {

    /**
     * Realm keeps this key unique, so findById matches at most one row. A new local upload fills
     * it with a random UUID string, and copy() never changes it.
     */
    @PrimaryKey
    private String id;
    private String commentId;
    private String filePath;
    private String mimeType;
    /**
     * Server state, e.g. "not_uploaded", "uploaded" or "processed".
     */
    private String state;
    /**
     * uploadUrl, callbackUrl and the two image URLs stay null until their setters run, because
     * neither constructor sets them.
     */
    private String uploadUrl;
    private String callbackUrl;
    private String imageThumbnailUrl;
    private String imageLargeUrl;
    /**
     * retryCount and lastTry start at 0. Only incrementRetryCount, setLastTry and their realmSet$
     * methods change them.
     */
    private int retryCount;
    private long lastTry;

    /**
     * Realm builds instances through this public no-argument constructor, which leaves every field
     * null or 0, the primary key included.
     */
    public ChatImageUpload() {
    }

    public ChatImageUpload(String commentId, String filePath, String mimeType) {
        // A random UUID gives each upload made on the device a distinct id before any server id is
        // known.
        this.id = UUID.randomUUID().toString();
        this.commentId = commentId;
        this.filePath = filePath;
        this.mimeType = mimeType;
    }

    /**
     * Takes over what was set on this device: the message id, the file and its mime type.
     */
    public void copy(ChatImageUpload localUpload) {
        // Only these three values move over. The id, state, URLs, retryCount and lastTry of this
        // record stay as they are, and localUpload itself is neither changed nor removed. On a
        // managed record these calls need an open write transaction, and a null localUpload throws
        // NullPointerException.
        realmSet$commentId(localUpload.getCommentId());
        realmSet$filePath(localUpload.getFilePath());
        realmSet$mimeType(localUpload.getMimeType());
    }

    public String getId() {
        return realmGet$id();
    }

    public String getCommentId() {
        return realmGet$commentId();
    }

    public String getFilePath() {
        return realmGet$filePath();
    }

    public void setFilePath(String filePath) {
        realmSet$filePath(filePath);
    }

    public String getMimeType() {
        return realmGet$mimeType();
    }

    public String getState() {
        return realmGet$state();
    }

    public void setState(String state) {
        realmSet$state(state);
    }

    public String getUploadUrl() {
        return realmGet$uploadUrl();
    }

    public void setUploadUrl(String uploadUrl) {
        realmSet$uploadUrl(uploadUrl);
    }

    public String getCallbackUrl() {
        return realmGet$callbackUrl();
    }

    public void setCallbackUrl(String callbackUrl) {
        realmSet$callbackUrl(callbackUrl);
    }

    public String getImageThumbnailUrl() {
        return realmGet$imageThumbnailUrl();
    }

    public void setImageThumbnailUrl(String imageThumbnailUrl) {
        realmSet$imageThumbnailUrl(imageThumbnailUrl);
    }

    public String getImageLargeUrl() {
        return realmGet$imageLargeUrl();
    }

    public void setImageLargeUrl(String imageLargeUrl) {
        realmSet$imageLargeUrl(imageLargeUrl);
    }

    public int getRetryCount() {
        return realmGet$retryCount();
    }

    /**
     * The read and the write both go through the proxy, so on a managed record the stored value is
     * bumped inside the caller's write transaction (for example, 2 becomes 3). No upper limit is
     * applied here.
     */
    public void incrementRetryCount() {
        realmSet$retryCount(realmGet$retryCount() + 1);
    }

    public void setLastTry(long lastTry) {
        realmSet$lastTry(lastTry);
    }

    /**
     * Returns null on a null or closed realm, on an id failing safeNullCheck, or when no upload
     * has this id.
     */
    public static ChatImageUpload findById(String uploadId, Realm realm) {
        // A closed Realm throws on a query, so this guard returns null first instead. findFirst()
        // already yields null when no row matches.
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(uploadId)) return null;

        // The result is a live object bound to this realm, usable only while the realm is open and
        // on the realm's thread.
        return realm.where(ChatImageUpload.class)
                .equalTo("id", uploadId)
                .findFirst();
    }

    /**
     * This reads the plain field only on an unmanaged instance. A managed proxy overrides every
     * realmGet$/realmSet$ method to read and write the database instead.
     */
    @Override
    public String realmGet$filePath() {
        return filePath;
    }

    @Override
    public String realmGet$state() {
        return state;
    }

    @Override
    public String realmGet$uploadUrl() {
        return uploadUrl;
    }

    @Override
    public String realmGet$imageLargeUrl() {
        return imageLargeUrl;
    }

    @Override
    public String realmGet$imageThumbnailUrl() {
        return imageThumbnailUrl;
    }

    @Override
    public String realmGet$mimeType() {
        return mimeType;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public long realmGet$lastTry() {
        return lastTry;
    }

    @Override
    public String realmGet$callbackUrl() {
        return callbackUrl;
    }

    @Override
    public String realmGet$commentId() {
        return commentId;
    }

    @Override
    public int realmGet$retryCount() {
        return retryCount;
    }

    @Override
    public void realmSet$filePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void realmSet$state(String state) {
        this.state = state;
    }

    @Override
    public void realmSet$uploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    @Override
    public void realmSet$imageLargeUrl(String imageLargeUrl) {
        this.imageLargeUrl = imageLargeUrl;
    }

    @Override
    public void realmSet$imageThumbnailUrl(String imageThumbnailUrl) {
        this.imageThumbnailUrl = imageThumbnailUrl;
    }

    @Override
    public void realmSet$mimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$lastTry(long lastTry) {
        this.lastTry = lastTry;
    }

    @Override
    public void realmSet$callbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    @Override
    public void realmSet$commentId(String commentId) {
        this.commentId = commentId;
    }

    @Override
    public void realmSet$retryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
