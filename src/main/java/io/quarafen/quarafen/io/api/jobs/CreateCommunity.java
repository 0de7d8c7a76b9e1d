/*
 * Sends a community built locally in Realm to the server with PUT, along with a cover image upload
 * ID and the community's topics. onRun loads the community and serializes its fields. Each chat
 * group in the community becomes a topic, with the default group first. After a successful
 * response, the returned community is written back into Realm inside a transaction.
 * CommunityHasBeenCreated is posted with a null error on success, or from onCancel with the
 * exception.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.CommunityHasBeenCreated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateCommunity extends BaseApiJob {
  private String communityId;
  private String coverImageUploadId;

  public CreateCommunity(String communityId, String coverImageUploadId) {
    super(
        new Params(Priority.MID)
            .requireNetwork()
            .overrideDeadlineToCancelInMs(7000L)
            .singleInstanceBy("create-community")
    );
    this.communityId = communityId;
    this.coverImageUploadId = coverImageUploadId;
  }

  @Override
  public void onRun() throws Throwable {
    Log.i("Quarafen - API", ">>> Creating new community...");

    boolean isUserAuthenticated = AuthUtils.get(getApplicationContext()).isAuthenticated();
    if (!isUserAuthenticated) {
      throw new IllegalStateException("User has to be authenticated for this request!");
    }

    // Both the community ID and the cover upload ID are required, and either failing safeNullCheck
    // throws before Realm is opened.
    if (!TextUtils.safeNullCheck(communityId) || !TextUtils.safeNullCheck(coverImageUploadId)) {
      throw new IllegalStateException("Community ID and upload ID can't be null!");
    }

    Realm realm = Realm.getDefaultInstance();
    try {
      Community community = Community.findById(communityId, realm);
      if (community == null) {
        throw new IllegalStateException("Could not find community in Realm!");
      }

      String url = Api.COMMUNITIES_URL + "/" + communityId;

      JSONObject body = new JSONObject();

      JSONObject communityObject = new JSONObject();

      communityObject.put("name", community.getName());
      communityObject.put("description", community.getDescription());
      communityObject.put("landing_page_description", community.getDescription());
      communityObject.put("indexable_landing_page", community.isLandingPageIndexable());
      // The cover image is referred to by upload ID only, wrapped as {"id": coverImageUploadId}.
      JSONObject coverImageUploadObject = new JSONObject();
      coverImageUploadObject.put("id", coverImageUploadId);
      communityObject.put("cover_image_upload", coverImageUploadObject);

      JSONArray topicsArray = new JSONArray();

      // The topics array keeps the order of findAllInCommunityWithDefaultFirst, so the default
      // topic is element 0.
      for (ChatGroup topic : ChatGroup.findAllInCommunityWithDefaultFirst(communityId, realm)) {
        JSONObject topicObject = new JSONObject();
        topicObject.put("id", topic.getId());
        topicObject.put("name", topic.getName());
        topicObject.put("description", topic.getDescription());
        topicsArray.put(topicObject);
      }

      communityObject.put("topics", topicsArray);

      body.put("community", communityObject);

      RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, body.toString());

      Response response = Api.put(url, requestBody, getApplicationContext());
      try {
        if (!response.isSuccessful()) {
          throw new ApiException(response);
        }

        // The transaction begins only after a successful response, so failed requests leave Realm
        // untouched.
        realm.beginTransaction();
        try {
          JSONObject json = new JSONObject(response.body().string());
          // The parser receives the "community" object nested in the response, and getJSONObject
          // throws if it is missing.
          JSONParser.parseCommunity(json.getJSONObject("community"), getApplicationContext(), realm);
          realm.commitTransaction();
        } finally {
          // isInTransaction is still true only if the commit was not reached, so a parse error
          // rolls back any partial writes.
          if (realm.isInTransaction()) {
            realm.cancelTransaction();
          }
        }

        // The event is posted after the commit, so listeners can read the stored community.
        EventBus.getDefault().post(new CommunityHasBeenCreated(communityId, null));
      } finally {
        response.close();
      }
    } finally {
      realm.close();
    }
  }

  @Override
  protected void onCancel(int cancelReason, Throwable throwable) {
    ApiException exception = buildException(cancelReason, throwable);
    if (exception != null) {
      EventBus.getDefault().post(new CommunityHasBeenCreated(communityId, exception));
    }
  }

  @Override
  public void onAdded() {

  }
}
