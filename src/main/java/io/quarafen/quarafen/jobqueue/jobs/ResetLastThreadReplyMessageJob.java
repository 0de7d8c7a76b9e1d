/*
 * Recomputes the reply summary of one thread's root message in a single Realm transaction. If a
 * last reply exists, it is flagged as the thread's last message and gets the reply count and a
 * timestamp one past the root's. The root then takes the same count and that reply's real
 * timestamp. With no replies, the root's count and last-message timestamp go to 0. A missing root
 * changes nothing, and exceptions are swallowed.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatMessage;
import io.realm.Realm;

public class ResetLastThreadReplyMessageJob extends Job {

	private String threadId;

	public ResetLastThreadReplyMessageJob(String threadId) {
		super(new Params(Priority.MID));
		this.threadId = threadId;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		Realm realm = Realm.getDefaultInstance();
		try {
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					ChatMessage threadRootMessage = ChatMessage.findById(realm, threadId);
					ChatMessage replyMessage = ChatMessage.findLastReplyInThread(realm, threadId);
					if (threadRootMessage != null) {
						if (replyMessage != null) {
							replyMessage.setThreadLastMessage(true);
							// A reply was found, so the count is at least 1; a count query
							// returning 0 still yields 1 here.
							int replyCount = Math.max(1, (int) ChatMessage.countRepliesInThread(realm, threadId));
							replyMessage.setReplyCount(replyCount);
							// The reply's stored timestamp is tied to the root's (root plus 1), so
							// the root takes the thread's real last-activity time from
							// getThreadRealTimestamp instead.
							replyMessage.setTimestamp(threadRootMessage.getTimestamp() + 1);
							threadRootMessage.setReplyCount(replyCount);
							threadRootMessage.setThreadLastMessageTimestamp(replyMessage.getThreadRealTimestamp());
						}
						else {
							threadRootMessage.setReplyCount(0);
							threadRootMessage.setThreadLastMessageTimestamp(0);
						}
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
