/*
 * Deletes an event. The server is called only when the event is not a local draft, and the event
 * is then removed from Realm. The event is looked up first, so an ID not stored locally fails with
 * an IllegalStateException before any request. The server call comes before the local delete, so a
 * failed request leaves the local copy in place. EventHasBeenDeleted is posted only after the
 * Realm instance is closed.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.EventHasBeenDeleted;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class DeleteEvent extends BaseApiJob {

    private String eventId;

    public DeleteEvent(String eventId) {
        super(new Params(Priority.LOW).requireNetwork()
                .overrideDeadlineToCancelInMs(7000L)
                .groupBy("delete-event"));

        this.eventId = eventId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Deleting event...");
        if(!AuthUtils.get(getApplicationContext()).isAuthenticated()) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        if(!TextUtils.safeNullCheck(eventId)){
            throw new IllegalStateException("Event ID can't be null!");
        }

        Realm realm = Realm.getDefaultInstance();
        try {
            final Event event = Event.findById(eventId, realm);

            if(event == null) {
                throw new IllegalStateException("Could not find event in Realm!");
            }

            // Only do the API call for events that are not local drafts
            if(!event.isLocalDraft()) {
                // The query string carries the event's updatedAt as event[last_updated_at],
                // formatted by DateUtils for the server.
                Response response = Api.delete(Api.EVENTS_URL + "/" + event.getId() +
                        "?event[last_updated_at]=" + DateUtils
                        .formatDateForServer(event.getUpdatedAt()), getApplicationContext());
                try {
                    if (!response.isSuccessful()) {
                        throw new ApiException(response);
                    }
                } finally {
                    response.close();
                }
            }

            // event is a managed object from this Realm instance, so it must be deleted before the
            // finally block closes that instance.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    event.deleteFromRealm();
                }
            });
        } finally {
            realm.close();
        }

        EventBus.getDefault().post(new EventHasBeenDeleted(eventId, null));
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);
        if(e != null) {
            // Failures carry the event ID and the exception in the same event type.
            EventBus.getDefault().post(new EventHasBeenDeleted(eventId, e));
        }
    }
}
