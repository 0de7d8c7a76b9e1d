/*
 * Uploads the device's current coordinates to the user's location endpoint with a PUT of
 * {"location":{"latitude":..,"longitude":..}}. onRun requires a logged-in user and a non-null
 * Location. Only after a successful response does it store the current time as the last location
 * refresh timestamp through AuthUtils. A cancelled job only logs the ApiException, so no event is
 * posted and the stored timestamp keeps its previous value.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.location.Location;
import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SendLocation extends BaseApiJob
{
	private Location location;

	public SendLocation(Location location)
	{
		// Low priority, and singleInstanceBy keeps at most one waiting "send-location" job, so
		// frequent location fixes do not pile up requests.
		super(new Params(Priority.LOW)
				.requireNetwork()
				.overrideDeadlineToCancelInMs(7000L)
				.singleInstanceBy("send-location"));
		this.location = location;
	}

	@Override
	public void onAdded()
	{
	}

	@Override
	public void onRun() throws Throwable
	{
		Log.i("Quarafen - API", ">>> Sending current location...");
		if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
			throw new IllegalStateException("User has to be authenticated for this request!");
		if (this.location == null)
			throw new IllegalStateException("Location can't be null!");

		final String url = Api.USER_URL + "/location";
		final JSONObject payload = new JSONObject();
		final JSONObject locationObject = new JSONObject();
		locationObject.put("latitude", this.location.getLatitude());
		locationObject.put("longitude", this.location.getLongitude());
		payload.put("location", locationObject);
		final RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());
		final Response response = Api.put(url, body, getApplicationContext());
		try {
			if (!response.isSuccessful())
				throw new ApiException(response);

			// Reached only after the server accepted the PUT; a failed response throws before this
			// line.
			AuthUtils.get(getApplicationContext()).setLastLocationRefreshTimestamp(System.currentTimeMillis());
		} finally {
			response.close();
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable)
	{
		ApiException apiException = buildException(cancelReason, throwable);
		if (apiException != null)
			Log.e("Quarafen - API", "Failed to send current location!", apiException);
	}
}
