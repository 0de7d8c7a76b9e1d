/*
 * Pushes the locally stored state of a community to the server with a PATCH and applies the
 * server's reply. onRun loads the Community from the default Realm, wraps community.toJSON() under
 * a "community" key and sends it to the community's URL. It passes the response JSON to
 * JSONParser.parseCommunityPayload and posts CommunityHasBeenUpdated with a null error. A missing
 * local community ends the run with an IllegalStateException; on cancel the same event is posted
 * with the ApiException.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.CommunityHasBeenUpdated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpdateCommunity extends BaseApiJob
{
	private String communityId;

	public UpdateCommunity(String communityId)
	{
		// Shares the "update-community" group with the cover image job, so community updates of
		// both kinds run one at a time in queue order.
		super(new Params(Priority.MID)
				.requireNetwork()
				.overrideDeadlineToCancelInMs(7000L)
				.groupBy("update-community"));
		this.communityId = communityId;
	}

	@Override
	public void onAdded()
	{
	}

	@Override
	public void onRun() throws Throwable
	{
		Log.i("Quarafen - API", ">>> Updating community...");
		if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
			throw new IllegalStateException("User has to be authenticated for this request!");
		if (!TextUtils.safeNullCheck(this.communityId))
			throw new IllegalStateException("Community ID can't be null!");
		final String url = Api.COMMUNITIES_URL + "/" + this.communityId;
		final Realm realm = Realm.getDefaultInstance();
		final Community community = Community.findById(this.communityId, realm);
		if (community != null) {
			final JSONObject payload = new JSONObject();
			// The body has to be built from the Realm object while the Realm is still open; only
			// the finished string is used after the close.
			payload.put("community", community.toJSON());
			final RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());
			realm.close();   // We have the whole body, we don't need the realm anymore

			final Response response = Api.patch(url, body, true, getApplicationContext());
			try {
				if (!response.isSuccessful())
					throw new ApiException(response);

				JSONParser.parseCommunityPayload(new JSONObject(response.body().string()), getApplicationContext());
				EventBus.getDefault().post(new CommunityHasBeenUpdated(this.communityId, null));
			} finally {
				response.close();
			}
		} else {
			// This branch closes the Realm itself before throwing, since the close above runs only
			// when the community exists.
			realm.close();
			throw new IllegalStateException("Could not find community to update!");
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
