/*
 * Posts a list of contact hashes to the contact-methods search endpoint and stores the matching
 * accounts through JSONParser.parseQuarafenAccounts. It runs whether or not the user is logged in.
 * The login state is read once, and its negation is passed to both Api.post and ApiException.
 * Listeners receive UsersHaveBeenSearched: with null from onRun on success, or with an exception
 * from onCancel.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.UsersHaveBeenSearched;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUsers extends BaseApiJob {

  private JSONArray hashes;

  public SearchUsers(JSONArray hashes) {
    // Low priority, and grouped as "search-users" so searches run one at a time. If its network
    // requirement is not met within 7 seconds, the queue cancels it.
    super(new Params(Priority.LOW)
        .requireNetwork()
        .overrideDeadlineToCancelInMs(7000)
        .groupBy("search-users"));
    this.hashes = hashes;
  }

  @Override public void onAdded() {

  }

  @Override public void onRun() throws Throwable {
    Log.i("Quarafen - API", ">>> Searching users...");

    JSONObject payload = new JSONObject();
    payload.put("hashes", hashes);

    RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

    // Read once, so the request and any error report use the same login state.
    boolean isAuthenticated = AuthUtils.get(getApplicationContext()).isAuthenticated();

    String url = Api.CONTACT_METHODS_URL + "/search";
    Response response = Api.post(url, body, true, !isAuthenticated, getApplicationContext());
    try {
      if (!response.isSuccessful()) {
        throw new ApiException(response, !isAuthenticated);
      }

      JSONParser.parseQuarafenAccounts(new JSONObject(response.body().string()));

      EventBus.getDefault().post(new UsersHaveBeenSearched(null));
    } finally {
      response.close();
    }
  }

  @Override protected void onCancel(int cancelReason, Throwable throwable) {
    ApiException exception = buildException(cancelReason, throwable);

    if (exception != null) {
      EventBus.getDefault().post(new UsersHaveBeenSearched(exception));
    }
  }

}
