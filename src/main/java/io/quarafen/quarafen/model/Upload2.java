package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An image upload registered with the server by UploadImage2, stored in Realm under the server's
 * id. The file is PUT to uploadUrl; externalId is the id of what the image belongs to (e.g. the
 * community whose cover it is).
 */
public class Upload2 extends RealmObject {

    @PrimaryKey
    private String id;
    private String externalId;
    private String filePath;
    private String type;
    private String mimeType;
    private String state;
    private String uploadUrl;

    public String getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    /**
     * Returns null on a null or closed realm, on an id failing safeNullCheck, or when no upload
     * has this id.
     */
    public static Upload2 findById(String uploadId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(uploadId)) return null;

        return realm.where(Upload2.class)
                .equalTo("id", uploadId)
                .findFirst();
    }
}
