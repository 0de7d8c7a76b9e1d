/*
 * Changes a locally stored chat group to type "NamedGroup" on the server. onRun finds the group in
 * Realm and refuses one that is already named. It posts the group's id, name, formatted update
 * time and the new type to that group's convert_type endpoint, then passes the response to
 * JSONParser with the signed-in user's ID. GroupHasBeenUpdated is posted with a null error on
 * success, and onCancel posts the same event with the exception.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.GroupHasBeenUpdated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ConvertGroup extends BaseApiJob {
  private String groupId;

  public ConvertGroup(String groupId) {
    super(
        new Params(Priority.MID)
            .requireNetwork()
            .overrideDeadlineToCancelInMs(7000L)
            .groupBy("convert-chat-group")
    );
    this.groupId = groupId;
  }

  @Override
  public void onRun() throws Throwable {
    Log.i("Quarafen - API", ">>> Converting chat group...");

    boolean isUserAuthenticated = AuthUtils.get(getApplicationContext()).isAuthenticated();
    if (!isUserAuthenticated) {
      throw new IllegalStateException("User has to be authenticated for this request!");
    }

    if (!TextUtils.safeNullCheck(groupId)) {
      throw new IllegalStateException("Group ID can't be null!");
    }

    // With groupId "g1" the request goes to GROUPS_URL + "/g1/convert_type".
    String url = Api.GROUPS_URL + "/" + groupId + "/convert_type";

    // This Realm instance is closed by the outer finally, which also runs when the lookup or type
    // checks throw.
    Realm realm = Realm.getDefaultInstance();
    try {
      ChatGroup group = ChatGroup.findById(groupId, realm);
      if (group == null) {
        throw new IllegalStateException("Could not find group in Realm!");
      }
      // A group that is already "NamedGroup" throws before any request is sent, so the conversion
      // runs at most once per group type.
      if ("NamedGroup".equals(group.getType())) {
        throw new IllegalStateException("Group is already named!");
      }

      JSONObject body = new JSONObject();

      JSONObject groupObject = new JSONObject();
      groupObject.put("id", group.getId());
      groupObject.put("name", group.getName());
      // The server gets the group's local update time in the form DateUtils.formatDateForServer
      // produces.
      groupObject.put("last_updated_at", DateUtils.formatDateForServer(group.getUpdatedAt()));
      groupObject.put("type", "NamedGroup");

      body.put("group", groupObject);

      RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, body.toString());

      Response response = Api.post(url, requestBody, getApplicationContext());
      try {
        if (!response.isSuccessful()) {
          throw new ApiException(response);
        }

        JSONObject json = new JSONObject(response.body().string());
        JSONParser.parseChatGroupPayload(json, AuthUtils.get(getApplicationContext()).getAuthUserId());
      } finally {
        response.close();
      }

      // This is reached only if the response succeeded and parsed, and only after it has been
      // closed.
      EventBus.getDefault().post(new GroupHasBeenUpdated(groupId, null));
    } finally {
      realm.close();
    }
  }

  @Override
  protected void onCancel(int cancelReason, Throwable throwable) {
    ApiException exception = buildException(cancelReason, throwable);
    if (exception != null) {
      // The group ID is sent with the error so listeners can tell which group failed.
      EventBus.getDefault().post(new GroupHasBeenUpdated(groupId, exception));
    }
  }

  @Override
  public void onAdded() {

  }
}
