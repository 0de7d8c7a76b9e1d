/*
 * Uploads an image in two steps. First it registers the upload with the API and stores the
 * returned id and upload URL as an Upload2 in Realm. Then it PUTs the file bytes to that URL
 * through the upload service. A job whose uploadId matches a stored record skips registration and
 * sends the stored file. Jobs share the "upload-image" group, which the job queue runs one at a
 * time.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Upload2;
import io.quarafen.quarafen.utils.ImageUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import net.gotev.uploadservice.BinaryUploadRequest;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UploadImage2 extends BaseApiJob {

    /**
     * When true, the image is resized before registration, and the resized path is what gets
     * stored and uploaded.
     */
    private boolean resize = false;
    private String externalId;
    private String filePath;
    private String type;
    private String mimeType;
    /**
     * Server id of an earlier registration; only the single-argument constructor sets it.
     */
    private String uploadId;

    public UploadImage2(String externalId, String filePath, String type, String mimeType, boolean resize) {
        this((String) null);

        this.externalId = externalId;
        this.filePath = filePath;
        this.type = type;
        this.mimeType = mimeType;
        this.resize = resize;
    }

    public UploadImage2(String uploadId) {
        super(new Params(Priority.LOW).requireNetwork().overrideDeadlineToCancelInMs(1000 * 7).groupBy("upload-image"));

        this.uploadId = uploadId;
    }

    @Override
    public void onAdded() {}

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onRun() throws Throwable {
        // Logs the field, so a job created from an uploadId logs null here.
        Log.i("Quarafen - Upload2", ">>> Uploading image: " + filePath);

        Realm realm = Realm.getDefaultInstance();

        try {
            Upload2 upload = Upload2.findById(uploadId, realm);
            // Without a stored record, externalId and filePath are required; type and mimeType get
            // defaults below.
            if (upload == null && (externalId == null || filePath == null)) {
                throw new IllegalStateException("Can't upload image. Some data is missing...");
            }

            if (null == upload) {
                if (!TextUtils.safeNullCheck(type)) {
                    type = "default";
                }

                if (!TextUtils.safeNullCheck(mimeType)) {
                    mimeType = "image/jpeg";
                }

                // A resize that yields no usable path leaves filePath pointing at the original
                // file.
                if (resize) {
                    String compressedFilePath = ImageUtils.resizeImage(
                            filePath,
                            type,
                            1936,
                            1,
                            getApplicationContext());
                    if (TextUtils.safeNullCheck(compressedFilePath)) {
                        filePath = compressedFilePath;
                    }
                }

                // The request body is {"image_upload":{"mime_type":mimeType}}, for example
                // {"image_upload":{"mime_type":"image/jpeg"}} when no mime type was given.
                JSONObject bodyObject = new JSONObject();
                JSONObject uploadImageObject = new JSONObject();

                uploadImageObject.put("mime_type", mimeType);
                bodyObject.put("image_upload", uploadImageObject);

                RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, bodyObject.toString());

                Response response = Api.post(Api.IMAGE_UPLOADS_URL, body, true, getApplicationContext());
                try {
                    if (response.isSuccessful()) {
                        JSONObject responseJson = new JSONObject(response.body().string());
                        realm.beginTransaction();
                        // The server's image_upload.id becomes the primary key of the new Upload2,
                        // and state and upload_url are copied from the same object. The job's own
                        // fields fill the rest.
                        upload = realm.createObject(Upload2.class, responseJson.getJSONObject("image_upload").getString("id"));
                        upload.setState(responseJson.getJSONObject("image_upload").getString("state"));
                        upload.setUploadUrl(responseJson.getJSONObject("image_upload").getString("upload_url"));

                        upload.setExternalId(externalId);
                        upload.setFilePath(filePath);
                        upload.setType(type);
                        upload.setMimeType(mimeType);

                        realm.commitTransaction();
                    } else {
                        // A non-successful response surfaces as ApiException; the response is
                        // closed either way.
                        throw new ApiException(response);
                    }
                } finally {
                    response.close();
                }
            }

            BinaryUploadRequest request = new BinaryUploadRequest(
                    getApplicationContext(),
                    upload.getId(),
                    upload.getUploadUrl());
            request.setMethod("PUT");
            request.setFileToUpload(upload.getFilePath());
            // Content-Type comes from the stored record, which was defaulted to image/jpeg at
            // registration if it was empty.
            request.addHeader("Content-Type", upload.getMimeType());
            request.setMaxRetries(2);

            request.startUpload();
        } finally {
            // A failure after beginTransaction, such as a missing key in the response JSON, leaves
            // a transaction open. Rolling it back here discards the half-built Upload2 before the
            // Realm closes.
            if (realm.isInTransaction()) realm.cancelTransaction();
            realm.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        Log.e("Quarafen - Upload2", "Failed uploading image!", throwable);
    }

}
