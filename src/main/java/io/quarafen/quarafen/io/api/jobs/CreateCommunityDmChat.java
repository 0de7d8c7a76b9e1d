/*
 * Creates a direct-message chat inside a community through a GraphQL mutation. onRun maps each
 * given user to that user's community member ID in Realm, then sends the mutation with the message
 * as a JSON string. If the HTTP call succeeds, it stores the returned chat group in Realm. Errors
 * reported in the response body are passed to listeners in CommunityDmChatCreated rather than
 * thrown. onRun and onCancel both check jobIdActivityMap and clear the job's entry through
 * removeReqIncMapByJobId. Once parsing has cleared it, a later cancel fails the containsKey check
 * and posts nothing.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.CommunityDmChatCreated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateCommunityDmChat extends BaseApiJob {
  String communityId;
  List<User> users;
  JSONObject message;

  public CreateCommunityDmChat(String communityId, List<User> users, JSONObject message) {
    super(
        new Params(Priority.MID)
            .requireNetwork()
            .overrideDeadlineToCancelInMs(7000L)
            .groupBy("fetch-community-dm-chat")
    );
    this.communityId = communityId;
    this.users = users;
    this.message = message;
  }

  /**
   * The mutation takes the community ID, a list of member IDs and a Json message. It selects the
   * success flag, any field/message errors, and the new chat's fields with its members, which
   * parseChatGroupByDmChat reads.
   */
  String query = "mutation create_community_dm($community_id: UUID!, $community_member_ids: [UUID!], $message: Json!) {   create_community_dm_chat(community_dm_chat: {community_id: $community_id,   community_member_ids: $community_member_ids, message: $message}) {     successful    messages { field message }    result {       id       name       avatars       channel       community_id       community_members {         id          avatar_url          community_id          destroyed_at          first_name          last_name          name          role          inserted_at          updated_at          user_id       }       destroyed_at       message_count       last_read_at       room_id       unread_mentions_count       inserted_at     }     __typename   } } ";

  @Override
  public void onRun() throws Throwable {
    Log.i("Quarafen - API", ">>> Retrieving create community by user");

    // The result is not checked before the request and is used only when building the exception
    // for an unsuccessful HTTP response.
    boolean isUserAuthenticated = AuthUtils.get(getApplicationContext()).isAuthenticated();

    JSONArray communityMemberIds = new JSONArray();
    // A null or empty user list sends an empty community_member_ids array.
    if (users != null && users.size() > 0) {
      Realm memberRealm = Realm.getDefaultInstance();
      try {
        for (User user : users) {
          // Member IDs are looked up by community ID and user ID, giving one per user in list
          // order.
          CommunityMember communityMember = CommunityMember.findCommunityMemberByUserId(communityId, user.getId(), memberRealm);
          communityMemberIds.put(communityMember.getId());
        }
      } finally {
        memberRealm.close();
      }
    }
    JSONObject variables = new JSONObject();
    // The message is sent as its string form, matching the mutation's Json! variable, not as a
    // nested object.
    variables.put("message", message.toString());
    variables.put("community_id", communityId);
    variables.put("community_member_ids", communityMemberIds);

    JSONObject postData = new JSONObject();
    postData.put("query", query);
    postData.put("variables", variables);
    RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, postData.toString());

    Response response = Api.post(Api.GRAPH_QL2_URL, requestBody, true, false, getApplicationContext());
    ApiException apiException;
    String chatGroupId = null;
    try {
      if (!response.isSuccessful()) {
        throw new ApiException(response, !isUserAuthenticated);
      }

      JSONObject responseJson = new JSONObject(response.body().string());
      // Body-level errors from apiResponseErrors skip the "data" lookup, so nothing is stored and
      // the error goes out with the event.
      apiException = apiResponseErrors(responseJson);

      JSONObject data = null;

      if (apiException == null) {
        // getJSONObject throws if "data" is missing even though no errors were reported.
        data = responseJson.getJSONObject("data");
      }

      boolean parsed = false;
      try {
        if (data != null) {
          Realm realm = Realm.getDefaultInstance();
          realm.beginTransaction();
          try {
            JSONObject communityDmChat = data.optJSONObject("create_community_dm_chat");
            if (communityDmChat != null) {
              // optBoolean returns false when "successful" is absent, so a missing flag counts as
              // failure. The first message text is then used, or "Server request error" if the
              // messages array is empty or absent.
              boolean valid = communityDmChat.optBoolean("successful");
              if (!valid) {
                JSONArray messages = communityDmChat.optJSONArray("messages");
                String errorMessage = "Server request error";
                if (messages != null && messages.length() > 0) {
                  JSONObject firstMessage = messages.optJSONObject(0);
                  errorMessage = firstMessage.optString("message");
                }
                apiException = new ApiException(errorMessage);
              }

              // The result is still parsed when "successful" is false, so a returned chat group is
              // stored alongside the error.
              JSONObject result = communityDmChat.optJSONObject("result");

              if (result != null) {
                chatGroupId = JSONParser.parseChatGroupByDmChat(result,
                        AuthUtils.get(getApplicationContext()).getAuthUserId(), realm).getId();
              }
            }
            realm.commitTransaction();
          } finally {
            if (realm.isInTransaction()) {
              realm.cancelTransaction();
            }
            realm.close();
          }
        }
        // parsed becomes true only if storing finished without throwing, including when data was
        // null and nothing was stored.
        parsed = true;
      } finally {
        // The job's entry in jobIdActivityMap is removed only once parsing has succeeded.
        if (parsed && jobIdActivityMap.containsKey(getId())) {
          removeReqIncMapByJobId(getId());
        }
      }

      // This posts whether or not apiException is set. chatGroupId stays null when no result was
      // returned.
      EventBus.getDefault().post(new CommunityDmChatCreated(chatGroupId, apiException));
    } finally {
      response.close();
    }
  }

  @Override
  protected void onCancel(int cancelReason, Throwable throwable) {
    ApiException exception = buildException(cancelReason, throwable);
    // On cancellation, the exception is posted with a null chat ID, and only while the job is
    // still tracked in jobIdActivityMap.
    if (exception != null && jobIdActivityMap.containsKey(getId())) {
      removeReqIncMapByJobId(getId());
      EventBus.getDefault().post(new CommunityDmChatCreated(null, exception));
    }
  }

  @Override
  public void onAdded() {

  }
}
