/*
 * Moves a group's non-app-user members out of ask-to-join status 0, setting them to 3 when
 * ignoring and to 2 otherwise, in one Realm transaction. A missing group, a null members list or
 * no matching members end the run without writes. Any exception is swallowed, the Realm is always
 * closed, and failures are not retried.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.realm.Realm;
import io.realm.RealmResults;

public class MarkGroupMembersAsRequestedToJoinJob extends Job {

	/**
	 * Chooses the status written: true gives 3 and false gives 2.
	 */
	private boolean ignoring = false;
	private String groupId;

	public MarkGroupMembersAsRequestedToJoinJob(String groupId, boolean ignoring) {
		super(new Params(Priority.MID));
		this.groupId = groupId;
		this.ignoring = ignoring;
	}

	/**
	 * Defaults to not ignoring, so matching members get status 2.
	 */
	public MarkGroupMembersAsRequestedToJoinJob(String groupId) {
		this(groupId, false);
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		Realm realm = Realm.getDefaultInstance();
		try {
			ChatGroup group = ChatGroup.findById(groupId, realm);
			if (group == null || group.getMembers() == null) {
				return;
			}
			// Only members with appUser false and askToJoinStatus 0 are changed; members at any
			// other status keep it.
			RealmResults<ChatGroupMember> members = group.getMembers().where().equalTo("appUser", false).equalTo("askToJoinStatus", 0).findAll();
			if (members == null || members.size() == 0) {
				return;
			}
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					for (ChatGroupMember groupMember : members) {
						groupMember.setAskToJoinStatus(ignoring ? 3 : 2);
					}
				}
			});
		}
		catch (Exception e) {
			//Errors are ignored
		}
		finally {
			realm.close();
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		return RetryConstraint.CANCEL;
	}
}
