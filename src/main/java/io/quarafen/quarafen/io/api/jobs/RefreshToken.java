/*
 * Swaps the stored refresh token for new tokens at the auth endpoint and skips the request if a
 * refresh just happened. onRun reads the last refresh time and returns early if it is too recent.
 * Otherwise it posts a refresh_token grant form, stores the parsed tokens, records the new time
 * and posts UserTokenHasBeenRefreshed. Every throwable is retried until the retry limit. If the
 * queue then cancels the job with a throwable, the user is logged out.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.events.UserTokenHasBeenRefreshed;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.FormBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class RefreshToken extends BaseApiJob {

  /**
   * Value is in milliseconds. Example: last refresh at 10,000 and now 13,000 gives a gap of 3,000,
   * which is below 5,000, so onRun returns without a request.
   */
  private static final long TIME_BEFORE_REFRESH = 5000;

  public RefreshToken() {
    // singleInstanceBy lets only one waiting refresh job sit in the queue, so many callers whose
    // tokens expire together cause a single request.
    super(new Params(Priority.HIGH)
        .requireNetwork()
        .singleInstanceBy("refresh-token"));
  }

  @Override public void onAdded() {

  }

  @Override public void onRun() throws Throwable {
    AuthUtils authUtils = AuthUtils.get(getApplicationContext());

    long lastTokenRefreshTimestamp = authUtils.getLastTokenRefreshTimestamp();
    if (System.currentTimeMillis() - lastTokenRefreshTimestamp < TIME_BEFORE_REFRESH) {
      // Token has just been refreshed. Don't refresh again
      return;
    }

    Log.i("Quarafen - API", ">>> Refreshing token...");

    // Checked before the form is built, so a missing refresh token fails here and is not sent to
    // the server.
    if (!TextUtils.safeNullCheck(
        AuthUtils.get(getApplicationContext()).getRefreshToken())) {
      throw new IllegalStateException("Refresh token is null!");
    }

    FormBody body = new FormBody.Builder()
        .add("grant_type", "refresh_token")
        .add("refresh_token",AuthUtils.get(getApplicationContext()).getRefreshToken())
        .build();

    Response response = Api.post(Api.AUTH_URL, body, false, getApplicationContext());

    try {
      if (!response.isSuccessful()) {
        throw new ApiException(response);
      }

      // Store the access token and refresh token
      JSONParser.parseAuthResponseAndStoreTokens(getApplicationContext(), response.body().string());

      // The time is recorded only after the tokens are stored. A failed refresh therefore does not
      // trigger the 5-second skip on the next attempt.
      AuthUtils.get(getApplicationContext()).setLastTokenRefreshTimestamp(System.currentTimeMillis());

      // Events
      EventBus.getDefault().post(new UserTokenHasBeenRefreshed(null));
    } finally {
      response.close();
    }

  }

  @Override protected int getRetryLimit() {
    return 3;
  }

  /**
   * Every throwable maps to RETRY, so the job runs up to the 3 attempts set by getRetryLimit
   * before onCancel is called.
   */
  @Override protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
      int maxRunCount) {
    return RetryConstraint.RETRY;
  }

  @Override protected void onCancel(int cancelReason, Throwable throwable) {
    // Log out the user
    if (throwable != null) {
      // The user is logged out only when the cancel comes with a throwable.
      Log.e("Quarafen - API", "Failed to refresh token. Logging out...", throwable);
      AuthUtils.get(getApplicationContext()).logoutUser();
    }
  }

}
