package io.quarafen.quarafen.model;

import io.realm.RealmObject;

/**
 * Where and how to upload a file: the url and, for an S3-style signed form post, the fields to
 * send with it. Without an access key id the file is sent as the body of a PUT to the url.
 */
public class UploadData extends RealmObject {
    private String url;
    private String accessKeyId;
    private String key;
    private String policy;
    private String signature;
    private String successRedirectUrl;

    public UploadData() {
    }

    public UploadData(String url, String accessKeyId, String key, String policy, String signature,
                      String successRedirectUrl) {
        this.url = url;
        this.accessKeyId = accessKeyId;
        this.key = key;
        this.policy = policy;
        this.signature = signature;
        this.successRedirectUrl = successRedirectUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSuccessRedirectUrl() {
        return successRedirectUrl;
    }

    public void setSuccessRedirectUrl(String successRedirectUrl) {
        this.successRedirectUrl = successRedirectUrl;
    }
}
