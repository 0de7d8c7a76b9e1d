/*
 * Removes the current user's flag from a medium, both on the server and in the local Realm copy.
 * onRun looks up the medium in the default Realm and stops if it is missing or not flagged. It
 * then sends a DELETE whose flag[last_updated_at] query parameter is the stored flag date,
 * formatted for the server. After a successful response it clears flaggedAt in a transaction and
 * posts MediumHasBeenUnflagged with a null error; onCancel posts the same event with the
 * ApiException.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.MediumHasBeenUnflagged;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class UnflagMedium extends BaseApiJob
{
	private String mediumId;

	public UnflagMedium(String mediumId)
	{
		// The group id includes the medium id, so flag and unflag jobs for one medium run in order
		// while other media are not held up.
		super(new Params(Priority.MID)
				.requireNetwork()
				.overrideDeadlineToCancelInMs(7000L)
				.groupBy("flag-unflag-" + mediumId));
		this.mediumId = mediumId;
	}

	@Override
	public void onAdded()
	{
	}

	@Override
	public void onRun() throws Throwable
	{
		Log.i("Quarafen - API", ">>> Unflagging photo medium...");
		if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
			throw new IllegalStateException("User has to be authenticated for this request!");
		if (!TextUtils.safeNullCheck(this.mediumId))
			throw new IllegalStateException("Medium ID can't be null!");

		final Realm realm = Realm.getDefaultInstance();

		try {
			final Medium medium = Medium.findById(this.mediumId, realm);
			// The null check on getFlaggedAt also protects the date formatting in the request URL
			// below.
			if (medium == null || medium.getFlaggedAt() == null)
				throw new IllegalStateException("Could not find medium to unflag!");

			final Response response = Api.delete(
					Api.MEDIA_URL + "/" + this.mediumId + "/flag?flag[last_updated_at]=" + DateUtils
							.formatDateForServer(medium.getFlaggedAt()), getApplicationContext());
			try {
				if (!response.isSuccessful())
					throw new ApiException(response);

				realm.beginTransaction();
				medium.setFlaggedAt(null);
				realm.commitTransaction();
				EventBus.getDefault().post(new MediumHasBeenUnflagged(this.mediumId, null));
			} finally {
				response.close();
			}
		} finally {
			// Closing in the outer finally releases the Realm on every path, including the throws
			// above.
			realm.close();
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable)
	{
		ApiException apiException = buildException(cancelReason, throwable);
		if (apiException != null)
			EventBus.getDefault().post(new MediumHasBeenUnflagged(this.mediumId, apiException));
	}
}
