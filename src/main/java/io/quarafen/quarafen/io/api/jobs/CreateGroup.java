/*
 * Creates a chat group on the server from a group type, an optional name and a list of members or
 * users, then stores the returned group locally and reports its ID on the EventBus. Entries from
 * both lists are turned into "group_members_attributes". An entry is sent as a user ID when it has
 * one, or else as user attributes for creation. One set of IDs and phone or contact values drops
 * duplicates across the two lists. The signed-in user is left out of both loops and appended once
 * at the end. Example: members [ID "u1", phone "p1"] plus users [ID "u1"] yields u1, the p1
 * attributes, then the signed-in user.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.GroupHasBeenCreated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroup extends BaseApiJob {

    private String type;
    private String name;
    private List<ChatGroupMember> members;
    /**
     * Filled only by the user-list constructor; the other constructor leaves it null, and onRun
     * skips the users loop when it is null or empty.
     */
    private List<User> users;


    public CreateGroup(String type, List<User> users) {

        // Delegates so the queue parameters are set in one place. The name and members stay null,
        // so a group built this way is made only from users.
        this(type, null, null);

        this.users = users;
    }

    public CreateGroup(String type, String name, List<ChatGroupMember> members) {

        // The "create-group" group makes group-creation jobs run one after another. The job waits
        // for a network connection and is cancelled if it cannot start within 7000 ms.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("create-group"));

        this.type = type;
        this.name = name;
        this.members = members;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

        ApiException exception = buildException(cancelReason, throwable);

        // Post to bus only if we actually have an exception

        if (exception != null) {

            EventBus.getDefault().post(new GroupHasBeenCreated(null, exception));
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Log.i("Quarafen - API", ">>> Creating group...");

        // Get the user ID

        String authId = AuthUtils.get(getApplicationContext()).getAuthUserId();

        // Make sure that we are authenticated

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated() || authId == null) {

            // The ID is read before this check, and a null ID is rejected here too. That lets the
            // loops below call authId.equals without a null check.
            throw new IllegalStateException("User has to be authenticated for this request!");

        }

        // Construct the request

        JSONObject payload = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", type);

        // Add the name for named groups

        if ("NamedGroup".equals(type)) {

            // Only "NamedGroup" sends a name; for any other type the name field is omitted even if
            // one was passed.
            jsonObject.put("name", name);
        }

        // Add members, skipping duplicates

        JSONArray membersArray = new JSONArray();
        // Holds user IDs and contact values together, so the first entry with a given key wins and
        // later matches in either list are dropped.
        Set<Object> phoneNumbersAndUserIds = new HashSet<>();

        if (members != null && members.size() > 0) {

            for (ChatGroupMember member : members) {

                // Skip if user is auth

                if (!authId.equals(member.getUserId())) {

                    JSONObject userJson = new JSONObject();
                    boolean userAdded;

                    if (TextUtils.safeNullCheck(member.getUserId())) {

                        userJson.put("user_id", member.getUserId());

                        userAdded = phoneNumbersAndUserIds.add(member.getUserId());

                    } else {

                        // Add the user attributes to the JSON

                        userJson.put("user_attributes", member.toJSONForCreation());

                        // A member without a user ID is identified by its phone number for
                        // de-duplication and is sent as attributes for creation.
                        userAdded = phoneNumbersAndUserIds.add(member.getPhoneNumber());
                    }

                    if (userAdded) {

                        membersArray.put(userJson);
                    }
                }
            }
        }

        if (users != null && users.size() > 0) {

            for (User user : users) {

                // Skip if user is auth

                if (!authId.equals(user.getId())) {

                    JSONObject userJson = new JSONObject();
                    // This starting value is overwritten in every branch below.
                    boolean userAdded = true;

                    if (TextUtils.safeNullCheck(user.getId())) {

                        userJson.put("user_id", user.getId());

                        userAdded = phoneNumbersAndUserIds.add(user.getId());

                    } else if (user.getPrimaryContactMethod() != null && TextUtils.safeNullCheck(user.getPrimaryContactMethod().getValue())) {

                        // Add the user attributes to the JSON

                        userJson.put("user_attributes", user.toJSONForCreation());

                        userAdded = phoneNumbersAndUserIds.add(user.getPrimaryContactMethod().getValue());

                    } else {

                        // A user with neither an ID nor a primary contact value has nothing to
                        // identify it, so it is not sent.
                        userAdded = false;
                    }

                    if (userAdded) {

                        membersArray.put(userJson);
                    }
                }
            }
        }

        // Always add yourself

        JSONObject auth = new JSONObject();
        // Added after the loops skipped this ID, so the signed-in user appears exactly once and
        // always last.
        auth.put("user_id", authId);

        membersArray.put(auth);

        jsonObject.put("group_members_attributes", membersArray);

        payload.put("group", jsonObject);

        RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

        // Perform request

        Response response = Api.post(Api.GROUPS_URL, body, true, getApplicationContext());

        try {

            // Do not continue if the request failed

            if (!response.isSuccessful()) {

                throw new ApiException(response);
            }

            // Create it locally and get the new ID

            String groupId = JSONParser.parseChatGroupPayload(new JSONObject(response.body().string()), AuthUtils.get(getApplicationContext()).getAuthUserId());

            // Success!

            Mixpanel.getInstance(getApplicationContext()).track("NamedGroup".equals(type) ? "Named Group Created" : "Member Defined Group Created");

            // The group ID comes from the local copy parsed above. The Mixpanel event name was
            // chosen by type, using the same "NamedGroup" test as the payload.
            EventBus.getDefault().post(new GroupHasBeenCreated(groupId, null));

        } finally {

            response.close();
        }
    }
}
