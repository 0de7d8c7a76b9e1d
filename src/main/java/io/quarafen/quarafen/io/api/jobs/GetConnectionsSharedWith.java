/*
 * Pages through the first-degree connections shared with a given user, stores each one in Realm
 * through JSONParser.parseConnection, and reports the outcome with
 * FetchedConnectionsSharedWithUser on the default EventBus. Each page's Link header supplies the
 * next URL, and the loop ends when no next link is found. A connection that fails with a
 * JSONException is logged and skipped, unless every connection on its page fails. Success and
 * cancel post an event only while jobIdActivityMap holds this job.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedConnectionsSharedWithUser;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConnectionsSharedWith extends BaseApiJob {

    private String sharedWithId;

    public GetConnectionsSharedWith(String sharedWithId) {
        super(new Params(Priority.MID)
            .requireNetwork()
            .overrideDeadlineToCancelInMs(7000L)
            .groupBy("fetch-connections-shared"));
        this.sharedWithId = sharedWithId;
    }

    @Override public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving connections shared with user: " + sharedWithId);

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        // First page only; later pages come from the Link header instead of being built here.
        String url = Api.USERS_URL + "/" + sharedWithId + "/profile/connections/first_degree";

        Realm realm = Realm.getDefaultInstance();
        try {
            // Continues while the URL taken from the last response passes safeNullCheck.
            while (TextUtils.safeNullCheck(url)) {
                Response response = Api.get(url, getApplicationContext());
                try {
                    if (!response.isSuccessful()) {
                        throw new ApiException(response);
                    }

                    JSONObject responseBody = new JSONObject(response.body().string());

                    // Taken from this response's headers; without a next link the loop stops after
                    // this page.
                    url = TextUtils.extractNextFromLinkHeader(response.header("Link"));

                    JSONArray connections = responseBody.getJSONArray("connections");

                    int connectionParseFails = 0;
                    JSONObject connection;
                    for (int i = 0; i < connections.length(); i++) {
                        connection = connections.getJSONObject(i);
                        // Each connection gets its own transaction. The inner catch rolls back on
                        // any exception and rethrows it, and the outer catch absorbs only
                        // JSONException, so any other error ends the job.
                        try {
                            try {
                                realm.beginTransaction();
                                JSONParser.parseConnection(connection, sharedWithId, realm);
                            } catch (Exception e) {
                                realm.cancelTransaction();
                                throw e;
                            }
                            realm.commitTransaction();
                        } catch (JSONException e) {
                            Log.e("Quarafen - Parser", "Error parsing shared connection. " + e.getMessage() + " - Connection: " + connection.toString());
                            // Failures are counted per page. With 3 connections on a page, 2
                            // failures are logged and skipped, but a third makes the count equal
                            // the length and the JSONException ends the job.
                            if (++connectionParseFails == connections.length()) {
                                Log.e("Quarafen - Parser", "Not a single shared connection could be parsed. Throwing exception...");
                                throw e;
                            }
                        }
                    }
                } finally {
                    response.close();
                }
            }
            // Only a tracked job posts the success event, which carries the user id and no
            // exception.
            if (this.jobIdActivityMap.containsKey(getId())) {
                removeReqIncMapByJobId(getId());

                EventBus bus = EventBus.getDefault();
                bus.post(new FetchedConnectionsSharedWithUser(sharedWithId, null));
            }
        } finally {
            // One Realm instance spans all pages and is closed even when a page fails.
            realm.close();
        }
    }

    @Override public void onAdded() {}

    /**
     * The failure event carries a null id and the exception, the reverse of the success event.
     */
    @Override protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException exception = buildException(cancelReason, throwable);
        if (exception != null && this.jobIdActivityMap.containsKey(getId())) {
            removeReqIncMapByJobId(getId());

            EventBus bus = EventBus.getDefault();
            bus.post(new FetchedConnectionsSharedWithUser(null, exception));
        }
    }
}
