/*
 * Hosts the guest-list editing fragment for one event and connects it to the network layer and the
 * local Realm store. onCreate reads the intent extras and checks the stored event for ticketing.
 * It then adds or reuses the fragment, requests ticket types and, when needed, a fresh copy of the
 * event. Each request's reply arrives as an EventBus message, delivered on the main thread while
 * the activity is started, and each handler redraws the screen or moves a save forward. There are
 * two save paths. Api.updateEvent syncs the whole list and then clears the pending flags on the
 * stored invitations. The guest-count save compares the invitation's wanted counts with its active
 * tickets, issues or revokes the difference and may send an RSVP, marking each finished step in
 * isAllApiSuccess until all three are done. Back navigation either leaves at once or offers to
 * discard pending Realm edits.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.EventHasBeenActivated;
import io.quarafen.quarafen.events.EventHasBeenUpdated;
import io.quarafen.quarafen.events.EventInvitationTickets;
import io.quarafen.quarafen.events.EventTicketCountsFetched;
import io.quarafen.quarafen.events.FetchedEvent;
import io.quarafen.quarafen.events.FetchedInvitation;
import io.quarafen.quarafen.events.FetchedInvitationsAsCsv;
import io.quarafen.quarafen.events.IssueGuestFreeTickeCreated;
import io.quarafen.quarafen.events.RevokeGuestFreeTickeCreated;
import io.quarafen.quarafen.events.RsvpInvitationChanged;
import io.quarafen.quarafen.events.TicketTypesForContainerFetched;
import io.quarafen.quarafen.interfaces.CountUpdateListener;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.requests.EventRequest;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.Ticket;
import io.quarafen.quarafen.model.TicketType;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.fragment.EditInviteGuestListFragment;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives count changes through CountUpdateListener.onCountUpdated, which resets the toolbar
 * title and re-evaluates the Update button.
 */
public class EventGuestListActivity extends BaseActivity implements CountUpdateListener {

    /**
     * Identifier used by every Realm query and bus filter here; it is replaced by realEventId when
     * a FetchedEvent reply carries one.
     */
    private String eventId;
    /**
     * Event read from the activity's own realm by updateLayoutWithEvent or the FetchedEvent
     * handler; it stays null until a stored event is found, and several handlers skip their work
     * while it is null.
     */
    private Event event;
    private ActionBar actionBar;
    private EditInviteGuestListFragment fragment;
    private View menuNextView;
    private TextView menuNextTextView;
    /**
     * canEdit is true for the owner or a co-host, while isHost is true only for the owner; both
     * decide which menu items show. isTicketCreateEnabled mirrors whether ticketingEnabledAt is
     * set.
     */
    private boolean canEdit = false, isHost = false, isTicketCreateEnabled;
    /**
     * Ticket-count JSON, taken from the intent extra or from an EventTicketCountsFetched reply,
     * and parsed when ticket types arrive.
     */
    private JSONObject ticketCountPayload;
    /**
     * Snapshot of the guest count taken in updateLayoutWithEvent; resetChangesAndQuit writes it
     * back to the event when edits are discarded.
     */
    private int initialAdditionalGuestCount;
    private int initialAdditionalChildCount;
    /**
     * Set by saveEventChanges and consumed once by the next successful EventHasBeenUpdated, which
     * then fetches the event detail instead of only reloading the fragment.
     */
    private boolean isNeedRefresh;
    /**
     * Progress of the guest-count save, keyed by the class names of the issue, revoke and RSVP
     * reply messages. A key is put true when that step succeeds or is not needed, and
     * freshGeustCountSaveSuccess waits until all three are present and true.
     */
    private Map<String,Boolean> isAllApiSuccess = new HashMap<>();
    /**
     * True while an event-detail refresh started in onCreate is outstanding; it stops the
     * ticket-type handler from hiding the loading HUD too early.
     */
    private boolean shouldRefreshEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Transitions are set before super.onCreate so the window uses them; any failure is
        // swallowed and the default animation applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));
            } catch (Exception e) { }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_guest_list);

        // Get Intent Data
        Toolbar toolbar = findViewById(R.id.toolbar);
        hudView = findViewById(R.id.hud_alert);
        appBarLayout = findViewById(R.id.appbar);
        Intent intent = getIntent();
        eventId = intent.getStringExtra("extra_event_id");
        boolean openedFromDetail = intent.getBooleanExtra("extra_event_from_detail", false);
        // A malformed JSON extra only prints a stack trace and leaves ticketCountPayload null.
        try {
            String ticketCount = intent.getStringExtra("extra_invitation_ticket_count");
            if (ticketCount!=null){
                ticketCountPayload = new JSONObject(ticketCount);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Check whether ticketing is enabled for the event
        final Realm realm = Realm.getDefaultInstance();
        Event event = Event.findById(eventId, realm);
        if (event!=null){
            isTicketCreateEnabled = event.getTicketingEnabledAt() != null;
        }
        realm.close();

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        // Add the fragment, or take the one restored with the saved state
        fragment = (EditInviteGuestListFragment) getSupportFragmentManager().findFragmentByTag(EditInviteGuestListFragment.TAG);
        if (fragment == null) {
            fragment = EditInviteGuestListFragment.newInstance(eventId, false);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, fragment, EditInviteGuestListFragment.TAG);
            fragmentTransaction.commit();
        }

        // updateLayoutWithEvent returns false only for a local draft, so a detail refresh is
        // planned unless the event is a local draft or the screen was opened from the detail view.
        // For example, opened from detail with a published event, shouldRefreshEvent is false and
        // a refresh happens only if extra_refresh_event is set.
        shouldRefreshEvent = updateLayoutWithEvent() && !openedFromDetail;
        // The HUD stays up until a reply handler calls refreshUI(true) or shows an error.
        AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading), true, null);
        // Ticket types are requested here only when the event is already stored; otherwise the
        // FetchedEvent handler requests them once the event has been loaded.
        if (event != null) {
            EventRequest.getTicketType(eventId, this);
        }
        boolean shouldRefresh = intent.getBooleanExtra("extra_refresh_event", false);
        if (shouldRefreshEvent || shouldRefresh){
            refreshEventInfo();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration covers only the started state, so replies that arrive while the activity is
        // stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Shows the loading HUD and asks for the event detail; the reply comes back as FetchedEvent.
     */
    private void refreshEventInfo() {
        AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading), true, null);
        EventRequest.getDetail(eventId, this);
    }

    /**
     * Reloads the event from Realm, has the fragment reload its data and hides the HUD only when
     * asked, so a caller can keep it up while another request is pending.
     */
    private void refreshUI(boolean hideLoading){
        updateLayoutWithEvent();
        if (fragment != null) {
            fragment.notifyEventChanged(eventId);
        }
        if (hideLoading){
            AlertUtils.hideHud(hudView);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedEvent fetchedEvent) {
        // Only replies for the id this activity asked for are handled; replies meant for other
        // screens pass through.
        if (fetchedEvent!=null && fetchedEvent.requestedEventId!=null && fetchedEvent.requestedEventId.equals(eventId)){
            // On an error, or when no real id comes back, the screen is redrawn from local data
            // and the HUD hidden.
            if (fetchedEvent.exception!=null || !TextUtils.safeNullCheck(fetchedEvent.realEventId)){
                refreshUI(true);
            }else{
                eventId = fetchedEvent.realEventId;

                // Fetch the event from the database for the first time
                if(event == null) {
                    final Realm realm = getRealm();
                    event = Event.findById(eventId, realm);
                    EventRequest.getTicketType(eventId,this);
                }
                Log.i("Quarafen","ticket enable: "+event.getTicketingEnabledAt());
                boolean ticketEnable = event.getTicketingEnabledAt() != null;
                // With ticketing on, the HUD stays until the ticket counts arrive in the
                // EventTicketCountsFetched handler; without it the screen is refreshed now and the
                // pending-refresh flag cleared.
                if (ticketEnable){
                    EventRequest.getTicketCounts(eventId, this);
                }else{
                    refreshUI(true);
                    shouldRefreshEvent = false;
                }
                isTicketCreateEnabled = ticketEnable;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventTicketCountsFetched eventTicketCountsFetched) {
        // Keeps the new payload, redraws and hides the HUD, and clears the flag so a later
        // ticket-type reply may hide the HUD itself.
        ticketCountPayload = eventTicketCountsFetched.ticketCountsPayload;
        refreshUI(true);
        shouldRefreshEvent = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TicketTypesForContainerFetched fetchedTicketTypes) {
        try {
            // A parse failure is only printed; the finally block still redraws the screen.
            JSONParser.parseGetEventTicketCounts(ticketCountPayload);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The HUD is kept while a detail refresh is outstanding. In onCreate with a refresh
            // planned, if ticket types arrive first the HUD stays until the FetchedEvent path
            // hides it.
            refreshUI(!shouldRefreshEvent);
        }
        Log.i("Quarafen","end request ticket type");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedInvitation fetchedInvitation) {
        // No event-id filter here: any fetched invitation makes the fragment reload for the
        // current event.
        if (fragment != null) {
            fragment.notifyEventChanged(eventId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventHasBeenActivated updatedEvent) {
        // Out-of-credits errors lead to an upgrade dialog, any other error shows a generic error
        // HUD, and success hides the HUD.
        if (updatedEvent != null && updatedEvent.exception != null){
            if (updatedEvent.exception.isOutOfCredits()){
                AlertUtils.hideHud(hudView);
                final Event e = Event.findById(eventId, getRealm());
                if (e != null && e.isCurrentUserCoHost()) {
                    // Show Cohost alert dialog
                    String hostName = TextUtils.safeNullCheck(e.getCustomHostName()) ? e.getCustomHostName() : e.getHost() != null ? e.getHost().getFirstname() : "-";
                    // A final copy is captured by the click listener, which opens a chat with the
                    // host; it is null when the event has no host.
                    final String finalHostId = e.getHost() != null ? e.getHost().getId() : null;
                    LayoutUtils.showSubscriptionDialog(this, R.drawable.header_subscription_guests, R.string.dialog_subscription_guests_title, String.format(getString(R.string.dialog_subscription_guests_description_cohost), hostName), getString(R.string.dialog_subscription_guests_button_cohost), true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatActivity.startUsingUser(EventGuestListActivity.this, finalHostId);
                        }
                    });
                } else {
                    // Show subscription dialog
                    LayoutUtils.showSubscriptionDialog(this, R.drawable.header_subscription_guests, R.string.dialog_subscription_guests_title, getString(R.string.dialog_subscription_guests_description) + " \uD83E\uDD13\uD83D\uDE03\uD83D\uDE19");
                    // Records in the analytics tracker that the owner saw the upgrade prompt.
                    Mixpanel.getInstance(this).track("Add More Guests Upgrade Prompt Viewed", Mixpanel.HIGH);
                }
            }else{
                AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.generic_error), false, null);
            }
        }else{
            AlertUtils.hideHud(hudView);
            // In the fragment's host-save-immediate mode the user stays on the list after
            // activation; otherwise the screen closes with RESULT_OK.
            if(!fragment.getIsHostSaveImmed()){
                quitActivity(RESULT_OK);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedInvitationsAsCsv invitations) {
        // Only the CSV for this event is handled.
        if (invitations != null && invitations.eventId != null && invitations.eventId.equals(eventId)) {
            if (invitations.exception == null) {
                // The CSV is written to a file and offered through an ACTION_SEND chooser with a
                // content Uri from DiskUtils; if the file cannot be written an error HUD shows
                // instead.
                File csvFile = DiskUtils.saveTextFile(this, invitations.csv, "invitations.csv");
                if (csvFile != null) {
                    AlertUtils.hideHud(hudView);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/csv");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, DiskUtils.getUriFromPath(this, csvFile.getPath()));
                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.open_with)));
                } else {
                    AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.download_csv_error), false, null);
                }
            } else {
                AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.download_csv_error), false, null);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventHasBeenUpdated updatedEvent) {
        // Only updates for the loaded event are handled; the check needs event to be non-null.
        if (event != null && updatedEvent != null && updatedEvent.eventId != null && updatedEvent.eventId.equals(event.getId())) {
            if (updatedEvent.exception == null) {
                // Invitations have been saved (to add, edit, and delete)
                if(realmIsValid()) {
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Update all the invitations so they are no longer marked for changes since they have now been synced with the server
                            RealmResults<Invitation> invitations = realm.where(Invitation.class).equalTo("eventId", eventId).beginGroup().equalTo("toAdd", true).or().equalTo("toEdit", true).endGroup().findAll();
                            for (int i = 0; i < invitations.size(); i++) {
                                invitations.get(i).setToAdd(false);
                                invitations.get(i).setToEdit(false);
                            }

                            // Actually delete the ones marked to be deleted
                            realm.where(Invitation.class).equalTo("eventId", eventId).equalTo("toDelete", true).findAll().deleteAllFromRealm();
                        }
                    });
                }
                // When the update is part of an activation, the HUD is left showing.
                if (!updatedEvent.activating){
                    AlertUtils.hideHud(hudView);
                }
                // The refresh request from saveEventChanges is used up here, so it applies to one
                // save only.
                if (isNeedRefresh){
                    isNeedRefresh = false;
                    refreshEventInfo();
                }else{
                    fragment.notifyEventChanged(eventId);
                }
            } else {
                // Dismissing the error HUD fetches the event detail again, and the Update button
                // is enabled again so the user can retry.
                AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_saving_changes), false, new DoneCallback<Exception>(){
                    @Override
                    public void done(Exception e) {
                        refreshEventInfo();
                    }
                });
                updateMenuNextButton(true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventInvitationTickets tickets)throws JSONException {
        // Gathers the invitation's active tickets by label across all its orders. Orders with a
        // null tickets field are skipped, and tickets that are not active or have a label other
        // than adult or child are ignored.
        if (tickets!=null && tickets.exception==null){
            ArrayList<JSONObject> adultTickets = new ArrayList<JSONObject>();
            ArrayList<JSONObject> childTickets = new ArrayList<JSONObject>();

            if (tickets.orders!=null && tickets.orders.length()>0){
                for (int i=0;i<tickets.orders.length();i++){
                    JSONObject orderObj = tickets.orders.getJSONObject(i);
                    JSONArray ticketContainer = orderObj.isNull("tickets")?null:orderObj.getJSONArray("tickets");
                    if (ticketContainer!=null){
                        for (int j=0;j<ticketContainer.length();j++){
                            JSONObject ticketObj = ticketContainer.getJSONObject(j);
                            String state = ticketObj.getString("state");
                            if (Ticket.STATUS_ACTIVE.equals(state)){
                                JSONObject ticketTypeObj = ticketObj.getJSONObject("ticket_type");
                                if (ticketTypeObj != null){
                                    String label = ticketTypeObj.getString("label");
                                    if ("adult".equals(label)){
                                        adultTickets.add(ticketObj);
                                    }else if("child".equals(label)){
                                        childTickets.add(ticketObj);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // An id that stays empty means no unarchived type has that label, and issuing for that
            // label is then skipped.
            String adultTicketTypeId = "";
            String childTicketTypeId = "";
            Realm realm = Realm.getDefaultInstance();
            Invitation invitation = Invitation.findById(fragment.getCustomUniqueId(),realm);
            RealmResults<TicketType> ticketTypes = TicketType.findAllByContainerId(eventId,realm);
            realm.close();
            if (invitation!=null && ticketTypes!=null){
                // Only unarchived types count; if several share a label, the last one seen is
                // used.
                for (TicketType type:ticketTypes){
                    if (type.getArchivedAt()==null){
                        if ("adult".equals(type.getLabel())){
                            adultTicketTypeId = type.getId();
                        }else if("child".equals(type.getLabel())){
                            childTicketTypeId = type.getId();
                        }
                    }
                }
                // Only the difference is sent. For example, a guest count of 5 with 3 active adult
                // tickets gives an issue entry with count 2 and the adult type id, while a child
                // count of 0 with 2 child tickets gives 2 child ticket ids to revoke.
                JSONArray issueTickets = new JSONArray();
                int existingAdultCount = adultTickets.size();
                int existingChildCount = childTickets.size();
                int adultCount = invitation.getGuestCount();
                int childCount = invitation.getChildCount();
                if (adultCount> existingAdultCount && TextUtils.safeNullCheck(adultTicketTypeId)){
                    JSONObject issueAdultJSON = new JSONObject();
                    issueAdultJSON.put("count",adultCount-existingAdultCount);
                    issueAdultJSON.put("ticket_type_id",adultTicketTypeId);
                    issueTickets.put(issueAdultJSON);
                }
                if (childCount>existingChildCount && TextUtils.safeNullCheck(childTicketTypeId)){
                    JSONObject issueChildJSON = new JSONObject();
                    issueChildJSON.put("count",childCount-existingChildCount);
                    issueChildJSON.put("ticket_type_id",childTicketTypeId);
                    issueTickets.put(issueChildJSON);
                }
                JSONArray revokeTickets = new JSONArray();
                // The surplus tickets are shuffled, so which ones get revoked is random; the first
                // existing minus wanted ids are taken. For example, 4 held and 1 wanted revokes 3.
                if (adultCount < existingAdultCount){
                    Collections.shuffle(adultTickets, new Random());
                    for (int i=0;i<existingAdultCount-adultCount;i++){
                        JSONObject revokeAdultJSON = adultTickets.get(i);
                        if (revokeAdultJSON!=null){
                            revokeTickets.put(revokeAdultJSON.get("id"));
                        }
                    }
                }
                if (childCount < existingChildCount){
                    Collections.shuffle(childTickets, new Random());
                    for (int j=0;j<existingChildCount-childCount;j++){
                        JSONObject revokeChildJSON = childTickets.get(j);
                        if (revokeChildJSON!=null){
                            revokeTickets.put(revokeChildJSON.get("id"));
                        }
                    }
                }
                // A new map for each save keeps results of an earlier save from counting. When
                // nothing is to be issued, the RSVP step is also marked done, because the RSVP is
                // only sent after an issue reply.
                isAllApiSuccess = new HashMap<>();
                if (issueTickets.length()>0){
                    // The issue and revoke requests can run at the same time; each reply fills its
                    // own key in isAllApiSuccess.
                    Api.issueGuestFreeTicketsByHost(invitation.getId(),issueTickets,this);
                }else{
                    isAllApiSuccess.put(IssueGuestFreeTickeCreated.class.getName(),true);
                    isAllApiSuccess.put(RsvpInvitationChanged.class.getName(),true);
                }
                if (revokeTickets.length()>0){
                    Api.revokeGuestFreeTicketsByHost(invitation.getId(),revokeTickets,"guest_tickets",this);
                }else{
                    isAllApiSuccess.put(RevokeGuestFreeTickeCreated.class.getName(),true);
                }
            }
        }else{
            // A failed ticket fetch shows the save error, and dismissing it fetches the event
            // detail again.
            AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_saving_changes), false, new DoneCallback<Exception>(){
                @Override
                public void done(Exception e) {
                    refreshEventInfo();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IssueGuestFreeTickeCreated issueGuests) throws JSONException {
        // After issuing, an invitation that is not yet accepted while the fragment reports
        // attending gets an accepted RSVP. The RSVP key stays absent until that reply arrives, so
        // the completion check waits for it.
        if (issueGuests != null && issueGuests.exception == null){
            Invitation invitation = getCurrentInvitation();
            if (invitation!=null && !"accepted".equals(invitation.getRsvpState()) && fragment.getIsAttend()){
                fragment.setIsAttend(false);
                Api.rsvpInvitation(invitation.getCustomUniqueId(),"accepted",this);
            }else{
                // Marking the RSVP step here lets the completion check pass without an RSVP
                // request.
                isAllApiSuccess.put(RsvpInvitationChanged.class.getName(),true); // Treat it success when the user is accepted already or is not attending
            }
            isAllApiSuccess.put(IssueGuestFreeTickeCreated.class.getName(),true);
            // Completes the save only if the revoke and RSVP steps have also finished.
            freshGeustCountSaveSuccess();
        }else{
            AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_saving_changes), false, new DoneCallback<Exception>(){
                @Override
                public void done(Exception e) {
                    refreshEventInfo();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RevokeGuestFreeTickeCreated ticketsRevoked) throws JSONException {
        // Marks the revoke step done and checks whether the whole save is complete.
        if (ticketsRevoked!=null && ticketsRevoked.exception==null){
            isAllApiSuccess.put(RevokeGuestFreeTickeCreated.class.getName(),true);
            freshGeustCountSaveSuccess();
        }else{
            AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_saving_changes), false, new DoneCallback<Exception>(){
                @Override
                public void done(Exception e) {
                    refreshEventInfo();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RsvpInvitationChanged invitationChanged)throws JSONException {
        // The key is set only on success, but completion is checked either way; after a failure
        // the key stays absent and the check does not pass.
        if (invitationChanged!=null && invitationChanged.exception==null){
            isAllApiSuccess.put(RsvpInvitationChanged.class.getName(),true);
        }
        freshGeustCountSaveSuccess();
    }

    /**
     * Reloads the event from the activity realm, snapshots its extra guest and child counts and
     * updates the edit and host flags. It returns false only for a local draft, and true when the
     * realm is invalid or the event is missing.
     */
    private boolean updateLayoutWithEvent() {
        if (realmIsValid()) {
            event = Event.findById(eventId, getRealm());
            if (event != null) {
                initialAdditionalGuestCount = event.getAdditionalGuestCount();
                initialAdditionalChildCount = event.getAdditionalChildCount();
                // With ticketing on, the snapshot is the sum over the event's invitations. For
                // example, invitations with guest counts 2 and 3 and child counts 1 and 0 give 5
                // and 1.
                if (event.getTicketingEnabledAt()!=null){
                    RealmResults<Invitation> invitations = Invitation.findInvitationsForEvent(getRealm(),event.getId());
                    int totalGuest = 0, totalChild = 0;
                    if (invitations!=null && !invitations.isEmpty()){
                        for (Invitation invitation:invitations){
                            totalGuest += invitation.getGuestCount();
                            totalChild += invitation.getChildCount();
                        }
                    }
                    initialAdditionalGuestCount = totalGuest;
                    initialAdditionalChildCount = totalChild;
                }
                canEdit = event.isMyEvent(this) || event.isCurrentUserCoHost();
                isHost = event.isMyEvent(this);
                // Makes onCreateOptionsMenu run again so the menu follows the new canEdit and
                // isHost values.
                invalidateOptionsMenu();
                return !event.isLocalDraft();
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.guest_list, menu);

        MenuItem download = menu.findItem(R.id.action_download);
        // Only the owner sees the CSV download.
        download.setVisible(isHost);

        // Handle the Update button ourselves since we want to be able to toggle its enabled state
        MenuItem updateItem = menu.findItem(R.id.action_done);
        // The Update item is hidden for users who cannot edit and in the fragment's
        // host-save-immediate mode.
        updateItem.setVisible(canEdit && !fragment.getIsHostSaveImmed());
        // The item uses a custom action view, and clicks on an action view do not reach
        // onOptionsItemSelected, so the listener is set on the view itself.
        menuNextView = updateItem.getActionView();
        menuNextTextView = menuNextView.findViewById(R.id.action_text);
        menuNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChangesAndQuit();
            }
        });
        // The button's first state follows whether any pending edits are stored.
        updateMenuNextButton();
        return true;
    }

    /**
     * Enables or disables the Update menu button depending on whether the guest list has been edited
     */
    private void updateMenuNextButton() {
        updateMenuNextButton(dataHasBeenEdited());
    }

    /**
     * Enables or disables the Update menu button.
     *
     * @param enabled Whether or not the Update button should be enabled or disabled.
     */
    private void updateMenuNextButton(boolean enabled) {
        // In host-save-immediate mode the button is left as it is.
        if (fragment.getIsHostSaveImmed()){
            return;
        }
        if (menuNextView != null) {
            // A disabled button is dimmed to 0.3 alpha and cannot be clicked.
            float alpha = enabled ? 1.0f : 0.3f;
            menuNextView.setAlpha(alpha);
            menuNextView.setClickable(enabled);
            menuNextView.setEnabled(enabled);
        }
        if (menuNextTextView != null) {
            // The label reads Send when new contacts were added to an event that is not a draft,
            // and Save otherwise.
            menuNextTextView.setText(contactHasBeenAdded() && event != null && !event.isDraft() ? R.string.send : R.string.save);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The home arrow follows the back logic, so pending edits trigger the discard
                // prompt.
                onBackPressed();
                return true;
            case R.id.action_download:
                downloadCsvFile();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void downloadCsvFile() {
        // The CSV reply is handled by the FetchedInvitationsAsCsv handler, which hides or replaces
        // this HUD.
        AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading), true, null);
        Api.getInvitationsAsCsv(eventId, this);
    }

    /**
     * Set the title of the toolbar if one is given
     *
     */
    private void setToolbarTitle(String title) {
        if (actionBar != null && title != null) {
            actionBar.setTitle(title);
        }
    }

    /* Delegate methods */
    @Override
    public void onCountUpdated(int numberOfContacts) {
        // The title is always the fixed guest-list string; the count passed in is not used for it.
        String title =  getString(R.string.guest_list);
        setToolbarTitle(title);
        updateMenuNextButton();
    }

    /**
     * Save the changes and quit the activity.
     */
    private void saveChangesAndQuit() {
        // The screen closes without a request when there are no edits, the fragment is missing or
        // its step does not validate, the event is missing, or it is a local draft. Otherwise the
        // button is disabled before the request so a second tap cannot send it again, and the
        // outcome comes back through the bus handlers.
        if (!dataHasBeenEdited() || fragment == null || !fragment.validateStep() || event == null || event.isLocalDraft()) { // No need to push anything to the server
            quitActivity(RESULT_OK);
        } else {
            updateMenuNextButton(false);
            AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.saving_changes), true, null);
            Api.updateEvent(eventId, false, this);
        }
    }

    /**
     * Trigger the Discard Changes action to trigger from the Dialog
     *
     */
    private void resetChangesAndQuit() {
        // Delete invitations still needing validation and clear the pending change flags on the others
        AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.loading), true, null);
        // Invitations still needing validation are deleted first, so the invitation count
        // recalculated later in the same transaction leaves them out.
        if (realmIsValid()) {
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<Invitation> invitationsToRemove = realm.where(Invitation.class).equalTo("eventId", eventId).equalTo("needsValidation", true).findAll();
                    invitationsToRemove.deleteAllFromRealm();

                    // The remaining draft-add, draft-delete and edit marks are cleared so the
                    // stored list matches its saved state.
                    RealmResults<Invitation> invitationsToReset = realm.where(Invitation.class).equalTo("eventId", eventId).beginGroup().equalTo("draftToAdd", true).or().equalTo("draftToDelete", true).or().equalTo("toEdit", true).endGroup().findAll();
                    for (int i = 0; i < invitationsToReset.size(); i++) {
                        invitationsToReset.get(i).setDraftToAdd(false);
                        invitationsToReset.get(i).setDraftToDelete(false);
                        invitationsToReset.get(i).setToEdit(false);
                    }
                    // The event comes from the same realm as this transaction, so its counts can
                    // be written back here from the snapshot.
                    if (event != null) {
                        event.setInvitationsCount(Invitation.countInvitationsForEvent(realm, eventId));
                        event.setAdditionalGuestCount(initialAdditionalGuestCount);
                        event.setAdditionalChildCount(initialAdditionalChildCount);
                    }
                }
            });
        }
        // executeTransaction runs synchronously, so the HUD can be hidden right away before
        // closing with RESULT_CANCELED.
        AlertUtils.hideHud(hudView);
        // Cancel the activity
        quitActivity(RESULT_CANCELED);
    }

    /**
     * Handle the activity result
     *
     * @param requestCode The request code for the ActivityResult returning to the fragment
     * @param resultCode The result code
     * @param data The results from the activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Results are passed to the fragment found by its tag; any exception, including a
            // missing fragment, is only printed.
            EditInviteGuestListFragment fragment = (EditInviteGuestListFragment) getSupportFragmentManager().findFragmentByTag(EditInviteGuestListFragment.TAG);
            fragment.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Has the Realm Database Event invitations data been edited by the user?
     *
     * @return Whether the list of guests has been changed by the user.
     */
    private boolean dataHasBeenEdited() {
        boolean dataHasBeenEdited = false;
        if(realmIsValid()) {
            // Counts as edited when any invitation of the event is marked draft-add, draft-delete
            // or edit, or has a delivery state of pending. It returns false when the realm is
            // invalid.
            RealmResults<Invitation> pendingChanges = getRealm().where(Invitation.class).equalTo("eventId", eventId).beginGroup().equalTo("draftToAdd", true).or().equalTo("draftToDelete", true).or().equalTo("toEdit", true).or().equalTo("deliveryState", "pending").endGroup().findAll();
            dataHasBeenEdited = pendingChanges.size() > 0;
        }
        return dataHasBeenEdited;
    }

    /**
     * Test whether a contact has been added.
     *
     * @return Whether a contact has been added.
     */
    private boolean contactHasBeenAdded() {
        boolean contactHasBeenAdded = false;
        if (realmIsValid()) {
            // Only invitations marked draft-add count; edits and deletions do not.
            RealmResults<Invitation> toAdd = getRealm().where(Invitation.class).equalTo("eventId", eventId).equalTo("draftToAdd", true).findAll();
            contactHasBeenAdded = toAdd.size() > 0;
        }
        return contactHasBeenAdded;
    }

    @Override
    public void onBackPressed() {
        // The screen closes at once when the user cannot edit, nothing is pending, or
        // host-save-immediate mode is on. Otherwise a confirm dialog is shown, and its positive
        // button discards the edits.
        if (!canEdit || !dataHasBeenEdited() || fragment.getIsHostSaveImmed()) {
            quitActivity(RESULT_CANCELED);
        } else {
            LayoutUtils.showDiscardChangesDialog(EventGuestListActivity.this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    resetChangesAndQuit();
                }
            });
        }
    }

    /**
     * Static helper method to start this activity from another activity.
     *
     * @param currentActivity The source activity to call this activity in the first place (to be used on the backstack)
     * @param eventId The ID of the event
     */
    public static void startUsing(Activity currentActivity, String eventId) {
        // Only the event id is passed, so the detail, refresh and ticket-count extras keep their
        // defaults in onCreate.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(currentActivity);
        Intent intent = new Intent(currentActivity, EventGuestListActivity.class);
        intent.putExtra("extra_event_id", eventId);
        ActivityCompat.startActivity(currentActivity, intent, options.toBundle());
    }

    /**
     * Helper method to query a realm object Invitation with the current Invitation identifier
     */
    private Invitation getCurrentInvitation(){
        Realm realm = Realm.getDefaultInstance();
        // Looks up the invitation by the custom unique id the fragment currently holds.
        Invitation invitation = Invitation.findById(fragment.getCustomUniqueId(),realm);
        realm.close();
        return invitation;
    }

    /**
     * Starts the guest-count save: shows the saving HUD and fetches the invitation's tickets,
     * whose reply drives the issue, revoke and RSVP steps.
     */
    public void eventGuestCountSave(String invitationId){
        AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.saving_changes), true, null);
        Api.getInvitationTickets(eventId,invitationId,this);
    }

    /**
     * Same guard as saveChangesAndQuit, but the screen stays open. The refresh flag is stored
     * before the guard, so when nothing is sent it carries over to the next successful update.
     */
    public void saveEventChanges(boolean refreshAfterSave){
        isNeedRefresh = refreshAfterSave;
        if (!dataHasBeenEdited() || fragment == null || !fragment.validateStep() || event == null || event.isLocalDraft()) { // No need to push anything to the server
            return;
        }
        AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.saving_changes), true, null);
        Api.updateEvent(eventId, false, this);
    }

    private void freshGeustCountSaveSuccess(){
        // The save counts as done only when all three keys are present and true. For example, with
        // issue and revoke done but the RSVP reply still pending, the RSVP key is missing and
        // nothing happens yet. Once done, the HUD is hidden and the event detail is fetched again.
        if (isAllApiSuccess.containsKey(IssueGuestFreeTickeCreated.class.getName())
                && isAllApiSuccess.containsKey(RevokeGuestFreeTickeCreated.class.getName())
                && isAllApiSuccess.containsKey(RsvpInvitationChanged.class.getName())
                && isAllApiSuccess.get(IssueGuestFreeTickeCreated.class.getName()) // check if success
                && isAllApiSuccess.get(RevokeGuestFreeTickeCreated.class.getName())
                && isAllApiSuccess.get(RsvpInvitationChanged.class.getName())){
            AlertUtils.hideHud(hudView);
            refreshEventInfo();
        }
    }
}
