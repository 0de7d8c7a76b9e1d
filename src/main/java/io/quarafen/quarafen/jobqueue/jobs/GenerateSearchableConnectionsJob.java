/*
 * Downloads the user's connections from the server page by page and mirrors them into
 * connection-type searchable entries, then posts a completion event. Each page's Link header
 * supplies the next URL, and the loop stops when that URL is empty or missing. Each page is
 * written in its own transaction, so pages committed earlier stay even if a later page fails. The
 * event is posted after a normal run or a signed-out skip. After a failure, onCancel posts it
 * instead, so listeners hear back in every case.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.events.SearchableConnectionsHaveBeenGenerated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Connection;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Populate the searchable entities from the connections fetched from the server
 */
public class GenerateSearchableConnectionsJob extends Job {
    public static final String TAG = "GenerateSearchableConnectionsJob";

    public GenerateSearchableConnectionsJob() {
        super(new Params(Priority.MID));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        if (AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            Realm realm = Realm.getDefaultInstance();
            // Paging always starts at page 1, and later URLs come only from the server's Link
            // header.
            String endpoint = Api.CONNECTIONS_URL + "?page=1";

            try {
                while (TextUtils.safeNullCheck(endpoint)) {
                    // Fetch the connections from server (Paginated)
                    Response response = Api.get(endpoint, getApplicationContext());

                    // Check for errors
                    if (!response.isSuccessful()) {
                        // The body is closed before throwing. The status code travels in the
                        // ApiException, and the job is then cancelled.
                        Log.e(TAG, "Error when fetching connections: " + response);
                        response.body().close();
                        throw new ApiException(response.code());
                    }

                    // Find the next url from Link header
                    endpoint = TextUtils.extractNextFromLinkHeader(response.header("Link"));

                    // Read response body
                    String contentJSON = response.body().string();

                    // Parse JSON
                    JSONObject data = new JSONObject(contentJSON);
                    // A missing "connections" key throws outside the per-entry catch, which aborts
                    // the whole job.
                    JSONArray connectionsJSONArray = data.getJSONArray("connections");

                    // Parse JSON and sync connections table
                    realm.beginTransaction();

                    try {
                        // Counts failed entries on this page only.
                        int parsingFailed = 0;

                        for (int i = 0; i < connectionsJSONArray.length(); i++) {
                            JSONObject connectionJSON = connectionsJSONArray.getJSONObject(i);

                            try {
                                // Load the connection's id and its local counterpart
                                String serverConnectionId = connectionJSON.getString("id");
                                // A null result means the entry yields no connection, which the
                                // branch below handles.
                                Connection serverConnection = JSONParser.parseConnection(connectionJSON, AuthUtils.get(getApplicationContext()).getAuthUserId(), realm);
                                // Looks up only existing connection entries, by the server id.
                                SearchableEntity localSearchableConnection = SearchableEntity.findConnectionById(serverConnectionId, realm);

                                // If no connection could be parsed, remove the local entity
                                // and move to the next iteration
                                if (serverConnection == null) {
                                    if (localSearchableConnection != null) {
                                        // Removes the stale local entry, so a connection the
                                        // server no longer resolves disappears from search.
                                        localSearchableConnection.deleteFromRealm();
                                    }

                                    continue;
                                }

                                // Type 2 is a connection
                                if (localSearchableConnection == null) {
                                    // The server id becomes the primary key. The type is set only
                                    // when the entry is created.
                                    localSearchableConnection = realm.createObject(SearchableEntity.class, serverConnectionId);
                                    localSearchableConnection.setType(SearchableEntity.CONNECTIONS);
                                }

                                // Update the data
                                localSearchableConnection.setFirstname(serverConnection.getFirstname());
                                localSearchableConnection.setLastname(serverConnection.getLastname());
                                localSearchableConnection.setName(serverConnection.getFullname());
                                localSearchableConnection.setPhotoUrl(serverConnection.getAvatarSmallUrl());
                                localSearchableConnection.setMessageable(serverConnection.isMessageable());
                                localSearchableConnection.setAppUser(serverConnection.isAppUser());
                                localSearchableConnection.setContactMethod(serverConnection.getPrimaryContactMethod());
                                localSearchableConnection.setFormattedSubtitle(serverConnection.getSharedEventsOverview());

                            } catch (JSONException e) {
                                Log.e("Quarafen - Parser", "Error parsing connection. " + e.getMessage() + " - Connection: " + connectionJSON.toString());
                                // One bad entry is logged and skipped so that the rest of the page
                                // still syncs.
                                parsingFailed += 1;

                                // The throw happens only when every entry on the page has failed.
                                // On a page of 5, the fifth failure throws, while 4 failures are
                                // skipped.
                                if (parsingFailed == connectionsJSONArray.length()) {
                                    Log.e("Quarafen - Parser", "Not a single connection could be parsed. Throwing exception...");
                                    throw e;
                                }
                            }
                        }
                    } finally {
                        // Commits the page's changes even when an exception is propagating, so
                        // entries deleted earlier on that page stay deleted.
                        realm.commitTransaction();
                    }
                }
            } finally {
                // Closes the Realm after the last page or after an error.
                realm.close();
            }
        }

        // Posted on success or when signed out; onCancel posts it after an exception.
        EventBus.getDefault().post(new SearchableConnectionsHaveBeenGenerated());
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // After a failure, this is the only place the completion event is posted.
        EventBus.getDefault().post(new SearchableConnectionsHaveBeenGenerated());
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Any throwable cancels without a retry, which routes the failure through onCancel.
        return RetryConstraint.CANCEL;
    }
}
