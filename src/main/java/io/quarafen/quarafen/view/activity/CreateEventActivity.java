/*
 * Runs a four-step wizard for creating an event: a start screen, a flyer design, a description and
 * a guest list, each shown as a fragment in one container. onCreate either loads the event named
 * in the intent or saves a fresh "initiated" draft to Realm with the signed-in user as host
 * invitation, then adds members of an optional chat group as invitations. The Next button checks
 * the current step's fragment before pushing the next one on the back stack, and back presses pop
 * it again, with currentStep and the toolbar's progress bar kept in step. The last step counts
 * invitations, syncs ticket types, requires sign-in and calls Api.createEvent. Results come back
 * through EventBus messages and an upload broadcast receiver, which can request activation and end
 * in finishCreation, where analytics run before sharing or a "saved" HUD closes the activity.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appsflyer.AppsFlyerLib;
import com.google.android.material.snackbar.Snackbar;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.transitionseverywhere.extra.Scale;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.animation.transition.ProgressTransition;
import io.quarafen.quarafen.events.EventFlyerHasBeenCreated;
import io.quarafen.quarafen.events.EventHasBeenActivated;
import io.quarafen.quarafen.events.EventHasBeenCreated;
import io.quarafen.quarafen.events.HideTooltip;
import io.quarafen.quarafen.events.SaveDraft;
import io.quarafen.quarafen.interfaces.BoolClickListener;
import io.quarafen.quarafen.interfaces.CountUpdateListener;
import io.quarafen.quarafen.interfaces.DesignStepListener;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.analytics.Facebook;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.TicketType;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.customview.dialog.OkDialog;
import io.quarafen.quarafen.view.customview.dialog.SaveDraftDialog;
import io.quarafen.quarafen.view.fragment.CreateInviteDescriptionFragment;
import io.quarafen.quarafen.view.fragment.CreateInviteFragment;
import io.quarafen.quarafen.view.fragment.EditInviteDesignFragment;
import io.quarafen.quarafen.view.fragment.EditInviteGuestListFragment;
import io.realm.RealmResults;

import java.util.UUID;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CreateEventActivity extends BaseActivity implements
        CountUpdateListener,
        DesignStepListener {

    /**
     * The step values are consecutive integers on purpose: stepBack moves between steps with
     * currentStep-- and currentStep++, so renumbering them or adding a gap would break going back.
     */
    private final static int STEP_1 = 1;
    private final static int STEP_2 = 2;
    private final static int STEP_3 = 3;
    private final static int STEP_4 = 4;

    /**
     * Chooses the behaviour of handleNextButton, onBackPressed, onActivityResult, onPostResume and
     * onRequestPermissionsResult, so it must always match the fragment on top of the container;
     * only the show*Step methods and stepBack change it.
     */
    private int currentStep = STEP_1;
    /**
     * Comes from the intent when editing an existing event, otherwise from the UUID made in
     * onCreate; every step fragment, Api call and Realm query uses this same id.
     */
    private String eventId;

    /**
     * After onCreate this holds the Realm-managed object returned by copyToRealmOrUpdate, so later
     * calls check isValid() because cancelCreationFlow can delete it.
     */
    private Event event;
    private ActionBar actionBar;
    /**
     * Loaded once in onCreate and played by setGalleriesAreVisible to flip the toolbar's right
     * icon.
     */
    private Animation rotateForward, rotateBack;

    private HudAlert hudView;
    private CoordinatorLayout rootLayout;
    private LinearLayout progressBar;
    private ProgressBar progressStep1, progressStep2, progressStep3, progressStep4;
    private TextView toolbarTitleText;
    private ImageView toolbarTitleIconRight;
    private FrameLayout fragmentContainer;

    private ImageView nextButtonArrow;
    private TextView nextButtonText;

    private View tooltipBackground;
    private View tooltip;
    private TextView tooltipTitle;
    private TextView tooltipText;
    private TextView tooltipDoneButton;
    private ImageView tooltipStep1;
    private ImageView tooltipStep2;
    private ImageView tooltipArrow;

    /**
     * Written only by showLoading; while it is true, the Next button's click listener does
     * nothing, so one tap cannot start a second validation or upload.
     */
    private boolean isLoading = false;
    /**
     * Both flags are worked out in finalizeInviteFlow from the live invitation query;
     * hasRealGuests picks the "sending" label over "saving".
     */
    private boolean hasRealGuests = false;
    private boolean onlyMeAsGuest = false;
    /**
     * Starts true and is only read and written through the DesignStepListener getter and setter
     * below.
     */
    private boolean shouldGenerateThumbnails = true;
    private boolean galleriesAreVisible = false;
    /**
     * Copied from finalizeInviteFlow's argument once the user is signed in; finishCreation uses it
     * to choose between opening the share screen and showing the "saved" HUD.
     */
    private boolean shouldSendInvite = false;
    /**
     * Taken from a successful EventHasBeenCreated message and used for analytics and the plural
     * "invites sent" text.
     */
    private int invitationsSentCount = 0;
    /**
     * Starts true so the setNextEnabled(false) call in onCreate differs from it and really applies
     * the grey background; setNextEnabled changes nothing when the value is unchanged.
     */
    private boolean nextEnabled = true;

    /**
     * Stops showGuestListStep from opening the add-guests or sign-up screen again when the user
     * comes back to step 4 in the same activity.
     */
    private boolean firstTimeOnGuestList = true;

    /**
     * Makes showTooltip and hideTooltip no-ops when the tooltip is already in the wanted state, so
     * a second delayed call cannot restart its transition.
     */
    private boolean tooltipVisible = false;
    private final static int TOOLTIP_FOR_DESCRIPTION = 1;
    private final static int TOOLTIP_FOR_GUEST_LIST = 2;

    /**
     * Fallback for when posting the delayed Next click in onActivityResult throws; onPostResume
     * clears it and performs the click.
     */
    private boolean shouldClickOnNextButton = false;
    /**
     * Set in finalizeInviteFlow and read by uploadReceiver.onCompleted to decide whether to call
     * Api.activateEvent.
     */
    private boolean activateAfterUpload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The bottom slide matches the scene-transition options that every startForResultUsing
        // passes; any exception is swallowed, so the screen still opens, only without the slide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.BOTTOM));
                getWindow().setReturnTransition(new Slide(Gravity.BOTTOM));
            } catch (Exception ignored) { }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_invite);

        Intent intent = getIntent();
        // All three extras are optional: the one-argument starter sets none, so groupId, eventId
        // and communityId can each be null here.
        String groupId = intent.getStringExtra("extra_group_id");
        eventId = intent.getStringExtra("extra_event_id");
        String communityId = intent.getStringExtra("extra_community_id");

        rootLayout = findViewById(R.id.root_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitleText = findViewById(R.id.toolbar_title_text);
        toolbarTitleIconRight = findViewById(R.id.toolbar_title_icon_right);
        progressBar = findViewById(R.id.progress_bar);
        progressStep1 = findViewById(R.id.progress_step_1);
        progressStep2 = findViewById(R.id.progress_step_2);
        progressStep3 = findViewById(R.id.progress_step_3);
        progressStep4 = findViewById(R.id.progress_step_4);
        hudView = findViewById(R.id.hud);
        appBarLayout = findViewById(R.id.appbar);
        fragmentContainer = findViewById(R.id.fragment_container);

        nextButtonArrow = findViewById(R.id.next_icon);
        nextButtonText = findViewById(R.id.next_button);

        tooltipBackground = findViewById(R.id.tooltip_background);
        tooltip = findViewById(R.id.tooltip);
        tooltipTitle = findViewById(R.id.tooltip_title);
        tooltipText = findViewById(R.id.tooltip_text);
        tooltipDoneButton = findViewById(R.id.tooltip_done_button);
        tooltipStep1 = findViewById(R.id.tooltip_step_1);
        tooltipStep2 = findViewById(R.id.tooltip_step_2);
        tooltipArrow = findViewById(R.id.tooltip_arrow);

        // The first step is added rather than replaced and is not put on the back stack, so it
        // stays at the bottom while later steps are pushed above it and popped by stepBack.
        CreateInviteFragment fragment = CreateInviteFragment.newInstance(null);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, fragment, CreateInviteFragment.TAG);
        transaction.commit();

        setSupportActionBar(toolbar);
        this.actionBar = getSupportActionBar();

        // make sure action bar is available to use
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
            actionBar.setTitle("");
        }

        // currentStep is STEP_1 here, which updateToolbar handles in its default branch, filling
        // the first progress segment and setting the close icon and first Next label.
        updateToolbar();

        tooltip.setVisibility(View.GONE);
        tooltipBackground.setVisibility(View.GONE);
        // A tap on the dimmed backdrop closes the tooltip without going through its button pages.
        tooltipBackground.setOnClickListener(v -> hideTooltip());

        // The listener checks isLoading only; nextEnabled changes just the colour, so each
        // fragment's validateStep is what really stops moving forward.
        nextButtonText.setOnClickListener(v -> {
            if (!isLoading) {
                handleNextButton();
            }
        });
        setNextEnabled(false);

        rotateForward = AnimationUtils.loadAnimation(this, R.anim.rotate_180_forward);
        rotateBack = AnimationUtils.loadAnimation(this, R.anim.rotate_180_back);

        // A lookup for an id that is missing from Realm leaves event null, so the new-draft branch
        // below runs and replaces eventId with a fresh UUID.
        if(TextUtils.safeNullCheck(eventId)){
            this.event = Event.findById(eventId, getRealm());
        }

        if (this.event == null) {

            // Clears any earlier unfinished "initiated" drafts so the new one is the only one; the
            // query runs outside the transaction, the delete inside because Realm writes need one,
            // and any failure is ignored.
            try {
                final RealmResults<Event> initiatedEvents = getRealm().where(Event.class).equalTo("state", "initiated").findAll();
                getRealm().executeTransaction(realm -> {
                    initiatedEvents.deleteAllFromRealm();
                });
            } catch (Exception ignored){}

            // The fresh draft keeps state "initiated" until saved; onBackPressed checks that state
            // to tell a never-saved draft from a saved event. The UUID is stored in eventId too,
            // so fragments and API calls use the same id.
            this.event = new Event();
            this.event.setState("initiated");
            eventId = UUID.randomUUID().toString();
            this.event.setId(eventId);
            this.event.setCommunityId(communityId);
            this.event.setImInvited(true);


            // Default reminder to enable
            if (AuthUtils.get(CreateEventActivity.this).getAuthUserLevel() >= 0 || TextUtils.safeNullCheck(event.getPartnerBrand())) {
                this.event.setRemindersEnabled(true);
            }

            // copyToRealmOrUpdate returns the managed copy, and keeping it in this.event makes
            // later setters inside transactions write to the database.
            getRealm().executeTransaction(realm -> {
                this.event = realm.copyToRealmOrUpdate(this.event);
            });

            // Adds the signed-in user as the host invitation, flagged toAdd and host;
            // finalizeInviteFlow later uses the host flag to tell "only me" from real guests. With
            // no signed-in user nothing is added.
            final User host = AuthUtils.get(this).getAuthUser(getRealm());
            if (host != null) {
                getRealm().executeTransaction(realm -> {
                    Invitation invitation = Invitation.fromUser(host, this.event.getId());
                    if (invitation != null) {
                        invitation.setToAdd(true);
                        invitation.setHost(true);
                        realm.copyToRealmOrUpdate(invitation);
                    }
                });
            }
        }

        // This runs for both new and existing events: each group member except the current user
        // becomes a toAdd invitation, written in its own transaction.
        if (TextUtils.safeNullCheck(groupId)) {
            ChatGroup group = ChatGroup.findById(groupId, getRealm());
            String currentUserId = AuthUtils.get(this).getAuthUserId();
            if (group.getMembers() != null) {
                for (final ChatGroupMember member : group.getMembers()) {

                    // The host is already on the guest list
                    if (member.getUserId() != null && member.getUserId().equals(currentUserId)) {
                        continue;
                    }

                    getRealm().executeTransaction(realm -> {
                        Invitation invitation = Invitation.fromGroupMember(member, this.event.getId());
                        if (invitation != null) {
                            invitation.setToAdd(true);
                            realm.copyToRealmOrUpdate(invitation);
                        }
                    });
                }
            }
        }
    }

    /**
     * EventBus and the upload receiver are registered here and released in onStop, so their
     * callbacks reach this activity only between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // The first fragment was created with a null id, so it gets the event id on every start,
        // after onCreate has decided whether eventId is loaded or newly made.
        if (this.event != null) {
            CreateInviteFragment fragment = (CreateInviteFragment)
                    getSupportFragmentManager().findFragmentByTag(CreateInviteFragment.TAG);
            if (fragment != null) {
                fragment.setEventId(eventId);
            }
        }
        uploadReceiver.register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        uploadReceiver.unregister(this);
        super.onStop();
    }

    /**
     * Shared by the flyer-creation error and by upload errors or cancels; setCancelable(false)
     * makes OK the only way to dismiss it.
     */
    private void showFlyerErrorDialog() {
        OkDialog dialog = OkDialog.newInstance(R.string.dialog_flyer_error_title,
                getResources().getString(R.string.dialog_flyer_error_desc),
                R.string.ok,
                (dialog1, which) -> dialog1.dismiss()
        );
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "flyerUploadFailed");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventFlyerHasBeenCreated message) {
        // Only failures are handled: the HUD is hidden, the exception is logged and the dialog is
        // shown; a successful flyer needs nothing here.
        if (message != null && message.exception != null) {
            // handle errors here
            showLoading(false);
            CrashReport.logException(message.exception);
            showFlyerErrorDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventHasBeenCreated message) {
        // On success the sent count is kept; when the message is not marked activating, the flow
        // ends now, otherwise finishCreation waits for EventHasBeenActivated. A null message falls
        // through to the last branch, which shows the error HUD and logs nothing.
        if (message != null && message.exception == null) {
            invitationsSentCount = message.invitationsSentCount;
            if(!message.activating) {
                finishCreation();
            }
        } else if(message != null && message.exception.isNetworkError()){
            showLoading(false);
            LayoutUtils.showNetworkError(CreateEventActivity.this, nextButtonText);
        } else {
            showLoading(false);
            AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.event_not_created), false, null);
            if (message != null) {
                CrashReport.logException(message.exception);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventHasBeenActivated message) {
        if (message != null) {
            if (message.exception == null) {
                finishCreation();
            } else {
                // Only the out-of-credits error gets its own dialog; any other activation error
                // shows the generic error HUD.
                boolean isOutOfCredits = message.exception.isOutOfCredits();
                if (isOutOfCredits) {
                    // The user does not have credit to activate this event
                    // This means he should upgrade
                    showLoading(false);
                    // The event is looked up again by id rather than taken from the field, and a
                    // missing event falls into the regular subscription prompt below.
                    final Event event = Event.findById(eventId, getRealm());

                    // If the current user is a co-host
                    if (event != null && event.isCurrentUserCoHost()) {
                        // Name used in the co-host message: the custom host name when set, else
                        // the host's first name, else "-".
                        String hostName = TextUtils.safeNullCheck(event.getCustomHostName()) ? event.getCustomHostName() : (event.getHost() != null ? event.getHost().getFirstname() : "-");
                        String hostId = event.getHost() != null ? event.getHost().getId() : null;
                        String object_text = String.format(getString(R.string.dialog_subscription_guests_description_cohost), hostName);
                        String positive_button_text = getString(R.string.dialog_subscription_guests_button_cohost);
                        // The co-host version of the prompt has its own button text and, when
                        // tapped, opens a chat with the host's user id, which is null if the event
                        // has no host.
                        LayoutUtils.showSubscriptionDialog(CreateEventActivity.this, R.drawable.header_subscription_guests, R.string.dialog_subscription_guests_title, object_text, positive_button_text, true, view -> {
                            ChatActivity.startUsingUser(CreateEventActivity.this, hostId);
                        });
                    }
                    // Classic case
                    else {
                        LayoutUtils.showSubscriptionDialog(CreateEventActivity.this, R.drawable.header_subscription_guests, R.string.dialog_subscription_guests_title, getString(R.string.dialog_subscription_guests_description) + " \uD83E\uDD13\uD83D\uDE03\uD83D\uDE19");
                        Mixpanel.getInstance(CreateEventActivity.this).track("Add More Guests Upgrade Prompt Viewed", Mixpanel.HIGH);
                    }
                } else {
                    showLoading(false);
                    AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.generic_error), false, null);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SaveDraft message) {
        // A draft save uses the same path as sending but with sendInvite false, so Api.createEvent
        // is told not to send and finishCreation shows "saved"; the guest-list fragment must be
        // found by tag or nothing is saved.
        finalizeInviteFlow(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(HideTooltip message) {
        // Lets a fragment close the tooltip through the event bus without a reference to this
        // activity.
        hideTooltip();
    }

    /**
     * Called once the server side is done, either right after creation or after activation; it
     * reads the event's flyer design number, so the event must have a flyer by then.
     */
    private void finishCreation() {
        /*
         * Analytics
         */
        Mixpanel.getInstance(this)
                .trackNewEventCreated(this,
                        invitationsSentCount,
                        event.getFlyer().getDesignNumber());
        Facebook.track(this, "New Event Created");
        // The achievement is only logged above one invitation: 2 sent logs it, 1 does not.
        if (invitationsSentCount > 1) {
            Facebook.track(this, "fb_mobile_achievement_unlocked",
                    event.getName());
        }
        AppsFlyerLib.getInstance()
                .logEvent(this,
                        "event created", null);

        // With 0 invitations the generic "event created" text is kept; with 3 the plural resource
        // is formatted with 3. The share screen is started before this activity quits with
        // RESULT_OK.
        if (shouldSendInvite) {
            String message = getString(R.string.event_created);
            if (invitationsSentCount > 0) {
                message = getResources().getQuantityString(R.plurals.numberOfInvitesSent, invitationsSentCount, invitationsSentCount);
            }
            ShareEventActivity.startUsing(this, event.getId(), message);
            quitActivity(RESULT_OK);
        } else {
            // On the draft path the quit happens in the HUD's callback rather than right away, so
            // the "saved" HUD can be seen first.
            AlertUtils.showHud(hudView, HudAlert.SMILE, getString(R.string.saved), true, exception -> {
                quitActivity(RESULT_OK);
            });
        }
    }

    /**
     * Step 1 shows a close icon because back there leaves the flow; steps 2 to 4 show a back arrow
     * because back pops one step.
     */
    private void showBackArrow(boolean show) {
        if (actionBar != null) {
            if (show) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
            }
        }
    }

    /**
     * Each case checks the fragment of the current step and pushes the next one only when it
     * passes; a missing fragment or failed check leaves the step as it is. The loading HUD is
     * shown and hidden around the synchronous check.
     */
    private void handleNextButton() {
        switch (currentStep) {
            case STEP_1: {
                CreateInviteFragment fragment = (CreateInviteFragment)
                        getSupportFragmentManager().findFragmentByTag(CreateInviteFragment.TAG);
                showLoading(true);
                if (fragment != null && fragment.validateStep()) {
                    showDesignStep();
                }
                showLoading(false);
                break;
            }
            case STEP_2: {
                showLoading(true);
                EditInviteDesignFragment fragment = (EditInviteDesignFragment)
                        getSupportFragmentManager().findFragmentByTag(EditInviteDesignFragment.TAG);
                // Passing true here marks a forward move; onBackPressed runs the same check with
                // false. When the check fails because the chosen design is locked, a subscription
                // prompt appears instead of moving on.
                if (fragment != null && fragment.validateStep(true)) {
                    showDescriptionStep();
                } else if (fragment != null && fragment.isSelectedDesignLocked()) {
                    LayoutUtils.showSubscriptionDialog(CreateEventActivity.this, R.drawable.header_subscription_flyers, R.string.dialog_subscription_flyers_title, getString(R.string.dialog_subscription_flyers_description) + " \uD83D\uDD25\uD83D\uDCAF\uD83E\uDD18");
                    Mixpanel.getInstance(CreateEventActivity.this).track("Premium Flyers Upgrade Prompt Viewed", Mixpanel.HIGH);
                }
                showLoading(false);
                break;
            }
            case STEP_3: {
                CreateInviteDescriptionFragment fragment = (CreateInviteDescriptionFragment)
                        getSupportFragmentManager().findFragmentByTag(CreateInviteDescriptionFragment.TAG);
                showLoading(true);
                if (fragment != null && fragment.validateStep()) {
                    showGuestListStep();
                }
                showLoading(false);
                break;
            }
            case STEP_4: {
                // The last step finalizes with sending; a SaveDraft message reaches the same
                // method with false.
                finalizeInviteFlow(true);
                break;
            }
        }
    }

    /**
     * Each guard that fails (invalid Realm, no guest-list fragment, failed check, invalid event)
     * only hides the loading HUD. When they all pass, the invitation count and ticket types are
     * saved, sign-in is required, and Api.createEvent starts the server side, whose result comes
     * back as EventHasBeenCreated.
     */
    private void finalizeInviteFlow(boolean sendInvite) {
        EditInviteGuestListFragment fragment = (EditInviteGuestListFragment)
                getSupportFragmentManager().findFragmentByTag(EditInviteGuestListFragment.TAG);
        showLoading(true);
        if (realmIsValid() && fragment != null && fragment.validateStep()) {
            if (event != null && event.isValid()) {
                // Counts the invitations still kept for this event, including the host's own, by
                // leaving out those marked toDelete or draftToDelete.
                final RealmResults<Invitation> realmInvitations = getRealm().where(Invitation.class)
                        .equalTo("eventId", event.getId())
                        .equalTo("toDelete", false)
                        .equalTo("draftToDelete", false)
                        .findAll();
                getRealm().executeTransaction((realm) -> {
                    event.setInvitationsCount(realmInvitations.size());

                    // Keep the adult & child ticket types in line with the event settings
                    if (AuthUtils.get(getApplicationContext()).isCreateEventWithTicketEnabled()) {
                        TicketType ticketTypeFound = TicketType.findHasTicketByType(event.getId(), "adult", getRealm());
                        if (ticketTypeFound == null) {
                            TicketType ticketType = getRealm().createObject(TicketType.class, UUID.randomUUID().toString());
                            ticketType.setContainerId(event.getId());
                            ticketType.setType(1);
                            ticketType.setPrice(0.0);
                        }
                        if (event.isChildCountEnabled()) {
                            TicketType ticketTypeChild = TicketType.findHasTicketByType(event.getId(), "child", getRealm());
                            if (ticketTypeChild == null) {
                                TicketType ticketType = getRealm().createObject(TicketType.class, UUID.randomUUID().toString());
                                ticketType.setContainerId(event.getId());
                                ticketType.setType(2);
                                ticketType.setPrice(0.0);
                            }
                        } else {
                            TicketType ticketTypeToRemove = TicketType.findHasTicketByType(event.getId(), "child", getRealm());
                            if (ticketTypeToRemove != null) {
                                ticketTypeToRemove.deleteFromRealm();
                            }
                        }
                    }
                });

                // Examples: a single invitation that is the host gives onlyMeAsGuest true and
                // hasRealGuests false; two invitations give hasRealGuests true; none gives both
                // false.
                onlyMeAsGuest = (realmInvitations.size() == 1
                        && realmInvitations.get(0).isHost());
                hasRealGuests = (realmInvitations.size() > 0
                        && !onlyMeAsGuest);

                // A signed-out user is sent to sign-up and this method returns before anything is
                // sent; nothing here restarts it after sign-up, so Next must be pressed again.
                if (!AuthUtils.get(this).isAuthenticated()) {
                    Mixpanel.getInstance(this).track("Account Creation Viewed");
                    SignupActivity.startForResultUsing(this, true);
                    showLoading(false);
                    return;
                }

                // Set only after the sign-in check, so an attempt stopped for sign-up keeps the
                // earlier value.
                shouldSendInvite = sendInvite;

                if (event != null && event.isValid() && event.isValidForUpload()) {
                    // The label is "sending" only when sending to real guests; a draft or a
                    // host-only list shows "saving".
                    showLoading(true, (sendInvite && hasRealGuests) ? R.string.sending : R.string.saving);
                    Api.createEvent(event.getId(), !sendInvite, this);
                    // The flag can be set after the call because upload broadcasts are handled on
                    // the main thread, which is busy running this method until it returns.
                    activateAfterUpload = sendInvite;
                } else {
                    showLoading(false);
                    Snackbar.make(nextButtonText, getString(R.string.event_not_valid_error), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            } else {
                showLoading(false);
            }
        } else {
            showLoading(false);
        }
    }

    /**
     * Forward moves slide in from the right and out to the left; the last two animations play in
     * reverse when the back stack is popped. currentStep is set only after the commit is queued,
     * then the toolbar is redrawn for step 2.
     */
    private void showDesignStep() {
        EditInviteDesignFragment fragment = EditInviteDesignFragment.newInstance(eventId, true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right);

        transaction.replace(R.id.fragment_container, fragment, EditInviteDesignFragment.TAG);
        transaction.addToBackStack(null);
        transaction.commit();

        currentStep = STEP_2;
        updateToolbar();
    }

    @Override
    public void showDesignFullscreen(boolean visible, int designNumber, String gallery) {
        // The fullscreen editor's result comes back to onActivityResult while on step 2.
        EditFlyerFullscreenActivity.startForResultUsing(this, eventId, designNumber, gallery, true);
    }

    @Override
    public boolean shouldGenerateThumbnails() {
        return shouldGenerateThumbnails;
    }

    @Override
    public void shouldGenerateThumbnails(boolean generate) {
        this.shouldGenerateThumbnails = generate;
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        // Only the background drawable changes, and only when the state changes.
        if (nextEnabled != enabled) {
            nextEnabled = enabled;
            if (enabled) {
                nextButtonText.setBackgroundResource(R.drawable.button_fullwidth_green_ripple);
            } else {
                nextButtonText.setBackgroundResource(R.drawable.button_fullwidth_grey_ripple);
            }
        }
    }

    @Override
    public void setToolbarTitle(String title, boolean showIcon, BoolClickListener listener) {
        // One listener for both the title and the icon: it flips the gallery state first and then
        // passes the new state to the caller's listener, so both always agree.
        View.OnClickListener bothClickListener = v -> {
            // Show/hide the galleries
            setGalleriesAreVisible(!galleriesAreVisible);
            if (listener != null) {
                listener.onClick(v, galleriesAreVisible);
            }
        };

        // A null title keeps the earlier text and its click listener; with showIcon false the
        // listener is cleared and the title can no longer be tapped.
        if (toolbarTitleText != null && title != null) {
            toolbarTitleText.setText(title);
            toolbarTitleText.setOnClickListener(showIcon ? bothClickListener : null);
        }

        if (toolbarTitleIconRight != null) {
            if (!showIcon) {
                // Stops a rotation that may still be running before the icon is hidden.
                toolbarTitleIconRight.clearAnimation();
            }
            toolbarTitleIconRight.setVisibility(showIcon ? View.VISIBLE : View.GONE);
            toolbarTitleIconRight.setOnClickListener(!showIcon ? null : bothClickListener);
        }
    }

    @Override
    public void setGalleriesAreVisible(boolean show) {
        // Animates only on a real change: false to true plays rotateForward, true to false
        // rotateBack, and true to true plays nothing, while the flag is always stored.
        if (galleriesAreVisible != show && toolbarTitleIconRight != null) {
            toolbarTitleIconRight.startAnimation(show ? rotateForward : rotateBack);
        }
        galleriesAreVisible = show;
    }

    /**
     * Pushes the description step like showDesignStep. The first time ever, the description
     * tooltip appears after 1000 ms; its "shown" flag is saved by AuthUtils when the runnable
     * runs, not when it is posted.
     */
    private void showDescriptionStep() {
        CreateInviteDescriptionFragment fragment = CreateInviteDescriptionFragment.newInstance(eventId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right);

        transaction.replace(R.id.fragment_container, fragment, CreateInviteDescriptionFragment.TAG);
        transaction.addToBackStack(null);
        transaction.commit();

        currentStep = STEP_3;
        updateToolbar();

        if (!AuthUtils.get(this).hasTooltipDescriptionShown()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTooltip(TOOLTIP_FOR_DESCRIPTION);
                    AuthUtils.get(CreateEventActivity.this).setTooltipDescriptionShown(true);
                }
            }, 1000);
        }
    }

    /**
     * Pushes the guest-list step. On the first arrival in this activity it also opens the
     * add-guests screen, or sign-up for a signed-out user; that screen's result is handled in
     * onActivityResult's step 4 branch.
     */
    private void showGuestListStep() {
        EditInviteGuestListFragment fragment = EditInviteGuestListFragment.newInstance(eventId, true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right);

        transaction.replace(R.id.fragment_container, fragment, EditInviteGuestListFragment.TAG);
        transaction.addToBackStack(null);
        transaction.commit();

        currentStep = STEP_4;
        updateToolbar();

        if (firstTimeOnGuestList) {
            firstTimeOnGuestList = false;
            if(AuthUtils.get(this).isAuthenticated()) {
                AddGuestsActivity.startUsingForResult(this, eventId, false);
            }else{
                SignupActivity.startForResultUsing(this, true);
            }
        }
    }

    /**
     * The description tooltip has two pages with two step dots, the arrow starting at the left and
     * a Next button; the guest-list tooltip has one page, no dots, the arrow on the right and an
     * OK button.
     */
    public void showTooltip(final int type) {
        if (!tooltipVisible) {
            // Hiding the tooltip before the delayed transition starts means the fade and scale
            // always start from the hidden state.
            tooltip.setVisibility(View.GONE);
            tooltipTitle.setText(type == TOOLTIP_FOR_DESCRIPTION ? R.string.tooltip_links_title : R.string.tooltip_preview_title);
            tooltipText.setText(type == TOOLTIP_FOR_DESCRIPTION ? R.string.tooltip_links_text : R.string.tooltip_preview_text);
            tooltipStep1.setVisibility(type == TOOLTIP_FOR_DESCRIPTION ? View.VISIBLE : View.GONE);
            tooltipStep1.setColorFilter(ContextCompat.getColor(this, R.color.shamrock));
            tooltipStep2.setVisibility(type == TOOLTIP_FOR_DESCRIPTION ? View.VISIBLE : View.GONE);
            tooltipStep2.setColorFilter(ContextCompat.getColor(this, R.color.bombay));
            tooltipDoneButton.setText(type == TOOLTIP_FOR_DESCRIPTION ? R.string.next : R.string.ok);
            FrameLayout.LayoutParams tooltipArrowParams = (FrameLayout.LayoutParams) tooltipArrow.getLayoutParams();
            tooltipArrowParams.gravity = type == TOOLTIP_FOR_DESCRIPTION ? Gravity.START : Gravity.END;
            tooltipArrow.setLayoutParams(tooltipArrowParams);

            // On the guest-list tooltip the button just closes it; on the description tooltip the
            // first tap moves to the settings page, moving the arrow to the right and highlighting
            // the second dot, and gives the button a new listener that closes.
            tooltipDoneButton.setOnClickListener(v -> {
                if (type == TOOLTIP_FOR_GUEST_LIST) {
                    hideTooltip();
                } else {
                    FrameLayout.LayoutParams tooltipArrowParams1 = (FrameLayout.LayoutParams) tooltipArrow.getLayoutParams();
                    tooltipArrowParams1.gravity = Gravity.END;

                    // Starting the transition before the layout change makes the arrow slide from
                    // left to right instead of jumping.
                    TransitionManager.beginDelayedTransition(rootLayout);
                    tooltipArrow.setLayoutParams(tooltipArrowParams1);
                    tooltipTitle.setText(type == TOOLTIP_FOR_DESCRIPTION ? R.string.tooltip_settings_title : R.string.tooltip_preview_title);
                    tooltipText.setText(type == TOOLTIP_FOR_DESCRIPTION ? R.string.tooltip_settings_text : R.string.tooltip_preview_text);
                    tooltipStep1.setColorFilter(ContextCompat.getColor(CreateEventActivity.this, R.color.bombay));
                    tooltipStep2.setColorFilter(ContextCompat.getColor(CreateEventActivity.this, R.color.shamrock));
                    tooltipDoneButton.setText(R.string.ok);
                    tooltipDoneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideTooltip();
                        }
                    });
                }
            });

            TransitionManager.beginDelayedTransition(rootLayout, new TransitionSet().addTransition(new Fade())
                    .addTransition(new Scale(0.2f)
                            .addTarget(tooltip)));

            tooltipBackground.setVisibility(View.VISIBLE);
            tooltip.setVisibility(View.VISIBLE);

            tooltipVisible = true;
        }
    }

    public void hideTooltip() {
        if (tooltipVisible) {
            // The flag is cleared first, so a second call during the fade does nothing.
            tooltipVisible = false;

            // Same fade and scale as showTooltip, played in reverse as the views go GONE.
            TransitionManager.beginDelayedTransition(rootLayout, new TransitionSet().addTransition(new Fade())
                    .addTransition(new Scale(0.2f)
                            .addTarget(tooltip)));

            tooltipBackground.setVisibility(View.GONE);
            tooltip.setVisibility(View.GONE);
        }
    }

    private void updateToolbar() {
        updateToolbar(false);
    }

    /**
     * Values set before beginDelayedTransition are the animation's start, the one set after is its
     * end. Going forward from step 2 to 3, segments 1 and 2 are full and segment 3 animates from 0
     * to 100. Going back, currentStep was already lowered, so back from 3 to 2 fills segments 1 to
     * 3 and animates segment 3 down to 0.
     */
    private void updateToolbar(boolean movingBack) {
        // update progress bar and toolbar title
        switch (currentStep) {
            // STEP_1 has no case of its own, so this default branch draws it; moving back from
            // step 2 empties segment 2.
            default:
                if (!movingBack) {
                    progressStep1.setProgress(0);
                    progressStep2.setProgress(0);
                    progressStep3.setProgress(0);
                    progressStep4.setProgress(0);
                    TransitionManager.beginDelayedTransition(progressBar, new ProgressTransition());
                    progressStep1.setProgress(100);
                } else {
                    progressStep1.setProgress(100);
                    progressStep2.setProgress(100);
                    progressStep3.setProgress(0);
                    progressStep4.setProgress(0);
                    TransitionManager.beginDelayedTransition(progressBar, new ProgressTransition());
                    progressStep2.setProgress(0);
                }
                showBackArrow(false);
                setToolbarTitle(getString(R.string.title_activity_create_invite), false, null);
                updateNextButton();
                break;
            case STEP_2:
                if (!movingBack) {
                    progressStep1.setProgress(100);
                    progressStep2.setProgress(0);
                    progressStep3.setProgress(0);
                    progressStep4.setProgress(0);
                    TransitionManager.beginDelayedTransition(progressBar, new ProgressTransition());
                    progressStep2.setProgress(100);
                } else {
                    progressStep1.setProgress(100);
                    progressStep2.setProgress(100);
                    progressStep3.setProgress(100);
                    progressStep4.setProgress(0);
                    TransitionManager.beginDelayedTransition(progressBar, new ProgressTransition());
                    progressStep3.setProgress(0);
                }
                showBackArrow(true);
                setToolbarTitle(getString(R.string.create_invite_step_2), false, null);
                updateNextButton();
                break;
            case STEP_3:
                if (!movingBack) {
                    progressStep1.setProgress(100);
                    progressStep2.setProgress(100);
                    progressStep3.setProgress(0);
                    progressStep4.setProgress(0);
                    TransitionManager.beginDelayedTransition(progressBar, new ProgressTransition());
                    progressStep3.setProgress(100);
                } else {
                    progressStep1.setProgress(100);
                    progressStep2.setProgress(100);
                    progressStep3.setProgress(100);
                    progressStep4.setProgress(100);
                    TransitionManager.beginDelayedTransition(progressBar, new ProgressTransition());
                    progressStep4.setProgress(0);
                }
                showBackArrow(true);
                setToolbarTitle(getString(R.string.create_invite_step_3), false, null);
                updateNextButton();
                break;
            // There is no step after 4, so only the forward animation exists. If isToolbarHidden
            // is set, animateToolbar(true) is called.
            case STEP_4:
                if (!movingBack) {
                    progressStep1.setProgress(100);
                    progressStep2.setProgress(100);
                    progressStep3.setProgress(100);
                    progressStep4.setProgress(0);
                    TransitionManager.beginDelayedTransition(progressBar, new ProgressTransition());
                    progressStep4.setProgress(100);
                }
                showBackArrow(true);
                setToolbarTitle(getString(R.string.create_invite_step_4), false, null);
                updateNextButton();
                if (isToolbarHidden) {
                    animateToolbar(true);
                }
                break;
        }
    }

    /**
     * Each label names the next step; on step 4 the arrow is hidden because the button sends the
     * invitations.
     */
    private void updateNextButton() {
        switch (currentStep) {
            case STEP_1:
                setNextText(getString(R.string.select_design));
                break;

            case STEP_2:
                setNextText(getString(R.string.add_event_details));
                break;

            case STEP_3:
                setNextText(getString(R.string.build_guest_list));
                break;

            case STEP_4:
                setNextText(getString(R.string.send_invites), false);
                break;

            default:
                setNextText(getString(R.string.next));
                break;
        }
    }

    private void setNextText(String text) {
        setNextText(text, true);
    }

    private void setNextText(String text, boolean showArrow) {
        if (nextButtonText != null && text != null) {
            nextButtonText.setText(text);
        }
        if (nextButtonArrow != null) {
            nextButtonArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's close or back icon runs the same step logic as the system back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The tooltip is closed first, so a back press never leaves it over the previous step.
        hideTooltip();
        switch (currentStep) {
            case STEP_1:
                // An event whose state is no longer "initiated" has already been saved, so the
                // user is asked about the draft; a never-saved draft is deleted and the flow is
                // cancelled.
                if (event != null && event.isValid() && !"initiated".equals(event.getState())) {
                    SaveDraftDialog.newInstance().show(getSupportFragmentManager(), "draft_dialog");
                } else {
                    cancelCreationFlow(true);
                }
                break;

            case STEP_2:
                EditInviteDesignFragment fragment2 = (EditInviteDesignFragment)
                        getSupportFragmentManager().findFragmentByTag(EditInviteDesignFragment.TAG);
                if (fragment2 != null) {
                    // Runs the fragment's check with false, marking a backward move, before the
                    // design step is popped.
                    fragment2.validateStep(false);
                }
                stepBack();
                break;

            case STEP_3:
                CreateInviteDescriptionFragment fragment3 = (CreateInviteDescriptionFragment)
                        getSupportFragmentManager().findFragmentByTag(CreateInviteDescriptionFragment.TAG);
                if (fragment3 != null) {
                    // The description fragment's check runs before popping, as on the design step.
                    fragment3.validateStep();
                }
                stepBack();
                break;

            default:
                stepBack();
                break;
        }
    }

    private void stepBack() {
        try {
            // Decremented before updateToolbar(true) so the backward animation is drawn for the
            // step being returned to; super.onBackPressed then pops the fragment back stack.
            currentStep--;
            updateToolbar(true);
            super.onBackPressed();
        } catch (IllegalStateException ignored) {
            // the back stack may not be poppable in the current lifecycle state; the step stays
            currentStep++;
            // The step is raised again and the toolbar is redrawn forward, so the counter and
            // toolbar still match the fragment that stayed on screen.
            updateToolbar();
        }
    }

    @Override
    public void onCountUpdated(int count) {
        // On the guest-list step, a count update changes the toolbar title to the guest-list
        // title.
        if (currentStep == STEP_4) {
            setToolbarTitle(getString(R.string.guest_list), false, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CREATE_INVITE is also the code this activity is launched with. A RESULT_OK under it ends the
        // whole flow with RESULT_OK, whatever the current step.
        if (requestCode == RequestCodes.REQUEST_CREATE_INVITE && resultCode == RESULT_OK) {
            quitActivity(RESULT_OK);
        }

        else {
            // forward the result to the fragment of the current step
            switch (currentStep) {
                case STEP_1: {
                    Fragment fragment1 = getSupportFragmentManager()
                            .findFragmentByTag(CreateInviteFragment.TAG);
                    if (fragment1 != null) {
                        fragment1.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                }
                case STEP_2: {
                    // Move on to the next step automatically
                    if (requestCode == RequestCodes.REQUEST_EDIT_FLYER_DESIGN && resultCode == RESULT_OK) {
                        try {
                            // The Next click is posted 300 ms later rather than done at once; if
                            // posting throws, the flag makes onPostResume click instead.
                            new Handler().postDelayed(() -> nextButtonText.performClick(), 300);
                        } catch (Exception e) {
                            shouldClickOnNextButton = true;
                        }
                    }

                    // The design fragment still gets the result even after the automatic Next
                    // click has been scheduled.
                    Fragment fragment2 = getSupportFragmentManager()
                            .findFragmentByTag(EditInviteDesignFragment.TAG);
                    if (fragment2 != null) {
                        fragment2.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                }
                case STEP_3: {
                    // An OK under REQUEST_PREVIEW on the description step jumps straight to the guest list.
                    if (requestCode == RequestCodes.REQUEST_PREVIEW && resultCode == RESULT_OK) {
                        showGuestListStep();
                    }
                    break;
                }
                case STEP_4: {
                    Fragment fragment4 = getSupportFragmentManager()
                            .findFragmentByTag(EditInviteGuestListFragment.TAG);
                    if (fragment4 != null) {
                        fragment4.onActivityResult(requestCode, resultCode, data);
                    }

                    // The guest list tooltip is shown once, after a REQUEST_ADD_GUESTS result, and the persisted
                    // flag stops it from showing again.
                    if (requestCode == RequestCodes.REQUEST_ADD_GUESTS && !AuthUtils.get(CreateEventActivity.this).hasTooltipGuestListShown()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showTooltip(TOOLTIP_FOR_GUEST_LIST);
                                AuthUtils.get(CreateEventActivity.this).setTooltipGuestListShown(true);
                            }
                        }, 1000);
                    }
                    break;
                }
                default: {
                    // Reached only when currentStep is outside 1 to 4.
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Only steps 1 and 2 have a post-resume hook; on other steps only the pending Next click
        // below may run.
        switch (currentStep) {
            case STEP_2: {
                EditInviteDesignFragment fragment = (EditInviteDesignFragment)
                        getSupportFragmentManager().findFragmentByTag(EditInviteDesignFragment.TAG);
                if (fragment != null) {
                    fragment.onActivityPostResume();
                }
                break;
            }

            case STEP_1: {
                CreateInviteFragment fragment = (CreateInviteFragment)
                        getSupportFragmentManager().findFragmentByTag(CreateInviteFragment.TAG);
                if (fragment != null) {
                    fragment.onActivityPostResume();
                }
                break;
            }
        }

        // The flag is cleared before clicking, so a click that raises the flag again cannot loop
        // within one resume.
        if (shouldClickOnNextButton) {
            shouldClickOnNextButton = false;
            nextButtonText.performClick();
        }
    }

    /**
     * With deleteDraft true and a valid event, the event object is deleted in a transaction. The
     * result is always RESULT_CANCELED, and on API 21+ finishAfterTransition lets the bottom slide
     * return transition play.
     */
    public void cancelCreationFlow(boolean deleteDraft) {
        // Delete current draft
        if (deleteDraft && realmIsValid() && event != null && event.isValid()) {
            getRealm().executeTransaction(realm -> event.deleteFromRealm());
        }
        setResult(RESULT_CANCELED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results go to the design fragment only on step 2; on other steps the base
        // class handles them.
        if (currentStep != STEP_2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            EditInviteDesignFragment designFragment =
                    (EditInviteDesignFragment) getSupportFragmentManager().findFragmentByTag(EditInviteDesignFragment.TAG);
            if (designFragment != null) {
                designFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void showLoading(boolean loading) {
        // Uses the generic loading text; finalizeInviteFlow calls the two-argument form to show
        // "sending" or "saving".
        showLoading(loading, R.string.loading);
    }

    private void showLoading(boolean loading, int stringId) {
        // isLoading follows the HUD, so the Next button is blocked exactly while the loading HUD
        // is meant to be showing.
        isLoading = loading;
        if (loading) {
            AlertUtils.showHud(hudView, HudAlert.LOADING, getString(stringId), true, null);
        } else {
            AlertUtils.hideHud(hudView);
        }
    }

    /**
     * Every launcher uses request code REQUEST_CREATE_INVITE, which onActivityResult also treats as finishing the
     * flow.
     */
    public static void startForResultUsing(Activity activity) {
        // The scene-transition options let the Slide window transitions set in onCreate play on
        // API 21+.
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, CreateEventActivity.class);
        ActivityCompat.startActivityForResult(activity,
                intent,
                RequestCodes.REQUEST_CREATE_INVITE,
                options.toBundle());
    }

    /**
     * The community id is stored only on a newly created draft in onCreate; an existing event
     * keeps its own.
     */
    public static void startForResultUsing(Activity activity, String communityId) {
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, CreateEventActivity.class);
        intent.putExtra("extra_community_id", communityId);
        ActivityCompat.startActivityForResult(activity,
                intent,
                RequestCodes.REQUEST_CREATE_INVITE,
                options.toBundle());
    }

    /**
     * Opens an existing event by id and, when groupId is non-empty, adds that chat group's members
     * as invitations in onCreate.
     */
    public static void startForResultUsing(Activity activity, String eventId, String groupId) {
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, CreateEventActivity.class);
        intent.putExtra("extra_event_id", eventId);
        intent.putExtra("extra_group_id", groupId);
        ActivityCompat.startActivityForResult(activity,
                intent,
                RequestCodes.REQUEST_CREATE_INVITE,
                options.toBundle());
    }

    /**
     * Registered in onStart and released in onStop. Upload errors and cancels both hide the
     * loading HUD and show the flyer error dialog; a completed upload can request activation.
     */
    private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {

        @Override
        public void onProgress(Context context, final UploadInfo uploadInfo) {
            super.onProgress(context, uploadInfo);
            if (uploadInfo != null) {
                uploadInfo.getProgressPercent();
            }
        }

        @Override
        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
            super.onError(context, uploadInfo, serverResponse, exception);
            showLoading(false);
            showFlyerErrorDialog();
        }

        @Override
        public void onCancelled(Context context, UploadInfo uploadInfo) {
            super.onCancelled(context, uploadInfo);
            showLoading(false);
            showFlyerErrorDialog();
        }

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            super.onCompleted(context, uploadInfo, serverResponse);
            // Activation is requested only on the send path, because activateAfterUpload is set from
            // sendInvite in finalizeInviteFlow and cleared once activation is requested. A draft
            // save never activates, and EventHasBeenActivated is what finally calls finishCreation
            // when sending.
            if (uploadInfo != null && activateAfterUpload) {
                Api.activateEvent(eventId, CreateEventActivity.this);
                activateAfterUpload = false;
            }
        }
    };
}
