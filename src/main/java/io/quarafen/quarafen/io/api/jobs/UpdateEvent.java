/*
 * Reconciles an event's ticket types in Realm with its ticketing flags, sends the event to the
 * server with a PUT, and then may activate it and create its flyer. Adult and child ticket types
 * are archived or unarchived from the event's ticketing and child-count settings, and a new ticket
 * type is created when ticketing is on but no adult type was unarchived. After the reply is
 * parsed, a non-draft event is activated, and a flyer request follows when the job was built to
 * ask for one. EventHasBeenUpdated is posted, on success or cancellation, only when
 * jobIdActivityMap holds this job's id.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.content.Context;
import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.EventHasBeenUpdated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.TicketType;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpdateEvent extends BaseApiJob {

    private String eventId;
    /**
     * When true, a flyer creation request follows a successful update.
     */
    private boolean shouldUpdateFlyer;

    public UpdateEvent(String eventId, boolean shouldUpdateFlyer) {
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("update-event"));
        this.eventId = eventId;
        this.shouldUpdateFlyer = shouldUpdateFlyer;
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Updating event...");

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
            throw new IllegalStateException("User has to be authenticated for this request!");

        if (!TextUtils.safeNullCheck(eventId))
            throw new IllegalStateException("Event ID can't be null!");

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        String url = Api.EVENTS_URL + "/" + eventId;

        final Realm r = Realm.getDefaultInstance();

        // An empty transaction brings this Realm instance up to the latest data before the event
        // and its ticket types are read.
        r.beginTransaction();
        r.commitTransaction();

        try {
            Event event = Event.findById(eventId, r);
            if (event == null) throw new IllegalStateException("Could not find event in Realm!");

            // Ticketing counts as on whenever a ticketing-enabled date is set, whatever that date
            // is.
            boolean isTicketingEnabled = event.getTicketingEnabledAt() != null;
            boolean isChildTicketEnabled = event.isChildCountEnabled();

            // Set only when an adult type is unarchived; it decides below whether a new ticket
            // type must be created.
            boolean isAdultTicket = false;

            RealmResults<TicketType> types = r.where(TicketType.class).equalTo("container_id", event.getId()).findAll();
            // One transaction covers the archive changes and any new ticket type, so both are
            // committed before Event.toJSON reads them.
            r.beginTransaction();

            if (types.size() > 0) {

                String label;
                for (TicketType ticketType : types) {
                    label = ticketType.getLabel();

                    // Types without a label are left as they are.
                    if (!TextUtils.safeNullCheck(label)) continue;

                    // Example: with ticketing off, an adult type gets the current time as its
                    // archive date; with ticketing on, the date is cleared and isAdultTicket
                    // becomes true.
                    if (label.equals("adult")) {
                        if (!isTicketingEnabled) {
                            ticketType.setArchivedAt(Calendar.getInstance().getTime());
                        } else {
                            ticketType.setArchivedAt(null);
                            isAdultTicket = true;
                        }
                    } else if (label.equals("child")) {
                        // Child types are archived unless both flags are on, in which case they
                        // are unarchived.
                        if (!isChildTicketEnabled || !isTicketingEnabled) {
                            ticketType.setArchivedAt(Calendar.getInstance().getTime());
                        } else {
                            ticketType.setArchivedAt(null);
                        }
                    }

                }
            }

            // Example: with ticketing on and no labeled adult type found, including when the event
            // has no types at all, one new type is created for this event with a random UUID key,
            // type 1 and price 0.
            if (isTicketingEnabled && !isAdultTicket) {
                TicketType t = r.createObject(TicketType.class, UUID.randomUUID().toString());
                t.setContainerId(event.getId());
                t.setType(1);
                t.setPrice(0.0);
            }

            r.commitTransaction();

            JSONObject json = new JSONObject();
            json.put("event", Event.toJSON(event, r));
            RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

            Response response = Api.put(url, body, getApplicationContext());
            try {
                if (!response.isSuccessful()) {
                    throw new ApiException(response);
                }

                JSONParser.parseEventPayload(new JSONObject(response.body().string()), getApplicationContext());

                // Activate the event if it isn't a draft
                boolean activationRequested = false;
                // isValid is false once the stored event has been deleted from Realm, and then
                // activation is skipped.
                if (event.isValid() && !event.isDraft()) {
                    // Activation uses the context stored for this job in jobIdActivityMap when
                    // there is one, otherwise the application context.
                    Context mContext = getApplicationContext();
                    if (jobIdActivityMap.containsKey(getId())) {
                        mContext = jobIdActivityMap.get(getId());
                    }

                    Api.activateEvent(eventId, mContext);
                    activationRequested = true;
                }

                if (shouldUpdateFlyer) {
                    Api.createEventFlyer(eventId, getApplicationContext());
                }

                // The success event is posted only when the map holds this job's id, and that
                // entry is removed before posting.
                if (jobIdActivityMap.containsKey(getId())) {
                    removeReqIncMapByJobId(getId());
                    EventBus.getDefault().post(new EventHasBeenUpdated(eventId, activationRequested, null));
                }
            } finally {
                response.close();
            }
        } finally {
            r.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);

        // Cancellations are reported on the same condition as success, with activationRequested
        // set to false.
        if (e != null && jobIdActivityMap.containsKey(getId())) {

            removeReqIncMapByJobId(getId());
            EventBus.getDefault().post(new EventHasBeenUpdated(eventId, false, e));
        }
    }

    @Override
    public void onAdded() {

    }
}
