/*
 * Persists an image upload record in Realm and hands the file to the upload service, either as a
 * signed multipart form or as a raw PUT. The two field-based constructors chain to the id-only
 * one, so every job gets the same queue parameters. onRun either reloads a stored Upload by
 * uploadId or builds and saves one from the fields. That record, not the job fields, then drives
 * compression and the request, so a job built from an id reuses the stored path, type and signing
 * data.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Upload;
import io.quarafen.quarafen.model.UploadData;
import io.quarafen.quarafen.utils.ImageUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import net.gotev.uploadservice.BinaryUploadRequest;
import net.gotev.uploadservice.MultipartUploadRequest;

public class UploadImage extends BaseApiJob {

    private String id;
    private String filePath;
    private String type;
    private String mimeType;

    /**
     * Signing data for the multipart form. A non-empty accessKeyId is what selects the multipart
     * branch in onRun; otherwise url is the PUT target.
     */
    private String url;
    private String accessKeyId;
    private String key;
    private String policy;
    private String signature;
    private String successRedirectUrl;

    /**
     * Key of a previously stored Upload. When set, onRun skips the missing-data check and looks
     * this record up first.
     */
    private String uploadId;

    /**
     * Leaves accessKeyId and the other signing fields null, so a new record built from this job
     * takes the binary PUT branch with this mimeType.
     */
    public UploadImage(String id, String filePath, String type, String mimeType, String url) {
        this((String) null);

        this.id = id;
        this.filePath = filePath;
        this.type = type;

        this.mimeType = mimeType;

        this.url = url;
    }

    /**
     * Never sets mimeType, so a record built from this job has a null mime type. Resizing is then
     * skipped, and without an access key the PUT falls back to an image/jpeg Content-Type. A null
     * uploadData leaves url null, which onRun rejects.
     */
    public UploadImage(String id, String filePath, String type, UploadData uploadData) {
        this((String) null);

        this.id = id;
        this.filePath = filePath;
        this.type = type;

        if (uploadData != null) {
            this.url = uploadData.getUrl();
            this.accessKeyId = uploadData.getAccessKeyId();
            this.key = uploadData.getKey();
            this.policy = uploadData.getPolicy();
            this.signature = uploadData.getSignature();
            this.successRedirectUrl = uploadData.getSuccessRedirectUrl();
        }
    }

    public UploadImage(String uploadId) {
        // Low priority, network required, and the job is cancelled if it has not run within 7000
        // ms.
        super(new Params(Priority.LOW).requireNetwork().overrideDeadlineToCancelInMs(1000 * 7));

        this.uploadId = uploadId;
    }

    @Override
    public void onAdded() {}

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onRun() throws Throwable {
        // Only a job without uploadId needs id, filePath and url up front; with an uploadId the
        // data is expected to be in Realm.
        if (uploadId == null && (id == null || filePath == null || url == null)) {
            throw new IllegalStateException("Can't upload image. Some data is missing...");
        }

        if (!TextUtils.safeNullCheck(type)) {
            type = "default";
        }

        Realm realm = Realm.getDefaultInstance();

        try {
            Upload upload = Upload.findById(uploadId, realm);
            // When nothing is stored under uploadId, a new Upload is assembled from the job fields
            // and written in its own transaction. The unmanaged object, not the managed copy, is
            // used for the rest of the run.
            if (upload == null) {
                upload = new Upload(
                        id,
                        filePath,
                        type,
                        mimeType,
                        new UploadData(url, accessKeyId, this.key, this.policy, signature, this.successRedirectUrl)
                );

                realm.beginTransaction();
                realm.copyToRealmOrUpdate(upload);
                realm.commitTransaction();
            }

            Log.i("Quarafen - API", ">>> Uploading file: " + upload.getFilePath());

            String compressedFilePath = null;
            // Only JPEG sources are resized; the two numeric arguments go to
            // ImageUtils.resizeImage unchanged.
            if ("image/jpeg".equals(upload.getMimeType())) {
                compressedFilePath = ImageUtils.resizeImage(
                        upload.getFilePath(),
                        upload.getType(),
                        1936,
                        1,
                        getApplicationContext());
            }

            // Falls back to the original file when resizing was skipped or produced no usable
            // path.
            if (!TextUtils.safeNullCheck(compressedFilePath)) {
                compressedFilePath = upload.getFilePath();
            }

            // Multipart branch: the file is always sent as part "file", named type + ".jpg", with
            // type image/jpeg, followed by the signing form fields. upload.getId() becomes the
            // upload service's request id.
            if (TextUtils.safeNullCheck(upload.getUploadData().getAccessKeyId())) {
                MultipartUploadRequest request = new MultipartUploadRequest(
                        getApplicationContext(),
                        upload.getId(),
                        upload.getUploadData().getUrl());
                request.addFileToUpload(compressedFilePath, "file", upload.getType() + ".jpg", "image/jpeg");
                request.addParameter("AWSAccessKeyId", upload.getUploadData().getAccessKeyId());
                request.addParameter("key", upload.getUploadData().getKey());
                request.addParameter("policy", upload.getUploadData().getPolicy());
                request.addParameter("signature", upload.getUploadData().getSignature());
                request.addParameter("success_action_redirect", upload.getUploadData().getSuccessRedirectUrl());
                request.setMaxRetries(2);

                // startUpload hands the transfer to the upload service, so onRun does not wait for
                // the bytes to be sent.
                request.startUpload();
            } else {
                // Binary branch: the file body is PUT to the stored url with the stored mime type
                // as Content-Type, or image/jpeg when it is missing. It allows one more retry than
                // the multipart request.
                BinaryUploadRequest request = new BinaryUploadRequest(
                        getApplicationContext(),
                        upload.getId(),
                        upload.getUploadData().getUrl());
                request.setMethod("PUT");
                request.setFileToUpload(compressedFilePath);
                String mimeType = upload.getMimeType();
                request.addHeader("Content-Type", TextUtils.safeNullCheck(mimeType) ? mimeType : "image/jpeg");
                request.setMaxRetries(3);

                request.startUpload();
            }
        } finally {
            realm.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Cancellation only logs; no event is posted.
        Log.e("Quarafen - Upload", "Failed uploading file!", throwable);
    }

}
