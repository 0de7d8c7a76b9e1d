/*
 * Removes the current user's like from a medium on the server and then in the local Realm. onRun
 * finds the MediumLike for the medium and the auth user id, and sends a DELETE with the like's
 * updatedAt as like[last_updated_at]. On success it deletes the like, marks the medium as not
 * liked and lowers its like count, all in one transaction. No event is posted on either path; a
 * cancelled job only writes an error log line.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.model.MediumLike;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.Response;

public class UnlikeMedium extends BaseApiJob
{
	private String mediumId;

	public UnlikeMedium(String mediumId)
	{
		// Grouped per medium id, so like and unlike jobs for the same medium run in order.
		super(new Params(Priority.MID)
				.requireNetwork()
				.overrideDeadlineToCancelInMs(7000L)
				.groupBy("like-unlike-" + mediumId));
		this.mediumId = mediumId;
	}

	@Override
	public void onAdded()
	{
	}

	@Override
	public void onRun() throws Throwable
	{
		Log.i("Quarafen - API", ">>> Unliking photo medium...");
		if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
			throw new IllegalStateException("User has to be authenticated for this request!");
		if (!TextUtils.safeNullCheck(this.mediumId))
			throw new IllegalStateException("Medium ID can't be null!");

		final Realm realm = Realm.getDefaultInstance();

		try {
			final MediumLike mediumLike = MediumLike.findByMediumAndUser(this.mediumId,
					AuthUtils.get(getApplicationContext()).getAuthUserId(), realm);

			if (mediumLike == null)
				throw new IllegalStateException("Could not find like to delete!");

			final Response response = Api.delete(
					Api.MEDIA_URL + "/" + this.mediumId + "/like?like[last_updated_at]=" + DateUtils
							.formatDateForServer(mediumLike.getUpdatedAt()), getApplicationContext());
			try {
				if (!response.isSuccessful())
					throw new ApiException(response);

				// The medium id is read and the Medium looked up before the transaction deletes
				// the like, because a deleted Realm object can no longer be read.
				final Medium medium = Medium.findById(mediumLike.getMediumId(), realm);
				realm.beginTransaction();
				mediumLike.deleteFromRealm();
				if (medium != null) {
					medium.setLiked(false);
					// The count never drops below zero: 5 becomes 4, while 0 stays 0 because
					// max(0, 1) - 1 = 0.
					medium.setLikesCount(Math.max(medium.getLikesCount(), 1) - 1);
				}
				realm.commitTransaction();
			} finally {
				response.close();
			}
		} finally {
			realm.close();
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable)
	{
		final ApiException apiException = buildException(cancelReason, throwable);
		if (apiException != null)
			Log.e("Quarafen - API", "Failed to unlike medium: " + this.mediumId);
	}
}
