package io.quarafen.quarafen.jobqueue.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

/**
 * Recomputes read markers for a group: STATUS_UNREAD on my latest unread message, STATUS_READ on the latest read
 * ones, and, in group chats, which members read each of those.
 */
public class SetGroupReadStatusJob extends Job {

	private String groupId;

	public SetGroupReadStatusJob(String groupId) {
		super(new Params(Priority.MID));
		this.groupId = groupId;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		// A missing group id or user id throws. With retries cancelled, the job then ends without
		// changes.
		if (!TextUtils.safeNullCheck(groupId)) {
			throw new IllegalArgumentException("Group ID can't be null...");
		}
		final String myUserId = AuthUtils.get(getApplicationContext()).getAuthUserId();
		if (!TextUtils.safeNullCheck(myUserId)) {
			throw new IllegalStateException("Could not find my user ID...");
		}
		Realm realm = Realm.getDefaultInstance();
		try {
			final ChatGroup group = ChatGroup.findById(groupId, realm);
			// Groups with one member or fewer get no markers.
			if (group != null && group.getMembers() != null && group.getMembers().size() > 1) {
				realm.executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm realm) {
						//Reset the read statuses of this group's messages
						RealmResults<ChatMessage> messages = realm.where(ChatMessage.class).equalTo("groupId", groupId).notEqualTo("readStatus", ChatMessage.STATUS_NONE).findAll();
						// Resetting and clearing membersWhoRead before marking keeps markers and
						// reader lists from earlier runs from piling up.
						for (ChatMessage message : messages) {
							message.setReadStatus(ChatMessage.STATUS_NONE);
							if (message.getMembersWhoRead() != null) {
								message.getMembersWhoRead().clear();
							}
						}

						//Find my latest unread message and set its read status to STATUS_UNREAD
						ChatMessage latestUnreadMessage = ChatMessage.findMyLatestUnreadMessageInConversation(myUserId, groupId, group.getLastReadTimestamp(), realm);
						if (latestUnreadMessage != null) {
							latestUnreadMessage.setReadStatus(ChatMessage.STATUS_UNREAD);
						}

						//Find my latest read message and set its read status to STATUS_READ
						if ("DM".equals(group.getType())) {
							//Handle DMs
							ChatMessage lastReadMessage = ChatMessage.findMyLatestReadMessageInConversation(myUserId, groupId, group.getLastReadTimestamp(), realm);
							if (lastReadMessage != null) {
								lastReadMessage.setReadStatus(ChatMessage.STATUS_READ);
							}
						}
						else {
							//if group chat, use the last read timestamp of each other member and record who read the message
							for (ChatGroupMember member : group.getMembers()) {
								if (myUserId.equals(member.getUserId())) {
									continue;
								}
								// Each other member's last-read timestamp picks my latest message
								// that member has read. Several members can land on the same
								// message, which then lists all of them.
								ChatMessage lastReadMessage = ChatMessage.findMyLatestReadMessageInConversation(myUserId, groupId, member.getLastReadAtTimestamp(), realm);
								if (lastReadMessage != null) {
									lastReadMessage.setReadStatus(ChatMessage.STATUS_READ);
									if (lastReadMessage.getMembersWhoRead() == null) {
										lastReadMessage.setMembersWhoRead(new RealmList<ChatGroupMember>());
									}
									lastReadMessage.getMembersWhoRead().add(member);
								}
							}
						}
					}
				});
			}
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
