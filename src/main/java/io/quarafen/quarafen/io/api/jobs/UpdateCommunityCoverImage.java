/*
 * Sets a community's cover image to an upload, identified by its upload id, with a PATCH. onRun
 * needs a logged-in user plus both ids and sends
 * {"community":{"cover_image_upload":{"id":uploadId}}} to the community's URL. It passes the
 * response to JSONParser.parseCommunityPayload and posts CommunityHasBeenUpdated with a null
 * error. On cancel the same event carries the ApiException, so listeners receive the same event
 * type as for a full community update.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.CommunityHasBeenUpdated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpdateCommunityCoverImage extends BaseApiJob
{
	private String communityId;
	private String coverImageUploadId;

	public UpdateCommunityCoverImage(String communityId, String coverImageUploadId)
	{
		// Uses the same "update-community" group as the full update job, so a cover change and a
		// field update never run at the same time.
		super(new Params(Priority.MID)
				.requireNetwork()
				.overrideDeadlineToCancelInMs(7000L)
				.groupBy("update-community"));
		this.communityId = communityId;
		this.coverImageUploadId = coverImageUploadId;
	}

	@Override
	public void onAdded()
	{
	}

	@Override
	public void onRun() throws Throwable
	{
		Log.i("Quarafen - API", ">>> Updating community cover image...");
		if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
			throw new IllegalStateException("User has to be authenticated for this request!");
		if (!TextUtils.safeNullCheck(this.communityId) || !TextUtils.safeNullCheck(this.coverImageUploadId))
			throw new IllegalStateException("Community ID and upload ID can't be null!");

		final String url = Api.COMMUNITIES_URL + "/" + this.communityId;
		final JSONObject payload = new JSONObject();
		// Only the cover image reference is sent; unlike the full update job, no local Realm data
		// is read.
		payload.put("community", new JSONObject()
				.put("cover_image_upload", new JSONObject().put("id", this.coverImageUploadId)));
		final RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());
		final Response response = Api.patch(url, body, true, getApplicationContext());
		try {
			if (!response.isSuccessful())
				throw new ApiException(response);

			JSONParser.parseCommunityPayload(new JSONObject(response.body().string()), getApplicationContext());
			EventBus.getDefault().post(new CommunityHasBeenUpdated(this.communityId, null));
		} finally {
			// Closing in finally releases the response whether the success check throws or the
			// body is parsed.
			response.close();
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable)
	{
		final ApiException apiException = buildException(cancelReason, throwable);
		if (apiException != null)
			EventBus.getDefault().post(new CommunityHasBeenUpdated(this.communityId, apiException));
	}
}
