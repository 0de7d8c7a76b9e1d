/*
 * For one event, sends a GraphQL archive mutation for each ticket type labelled "child" that has
 * no archive date. It stamps each one with the current time locally once the server accepts that
 * request. A finished event is posted when the loop completes. A cancellation posts an
 * EventHasBeenActivated carrying the error, not a ticket-type event.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.ArchiveOrCreateTicketTypeFinished;
import io.quarafen.quarafen.events.EventHasBeenActivated;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.TicketType;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ArchiveTicketTypes extends BaseApiJob {

	private String eventId;

	public ArchiveTicketTypes(String eventId) {
		// Cancelled if not run within 7000 ms; jobs in the "archive-ticket-types" group run one at
		// a time.
		super(new Params(Priority.MID)
				.requireNetwork()
				.overrideDeadlineToCancelInMs(7000)
				.groupBy("archive-ticket-types")
		);

		this.eventId = eventId;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {

		Log.i("Quarafen - API", ">>> Activating event...");

		if (!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
			throw new IllegalStateException("User has to be authenticated for this request!");
		}

		if (!TextUtils.safeNullCheck(eventId)) {
			throw new IllegalStateException("Event ID can't be null!");
		}

		// Each archive date is written locally in its own short transaction, only after the
		// server accepted the request for that ticket type.
		Realm realm = Realm.getDefaultInstance();
		// The query covers every ticket type whose container is this event; the loop filters them
		// further.
		RealmResults<TicketType> ticketTypes = realm.where(TicketType.class).equalTo("container_id", eventId).findAll();

		try {
			for (TicketType ticketType : ticketTypes) {

				String ticketTypeLabel = ticketType.getLabel();
				Date archivedAt = ticketType.getArchivedAt();

				// Types already archived are skipped, so a retry after a partial failure sends
				// only the remaining ones.
				if (ticketTypeLabel.equals("child") && archivedAt == null) {

					// The id is placed as-is inside the quoted GraphQL string argument.
					String query = String.format("mutation ArchiveTicketType{archive_ticket_type(id:\"%s\"){archived_at}}", ticketType.getId());
					JSONObject dataJson = new JSONObject();
					dataJson.put("query", query);

					RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, dataJson.toString());

					try (Response response = Api.post(Api.GRAPH_QL2_URL, body, getApplicationContext())) {

						if (!response.isSuccessful()) {
							// Leaves the loop at once. Types handled earlier keep their local
							// archive date, and later ones are not sent.
							throw new ApiException(response);

						}
					}

					// Runs after the response is closed, so the local date is written only for an
					// accepted request.
					realm.beginTransaction();
					ticketType.setArchivedAt(Calendar.getInstance().getTime());
					realm.commitTransaction();
				}
			}
		} finally {
			// Also runs when a request throws, so the Realm instance is closed on every path.
			realm.close();
		}
		// Reached only when every request succeeded; failures arrive through onCancel.
		EventBus.getDefault().post(new ArchiveOrCreateTicketTypeFinished(true));
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {

		ApiException apiException = buildException(cancelReason, throwable);

		if (apiException != null) {
			EventBus.getDefault().post(new EventHasBeenActivated(eventId, apiException));
		}
	}
}
