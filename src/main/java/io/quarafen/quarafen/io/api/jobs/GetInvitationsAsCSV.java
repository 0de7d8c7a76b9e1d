/*
 * Downloads an event's invitation list as CSV text and posts it unparsed in
 * FetchedInvitationsAsCsv. Signed-out users run it in guest mode, and failures reach listeners
 * through onCancel.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedInvitationsAsCsv;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class GetInvitationsAsCSV extends BaseApiJob {

    private String eventId;

    public GetInvitationsAsCSV(String eventId) {
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("fetch-invitations-as-csv"));
        this.eventId = eventId;
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving invitations as CSV...");

        // Being signed out does not stop the job; the flag is only passed on to the request.
        boolean isGuest = !AuthUtils.get(getApplicationContext()).isAuthenticated();

        if(!TextUtils.safeNullCheck(eventId)) {
            throw new IllegalStateException("Event ID can't be null!");
        }

        Response response = Api.get(Api.EVENTS_URL + "/" + eventId + "/invitations.csv", true, isGuest, null, "csv", getApplicationContext());

        try {
            if(response.isSuccessful()) {
                // The body is kept as a raw string with no JSON parsing, so listeners receive the
                // CSV exactly as sent.
                String csv = response.body().string();

                EventBus.getDefault().post(new FetchedInvitationsAsCsv(eventId, csv, null));
            } else {
                throw new ApiException(response);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

        ApiException ex = buildException(reason, throwable);

        if(ex != null) {
            // A failure posts a null CSV with the exception.
            EventBus.getDefault().post(new FetchedInvitationsAsCsv(eventId, null, ex));
        }
    }
}
