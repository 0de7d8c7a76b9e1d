/*
 * Sends the pending gallery ids kept in AuthUtils to the user's unlock_galleries endpoint and
 * clears that pending set once handled. The ids are first pruned against the galleries the
 * logged-in user already has in Realm, then posted as {"unlock_galleries":[ids]}. A successful
 * response is passed to JSONParser.parseUserPayload before the pending set is cleared. On a failed
 * response the set stays in place, and cancelling does nothing.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Partner;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;

import java.util.Set;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnlockGalleriesForUser extends BaseApiJob
{
	public UnlockGalleriesForUser()
	{
		super(new Params(Priority.MID)
				.requireNetwork()
				.overrideDeadlineToCancelInMs(7000L)
				.groupBy("unlock-galleries-for-user"));
	}

	@Override
	public void onAdded()
	{
	}

	@Override
	public void onRun() throws Throwable
	{
		Log.i("Quarafen - API", ">>> Unlocking galleries for user...");
		if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
			throw new IllegalStateException("User has to be authenticated for this request!");

		Set<String> galleryIds = AuthUtils.get(getApplicationContext()).getGalleriesToUnlock();
		// With a null or empty pending set there is nothing to send, so the job simply finishes.
		if (galleryIds == null || galleryIds.size() == 0) {
			Log.i("Quarafen", ">>> No galleries to unlock!");
			return;
		}
		Realm realm = Realm.getDefaultInstance();
		final User user = AuthUtils.get(getApplicationContext()).getAuthUser(realm);
		if (user != null) {
			// Skip galleries the user already has
			for (final Partner gallery : user.getGalleries())
				galleryIds.remove(gallery.getKey());
			if (galleryIds.size() == 0) {
				Log.i("Quarafen", ">>> No galleries to unlock!");
				// Every pending id is already owned, so the stored set is cleared. The Realm is
				// closed here because the return skips the close below.
				AuthUtils.get(getApplicationContext()).setGalleriesToUnlock(null);
				realm.close();
				return;
			}
		}
		// The Realm is closed before the network call; only plain id strings are used from here
		// on.
		realm.close();

		final String url = Api.USER_URL + "/unlock_galleries";
		final JSONObject payload = new JSONObject();
		final JSONArray galleryIdsArray = new JSONArray();
		for (final String galleryId : galleryIds)
			galleryIdsArray.put(galleryId);
		payload.put("unlock_galleries", galleryIdsArray);
		final RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());
		final Response response = Api.post(url, body, getApplicationContext());
		try {
			if (!response.isSuccessful())
				throw new ApiException(response);

			JSONParser.parseUserPayload(new JSONObject(response.body().string()));
			AuthUtils.get(getApplicationContext()).setGalleriesToUnlock(null);
		} finally {
			response.close();
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable)
	{
	}
}
