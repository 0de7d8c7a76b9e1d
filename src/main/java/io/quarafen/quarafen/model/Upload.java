package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A file being uploaded by UploadImage, stored in Realm so that a failed upload can be retried.
 * Flyer uploads use the event id as id, and custom flyer images the event id plus "-custom".
 */
public class Upload extends RealmObject {

    @PrimaryKey
    private String id;
    private String filePath;
    /**
     * What the file is for; also the base of its name in a form upload.
     */
    private String type;
    private String mimeType;
    private UploadData uploadData;
    private int retryCount;
    /**
     * When the upload was last started, in milliseconds.
     */
    private long lastTry;

    public Upload() {
    }

    /**
     * Made just before the first try, so lastTry starts at the current time.
     */
    public Upload(String id, String filePath, String type, String mimeType, UploadData uploadData) {
        this.id = id;
        this.filePath = filePath;
        this.type = type;
        this.mimeType = mimeType;
        this.uploadData = uploadData;
        this.lastTry = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getType() {
        return type;
    }

    public String getMimeType() {
        return mimeType;
    }

    public UploadData getUploadData() {
        return uploadData;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void incrementRetryCount() {
        retryCount++;
    }

    public long getLastTry() {
        return lastTry;
    }

    public void setLastTry(long lastTry) {
        this.lastTry = lastTry;
    }

    /**
     * Returns null on a null or closed realm, on an id failing safeNullCheck, or when no upload
     * has this id.
     */
    public static Upload findById(String uploadId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(uploadId)) return null;

        return realm.where(Upload.class)
                .equalTo("id", uploadId)
                .findFirst();
    }
}
