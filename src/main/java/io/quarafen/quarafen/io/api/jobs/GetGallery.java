/*
 * Fetches the image uploads of several galleries in one GraphQL request and stores each gallery's
 * upload list, as a JSON string, on the PostMessagePart it belongs to. galleryIds is sent as the
 * query variable, and partIdHas maps gallery id to part id, which decides which returned galleries
 * are kept. Errors reported in the response body or by HTTP fail the job. onCancel posts the built
 * ApiException only while the job's jobIdActivityMap entry still exists. A successful run removes
 * that entry but posts no event, so the written parts are the only result.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.PostMessagePart;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetGallery extends BaseApiJob {
    /**
     * The map is keyed by gallery id. Values become part ids through toString, so any non-null
     * object works as a value.
     */
    private Map<String, Object> partIdHas;
    private JSONArray galleryIds;


    /**
     * The query takes a $ids variable instead of formatted text, so the ids travel in the
     * variables object built in onRun.
     */
    String query = "query Galleries($ids: [UUID!]) { " +
            "    galleries(ids: $ids) { " +
            "      id " +
            "      gallery_image_uploads { " +
            "        id " +
            "        image_upload { " +
            "          medium_url " +
            "        } " +
            "      } " +
            "    } " +
            "  }";

    public GetGallery(Map<String, Object> partIdHas, JSONArray galleryIds) {
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("get-galleries")
        );
        this.partIdHas = partIdHas;
        this.galleryIds = galleryIds;

    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving galleries for posts...");
        // useClientToken is passed only to the ApiException thrown on an HTTP failure.
        boolean useClientToken = !AuthUtils.get(getApplicationContext()).isAuthenticated();

        JSONObject variables = new JSONObject();
        // The request body takes the shape {"query": ..., "variables": {"ids": [...]}}.
        variables.put("ids", galleryIds);
        JSONObject postData = new JSONObject();
        postData.put("query", query);
        postData.put("variables", variables);

        RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, postData.toString());


        // This request goes to GRAPH_QL2_URL, a different endpoint from the GRAPH_QL_URL that
        // GetEventTicketCounts uses.
        Response response = Api.post(Api.GRAPH_QL2_URL, requestBody, true, false, getApplicationContext());
        try {
            if (response.isSuccessful()) {
                JSONObject responeJson = new JSONObject(response.body().string());
                ApiException error = apiResponseErrors(responeJson);
                JSONObject data = null;
                if (error == null)
                    data = responeJson.getJSONObject("data");

                // The response carried errors: fail the job so they are reported
                if (error != null) {
                    // The error is thrown before data is read, so nothing is written to Realm for
                    // a response that carries errors.
                    throw error;
                }

                if (data != null && !data.isNull("galleries")) {
                    JSONArray galleriesArrays = data.getJSONArray("galleries");
                    if (galleriesArrays != null && galleriesArrays.length() > 0) {
                        Realm realm = Realm.getDefaultInstance();
                        try {
                            for (int i = 0; i < galleriesArrays.length(); i++) {
                                JSONObject galleryObj = galleriesArrays.getJSONObject(i);
                                String galleryId = galleryObj.optString("id");
                                // Galleries missing from partIdHas, or mapped to null, are
                                // skipped. Each gallery that is kept is written in its own
                                // transaction.
                                if (partIdHas.containsKey(galleryId) && partIdHas.get(galleryId) != null) {
                                    String partId = partIdHas.get(galleryId).toString();

                                    JSONArray galleryImageUploadsArray = galleryObj.getJSONArray("gallery_image_uploads");
                                    if (galleryImageUploadsArray == null)
                                        galleryImageUploadsArray = new JSONArray();
                                    realm.beginTransaction();
                                    try {
                                        PostMessagePart part = PostMessagePart.findById(partId, realm);
                                        if (part != null) {
                                            // This stores the raw gallery_image_uploads array
                                            // text, for example
                                            // [{"id":...,"image_upload":{"medium_url":...}}].
                                            part.setGalleries(galleryImageUploadsArray.toString());
                                        }
                                    } finally {
                                        // Committing in finally ends the transaction even if
                                        // PostMessagePart.findById throws, so the Realm can still
                                        // be closed in the outer finally.
                                        realm.commitTransaction();
                                    }
                                }
                            }
                        } finally {
                            realm.close();
                        }
                    }
                }
                // Ensure that job has not been cancelled yet
                if (jobIdActivityMap.containsKey(getId())) {
                    // Remove reference from map as request has finished
                    removeReqIncMapByJobId(getId());
                }

            } else {
                throw new ApiException(response, useClientToken);
            }
        } finally {
            response.close();
        }

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        // The exception must also have a non-null message, so one without a message is not posted.
        if (e != null && e.getMessage() != null) {
            if (jobIdActivityMap.containsKey(getId())) {
                // Remove reference from map as request has finished
                removeReqIncMapByJobId(getId());
                // Broadcast error to interested Activity
                EventBus.getDefault().post(e);
            }
        }
    }
}
