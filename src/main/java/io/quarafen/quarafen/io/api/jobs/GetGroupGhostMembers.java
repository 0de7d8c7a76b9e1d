/*
 * Fetches user records for a stored chat group's ghost members in batches from the users find
 * endpoint and writes them to Realm. It then links each ghost member to its User and lets the
 * group update itself. The group must already be in Realm, or the job throws before any request is
 * sent. A single Realm instance serves the whole run. The finally block cancels any open
 * transaction and then closes it. Success posts FetchedChatGroupMembers with no error, and
 * onCancel posts one with an ApiException.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedChatGroupMembers;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;
import io.realm.RealmResults;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetGroupGhostMembers extends BaseApiJob {

    /**
     * This is the most user IDs sent in one find request; larger sets of ghost members are split
     * over several requests.
     */
    public static final int MAX_USERS_SEARCH = 50;

    private String groupId;

    public GetGroupGhostMembers(String groupId) {
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("fetch-group-ghost-members"));
        this.groupId = groupId;
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", "Retrieving group ghost members...");

        if(!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        Realm realm = Realm.getDefaultInstance();

        try {
            ChatGroup chatGroup = ChatGroup.findById(groupId, realm);
            // A group whose member list is null counts as missing, just like a group that is not
            // found.
            if(chatGroup == null || chatGroup.getMembers() == null) throw new IllegalStateException("Could not find group details in Realm");

            RealmResults<ChatGroupMember> ghostMembers = chatGroup.getGhostMembers(realm);
            if(ghostMembers == null) throw new IllegalStateException("Could not find ghost members");

            String url = Api.USERS_URL + "/find";

            // The float division lets ceil round a partial batch up. With 120 ghost members, 120 /
            // 50 = 2.4, which gives 3 searches. With no ghost members the count is 0, no request
            // is sent, and the job goes straight to linking.
            int numberOfSearches = (int) Math.ceil(ghostMembers.size() / (float) MAX_USERS_SEARCH);

            for(int i = 0; i < numberOfSearches; i++) {
                JSONObject json = new JSONObject();
                JSONArray userIds = new JSONArray();

                // Batch i covers indexes i*50 through (i+1)*50 - 1, stopped at the list size. For
                // 120 members the batches are 0..49, 50..99 and 100..119.
                for(int j = (i * MAX_USERS_SEARCH); j < (i + 1) * MAX_USERS_SEARCH && j < ghostMembers.size(); j++) {
                    userIds.put(ghostMembers.get(j).getUserId());
                }

                json.put("user_ids", userIds);


                RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

                Response response = Api.post(url, body, true, getApplicationContext());

                try {
                    if(response.isSuccessful()) {
                        json = new JSONObject(response.body().string());


                        JSONArray usersJSON = json.getJSONArray("users");

                        // Each batch's users are committed in their own transaction, so batches
                        // already stored stay in Realm if a later request fails.
                        realm.beginTransaction();

                        for(int x = 0; x < usersJSON.length(); x++) {
                            JSONParser.parseUser(usersJSON.getJSONObject(x), realm);
                        }

                        realm.commitTransaction();
                    } else {
                        throw new ApiException(response);
                    }
                } finally {
                    response.close();
                }
            }

            // Linking runs only after every batch is stored, so each member's User can be found by
            // ID. The links and the group update are committed together in one transaction.
            realm.beginTransaction();
            for(ChatGroupMember ghostMember : ghostMembers) {
                ghostMember.setUser(User.findById(ghostMember.getUserId(), realm));
            }
            chatGroup.updateGroupAfterMembersChanged(AuthUtils.get(getApplicationContext()).getAuthUserId(), realm);
            realm.commitTransaction();

        } finally {
            // If a request or parse throws while a transaction is open, the transaction is rolled
            // back here so that close is not called mid-transaction.
            if(realm.isInTransaction()) realm.cancelTransaction();
            realm.close();
        }

        // This line is reached only when every batch and the final write succeeded, and after the
        // Realm is closed.
        EventBus.getDefault().post(new FetchedChatGroupMembers(groupId, null));
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

        ApiException ex = buildException(reason, throwable);

        if(ex != null) {
            EventBus.getDefault().post(new FetchedChatGroupMembers(groupId, ex));
        }
    }
}
