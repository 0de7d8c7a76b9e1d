/*
 * Subscribes the logged-in user to an event with an RSVP state and reports the resulting
 * invitation id. onRun posts {"event_subscription":{"rsvp":state}} to the event's subscribe URL.
 * It hands the response JSON and the auth user id to JSONParser.parseInvitationPayload, then posts
 * SubscribedToEvent with the event id, the returned invitation id and a null error. On cancel the
 * same event is posted with a null invitation id and the ApiException.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.SubscribedToEvent;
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

public class SubscribeToEvent extends BaseApiJob
{
	private String eventId;
	private String rsvpState;

	public SubscribeToEvent(String eventId, String rsvpState)
	{
		// Subscriptions share the "subscribe-event" group, so they run one after another; if the
		// network is unavailable for 7000 ms, the job is cancelled.
		super(new Params(Priority.MID)
				.requireNetwork()
				.overrideDeadlineToCancelInMs(7000L)
				.groupBy("subscribe-event"));
		this.eventId = eventId;
		this.rsvpState = rsvpState;
	}

	@Override
	public void onAdded()
	{
	}

	@Override
	public void onRun() throws Throwable
	{
		Log.i("Quarafen - API", ">>> Subscribing to event...");
		if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
			throw new IllegalStateException("User has to be authenticated for this request!");
		// Only the event id is required; a missing RSVP state is accepted below.
		if (!TextUtils.safeNullCheck(this.eventId))
			throw new IllegalStateException("Event ID can't be null!");

		final JSONObject payload = new JSONObject();
		final JSONObject subscriptionObject = new JSONObject();
		// A null RSVP state is sent as an empty string, so the "rsvp" key is always present in the
		// body.
		subscriptionObject.put("rsvp", this.rsvpState == null ? "" : this.rsvpState);
		payload.put("event_subscription", subscriptionObject);

		final RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());
		final Response response = Api.post(Api.EVENTS_URL + "/" + this.eventId + "/subscribe", body, true,
				getApplicationContext());
		try {
			if (!response.isSuccessful())
				throw new ApiException(response);
			final String invitationId = JSONParser.parseInvitationPayload(new JSONObject(response.body().string()),
					AuthUtils.get(getApplicationContext()).getAuthUserId());

			EventBus.getDefault().post(new SubscribedToEvent(this.eventId, invitationId, null));
		} finally {
			response.close();
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable)
	{
		ApiException apiException = buildException(cancelReason, throwable);
		if (apiException != null)
			EventBus.getDefault().post(new SubscribedToEvent(this.eventId, null, apiException));
	}
}
