/*
 * Trades a phone number and signup code for auth tokens by posting a password-grant form to the
 * auth URL. The response is parsed, and its tokens are stored through JSONParser.
 * SignupCodeConfirmed is then posted with a null error, or posted from onCancel with the exception
 * that buildException returns. Unlike the other jobs here, it runs without first checking that a
 * user is signed in.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.SignupCodeConfirmed;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.FormBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class ConfirmSignupCode extends BaseApiJob {
  private String phoneNumber;
  private String code;
  private String firstname;
  private String lastname;

  public ConfirmSignupCode(String phoneNumber, String code, String firstname, String lastname) {
    // HIGH priority and no cancel deadline, and jobs in the "confirm-signup-code" group run one at
    // a time.
    super(
        new Params(Priority.HIGH)
            .requireNetwork()
            .groupBy("confirm-signup-code")
    );

    this.phoneNumber = phoneNumber;
    this.code = code;
    this.firstname = firstname;
    this.lastname = lastname;
  }

  @Override
  public void onRun() throws Throwable {
    Log.i("Quarafen - API", ">>> Confirming signup code...");

    // The phone number is sent as the username and the signup code as the password.
    FormBody.Builder formBuilder = new FormBody.Builder()
        .add("grant_type", "password")
        .add("username", phoneNumber)
        .add("password", code)
        .add("first_name", firstname)
        .add("last_name", lastname);

    String referralToken = AuthUtils.get(getApplicationContext()).getReferralToken();
    // The referral token is added only when it passes safeNullCheck, so without one the form has
    // five fields.
    if (TextUtils.safeNullCheck(referralToken)) {
      formBuilder.add("referred_by_token", referralToken);
    }

    Response response = Api.post(Api.AUTH_URL, formBuilder.build(), false, getApplicationContext());
    try {
      if (!response.isSuccessful()) {
        throw new ApiException(response);
      }

      // Tokens are stored before the success event is posted, so listeners reacting to it find
      // them in place.
      JSONParser.parseAuthResponseAndStoreTokens(getApplicationContext(), response.body().string());

      EventBus.getDefault().post(new SignupCodeConfirmed(null));
    } finally {
      response.close();
    }
  }

  @Override
  protected void onCancel(int cancelReason, Throwable throwable) {
    ApiException exception = buildException(cancelReason, throwable);
    if (exception != null) {
      EventBus.getDefault().post(new SignupCodeConfirmed(exception));
    }
  }

  @Override
  public void onAdded() {

  }
}
