/*
 * Finds which contact phone number or e-mail matches a given hash. It queries visible, named
 * contact rows of phone or e-mail type, normalizes each value, hashes it and stops at the first
 * equal hash. The callback receives the matching normalized value, or null when nothing matches or
 * the scan is skipped. A thrown exception goes to the callback instead. The cursor is closed in
 * every case, and failures are not retried.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import android.content.Context;
import android.database.Cursor;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.fragment.ContactListFragment;

public class SearchPhoneFromHashJob extends Job {

	private ResultCallback<String, Exception> callback;
	private String hashToSearch;
	private Context context;

	public SearchPhoneFromHashJob(Context context, String hashToSearch, ResultCallback<String, Exception> callback) {
		super(new Params(Priority.MID));
		this.context = context;
		this.hashToSearch = hashToSearch;
		this.callback = callback;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		String resultValue = null;
		Cursor cursor = null;
		try {
			cursor =
				context.getContentResolver().query(ContactListFragment.ContactsQuery.CONTENT_URI,
					ContactListFragment.ContactsQuery.PROJECTION,
					"display_name<>'' AND in_visible_group=1 AND (mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/email_v2')",
					null,
					null);
			// Without a cursor or a usable hash the scan is skipped, and the callback receives
			// null with no error.
			if (cursor != null && TextUtils.safeNullCheck(hashToSearch)) {
				// Starting before the first row makes moveToNext visit row 0 first.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					//Column DATA_VALUE holds the phone number or e-mail, column DATA_TYPE its MIME type
					String foundValue = cursor.getString(ContactListFragment.ContactsQuery.DATA_VALUE);
					String cleanedValue;
					String mimeType = cursor.getString(ContactListFragment.ContactsQuery.DATA_TYPE);
					if ("vnd.android.cursor.item/email_v2".equals(mimeType)) {
						cleanedValue = foundValue.trim().toLowerCase();
					}
					else {
						// Every row that isn't an e-mail is treated as a phone number.
						cleanedValue = TextUtils.formatPhoneNumberForServer(foundValue);
					}
					// Exact string equality is used, so the searched hash must be in the same
					// format that TextUtils.hash returns.
					if (hashToSearch.equals(TextUtils.hash(cleanedValue))) {
						resultValue = cleanedValue;
						break;
					}
				}
			}
			if (callback != null) {
				callback.done(resultValue, null);
			}
		}
		catch (Exception e) {
			if (callback != null) {
				callback.done(null, e);
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		return RetryConstraint.CANCEL;
	}
}
