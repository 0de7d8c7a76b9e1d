/*
 * Rebuilds the GROUPS search entries from scratch inside one transaction. It first deletes
 * existing group entries, then creates one entry per chat group of type "NamedGroup". Each entry
 * carries the group's name, image, last activity time, a localized member-count subtitle, and each
 * member's full name as a keyword. A SearchableGroupsHaveBeenGenerated event follows every run,
 * and failures cancel the job.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.SearchableGroupsHaveBeenGenerated;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.RealmString;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;

public class GenerateSearchableGroupsJob extends Job {

	public static final String TAG = "GenerateSearchableGroupsJob";

	public GenerateSearchableGroupsJob() {
		super(new Params(Priority.MID));
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		if (AuthUtils.get(getApplicationContext()).isAuthenticated()) {
			Realm realm = Realm.getDefaultInstance();
			realm.beginTransaction();
			try {
				// Clearing old group entries first lets createObject, keyed by group id, run again
				// for groups that were indexed on an earlier run.
				SearchableEntity.deleteAllGroups(realm);
				RealmResults<ChatGroup> groups = ChatGroup.findAllByType("NamedGroup", realm);
				if (groups != null) {
					for (ChatGroup group : groups) {
						SearchableEntity entity = realm.createObject(SearchableEntity.class, group.getId());
						entity.setType(SearchableEntity.GROUPS);
						entity.setName(group.getName());
						entity.setPhotoUrl(group.getImageUrl());
						entity.setTimestamp(group.getLastActivityTimestamp());
						// Groups without a members list get no subtitle and no keywords.
						if (group.getMembers() != null) {
							int memberCount = group.getMembers().size();
							String numberOfMembers = getApplicationContext().getResources().getQuantityString(R.plurals.numberOfMembers, memberCount, memberCount);
							entity.setFormattedSubtitle(numberOfMembers);
							// A fresh keyword list is created, and each member's full name is
							// stored in it as its own RealmString object.
							entity.setKeywords(new RealmList<>());
							for (ChatGroupMember member : group.getMembers()) {
								RealmString string = realm.createObject(RealmString.class);
								string.setValue(member.getFullname());
								entity.getKeywords().add(string);
							}
						}
					}
				}
			}
			finally {
				// Commit and close sit in finally so the Realm instance is released even when
				// building entries throws.
				realm.commitTransaction();
				realm.close();
			}
		}

		//Always post the event, even when not authenticated
		EventBus.getDefault().post(new SearchableGroupsHaveBeenGenerated());
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		return RetryConstraint.CANCEL;
	}
}
