/*
 * Registers the device's GCM push token with the user's account by posting {"android_device":
 * {"token": ...}} to the user's android_devices endpoint. onRun requires a logged-in user and a
 * token that passes TextUtils.safeNullCheck. A non-2xx reply becomes an ApiException. No event is
 * posted, and onCancel does nothing, so a failed registration simply ends the job.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SendGcmToken extends BaseApiJob {

  private String token;

  public SendGcmToken(String token) {
    // The 7-second deadline means the queue cancels a registration that cannot get a network in
    // time.
    super(new Params(Priority.MID)
        .requireNetwork()
        .overrideDeadlineToCancelInMs(7000)
        .groupBy("send-gcm-token"));
    this.token = token;
  }

  @Override public void onAdded() {

  }

  @Override public void onRun() throws Throwable {
    Log.i("Quarafen - API", ">>> Sending GCM token...");

    if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
      throw new IllegalStateException("User has to be authenticated for this request!");
    }

    if (!TextUtils.safeNullCheck(token)) {
      throw new IllegalStateException("GCM token can't be null!");
    }

    JSONObject payload = new JSONObject();
    JSONObject androidDevice = new JSONObject();
    androidDevice.put("token", token);

    payload.put("android_device", androidDevice);

    RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

    String url = Api.USER_URL + "/android_devices";
    Response response = Api.post(url, body, true, getApplicationContext());
    // The body of a successful reply is never read. The response is closed in finally either way.
    try {
      if (!response.isSuccessful()) {
        throw new ApiException(response);
      }

      // No callback
    } finally {
      response.close();
    }
  }

  @Override protected void onCancel(int cancelReason, Throwable throwable) {
    // No callback
  }

}
