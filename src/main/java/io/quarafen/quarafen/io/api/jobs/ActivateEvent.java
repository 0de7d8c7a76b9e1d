/*
 * Job that activates an event on the server and then charges its cost locally. The cost is sent
 * with the event's update JSON, and the returned event payload is stored through JSONParser. After
 * that, the cost is deducted, floored at zero, from the event's balance and, for the user's own
 * event, from their subscription invites. A success or failure event is posted only while the job
 * id is still registered to a requesting context in jobIdActivityMap. The current user is then
 * fetched again.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.EventHasBeenActivated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ActivateEvent extends BaseApiJob {

	private String eventId;

	public ActivateEvent(String eventId) {
		// Needs a network, is cancelled if it has not run within 7000 ms, and shares the
		// "activate-event" group, so the queue runs these jobs one at a time.
		super(new Params(Priority.MID)
				.requireNetwork()
				.overrideDeadlineToCancelInMs(7000)
				.groupBy("activate-event")
		);

		this.eventId = eventId;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {

		Log.i("Quarafen - API", ">>> Activating event...");

		// BaseApiJob cancels on IllegalStateException, so a failed precondition is reported
		// through onCancel and never retried.
		if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
			throw new IllegalStateException("User has to be authenticated for this request!");
		}

		if (!TextUtils.safeNullCheck(eventId)) {
			throw new IllegalStateException("Event ID can't be null!");
		}

		String url = Api.EVENTS_URL + "/" + eventId + "/activate";

		try (Realm realm = Realm.getDefaultInstance()) {

			// Retrieve event
			final Event event = Event.findById(eventId, realm);

			if (event == null) {
				throw new IllegalStateException("Could not find event in Realm!");
			}

			// The cost is the number of pending non-Quarafen invitations. It is sent to the server
			// and then deducted locally.
			final int costRepresentation = Invitation.countNonQuarafenPendingInvitationsForEvent(realm, eventId);

			JSONObject activateData = new JSONObject();

			JSONObject eventJson = event.toJSONOnlyUpdate();
			eventJson.put("cost", costRepresentation);
			activateData.put("event", eventJson);

			try (Response response = Api.post(url, RequestBody.create(Api.MEDIA_TYPE_JSON, activateData.toString()), getApplicationContext())) {

				if (response.isSuccessful()) {

					JSONObject responseJson = new JSONObject(response.body().string());

					JSONParser.parseEventPayload(responseJson, getApplicationContext());

				} else {
					// Status and body go into the exception, and shouldReRunOnThrowable decides
					// between retry and cancel; the local deduction below is skipped.
					throw new ApiException(response);
				}
			}

			// Read before the transaction so the lambda can update it; it is used only when the
			// event is the user's own.
			final User user = AuthUtils.get(getApplicationContext()).getAuthUser(realm);

			// update event balance and the authenticated user's remaining invites
			realm.executeTransaction(r -> {

				// With a balance of 3 and a cost of 5, max(3 - 5, 0) stores 0 rather than -2.
				final int invitesRemaining = Math.max(event.getAvailableBalance() - costRepresentation, 0);
				event.setAvailableBalance(invitesRemaining);

				if (event.isMyEvent(getApplicationContext())) {

					int reminmingInvites = user.getSubscriptionInvitesRemaining();
					reminmingInvites = Math.max(reminmingInvites - costRepresentation, 0);
					user.setSubscriptionInvitesRemaining(reminmingInvites);
				}
			});

			// The registration is removed before posting, so a later cancel for the same id finds
			// no entry and posts nothing.
			if (jobIdActivityMap.containsKey(getId())) {

				removeReqIncMapByJobId(getId());

				EventBus.getDefault().post(new EventHasBeenActivated(eventId, null));
			}

			// refresh current user
			Api.getCurrentUser(getApplicationContext());
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {

		// Null when the reason is not 7 and there is no throwable, and then nothing is posted.
		ApiException apiException = buildException(cancelReason, throwable);

		// send the event only if the requesting context is still registered for this job
		if ((apiException != null) && jobIdActivityMap.containsKey(getId())) {

			removeReqIncMapByJobId(getId());
			EventBus.getDefault().post(new EventHasBeenActivated(eventId, apiException));
		}
	}
}
