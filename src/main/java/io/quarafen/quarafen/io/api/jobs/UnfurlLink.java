/*
 * Asks the server to unfurl a link attached to an event and stores the result locally. Unlike the
 * other jobs here, it also runs for signed-out users and passes that anonymous flag to Api.post. A
 * successful response goes to JSONParser.parseEventLinkPayload together with the event id, and
 * then EventLinkUnfurled is posted with a null error. On cancel, onCancel logs any ApiException,
 * saves a plain EventLink holding only the URL, and posts EventLinkUnfurled carrying that
 * exception.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.EventLinkUnfurled;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.EventLink;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import java.util.Date;
import java.util.UUID;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UnfurlLink extends BaseApiJob
{
	private String link;
	private String eventId;

	public UnfurlLink(String link, String eventId)
	{
		// singleInstanceBy("unfurl-link") keeps at most one waiting unfurl job across all events
		// and links; a 7000 ms network deadline cancels the job.
		super(new Params(Priority.MID)
				.requireNetwork()
				.overrideDeadlineToCancelInMs(7000L)
				.singleInstanceBy("unfurl-link"));
		this.link = link;
		this.eventId = eventId;
	}

	@Override
	public void onAdded()
	{
	}

	@Override
	public void onRun() throws Throwable
	{
		Log.i("Quarafen - API", ">>> Unfurling link: " + this.link);

		// Unauthenticated users may unfurl links as well
		final boolean anonymous = !AuthUtils.get(getApplicationContext()).isAuthenticated();
		if (!TextUtils.safeNullCheck(this.link) || !TextUtils.safeNullCheck(this.eventId))
			throw new IllegalStateException("Link or event ID can't be null!");

		final String url = Api.LINKS_URL + "/unfurl";
		final JSONObject payload = new JSONObject();
		payload.put("url", this.link);
		final RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());
		// The body is {"url":link}; the response is parsed only after the success check.
		final Response response = Api.post(url, body, true, anonymous, getApplicationContext());
		try {
			if (!response.isSuccessful())
				throw new ApiException(response);

			JSONParser.parseEventLinkPayload(new JSONObject(response.body().string()), this.eventId);
			EventBus.getDefault().post(new EventLinkUnfurled(this.eventId, this.link, null));
		} finally {
			response.close();
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable)
	{
		final ApiException apiException = buildException(cancelReason, throwable);
		if (apiException != null) {
			Log.e("Quarafen - API", "Failed to unfurl link!", apiException);
		}

		// Keep the plain link even though it couldn't be unfurled
		Realm realm = Realm.getDefaultInstance();
		realm.executeTransaction(new Realm.Transaction()
		{
			@Override public void execute(Realm realm)
			{
				// A fresh random UUID is the primary key given to createObject, so each cancel
				// adds a new EventLink row.
				EventLink eventLink = realm.createObject(EventLink.class, UUID.randomUUID().toString());
				eventLink.setEventId(eventId);
				eventLink.setUrl(link);
				eventLink.setUpdatedAt(new Date());
			}
		});
		realm.close();
		EventBus.getDefault().post(new EventLinkUnfurled(this.eventId, this.link, apiException));
	}
}
