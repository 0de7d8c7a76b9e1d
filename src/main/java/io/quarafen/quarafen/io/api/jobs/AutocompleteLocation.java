/*
 * Fetches location suggestions for a search text and posts them, parsed into model Location
 * objects, through an AutocompletedLocation event, or posts the error on cancellation. Without a
 * signed-in user, the request uses the client token.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.location.Location;
import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.AutocompletedLocation;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.Pair;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AutocompleteLocation extends BaseApiJob {

	private String search;
	private Location location;

	public AutocompleteLocation(String search, Location location) {
		// Low priority; the queue keeps it as a single instance under "autocomplete-location", and
		// it is cancelled after 7000 ms.
		super(new Params(Priority.LOW)
				.requireNetwork()
				.overrideDeadlineToCancelInMs(7000)
				.singleInstanceBy("autocomplete-location")
		);

		this.search = search;
		this.location = location;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {

		Log.i("Quarafen - API", ">>> Retrieving autocomplete locations...");

		// Also passed to the exception, so a 401 leads to a client-token fetch instead of a
		// user-token refresh.
		boolean useClientToken = !AuthUtils.get(getApplicationContext()).isAuthenticated();
		List<Pair<String, String>> params = new ArrayList<>();
		// Encoded with the platform's default charset name.
		params.add(new Pair<>("input", URLEncoder.encode(search, Charset.defaultCharset().name())));

		if (location != null) {

			// Sent as "lat,lng", for example "52.5,13.4", with a fixed radius of "1000".
			params.add(new Pair<>("location", location.getLatitude() + "," + location.getLongitude()));
			params.add(new Pair<>("radius", "1000"));
		}

		Response response = Api.get(Api.LOCATION_AUTOCOMPLETE_URL, useClientToken, params, getApplicationContext());

		try {
			if (response.isSuccessful()) {

				JSONObject responseJson = new JSONObject(response.body().string());

				List<io.quarafen.quarafen.model.Location> locationList = JSONParser.parseAutocompleteLocations(responseJson);

				EventBus.getDefault().post(new AutocompletedLocation(locationList, null));

			} else {
				throw new ApiException(response, useClientToken);
			}

		} finally {
			// Closes the response on both paths, including when the ApiException has already read
			// the body.
			response.close();
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {

		// Null when no error can be built, and then no event is posted.
		ApiException apiException = buildException(cancelReason, throwable);

		if (apiException != null) {

			EventBus.getDefault().post(new AutocompletedLocation(null, apiException));
		}
	}
}
