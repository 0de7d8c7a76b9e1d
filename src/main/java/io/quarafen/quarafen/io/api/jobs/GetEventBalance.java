/*
 * Fetches the available credit of one event, writes it into the stored Event in Realm and posts it
 * as a FetchedEventBalance. Jobs share the "fetch-event-balance" group, so they run one at a time.
 * onCancel posts nothing, so listeners hear only of success.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedEventBalance;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Event;
import io.realm.Realm;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEventBalance extends BaseApiJob {
    private String eventId;

    public GetEventBalance(String eventId) {
        super(new Params(Priority.HIGH)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("fetch-event-balance")
        );
        this.eventId = eventId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving event balance...");
        try (Response response = Api.get(Api.EVENTS_URL + "/" + eventId + "/balance", getApplicationContext())) {
            if (response.isSuccessful()) {
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                int availableBalance;
                try {
                    JSONObject responseJson = new JSONObject(response.body().string());
                    JSONObject balanceJson = responseJson.getJSONObject("event_balance");
                    // getInt throws JSONException if event_balance or available_credit is missing,
                    // which cancels the transaction below and fails the job.
                    availableBalance = balanceJson.getInt("available_credit");
                    Event event = Event.findById(eventId, realm);
                    if (event != null) {
                        event.setAvailableBalance(availableBalance);
                    }
                    realm.commitTransaction();
                } catch (JSONException e) {
                    realm.cancelTransaction();
                    throw e;
                } finally {
                    // This handles exceptions other than JSONException, such as one from
                    // Event.findById, so the Realm is not closed with an open transaction; after a
                    // commit the check is false.
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.close();
                }
                // This is posted after the Realm is closed, and also when no matching Event is
                // stored locally, so listeners still receive the fetched value.
                EventBus.getDefault().post(new FetchedEventBalance(eventId, availableBalance));
            } else {
                throw new ApiException(response);
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }
}
