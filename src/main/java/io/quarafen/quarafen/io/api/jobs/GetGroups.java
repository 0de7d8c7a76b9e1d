/*
 * Downloads every page of chat groups. It starts at page 1 and follows the next URL from the Link
 * header until none is given, parsing each page as it arrives. After the last page it stores the
 * current time as the last groups update timestamp in Realm and posts FetchedChatGroups with no
 * error. A failing page throws out of the loop, so the timestamp is recorded only when all pages
 * succeed.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedChatGroups;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetGroups extends BaseApiJob {

    public GetGroups() {
        // singleInstanceBy allows at most one queued, not yet running instance of this job, so
        // repeated refresh requests do not pile up.
        super(new Params(Priority.LOW).requireNetwork().overrideDeadlineToCancelInMs(7000).singleInstanceBy("fetch-chat-groups"));
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving chat groups...");


        if(!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }


        Response response;

        String next_page = Api.GROUPS_URL + "?page=1";
        JSONObject json;

        while (TextUtils.safeNullCheck(next_page)) {
            response = Api.get(next_page, getApplicationContext());

            try {
                if (response.isSuccessful()) {
                    // The next URL is taken from the header before the body is parsed. When it
                    // yields no usable URL, the loop ends after this page.
                    next_page = TextUtils.extractNextFromLinkHeader(response.header("Link"));

                    Log.i("next_page", ">>>" + next_page);

                    json = new JSONObject(response.body().string());
                    JSONParser.parseChatGroupsPayload(json, AuthUtils.get(getApplicationContext()).getAuthUserId());

                } else {
                    throw new ApiException(response);
                }
            } finally {
                response.close();
            }
        }

        Realm realm = Realm.getDefaultInstance();
        Global.setLastGroupsUpdateTimestamp(System.currentTimeMillis(), realm);
        realm.close();

        EventBus.getDefault().post(new FetchedChatGroups(null));
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

        ApiException ex = buildException(reason, throwable);

        if(ex != null) {
            EventBus.getDefault().post(new FetchedChatGroups(ex));
        }
    }
}
