/*
 * Sends a raw block of email text to the parse endpoint and reports the outcome on the EventBus as
 * an EmailsValidated event. The event carries the failed addresses on success, or an ApiException
 * when the job is cancelled. The job is queued with medium priority, network required and a 7000
 * ms deadline, and it is grouped so these validations run one at a time.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.EmailsValidated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ValidateBulkEmails extends BaseApiJob {

    private String emails;

    public ValidateBulkEmails(String emails) {
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(1000 * 7).groupBy("validate-bulk-emails"));

        this.emails = emails;
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Validating bulk emails...");

        // The token flag is true only when the user is not signed in, so validation also works
        // before login.
        boolean useClientToken = !AuthUtils.get(getApplicationContext()).isAuthenticated();

        JSONObject bodyObject = new JSONObject();
        bodyObject.put("raw_email_string", emails);

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, bodyObject.toString());

        Response response = Api.post(Api.PARSE_EMAIL_URL, body, true, useClientToken, getApplicationContext());
        try {
            if (response.isSuccessful()) {
                JSONObject data = new JSONObject(response.body().string());
                // JSONParser reduces the response to one string of the addresses that failed,
                // which is posted with no error.
                String failedEmails = JSONParser.parseValidatedEmails(data);
                EventBus.getDefault().post(new EmailsValidated(failedEmails, null));
            } else {
                throw new ApiException(response);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // buildException may return null, in which case nothing is posted and listeners get no
        // result.
        ApiException apiException = buildException(cancelReason, throwable);
        if (apiException != null) {
            EventBus.getDefault().post(new EmailsValidated(null, apiException));
        }
    }

}
