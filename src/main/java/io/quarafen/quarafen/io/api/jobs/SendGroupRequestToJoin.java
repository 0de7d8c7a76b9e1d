/*
 * Asks the server to send download-app requests to chosen members of a chat group and tracks each
 * member's "ask to join" status in Realm. onRun checks its inputs, sets the listed members to 1
 * (requesting) and posts their ids to the group's download_app_request endpoint. It then posts
 * GroupMembersHaveBeenRequestedToJoin and sets the status to 2 (requested). On cancel, the listed
 * members go back to 0 and the same event is posted with the exception, if any. All three
 * transactions look up members by the ids in memberIds.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.GroupMembersHaveBeenRequestedToJoin;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendGroupRequestToJoin extends BaseApiJob {

  private String groupId;
  private String[] memberIds;

  public SendGroupRequestToJoin(String groupId, String[] memberIds) {
    super(new Params(Priority.MID)
        .requireNetwork()
        .overrideDeadlineToCancelInMs(7000)
        .singleInstanceBy("send-group-request-to-join"));
    this.groupId = groupId;
    this.memberIds = memberIds;
  }

  @Override public void onAdded() {

  }

  @Override public void onRun() throws Throwable {
    Log.i("Quarafen - API", ">>> Send requests to join");

    if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
      throw new IllegalStateException("User has to be authenticated for this request!");
    }

    // An empty array is rejected as well as null, so every request names at least one member.
    if (!TextUtils.safeNullCheck(groupId)
        || memberIds == null || memberIds.length == 0) {
      throw new IllegalStateException("Group ID or member IDs can't be null!");
    }

    // The outer finally closes this Realm instance even when the request or a transaction throws.
    Realm realm = Realm.getDefaultInstance();
    try {

    String url = Api.GROUPS_URL + "/" + groupId + "/download_app_request";

    JSONObject payload = new JSONObject();
    // Declared final because the anonymous transaction fills it. The ids are collected in the same
    // loop that marks members as requesting.
    final JSONArray requestedMemberIds = new JSONArray();

    // Set the "ask to join" status to requesting
    realm.executeTransaction(new Realm.Transaction() {
      @Override public void execute(Realm realm) {
        for (String memberId : memberIds) {
          // Every id is added to the request, even when no local ChatGroupMember matches it. Only
          // members that are found get a status change.
          requestedMemberIds.put(memberId);

          ChatGroupMember member = ChatGroupMember.findByMemberId(memberId, realm);
          if (member != null) {
            member.setAskToJoinStatus(1);
          }
        }
      }
    });

    payload.put("group_member_ids", requestedMemberIds);

    RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON,
        payload.toString());

    Response response = Api.post(url, body, true, getApplicationContext());
    try {
      if (!response.isSuccessful()) {
        throw new ApiException(response);
      }

      // The event is posted before the status is set to 2.
      EventBus.getDefault().post(new GroupMembersHaveBeenRequestedToJoin(groupId, null));

      // Set the "ask to join" status to requested
      realm.executeTransaction(new Realm.Transaction() {
        @Override public void execute(Realm realm) {
          for (String memberId : memberIds) {
            ChatGroupMember member = ChatGroupMember.findByMemberId(memberId, realm);
            if (member != null) {
              member.setAskToJoinStatus(2);
            }
          }
        }
      });
    } finally {
      response.close();
    }
    } finally {
      realm.close();
    }
  }

  @Override protected void onCancel(int cancelReason, Throwable throwable) {
    // onCancel runs on every cancellation, so the reset below happens even when buildException
    // returns null.
    ApiException exception = buildException(cancelReason, throwable);

    if (exception != null) {
      Log.e("Quarafen - API", "Failed to request group members to join!", exception);
    }

    // This onCancel opens its own Realm instance because onRun's instance was already closed in
    // its finally.
    Realm realm = Realm.getDefaultInstance();

    // Reset the "ask to join" status
    realm.executeTransaction(new Realm.Transaction() {
      @Override public void execute(Realm realm) {
        for (String memberId : memberIds) {
          ChatGroupMember member = ChatGroupMember.findByMemberId(memberId, realm);
          if (member != null) {
            member.setAskToJoinStatus(0);
          }
        }
      }
    });

    realm.close();

    // Posted even when the exception is null, so listeners always learn that the statuses were
    // reset.
    EventBus.getDefault().post(new GroupMembersHaveBeenRequestedToJoin(groupId, exception));
  }

}
