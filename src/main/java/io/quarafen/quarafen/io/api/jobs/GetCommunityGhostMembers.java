/*
 * Fills in User records for a community's ghost members. It reads the members from Realm and asks
 * the users "find" endpoint for their users in batches of MAX_USERS_SEARCH ids. It stores each
 * returned user, then links each member to its stored User. One Realm instance serves the whole
 * run, and the finally block closes it after rolling back any transaction left open by a failure.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmResults;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCommunityGhostMembers extends BaseApiJob {

    /**
     * Batch size for the "find" request; the member count is also divided by it to get the number
     * of batches.
     */
    public static final int MAX_USERS_SEARCH = 50;

    private String communityId;

    public GetCommunityGhostMembers(String communityId) {
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("fetch-community-ghost-members"));
        this.communityId = communityId;
    }

    @Override public void onRun() throws Throwable {
        Log.i("Quarafen - API", "Retrieving community ghost members...");

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }
        
        Realm realm = Realm.getDefaultInstance();

        try {
            RealmResults<CommunityMember> ghostMembers = CommunityMember.findGhostMembersForCommunity(this.communityId, realm);
            if (ghostMembers == null) {
                throw new IllegalStateException("Could not find ghost members");
            }
            Response response;
            JSONObject bodyJson;
            JSONArray userIds;

            String url = Api.USERS_URL + "/" + "find";

            // Kept as a float because the loop runs while j is below it. 120 members give 2.4, so
            // requests run for j = 0, 1 and 2, the last holding indexes 100 to 119. 100 members
            // give 2.0 and two requests, and 0 members give no request.
            float numberOfRequestsNeeded = ghostMembers.size() / (float) MAX_USERS_SEARCH;

            for (int j = 0; j < numberOfRequestsNeeded; j++) {

                bodyJson = new JSONObject();

                userIds = new JSONArray();

                // Stops at the end of the batch or the end of the list, whichever comes first.
                for (int i = (j * MAX_USERS_SEARCH);
                        i < ((j + 1) * MAX_USERS_SEARCH) && i < ghostMembers.size();
                        i++) {

                    userIds.put(ghostMembers.get(i).getUserId());
                }

                bodyJson.put("user_ids", userIds);

                RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, bodyJson.toString());

                response = Api.post(url, body, true, getApplicationContext());
                try {
                    if (!response.isSuccessful()) {
                        throw new ApiException(response);
                    }

                    JSONObject responseBody = new JSONObject(response.body().string());

                    JSONArray users = responseBody.getJSONArray("users");

                    // Each batch's users are committed before the next request, so earlier batches
                    // stay stored if a later one fails.
                    realm.beginTransaction();

                    for (int i = 0; i < users.length(); i++) {
                        JSONParser.parseUser(users.getJSONObject(i), realm);
                    }

                    realm.commitTransaction();
                } finally {
                    response.close();
                }
            }

            // Members whose user is still absent after all batches keep their current user link
            // and sort name.
            realm.beginTransaction();

            for (CommunityMember ghostMember : ghostMembers) {

                User user = User.findById(ghostMember.getUserId(), realm);
                if (user != null) {
                    ghostMember.setUser(user);

                    // The sort name falls back to the user's full name only when the member's own
                    // name fails safeNullCheck.
                    if (!TextUtils.safeNullCheck(ghostMember.getName())) {
                        ghostMember.setNameForSort(user.getFullname());
                    }
                }
            }

            realm.commitTransaction();
        } finally {
            // A throw between begin and commit leaves the transaction open, so it is cancelled
            // here before the instance is closed.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    @Override public void onAdded() {}

    /**
     * The result of buildException is discarded, so a cancelled run posts nothing.
     */
    @Override protected void onCancel(int cancelReason, Throwable throwable) {
        buildException(cancelReason, throwable);
    }
}
