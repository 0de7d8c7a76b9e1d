/*
 * Sends a contact method and its one-time verification code to the server's claim endpoint, then
 * reports the result on the EventBus. onRun checks that the user is signed in and that both inputs
 * are present, builds a nested JSON body and posts it. It passes the response JSON to JSONParser
 * along with the signed-in user's ID, then posts EmailClaimed with a null error. Failures reach
 * listeners through onCancel, which posts EmailClaimed with the exception that buildException
 * returns.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.EmailClaimed;
import io.quarafen.quarafen.io.JSONParser;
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

public class ClaimContactMethod extends BaseApiJob {
  private ContactMethod contactMethod;
  private String verificationCode;

  public ClaimContactMethod(ContactMethod contactMethod, String verificationCode) {
    // Jobs in the "claim-email" group run one at a time, need a network, and are cancelled if they
    // have not run within 7000 ms.
    super(
        new Params(Priority.MID)
            .requireNetwork()
            .overrideDeadlineToCancelInMs(7000L)
            .groupBy("claim-email")
    );

    this.contactMethod = contactMethod;
    this.verificationCode = verificationCode;
  }

  @Override
  public void onRun() throws Throwable {
    Log.i("Quarafen - API", ">>> Claiming email...");

    boolean isUserAuthenticated = AuthUtils.get(getApplicationContext()).isAuthenticated();
    if (!isUserAuthenticated) {
      throw new IllegalStateException("User has to be authenticated for this request!");
    }

    // A null contact method, or a code that fails safeNullCheck, throws before any request is
    // built.
    if (contactMethod == null || !TextUtils.safeNullCheck(verificationCode)) {
      throw new IllegalStateException("Contact method or verification code can't be null!");
    }
    String url = Api.USER_URL + "/contact_methods" + "/claim";

    JSONObject body = new JSONObject();

    JSONObject contactMethodObject = new JSONObject();
    contactMethodObject.put("type", contactMethod.getType());
    // The hash goes in only when it passes safeNullCheck, and email_address only for
    // EmailContactMethod with a value, so an email claim sends
    // {"contact_method":{"type":"EmailContactMethod","hash":…,"email_address":…,"otp_code":…}}.
    if (TextUtils.safeNullCheck(contactMethod.getHash())) {
      contactMethodObject.put("hash", contactMethod.getHash());
    }
    if (
        "EmailContactMethod".equals(contactMethod.getType()) &&
        TextUtils.safeNullCheck(contactMethod.getValue())
    ) {
      contactMethodObject.put("email_address", contactMethod.getValue());
    }
    contactMethodObject.put("otp_code", verificationCode);
    body.put("contact_method", contactMethodObject);

    RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, body.toString());

    Response response = Api.post(url, requestBody, true, getApplicationContext());
    // The finally block closes the response even when ApiException or a JSON parse error is
    // thrown.
    try {
      if (!response.isSuccessful()) {
        throw new ApiException(response);
      }

      JSONObject json = new JSONObject(response.body().string());
      JSONParser.parseContactMethodPayload(json, AuthUtils.get(getApplicationContext()).getAuthUserId());

      // A null error in EmailClaimed signals success.
      EventBus.getDefault().post(new EmailClaimed(null));
    } finally {
      response.close();
    }
  }

  @Override
  protected void onCancel(int cancelReason, Throwable throwable) {
    ApiException exception = buildException(cancelReason, throwable);
    // Listeners get an event only when buildException returns an exception.
    if (exception != null) {
      EventBus.getDefault().post(new EmailClaimed(exception));
    }
  }

  @Override
  public void onAdded() {

  }
}
