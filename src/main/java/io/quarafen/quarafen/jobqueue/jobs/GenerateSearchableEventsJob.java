/*
 * Builds or refreshes search entries of type EVENTS from the signed-in user's events in the
 * default Realm, using two transactions: the first few events, then the rest up to a cap. When
 * more events remain after the first transaction, a SearchableEventsHaveBeenGenerated event is
 * posted between the two batches. The same event is posted again at the end of every run, even
 * when the user isn't authenticated, so listeners can receive it twice. Any failure cancels the
 * job instead of retrying it.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.SearchableEventsHaveBeenGenerated;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;

public class GenerateSearchableEventsJob extends Job {

	public static final String TAG = "GenerateSearchableEventsJob";
	/**
	 * Size of the first batch. With 10 events, indexes 0 to 3 are committed first, the
	 * notification goes out, and then indexes 4 to 9 follow.
	 */
	public static final int FIRST_CAP = 4;
	/**
	 * Overall cap on indexed events. With 80 events only indexes 0 to 49 are written and the rest
	 * are skipped.
	 */
	public static final int MAX_COUNT = 50;

	public GenerateSearchableEventsJob() {
		super(new Params(Priority.MID));
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		if (AuthUtils.get(getApplicationContext()).isAuthenticated()) {
			Realm realm = Realm.getDefaultInstance();
			try {
				RealmResults<Event> events = Event.findAllMyEvents(realm);
				if (events != null) {
					realm.beginTransaction();
					// i is declared outside the loop so the second loop resumes at the index where
					// the first one stopped.
					int i = 0;
					for (i = 0; i < FIRST_CAP && i < events.size(); i++) {
						createEntity(events.get(i), realm);
					}
					realm.commitTransaction();
					// With FIRST_CAP events or fewer there is no second batch, and only the final
					// post after the try block runs.
					if (events.size() > FIRST_CAP) {
						//Notify after the first batch, then generate the rest up to MAX_COUNT
						EventBus.getDefault().post(new SearchableEventsHaveBeenGenerated());
						realm.beginTransaction();

						for (; i < events.size() && i < MAX_COUNT; i++) {
							createEntity(events.get(i), realm);
						}
						realm.commitTransaction();
					}
				}
			}
			finally {
				realm.close();
			}
		}
		EventBus.getDefault().post(new SearchableEventsHaveBeenGenerated());
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		return RetryConstraint.CANCEL;
	}

	/**
	 * Upserts one event's entry: it reuses the row found by event id or creates one keyed by that
	 * id, then overwrites name, photo, timestamp and subtitle. It must run inside an open
	 * transaction. When the event has no flyer the photo URL keeps its old value, and a null
	 * updatedAt falls back to the current time.
	 */
	private void createEntity(Event event, Realm realm) {
		SearchableEntity entity = SearchableEntity.findEventById(event.getId(), realm);
		if (entity == null) {
			entity = realm.createObject(SearchableEntity.class, event.getId());
			entity.setType(SearchableEntity.EVENTS);
		}
		entity.setName(event.getName());
		if (event.getFlyer() != null) {
			entity.setPhotoUrl(event.getFlyer().getFinalFlyerUrl());
		}

		if (event.getUpdatedAt() != null) {
			entity.setTimestamp(event.getUpdatedAt().getTime());
		}
		else {
			entity.setTimestamp(System.currentTimeMillis());
		}

		int guestsCount = event.getInvitationsCount();
		// The subtitle is the localized plural form chosen by the invitation count, so a count of
		// 1 selects the singular form.
		String numberOfGuests = getApplicationContext().getResources().getQuantityString(R.plurals.numberOfGuests, guestsCount, guestsCount);
		entity.setFormattedSubtitle(numberOfGuests);
	}
}
