/*
 * Builds the sectioned list of rows that shows one event's guests, using the invitations stored in
 * the local Realm, and hands that list to the callback. onRun opens the default Realm and runs one
 * transaction. In it, the code picks out the host, fills in missing names and a status subtitle,
 * and puts every other invitation into the co-host, attending, undecided or not-attending list
 * while it adds up head counts. It then emits a header row before each non-empty section, and a
 * footer after the last one. The section lists and counters are instance fields that nothing
 * clears, so one instance holds the results of one run. Any throwable cancels the job without a
 * retry, and the callback is then never called.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import android.content.Context;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Guest;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Transform invitation table from local database
 * into a List of Guest object that is ready to display
 * in a RecyclerView
 */
public class GenerateGuestListJob extends Job {

    /**
     * Used to resolve every header and subtitle string, and passed to event.isMyEvent for the
     * co-host placeholder check.
     */
    private Context context;

    /**
     * The same id keys both the invitation query and the event lookup.
     */
    private String eventId;

    /**
     * Receives the finished list with a null error. When it is null, the built list is discarded.
     */
    private ResultCallback<List<Guest>, Exception> callback;

    /**
     * Each bucket keeps the query order of the invitations it receives. The buckets are
     * concatenated under their headers only after the loop ends.
     */
    private List<Guest> coHostsGuests;
    private List<Guest> attendingGuests;
    private List<Guest> undecidedGuests;
    private List<Guest> notAttendingGuests;

    /**
     * The attending counters hold people, not invitations: each accepted invitation adds its
     * invitee and any companions.
     */
    private int attendingAdultsCount = 0;
    private int attendingKidsCount = 0;
    private int undecidedCount = 0;
    private int notAttendingCount = 0;

    /**
     * If several invitations are marked as host, each one overwrites this field, so the last one
     * in query order is kept.
     */
    private Guest host;

    public GenerateGuestListJob(Context context, String eventId, ResultCallback<List<Guest>, Exception> callback) {
        super(new Params(Priority.MID));

        this.context = context;
        this.eventId = eventId;
        this.callback = callback;

        coHostsGuests = new ArrayList<>();
        attendingGuests = new ArrayList<>();
        undecidedGuests = new ArrayList<>();
        notAttendingGuests = new ArrayList<>();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // The Realm is closed in the finally block whether the transaction succeeds or throws.
        Realm realm = Realm.getDefaultInstance();
        // Final so the anonymous Transaction can add to it. It stays empty if the transaction
        // throws.
        final List<Guest> guests = new ArrayList<>();
        try {

        // Query database for invitations
        // then populate the guestlist
        realm.executeTransaction(new Realm.Transaction() {
            // Runs synchronously on the job thread with this same Realm. If it throws, the
            // transaction is cancelled and the exception propagates out of onRun.
            @Override
            public void execute(Realm bgRealm) {
                // Fetch constants that will be used to calculate the headers
                RealmResults<Invitation> inbox = Invitation.findInvitationsForEvent(bgRealm, eventId);
                // The event may be null. Each use below checks for null, so a missing event only
                // turns off the custom host name, ticketing counts and the co-host placeholder.
                Event event = Event.findById(eventId, bgRealm);

                for (Invitation invitation: inbox) {
                    Guest guest = new Guest(invitation);

                    // Treat host guest (one & only)
                    if (invitation.isHost()) {
                        // The continue below means the host gets no subtitle and is never counted
                        // in, or added to, any other section.
                        host = guest;

                        if (event != null && TextUtils.safeNullCheck(event.getCustomHostName())) {
                            host.setFullname(event.getCustomHostName());
                        }

                        continue;
                    }

                    // Guest has no fullname
                    if (!TextUtils.safeNullCheck(guest.getFullname())) {

                        // Stays null when the invitation has no contact method, and then the
                        // masked name is used instead.
                        String guestContactMethod = null;
                        if (invitation.getContactMethod() != null) {
                            guestContactMethod = invitation.getContactMethod().getFormattedValue(true);
                        }

                        // Use the guest's contact method
                        // If it's empty, use the masked name
                        guest.setFullname(TextUtils.safeNullCheck(guestContactMethod) ?
                                guestContactMethod :
                                invitation.getMaskedName());

                        // Marks the name as a fallback built from contact details rather than a
                        // real name.
                        guest.setUnnamed(true);
                    }

                    // Add last activity details
                    SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);
                    // Only the first matching branch applies, so order matters. For example, an
                    // accepted invitation whose delivery state is still "queued" shows the
                    // pending-delivery text, not its RSVP time.
                    if (invitation.isToAdd() || invitation.isDraftToAdd()) {

                        // The subtitle is cleared unless a displayed name and a contact value both
                        // exist.
                        if (!TextUtils.safeNullCheck(invitation.getDisplayedFullname())
                                || invitation.getContactMethod() == null
                                || !TextUtils.safeNullCheck(invitation.getContactMethod().getValue())) {
                            guest.setSubtitle(null);
                        } else {
                            // "Home" is the label used when the contact method carries none.
                            String contactMethodLabel = "Home";
                            if (TextUtils.safeNullCheck(invitation.getContactMethod().getLabel())) {
                                contactMethodLabel = invitation.getContactMethod().getLabel();
                            }

                            guest.setSubtitle(contactMethodLabel + ": " + TextUtils.formatServerPhoneNumber(invitation.getContactMethod().getValue()));
                        }

                        // "pending" is set only here and at the next branch. Other guests keep the
                        // state set by the Guest constructor.
                        guest.setState("pending");
                    } else if (invitation.getUpdatedAt() == null || "pending".equals(invitation.getDeliveryState()) || "queued".equals(invitation.getDeliveryState())) {
                        guest.setSubtitle(context.getString(R.string.delivery_pending));
                        guest.setState("pending");
                    } else if ("delivery_failed".equals(invitation.getDeliveryState())) {
                        // If invitation's delivery state is a "failed delivery", try to determine if its a
                        // failed email/txt
                        if (invitation.getContactMethod() != null && "EmailContactMethod".equals(invitation.getContactMethod().getType())) {
                            // A failed invitation with no contact method falls through to the
                            // phone failure message.
                            guest.setSubtitle(context.getString(R.string.invite_failed_to_deliver_email));
                        } else {
                            guest.setSubtitle(context.getString(R.string.invite_failed_to_deliver_phone));
                        }
                    } else if ("accepted".equals(invitation.getRsvpState()) && invitation.getAcceptedAt() != null) {
                        // Times use the pattern "h:mma" in the US locale, for example "3:05PM",
                        // followed by the short date from DateUtils.
                        guest.setSubtitle(String.format(context.getString(R.string.flyer_rsvped_at), timeFormat.format(invitation.getAcceptedAt()) + " " + DateUtils.formatDateForMiniDisplay(context, invitation.getAcceptedAt())));
                    } else if ("declined".equals(invitation.getRsvpState()) && invitation.getDeclinedAt() != null) {
                        guest.setSubtitle(String.format(context.getString(R.string.flyer_rsvped_at), timeFormat.format(invitation.getDeclinedAt()) + " " + DateUtils.formatDateForMiniDisplay(context, invitation.getDeclinedAt())));
                    } else if ("viewed".equals(invitation.getDeliveryState()) && invitation.getViewedAt() != null) {
                        guest.setSubtitle(String.format(context.getString(R.string.flyer_viewed_at), timeFormat.format(invitation.getViewedAt()) + " " + DateUtils.formatDateForMiniDisplay(context, invitation.getViewedAt())));
                    } else if ("delivered".equals(invitation.getDeliveryState()) && invitation.getDeliveredAt() != null) {
                        guest.setSubtitle(String.format(context.getString(R.string.flyer_delivered_at), timeFormat.format(invitation.getDeliveredAt()) + " " + DateUtils.formatDateForMiniDisplay(context, invitation.getDeliveredAt())));
                    } else if (invitation.getUpdatedAt() != null) {
                        // The catch-all sent-time subtitle, used when no more specific timestamp
                        // matched above.
                        guest.setSubtitle(String.format(context.getString(R.string.flyer_sent_at), timeFormat.format(invitation.getUpdatedAt()) + " " + DateUtils.formatDateForMiniDisplay(context, invitation.getUpdatedAt())));
                    }

                    // Now let's sort this guest to one of our section
                    if (invitation.isCoHost()) {
                        // Co-hosts are listed whatever their RSVP state, and they add to none of
                        // the header counts.
                        coHostsGuests.add(guest);
                    } else {
                        // A null rsvp state is sorted as undecided.
                        switch (invitation.getRsvpState() == null ? "" : invitation.getRsvpState()) {
                            // The accepted case adds to the attending counters, the declined case
                            // adds one per invitation, and every other state falls to the default
                            // case.
                            case "accepted":
                                // Plus 1
                                int additionalAdults = 1;
                                int additionalKids = 0;

                                // With ticketing on, the invitation's guest and child counts
                                // replace the default of one. For example, 4 and 2 add 4 adults
                                // and 2 kids. Without ticketing, a guest with 2 extra adults and 1
                                // kid adds 3 adults and 1 kid.
                                if (event != null && event.getTicketingEnabledAt() != null) {
                                    additionalAdults = invitation.getGuestCount();
                                    additionalKids = invitation.getChildCount();
                                } else {
                                    // Guest has guests
                                    additionalAdults += guest.getAdditionalAdults();
                                    additionalKids += guest.getAdditionalKids();
                                }

                                attendingAdultsCount += additionalAdults;
                                attendingKidsCount += additionalKids;

                                attendingGuests.add(guest);
                                break;
                            // A decline counts as exactly one, with no companions.
                            case "declined":
                                notAttendingCount += 1;
                                notAttendingGuests.add(guest);
                                break;
                            // Covers a null or empty RSVP state and any unknown one. Guests in the
                            // delivery_failed state are listed but not counted, so 3 rows with one
                            // failure show a count of 2.
                            default:
                                if (!"delivery_failed".equals(guest.getState())) {
                                    undecidedCount += 1;
                                }

                                undecidedGuests.add(guest);
                                break;
                        }
                    }
                }

                // Host section (view type TYPE_HEADER is a header)
                if (host != null) {
                    // A header row is a Guest built from a view type, a title and a count. The
                    // host header always shows 0.
                    guests.add(new Guest(Guest.TYPE_HEADER, context.getString(R.string.host), 0));
                    guests.add(host);
                }

                // Co-host section
                String coHostSectionTitle = context.getString(R.string.co_host);
                // The plural title is used only when there is more than one co-host.
                if (coHostsGuests.size() > 1) {
                    coHostSectionTitle = context.getString(R.string.co_hosts);
                }

                if (!coHostsGuests.isEmpty()) {
                    guests.add(new Guest(Guest.TYPE_HEADER, coHostSectionTitle, 0));
                    guests.addAll(coHostsGuests);
                } else if (event != null && event.isMyEvent(context) && inbox.size() > 1) {
                    guests.add(new Guest(Guest.TYPE_HEADER, coHostSectionTitle, 0));

                    Guest cohostPlaceholder = new Guest(Guest.TYPE_COHOST_PLACEHOLDER, context.getString(R.string.cohost_placeholder_title), 0);
                    cohostPlaceholder.setSubtitle(context.getString(R.string.cohost_placeholder_message));

                    guests.add(cohostPlaceholder);
                }

                if (!attendingGuests.isEmpty()) {
                    // The header count is adults plus kids, for example 5 + 2 = 7. The split is
                    // also stored on the header row.
                    Guest header = new Guest(Guest.TYPE_HEADER, context.getString(R.string.attending), attendingAdultsCount + attendingKidsCount);
                    header.setAdditionalAdults(attendingAdultsCount);
                    header.setAdditionalKids(attendingKidsCount);

                    guests.add(header);
                    guests.addAll(attendingGuests);
                }

                if (!undecidedGuests.isEmpty()) {
                    // This count can be lower than the number of rows below it, because failed
                    // deliveries are left out.
                    guests.add(new Guest(Guest.TYPE_HEADER, context.getString(R.string.undecided), undecidedCount));
                    guests.addAll(undecidedGuests);
                }

                if (!notAttendingGuests.isEmpty()) {
                    guests.add(new Guest(Guest.TYPE_HEADER, context.getString(R.string.not_attending), notAttendingCount));
                    guests.addAll(notAttendingGuests);
                }

                // Add a space at the bottom
                if (inbox.size() > 0) {
                    // The footer is added whenever at least one invitation exists, even if that
                    // invitation is only the host's.
                    guests.add(new Guest(Guest.TYPE_FOOTER, null, 0));
                }
            }
        });
        } finally {
            realm.close();
        }

        // The callback runs on the job's worker thread, after the Realm has closed.
        if (callback != null) {
            callback.done(guests, null);
        }
    }

    /**
     * Does nothing, so a failed run never reaches the callback.
     */
    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Any throwable ends the job at once, with no retry.
        return RetryConstraint.CANCEL;
    }
}
