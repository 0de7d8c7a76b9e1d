/*
 * Rebuilds the searchable entries for one community's members from the community stored locally,
 * then posts a completion event. When the user is authenticated, it deletes that community's
 * existing member entries and upserts one entry per member, all inside a single transaction. The
 * finally block commits that transaction even when a step throws. The exception then skips the
 * event post, and the job is cancelled without a retry. When the user is not authenticated, the
 * event is posted straight away.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.events.SearchableGroupsHaveBeenGenerated;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.model.RealmString;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;

/**
 * Populate the searchable entities from the members of a community
 */
public class GenerateSearchableCommunityMemberJob extends Job {
    public static final String TAG = GenerateSearchableCommunityMemberJob.class.getSimpleName();

    /**
     * The community id as given, used both to delete old entries and to load the community.
     */
    private String communtiyId;

    public GenerateSearchableCommunityMemberJob(String communtiyId) {
        super(new Params(Priority.MID));
        this.communtiyId = communtiyId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        if (AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();

            try {
                // Deleting first means members who have left the community lose their entries
                // before the current members are written back.
                SearchableEntity.deleteGroupMember(communtiyId, realm);

                // Fetch the community from local database
                Community community = Community.findById(communtiyId, realm);
                if (community != null && community.getMembers() != null) {
                    for (CommunityMember communityMember : community.getMembers()) {
                        // The lookup is by member id alone. An existing entity with that id is
                        // reused, and its type is then overwritten below.
                        SearchableEntity searchableEntity = SearchableEntity.findById(communityMember.getId(), realm);
                        if (searchableEntity == null) {
                            // Create new searchable entity if it does not exist
                            searchableEntity = realm.createObject(SearchableEntity.class,
                                    communityMember.getId());
                        }

                        // Populate the searchable entity (type GROUPSMEMBER is a community member)
                        searchableEntity.setType(SearchableEntity.GROUPSMEMBER);
                        searchableEntity.setCommunityId(community.getId());
                        searchableEntity.setFirstname(communityMember.getFirstName());
                        searchableEntity.setLastname(communityMember.getLastName());
                        searchableEntity.setName(communityMember.getName());
                        searchableEntity.setPhotoUrl(communityMember.getAvatarUrl());
                        searchableEntity.setCommunityMemberId(communityMember.getUserId());
                        searchableEntity.setMessageable(true);

                        // Add keywords
                        RealmString keywordString = realm.createObject(RealmString.class);
                        keywordString.setValue(communityMember.getName());
                        searchableEntity.getKeywords().add(keywordString);
                    }
                }
            } finally {
                // Commits on success and after an exception alike, then closes the Realm.
                realm.commitTransaction();
                realm.close();
            }
        }

        // Reached after a completed authenticated run, or directly when the user is signed out.
        EventBus.getDefault().post(new SearchableGroupsHaveBeenGenerated());
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Any throwable cancels the job, and onCancel posts no event.
        return RetryConstraint.CANCEL;
    }
}
