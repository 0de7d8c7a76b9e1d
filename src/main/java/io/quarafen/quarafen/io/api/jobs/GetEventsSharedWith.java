/*
 * Rebuilds the local SharedEvent table from the events shared with one user or one group, chosen
 * by isGroup. onRun deletes every stored SharedEvent, then follows the Link header through each
 * page. Each event is parsed in its own Realm transaction, so one bad event does not discard the
 * rest. After each page it posts a group or user event holding the running count of entries
 * received. A page fails the job only when none of its events parse. onCancel posts the matching
 * event type with a null id, a zero count and the error.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedEventsSharedWithGroup;
import io.quarafen.quarafen.events.FetchedEventsSharedWithUser;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.SharedEvent;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEventsSharedWith extends BaseApiJob {
    private String sharedWithId;
    private boolean isGroup = false;

    public GetEventsSharedWith(String sharedWithId, boolean isGroup) {
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("fetch-events-shared")
        );
        this.sharedWithId = sharedWithId;
        this.isGroup = isGroup;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving events shared with " + (isGroup ? "group" : "user") + ": " + sharedWithId);
        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        String requestUrl;
        if (isGroup) {
            requestUrl = Api.GROUPS_URL + "/" + sharedWithId + "/profile/events/shared";
        } else {
            requestUrl = Api.USERS_URL + "/" + sharedWithId + "/profile/events/shared";
        }

        // The wipe happens before any request, so if the first request fails the table stays
        // empty. One Realm instance serves every page and is closed in the outer finally.
        Realm realm = Realm.getDefaultInstance();
        // Wipe local data
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(SharedEvent.class);
            }
        });

        int sharedEventCount = 0;
        try {
            while (TextUtils.safeNullCheck(requestUrl)) {
                Response response = Api.get(requestUrl, getApplicationContext());
                try {
                    if (response.isSuccessful()) {
                        JSONObject responseJson = new JSONObject(response.body().string());
                        String linkHeader = response.header("Link");
                        requestUrl = TextUtils.extractNextFromLinkHeader(linkHeader);
                        JSONArray eventArray = responseJson.getJSONArray("events");
                        // This counts every entry in the array, including entries that later fail
                        // to parse, and the count accumulates across pages.
                        sharedEventCount += eventArray.length();
                        int failedEvents = 0;
                        for (int i = 0; i < eventArray.length(); i++) {
                            JSONObject eventJson = eventArray.getJSONObject(i);
                            try {
                                // The inner catch cancels the open transaction for any exception
                                // so the Realm is not left mid-write. Only a JSONException is then
                                // caught by the outer handler; other exceptions end the job.
                                try {
                                    realm.beginTransaction();
                                    JSONParser.parseSharedEvent(eventJson, realm);
                                } catch (Exception e) {
                                    realm.cancelTransaction();
                                    throw e;
                                }
                                realm.commitTransaction();
                            } catch (JSONException e) {
                                Log.e("Quarafen - Parser", "Error parsing shared event. " + e.getMessage() + " - Event: " + eventJson.toString());
                                failedEvents++;
                                // failedEvents restarts at zero on each page. With 3 events on a
                                // page, the job fails only at the third failure, while 2 failures
                                // out of 3 are logged and skipped.
                                if (failedEvents == eventArray.length()) {
                                    Log.e("Quarafen - Parser", "Not a single shared event could be parsed. Throwing exception...");
                                    throw e;
                                }
                            }
                        }
                    } else {
                        throw new ApiException(response);
                    }
                } finally {
                    response.close();
                }
                // This is posted after every page with the cumulative count, so listeners receive
                // growing totals during one run.
                if (isGroup) {
                    EventBus.getDefault().post(new FetchedEventsSharedWithGroup(sharedWithId, sharedEventCount, null));
                } else {
                    EventBus.getDefault().post(new FetchedEventsSharedWithUser(sharedWithId, sharedEventCount, null));
                }
            }
        } finally {
            realm.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if (e != null) {
            if (isGroup) {
                EventBus.getDefault().post(new FetchedEventsSharedWithGroup(null, 0, e));
            } else {
                EventBus.getDefault().post(new FetchedEventsSharedWithUser(null, 0, e));
            }
        }
    }
}
