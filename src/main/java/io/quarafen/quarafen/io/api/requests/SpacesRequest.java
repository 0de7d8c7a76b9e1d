/*
 * Loads community data with GraphQL POSTs and hands the parsed JSON to JSONParser. getAll loads
 * the current user's communities, and getMember writes one community's members into Realm inside a
 * transaction. Both call done with a null result, so the callback reports only completion and any
 * exception.
 */
package io.quarafen.quarafen.io.api.requests;

import android.content.Context;
import android.util.Log;

import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpacesRequest {
    public static void getAll(Context context, final ResultCallback callback) {
        Log.i("Quarafen\u00A0-\u00A0API", ">>> Retrieving communitys by user");
        try {
            // SAPCE_ALL_QUERY declares no variables, so an empty object is sent.
            JSONObject jsonVarBody = new JSONObject();

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("query", QueryConstant.SAPCE_ALL_QUERY);
            jsonBody.put("variables", jsonVarBody);
            RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, jsonBody.toString());
            HttpUtils.post(Api.GRAPH_QL2_URL, requestBody, context, (Response response, Exception exception) -> {
                if (exception == null) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        JSONObject data = null;
                        if (json.has("data")) {
                            data = json.getJSONObject("data");
                        }
                        // A missing data, me or communities value is not an error: nothing is
                        // parsed and done still reports success.
                        if (data != null && !data.isNull("me")) {
                            JSONObject me = data.getJSONObject("me");
                            if (me != null && !me.isNull("communities")) {
                                JSONArray communityJsonArray = me.getJSONArray("communities");
                                JSONParser.parseCommunitiesByUser(communityJsonArray, context);
                            }
                        }
                    } catch (Exception e) {
                        // Replacing the callback's exception lets parse failures reach done the
                        // same way as network and HTTP failures.
                        exception = e;
                        exception.printStackTrace();
                    }
                }
                // Runs on the OkHttp callback thread, not on the caller's thread.
                callback.done(null, exception);
            });
        } catch (Exception e) {
            // Reached when building the body fails; done then runs synchronously on the caller's
            // thread.
            callback.done(null, e);
        }
    }

    public static void getMember(final String spaceId, Context context, final ResultCallback callback) {
        Log.i("Quarafen\u00A0-\u00A0API", ">>> Retrieving community member...");
        try {
            JSONObject jsonVarBody = new JSONObject();
            JSONArray ids = new JSONArray();
            // The query takes a list, so the single spaceId is wrapped in a one-element array.
            ids.put(spaceId);
            jsonVarBody.put("ids", ids);

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("query", QueryConstant.MEMBER_QUERY);
            jsonBody.put("variables", jsonVarBody);
            RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, jsonBody.toString());
            HttpUtils.post(Api.GRAPH_QL2_URL, requestBody, context, (Response response, Exception exception) -> {
                if (exception == null) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.has("data")) {
                            // getJSONArray throws when data has no communities array, and the
                            // catch below reports that as a failure.
                            JSONArray communitiesJsonArray = json.getJSONObject("data").getJSONArray("communities");
                            if (communitiesJsonArray != null && communitiesJsonArray.length() > 0) {
                                // The Realm instance is opened on this callback thread and closed
                                // in finally on the same thread, because Realm instances are bound
                                // to the thread that opened them.
                                Realm realm = Realm.getDefaultInstance();
                                try {
                                    realm.beginTransaction();
                                    // Only the first community is parsed, matching the single id
                                    // sent; an empty array writes nothing and still reports
                                    // success.
                                    JSONParser.parseCommunity(communitiesJsonArray.getJSONObject(0), context, realm);
                                    realm.commitTransaction();
                                } finally {
                                    // Still being in a transaction means parseCommunity threw
                                    // before the commit, so its partial writes are rolled back
                                    // before closing; the exception then goes on to the outer
                                    // catch.
                                    if (realm.isInTransaction()) {
                                        realm.cancelTransaction();
                                    }
                                    realm.close();
                                }
                            }
                        }
                    } catch (Exception e) {
                        exception = e;
                        exception.printStackTrace();
                    }
                }
                callback.done(null, exception);
            });
        } catch (Exception e) {
            callback.done(null, e);
        }
    }

    public static void fetch(String spaceId, Context context, final ResultCallback callback) {
    }
}
