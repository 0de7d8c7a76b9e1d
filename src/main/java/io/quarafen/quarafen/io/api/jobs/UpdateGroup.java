/*
 * Sends a chat group's stored name to the server with a PUT, and unless only the name is to
 * change, its pending member additions and removals too. The body is built from the ChatGroup
 * found in the default Realm: id, name and last update time each time, plus a
 * group_members_attributes array of members flagged for adding or deleting. The reply is parsed by
 * JSONParser.parseChatGroupPayload together with the authenticated user's id. GroupHasBeenUpdated
 * is posted with the group id: without an error after success, and with the error when the job is
 * cancelled.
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
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateGroup extends BaseApiJob {

    private String groupId;
    /**
     * When true, the members array is left out of the request entirely, so no member flags are
     * sent.
     */
    private boolean onlyUpdateName;

    public UpdateGroup(String groupId, boolean onlyUpdateName) {
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("update-chat-group"));
        this.groupId = groupId;
        this.onlyUpdateName = onlyUpdateName;
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Updating chat group...");

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
            throw new IllegalStateException("User has to be authenticated for this request!");

        if (!TextUtils.safeNullCheck(groupId))
            throw new IllegalStateException("Group ID can't be null!");

        String url = Api.GROUPS_URL + "/" + groupId;

        Realm r = Realm.getDefaultInstance();
        try {
            ChatGroup group = ChatGroup.findById(groupId, r);
            if (group == null) throw new IllegalStateException("Could not find group in Realm!");

            JSONObject json = new JSONObject();
            JSONObject group_json = new JSONObject();
            group_json.put("id", group.getId());
            group_json.put("name", group.getName());
            // The locally stored update time goes out as last_updated_at, formatted for the
            // server.
            group_json.put("last_updated_at", DateUtils.formatDateForServer(group.getUpdatedAt()));

            if (!onlyUpdateName) {
                JSONArray members_json = new JSONArray();
                JSONObject member_json;
                // Members flagged neither to add nor to delete are skipped; a member flagged for
                // both is sent only as an addition, because isToAdd is checked first.
                for (ChatGroupMember member : group.getMembers()) {

                    if (member.isToAdd()) {
                        member_json = new JSONObject();
                        // A member that already has a user id is referenced by it; otherwise the
                        // user's attributes are sent for creation. Example: an addition with a
                        // user id set yields an object holding just user_id.
                        if (TextUtils.safeNullCheck(member.getUserId())) {
                            member_json.put("user_id", member.getUserId());
                        } else {
                            member_json.put("user_attributes", member.toJSONForCreation());
                        }

                        members_json.put(member_json);
                    } else if (member.isToDelete()) {
                        member_json = new JSONObject();
                        // Removal refers to the membership id, not the user id, and sets _destroy
                        // to true.
                        member_json.put("id", member.getMemberId());
                        member_json.put("_destroy", true);
                        members_json.put(member_json);
                    }
                }
                // An array is sent even when no member is flagged, in which case it is empty.
                group_json.put("group_members_attributes", members_json);
            }
            json.put("group", group_json);

            RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

            Response response = Api.put(url, body, getApplicationContext());
            try {
                if (!response.isSuccessful()) {
                    throw new ApiException(response);
                }

                JSONParser.parseChatGroupPayload(new JSONObject(response.body().string()), AuthUtils.get(getApplicationContext()).getAuthUserId());

            } finally {
                response.close();
            }

            // Reached only when the request and parsing succeed, after the response has been
            // closed.
            EventBus.getDefault().post(new GroupHasBeenUpdated(groupId, null));
        } finally {
            r.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);

        if (e != null) {
            EventBus.getDefault().post(new GroupHasBeenUpdated(groupId, e));
        }
    }

    @Override
    public void onAdded() {

    }
}
