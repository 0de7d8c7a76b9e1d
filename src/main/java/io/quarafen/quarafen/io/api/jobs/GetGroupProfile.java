/*
 * Fetches a chat group's profile and reads shared_events_count from its group_profile object. It
 * stores the count on the ChatGroup in Realm and posts the count in FetchedChatGroupProfile. The
 * event is posted even when the group is not in Realm. On cancel, the event carries a count of 0
 * together with the ApiException.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedChatGroupProfile;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetGroupProfile extends BaseApiJob {

    private String groupId;

    public GetGroupProfile(String groupId) {
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("fetch-chat-group-profile"));
        this.groupId = groupId;
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving chat group profile...");

        if(!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        Response response = Api.get(Api.GROUPS_URL + "/" + groupId + "/profile",getApplicationContext());

        try {
            if(response.isSuccessful()) {
                JSONObject json = new JSONObject(response.body().string());
                JSONObject group_profile_json = json.getJSONObject("group_profile");

                // getInt throws a JSONException if the key is missing or not a number. That ends
                // the run before Realm is opened or any event is posted.
                int shared_events_count = group_profile_json.getInt("shared_events_count");


                Realm realm = Realm.getDefaultInstance();

                try {
                    ChatGroup chatGroup = ChatGroup.findById(groupId, realm);
                    // A group missing from Realm is skipped without an error, and the count still
                    // reaches listeners through the event.
                    if(chatGroup != null) {

                        realm.beginTransaction();
                        chatGroup.setSharedEventsCount(shared_events_count);
                        realm.commitTransaction();
                    }
                } finally {
                    // The Realm is closed before the event is posted, and also when the write
                    // throws.
                    realm.close();
                }

                EventBus.getDefault().post(new FetchedChatGroupProfile(groupId, shared_events_count, null));
            } else {
                throw new ApiException(response);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

        ApiException ex = buildException(reason, throwable);

        if(ex != null) {
            // The 0 only fills the count argument; the non-null exception is what marks this event
            // as a failure.
            EventBus.getDefault().post(new FetchedChatGroupProfile(groupId, 0, ex));
        }
    }
}
