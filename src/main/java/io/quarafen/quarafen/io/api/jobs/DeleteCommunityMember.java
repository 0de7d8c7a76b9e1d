/*
 * Removes a member from a community on the server, then mirrors the removal in Realm. After the
 * authentication and ID checks, it sends a DELETE to the member URL under the community. Only a
 * successful status leads to the local change, which lowers the stored member count and deletes
 * the member record in one transaction. CommunityMemberHasBeenDeleted is posted after the response
 * is closed.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.CommunityMemberHasBeenDeleted;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class DeleteCommunityMember extends BaseApiJob {

    private String communityId;
    private String memberId;

    public DeleteCommunityMember(String communityId, String memberId) {
        // Uses Priority.LOW rather than the MID used by the create jobs. The job is grouped so
        // deletions run one at a time and is cancelled if it cannot start within 7 seconds.
        super(new Params(Priority.LOW).requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("delete-community-member"));

        this.communityId = communityId;
        this.memberId = memberId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Deleting community member...");
        if(!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        if(!TextUtils.safeNullCheck(communityId) || !TextUtils.safeNullCheck(memberId)) {
            throw new IllegalStateException("Community ID or member ID can't be null!");
        }

        Response response = Api.delete(Api.COMMUNITIES_URL + "/" + communityId + "/members/" +
                memberId, getApplicationContext());
        try {
            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }

            Realm realm = Realm.getDefaultInstance();
            // Both local edits share one transaction, so the count and the member record change
            // together. The count drops whenever the community is found, even if the member was
            // not stored locally; for example, 12 becomes 11.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Community community = Community.findById(communityId, realm);
                    if(community != null) {
                        community.setMemberCount(community.getMemberCount() - 1);
                    }

                    CommunityMember member = CommunityMember.findById(memberId, realm);
                    if(member != null) {
                        member.deleteFromRealm();
                    }
                }
            });
            realm.close();
        } finally {
            response.close();
        }

        EventBus.getDefault().post(new CommunityMemberHasBeenDeleted(communityId, null));
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if(e != null) {
            // Failures use the same event type, keyed by community ID and carrying the exception.
            EventBus.getDefault().post(new CommunityMemberHasBeenDeleted(communityId, e));
        }
    }
}
