/*
 * Sends topic requests to the server: it fetches a community's topics through a GraphQL query, and
 * creates, updates or deletes one topic through calls on that community's topics URL. Fetch,
 * create and update parse the response into the default Realm inside one transaction. That
 * transaction is committed on success and cancelled otherwise, and the Realm is closed either way.
 * getTopics reports to the caller's ResultCallback. Create, delete and update report only by
 * posting an event on the default EventBus, which carries an ApiException when there is an error
 * message. Validation errors thrown before a request is sent are caught and reported the same way
 * as request failures.
 */
package io.quarafen.quarafen.io.api.requests;

import android.content.Context;
import android.util.Log;

import io.quarafen.quarafen.events.TopicHasBeenCreated;
import io.quarafen.quarafen.events.TopicHasBeenDeleted;
import io.quarafen.quarafen.events.TopicHasBeenUpdated;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopicRequest {

    // GET REQUESTS
    // Get all Topics of a community
    public static void getTopics(final String communityId, final Context context,
                                 final ResultCallback callback) {
        Log.i("Quarafen - API", ">>> Retrieving community topics...");
        // Any exception while building the query goes straight to the callback in the catch below,
        // and no request is sent.
        try {
            JSONObject variables = new JSONObject();
            JSONArray ids = new JSONArray();
            ids.put(communityId);
            // The ids variable is a one-element list, so the query names a single community; for
            // example, communityId "c1" gives {"ids":["c1"]}.
            variables.put("ids", ids);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("query", "query Communities(" +
                    "     $ids: [UUID!]" +
                    "   ) {" +
                    "     communities(ids: $ids) {" +
                    "       id" +
                    "       topics {" +
                    "            id" +
                    "            name" +
                    "            community_id" +
                    "            destroyed_at" +
                    "       }" +
                    "     }" +
                    "   }");
            jsonObject.put("variables", variables);
            RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, jsonObject.toString());
            HttpUtils.post(Api.GRAPH_QL2_URL, body, context, (response, e) -> {
                // The body is parsed only when the transport gave no error; otherwise e is passed
                // on unchanged.
                if (e == null) {
                    try {
                        JSONObject jObj = new JSONObject(response.body().string());
                        // A body without "data" is not treated as an error: nothing is stored and
                        // e stays null.
                        if (jObj.has("data")) {
                            JSONObject obj = jObj.getJSONObject("data");
                            JSONArray communities = obj.getJSONArray("communities");
                            // Only the first community is parsed, which matches the single id that
                            // was sent.
                            if (communities != null && communities.length() > 0) {
                                Realm realm = Realm.getDefaultInstance();
                                // If parseCommunity or the commit throws, the finally block
                                // cancels the open transaction so partial writes are dropped. It
                                // also closes the Realm opened above in every case.
                                realm.beginTransaction();
                                try {
                                    JSONParser.parseCommunity(communities.getJSONObject(0), context, realm);
                                    realm.commitTransaction();
                                } finally {
                                    if (realm.isInTransaction()) {
                                        realm.cancelTransaction();
                                    }
                                    realm.close();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Replacing e lets the parse or Realm failure reach the callback below
                        // instead of being lost.
                        e = ex;
                    }
                }
                // The result argument is always null. Callers learn success only from e being null
                // and then read the topics from Realm.
                callback.done(null, e);
            });
        } catch (Exception e) {
            callback.done(null, e);
        }
    }

    // POST REQUESTS
    public static void create(String communityId, String name, String description, Context context) {
        Log.i("Quarafen - API", ">>> Creating new topic...");

        try {
            // Each failed check throws into the outer catch, which posts TopicHasBeenCreated with
            // the message, so no request is made.
            if (!AuthUtils.get(context).isAuthenticated())
                throw new IllegalStateException("User has to be authenticated for this request!");

            if (!TextUtils.safeNullCheck(communityId) || !TextUtils.safeNullCheck(name))
                throw new IllegalStateException("Community ID and topic name can't be null!");

            // For example, communityId "42" gives COMMUNITIES_URL + "/42/topics".
            String url = Api.COMMUNITIES_URL + "/" + communityId + "/topics";
            JSONObject js = new JSONObject();
            JSONObject jTopic = new JSONObject();
            jTopic.put("name", name);
            // A null description is sent as "", so the key is always present in the body.
            jTopic.put("description", description != null ? description : "");
            js.put("topic", jTopic);
            RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, js.toString());
            HttpUtils.post(url, body, context, (response, e) -> {
                // A parse or Realm failure here is printed and then carried by the event below in
                // place of the transport error.
                if (response != null) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    try {
                        // The created topic is read from the "topic" key. A missing key throws,
                        // and that error is recorded as e while the finally block cancels the
                        // transaction.
                        JSONObject jTopic1 = (new JSONObject(response.body().string())).getJSONObject("topic");
                        JSONParser.parseCommunityTopic(jTopic1, communityId, null,realm);
                        realm.commitTransaction();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        e = ex;
                    } finally {
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        realm.close();
                    }
                }
                // A null e leads to an event with no ApiException, which subscribers read as
                // success.
                notificationCreate(e != null ? e.getMessage() : null);
            });
        } catch (Exception e) {
            notificationCreate(e.getMessage());
        }
    }

    public static void delete(final String communityId, final String topicId, final Context context) {
        try {
            Log.i("Quarafen - API", ">>> Deleting topic...");
            if (!AuthUtils.get(context).isAuthenticated())
                throw new IllegalStateException("User has to be authenticated for this request!");

            if (!TextUtils.safeNullCheck(communityId) || !TextUtils.safeNullCheck(topicId))
                throw new IllegalStateException("Topic ID and Community ID can't be null!");

            String url = Api.COMMUNITIES_URL + "/" + communityId + "/topics/" + topicId;
            // The response body is neither read nor stored; only the transport error message, if
            // any, is forwarded along with the topic id.
            HttpUtils.delete(url, context, (response, e) -> {
                notificationDelete(topicId, (e != null ? e.getMessage() : null));
            });
        } catch (Exception e) {
            notificationDelete(topicId, e.getMessage());
        }
    }

    public static void update(String communityId, String topicId, String name, String description, Context context) {
        Log.i("Quarafen - API", ">>> Updating topic...");

        try {
            if (!AuthUtils.get(context).isAuthenticated())
                throw new IllegalStateException("User has to be authenticated for this request!");

            // Unlike delete, update also requires the name to pass safeNullCheck.
            if (!TextUtils.safeNullCheck(communityId) || !TextUtils.safeNullCheck(topicId) || !TextUtils.safeNullCheck(name))
                throw new IllegalStateException("Community ID, topic ID and topic name can't be null!");

            String url = Api.COMMUNITIES_URL + "/" + communityId + "/topics/" + topicId;
            JSONObject js = new JSONObject();
            JSONObject jTopic = new JSONObject();
            jTopic.put("name", name);
            jTopic.put("description", description != null ? description : "");
            js.put("topic", jTopic);
            RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, js.toString());
            // This uses PATCH on the same topic URL that delete uses, and handles the returned
            // topic the same way create does.
            HttpUtils.patch(url, body, context, (response, e) -> {
                if (response != null) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    try {
                        JSONObject jTopic1 = (new JSONObject(response.body().string())).getJSONObject("topic");
                        JSONParser.parseCommunityTopic(jTopic1, communityId, null, realm);
                        realm.commitTransaction();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        e = ex;
                    } finally {
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        realm.close();
                    }
                }
                notificationUpdate(topicId, e != null ? e.getMessage() : null);
            });
        } catch (Exception e) {
            notificationUpdate(topicId, e.getMessage());
        }
    }

    // Notification events
    private static void notificationCreate(String msg) {
        // e stays null unless msg passes safeNullCheck, so a null message posts an event with no
        // error.
        ApiException e = null;
        if (TextUtils.safeNullCheck(msg))
            e = new ApiException(msg);
        EventBus.getDefault().post(new TopicHasBeenCreated(e));
    }

    private static void notificationDelete(String topicId, String msg) {
        ApiException e = null;
        if (TextUtils.safeNullCheck(msg))
            e = new ApiException(msg);
        // The topic id goes into the event so subscribers can tell which deletion finished,
        // whatever the outcome.
        EventBus.getDefault().post(new TopicHasBeenDeleted(topicId, e));
    }

    private static void notificationUpdate(String topicId, String msg) {
        ApiException e = null;
        if (TextUtils.safeNullCheck(msg))
            e = new ApiException(msg);
        // The topic id is included for the same reason as in the delete event.
        EventBus.getDefault().post(new TopicHasBeenUpdated(topicId, e));
    }

}
