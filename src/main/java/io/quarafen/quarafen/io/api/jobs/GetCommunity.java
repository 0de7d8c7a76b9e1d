/*
 * Fetches one community by id and lets JSONParser store it along with its members. It then
 * requests the user profile of each admin that lacks a name or avatar and has no linked user.
 * Listeners get FetchedCommunity either way: with a null error on success, and with the built
 * ApiException on cancel.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FetchedCommunity;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmResults;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GetCommunity extends BaseApiJob {

    private String communityId;

    public GetCommunity(String communityId) {
        // The group id is shared with GetCommunityByUser, so community fetches of both kinds run
        // one after another.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("fetch-community"));
        this.communityId = communityId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving community (" + communityId + ")");

        Response response = Api.get(Api.COMMUNITIES_URL + "/" + communityId, getApplicationContext());
        try{
            if (response.isSuccessful()) {
                String rawResponse = response.body().string();
                JSONObject json = new JSONObject(rawResponse);
                // parse the communities object and the associated community members
                JSONParser.parseCommunityPayload(json, getApplicationContext());

                // A separate Realm instance is opened after parsing and closed before the event is
                // posted.
                Realm realm = Realm.getDefaultInstance();
                try {
                    RealmResults<CommunityMember> admins = CommunityMember.findAdminsForCommunity(communityId, realm);
                    if (admins != null){
                        for (CommunityMember communityMember : admins){
                            // An admin qualifies when its name or its avatar URL fails
                            // TextUtils.safeNullCheck and it has no linked user. An admin with
                            // both fields present is skipped even without a user.
                            if (!TextUtils.safeNullCheck(communityMember.getName()) || !TextUtils.safeNullCheck(communityMember.getAvatarUrl())){
                                if (communityMember.getUser() == null){
                                    Api.getUserProfile(communityMember.getUserId(), getApplicationContext());
                                }
                            }
                        }
                    }
                }finally {
                    realm.close();
                }

                // The event is posted only after every profile request has been issued.
                EventBus.getDefault().post(new FetchedCommunity(communityId, null));
            } else {
                throw new ApiException(response);
            }
        } finally {
            response.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException exception = buildException(cancelReason, throwable);
        if (exception != null) {
            EventBus.getDefault().post(new FetchedCommunity(communityId, exception));
        }
    }
}
