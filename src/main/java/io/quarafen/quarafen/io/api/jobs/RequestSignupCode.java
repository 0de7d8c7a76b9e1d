/*
 * Asks the auth endpoint to send a signup code to a phone number by posting a password grant that
 * has only a username. The expected reply is a 401 with the error key "otp_required", and onRun
 * counts that as success. Listeners get the outcome as a SignupCodeRequested event. onRun posts it
 * after a finished request, and onCancel posts it with the built exception when the job fails.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.SignupCodeRequested;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;

import okhttp3.FormBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class RequestSignupCode extends BaseApiJob {

  private String phoneNumber;

  public RequestSignupCode(String phoneNumber) {
    super(new Params(Priority.HIGH).requireNetwork().singleInstanceBy("request-signup-code"));
    this.phoneNumber = phoneNumber;
  }

  @Override public void onAdded() {

  }

  @Override public void onRun() throws Throwable {
    Log.i("Quarafen - API", ">>> Requesting signup code...");

    // The form has a grant type and a username but no password field.
    FormBody.Builder postFormBuilder = new FormBody.Builder()
        .add("grant_type", "password")
        .add("username", phoneNumber);
    FormBody body = postFormBuilder.build();

    Response response = Api.post(Api.AUTH_URL, body, false, getApplicationContext());

    try {
      // Null means success for SignupCodeRequested listeners. A 2xx reply leaves it null. Any
      // other failure, such as a 400 or a 401 with another key, is sent on as the error.
      ApiException exception = null;

      if (!response.isSuccessful()) {
        exception = new ApiException(response);
        // A 401 with "otp_required" means the code has been sent
        if (exception.getHttpStatusCode() == 401 && "otp_required"
            .equals(exception.getErrorKey())) {
          exception = null;
        }
      }

      EventBus.getDefault().post(new SignupCodeRequested(exception));
    } finally {
      response.close();
    }
  }

  @Override protected void onCancel(int cancelReason, Throwable throwable) {
    // onCancel posts nothing when buildException returns null.
    ApiException exception = buildException(cancelReason, throwable);

    if (exception != null) {
      EventBus.getDefault().post(new SignupCodeRequested(exception));
    }
  }

}
