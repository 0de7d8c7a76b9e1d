/*
 * Sends a request to start claiming a contact method for the signed-in user and can report the
 * outcome. onRun checks authentication and the contact method, builds a contact_method object with
 * the type plus the hash and email address when present, and posts it to the user's initiate_claim
 * endpoint. EmailClaimInitiated carries a null error on success, posted only when notifyWhenDone
 * is set, and the exception from onCancel regardless of that flag.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.content.Context;
import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.EmailClaimInitiated;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class InitiateClaimContactMethod extends BaseApiJob {

    private ContactMethod contactMethod;
    /**
     * When false, a successful call posts no event; errors from onCancel are still posted.
     */
    private boolean notifyWhenDone;

    public InitiateClaimContactMethod(ContactMethod contactMethod, boolean notifyWhenDone) {
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("initiate-claim-email"));
        this.contactMethod = contactMethod;
        this.notifyWhenDone = notifyWhenDone;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Initiating claim email...");

        // Check user has tokens
        Context context = getApplicationContext();
        if (!AuthUtils.get(context)
                .isAuthenticated())
            throw new IllegalStateException("User has to be authenticated for this request!");

        // Check contact method is non null
        if (contactMethod == null)
            throw new IllegalStateException("Contact method can't be null!");

        // Make API call
        RequestBody body;
        JSONObject json = new JSONObject();
        JSONObject contactMethodJson = new JSONObject();
        contactMethodJson.put("type", contactMethod.getType());
        // The hash is included only when it passes the check, so a method known only by its value
        // goes out without one.
        if (TextUtils.safeNullCheck(contactMethod.getHash()))
            contactMethodJson.put("hash", contactMethod.getHash());
        // The raw value is sent as email_address only for the "EmailContactMethod" type; other
        // types send just the type and, when present, the hash.
        if ("EmailContactMethod".equals(contactMethod.getType()) && TextUtils.safeNullCheck(contactMethod.getValue()))
            contactMethodJson.put("email_address", contactMethod.getValue());
        json.put("contact_method", contactMethodJson);
        body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

        String url = Api.USER_URL + "/contact_methods/initiate_claim";
        Response response = Api.post(url, body, true, context);
        try {
            if (response.isSuccessful()) {
                if (notifyWhenDone) {
                    EventBus.getDefault()
                            .post(new EmailClaimInitiated(null));
                }
            } else {
                throw new ApiException(response);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if (e != null) {
            EventBus.getDefault()
                    .post(new EmailClaimInitiated(e));
        }
    }
}
