/*
 * Renders one event's detail screen from the copy stored in Realm and keeps it current as outcomes
 * arrive. displayEvent is the central step: it re-reads the event by eventId, finds the current
 * user's best invitation, then picks one of five layouts: a locked-down minimal preview, the
 * preview mode passed in the arguments, a draft, a published event seen by its host, or a
 * published event seen by a guest. EventBus messages report fetches, subscriptions, activations,
 * updates and sent replies, and most handlers redraw through displayEvent or show the HUD. Most
 * taps go through the single onClick switch, which writes RSVP and guest numbers to Realm before
 * calling Api, or opens an editor whose result returns through onActivityResult. The flyer area
 * holds either a TextureView whose looping MediaPlayer is built and released on a shared executor
 * under threadLock, or a flyer view or image loaded by Glide, and an upload receiver activates a
 * just-published draft once its upload completes.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.EventHasBeenActivated;
import io.quarafen.quarafen.events.EventHasBeenCreated;
import io.quarafen.quarafen.events.EventHasBeenUpdated;
import io.quarafen.quarafen.events.EventTicketCountsFetched;
import io.quarafen.quarafen.events.FetchedEvent;
import io.quarafen.quarafen.events.FetchedInvitation;
import io.quarafen.quarafen.events.InvitationReplyMessageSent;
import io.quarafen.quarafen.events.SubscribedToEvent;
import io.quarafen.quarafen.image.effects.GlideCircleTransform;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.TicketType;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.SocialUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.ClaimEmailActivity;
import io.quarafen.quarafen.view.activity.EditEventDateActivity;
import io.quarafen.quarafen.view.activity.EditEventDescriptionActivity;
import io.quarafen.quarafen.view.activity.EditEventLocationActivity;
import io.quarafen.quarafen.view.activity.EditEventSettingsActivity;
import io.quarafen.quarafen.view.activity.EventDetailsActivity;
import io.quarafen.quarafen.view.activity.EventGuestListActivity;
import io.quarafen.quarafen.view.activity.EventPhotosActivity;
import io.quarafen.quarafen.view.activity.ShareEventActivity;
import io.quarafen.quarafen.view.activity.SignupActivity;
import io.quarafen.quarafen.view.customview.Badge;
import io.quarafen.quarafen.view.customview.DownArrow;
import io.quarafen.quarafen.view.customview.HudView;
import io.quarafen.quarafen.view.customview.LoadingView;
import io.quarafen.quarafen.view.customview.LockableScrollView;
import io.quarafen.quarafen.view.customview.bottomsheet.ChangeSpaceBottomSheet;
import io.quarafen.quarafen.view.customview.bottomsheet.EditFlyerBottomSheet;
import io.quarafen.quarafen.view.customview.dialog.OkDialog;
import io.quarafen.quarafen.view.customview.flyer.FlyerBase;
import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Serves as the click listener for the views wired in onCreateView and as the surface listener of
 * the video TextureView, so one instance handles both taps and the video surface's lifecycle.
 */
public class EventDetailsFragment extends BaseFragment implements View.OnClickListener, TextureView.SurfaceTextureListener {

    public static final String TAG = "EventDetailsFragment";

    /**
     * The down arrow animates at most this many times. onAnimationStart counts each run and
     * onAnimationEnd starts another only while the count is below this value: run one sets it to
     * 1, run two to 2, run three to 3, and at the end of run three the test 3 < 3 fails, so the
     * arrow stops.
     */
    public static final int ARROW_MAX_ANIM_COUNT = 3;
    /**
     * Chosen in showMinimalPreview and read back both when the preview action button is tapped and
     * in onActivityResult after sign-up returns, so the choice carries across the sign-up screen.
     */
    public static final int PREVIEW_ACTION_LOGIN = 101;
    public static final int PREVIEW_ACTION_CLAIM_EMAIL = 102;
    public static final int PREVIEW_ACTION_SUBSCRIBE = 103;

    /**
     * Set in onAttach only when the host is an EventDetailsActivity; otherwise it stays null.
     * Cleared in onDetach, and displayEvent returns early while it is null.
     */
    private EventDetailsActivity activity;
    /**
     * A Realm-managed object, reassigned at the start of every displayEvent and by the
     * FetchedEvent handler. It stops being valid once its Realm row is deleted, which is why most
     * reads test isValid first.
     */
    private Event event;
    /**
     * The current user's invitation as chosen by Event.findMyBestInvitation in displayEvent. Null
     * means the user has no invitation for this event, which hides guest-only rows and selects the
     * subscribe state in updateRsvpLayout.
     */
    private Invitation myInvitation;
    /**
     * Joined communities, re-queried in each onResume; displayEvent shows the space row only when
     * this holds at least one entry.
     */
    private RealmResults<Community> realmCommunities;

    /**
     * Starts as the id from the arguments and is replaced by the server's realEventId after a
     * successful fetch, so later Realm lookups, Api calls and intents use the resolved id.
     */
    private String eventId;
    /**
     * Copied from the argument only when that id is shorter than 12 characters;
     * retrievePreviewInvitation sends no request while it is unset.
     */
    private String eventToken;
    private String invitationToken;
    /**
     * Filled by the FetchedInvitation handler and passed to ClaimEmailActivity together with the
     * hashed email; both stay null until that message arrives.
     */
    private String invitationMaskedEmail;
    private String invitationHashedEmail;
    private String invitationType;
    /**
     * Saved from the event just before the change-space sheet opens, so the EventHasBeenUpdated
     * handler can write it back when the update fails.
     */
    private String previousSpaceId;
    /**
     * setupMediaPlayer prefers videoResId when it is positive and falls back to this URL; with
     * neither set it does nothing.
     */
    private String videoUrl;
    /**
     * Raw resource id resolved from the flyer design's background slug; getIdentifier returns 0
     * for an unknown name, which setupMediaPlayer treats as no resource.
     */
    private int videoResId;
    private int arrowAnimationCount = 0;
    private boolean isPreview = false;
    /**
     * Counts the user plus companions, so it starts at 1. displayEvent sets it to the invitation's
     * guest count plus one and the OK button stores it minus one: an invitation with 2 extra
     * guests shows 3, and tapping OK with 3 writes 2 back.
     */
    private int guestCount = 1;
    private int childCount = 0;
    /**
     * True only while the host and action banners are showing; updateToolbarOptions hides the
     * share button whenever it is set.
     */
    private boolean showPreviewBanners = false;
    /**
     * Becomes true only after a successful FetchedEvent, so the preview banners do not appear for
     * an event known only from local storage.
     */
    private boolean eventIsUpToDate = false;
    private ImageView shareButton;
    /**
     * Remembers whether sharing is allowed, so closing the RSVP overlay brings the share button
     * back only in that case.
     */
    private boolean shareOptionVisible = false;
    /**
     * Set when the combined subscribe-and-RSVP button is tapped; the next successful
     * SubscribedToEvent for this event refetches the event once and clears it.
     */
    private boolean subscribedAndRsvped = false;
    /**
     * Set after the draft banner's publish tap starts event creation, and cleared in each onStart
     * and after the first completed upload, so activation follows only an upload that finishes
     * while this fragment is started.
     */
    private boolean activateAfterUpload = false;
    /**
     * Taken from the latest successful EventHasBeenCreated and used to choose the plural success
     * text once activation succeeds.
     */
    private int invitationsSentCount;
    private int previewAction;
    /**
     * Height in pixels given to the flyer container by setFlyerRatio; the down arrow scrolls
     * exactly this far, or to the bottom while it is still 0.
     */
    private int flyerScreenHeight;
    /**
     * When non-null, its JSON text is passed to the guest list screen as
     * extra_invitation_ticket_count.
     */
    public JSONObject ticketCountsPayload;

    private View toolbar;

    private LockableScrollView scrollView;
    private FrameLayout flyerContainer;
    private FlyerBase flyerView;
    private FrameLayout flyerPlaceholder;
    private View flyerControls;
    private LoadingView flyerLoading;
    private View emptyView;
    private ImageView backButton;
    private ImageView eventFlyer;
    private ImageView quarafenBranding;
    private View eventDraftMessage;
    private ImageView picturesIcon;
    private ImageView chatIcon;
    private Badge fab;
    private DownArrow downArrow;
    private View previewHostBanner;
    private ImageView previewHostAvatar;
    private TextView previewHostEventName;
    private TextView previewHostFullname;
    private View previewActionBanner;
    private TextView previewActionButton;
    private TextView previewActionSubtitle;

    private View eventDateRow;
    private ImageView eventDateRowArrow;
    private View eventLocationRow;
    private View eventAddCalendarRow;
    private View eventGuestListRow;
    private View eventChatRow;
    private View eventPhotosRow;
    private View eventSpaceRow;
    private View eventSettingsRow;
    private TextView eventDateTitle;
    private TextView eventDateSubtitle;
    private TextView eventVenue;
    private TextView eventAddress;
    private TextView eventGuestCount;
    private TextView eventGuestDetails;
    private TextView eventChatCount;
    private TextView eventPhotosCount;
    private TextView eventSpaceName;
    private TextView fromHost;

    private HudView hudView;

    private View rsvpLayout;
    private View rsvpGuestCountZone;
    private View rsvpChildCountZone;
    private View rsvpMessageZone;
    private View rsvpGuestDecrement;
    private View rsvpGuestIncrement;
    private View rsvpChildDecrement;
    private View rsvpChildIncrement;
    private TextView rsvpUndecidedGreeting;
    private TextView rsvpGreeting;
    private TextView rsvpGuestCount;
    private TextView rsvpChildCount;
    private Badge rsvpAcceptBadge;
    private Badge rsvpDeclineBadge;
    private TextView subscribeAndRsvpButton;

    private EditText editInvitationReplyMessage;

    private TextView guestListHiddenLabel;
    private TextView chatOffLabel;

    /**
     * A small pool, shared by every instance, runs media player setup and release away from the
     * main thread.
     */
    private static final Executor executor = Executors.newFixedThreadPool(3);
    /**
     * The video fields below are read and written on executor threads inside threadLock; the
     * TextureView itself is created on the main thread in showFlyer.
     */
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private Surface videoSurface;
    /**
     * Monitor shared by setupMediaPlayer and releaseMediaPlayer, so building a new player and
     * releasing the current one cannot interleave across the pool's threads.
     */
    final Object threadLock = new Object();
    /**
     * Set by displayEvent when a ticketed event has an invitation whose delivery is still pending,
     * and sent to the guest list as extra_refresh_event.
     */
    private boolean guestListNeedRefreshEvent = false;

    /**
     * Plain entry point: no preview, no invitation token and no invitation type.
     */
    public static EventDetailsFragment newInstance(final String eventId) {
        return EventDetailsFragment.newInstance(eventId, false);
    }

    public static EventDetailsFragment newInstance(final String eventId, final boolean isEventPreview) {
        return EventDetailsFragment.newInstance(eventId, isEventPreview, null, null);
    }

    /**
     * Stores each value in the argument bundle under the keys onCreate reads back; the invitation
     * token travels under extra_invitation_id, and a null token or type is stored as null.
     */
    public static EventDetailsFragment newInstance(final String eventId, final boolean isEventPreview, final String invitationToken, final String invitationType) {
        EventDetailsFragment fragment = new EventDetailsFragment();
        Bundle args = new Bundle();
        args.putString("extra_event_id", eventId);
        args.putBoolean("extra_event_is_preview", isEventPreview);
        args.putString("extra_invitation_id", invitationToken);
        args.putString("extra_invitation_type", invitationType);
        fragment.setArguments(args);
        return fragment;
    }

    /* Lifecycle methods */

    @Override
    public void onAttach(final Context context) {
        // The cast sits inside try, so a host of another type leaves activity null instead of
        // crashing the attach.
        super.onAttach(context);
        try {
            activity = (EventDetailsActivity) context;
        } catch (final ClassCastException ignored) {}
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            eventId = args.getString("extra_event_id", null);
            // A short id is also treated as an event token: a 10-character id sets both eventId
            // and eventToken, while a 24-character id leaves eventToken null.
            if (eventId != null && eventId.length() < 12) {
                eventToken = eventId;
            }
            // getBoolean returns false when the key is absent, so a bundle without the flag means
            // not a preview.
            isPreview = args.getBoolean("extra_event_is_preview");
            invitationToken = args.getString("extra_invitation_id", null);
            invitationType = args.getString("extra_invitation_type", null);
        }

        activity.showLoading(false, -1);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Inflates the layout, caches each view and makes this fragment the click listener;
        // listeners that depend on the event's state, such as those of the fab, the date row and
        // the guest's add-to-calendar row, are set later in displayEvent.
        View v = inflater.inflate(R.layout.fragment_event_details, container, false);

        toolbar = v.findViewById(R.id.toolbar);
        backButton = v.findViewById(R.id.back_button);
        shareButton = v.findViewById(R.id.share_button);
        flyerContainer = v.findViewById(R.id.event_flyer);
        flyerPlaceholder = v.findViewById(R.id.event_flyer_placeholder);
        flyerControls = v.findViewById(R.id.flyer_controls);
        previewHostBanner = v.findViewById(R.id.preview_host_banner);
        previewHostAvatar = v.findViewById(R.id.preview_host_avatar);
        previewHostEventName = v.findViewById(R.id.preview_host_event_name);
        previewHostFullname = v.findViewById(R.id.preview_host_name);
        previewActionBanner = v.findViewById(R.id.preview_action_banner);
        previewActionButton = v.findViewById(R.id.preview_action_button);
        previewActionSubtitle = v.findViewById(R.id.preview_action_subtitle);
        scrollView = v.findViewById(R.id.event_details);
        eventDraftMessage = v.findViewById(R.id.event_draft_message);
        eventFlyer = v.findViewById(R.id.event_flyer_image);
        quarafenBranding = v.findViewById(R.id.event_quarafen_branding);
        picturesIcon = v.findViewById(R.id.event_pictures_icon);
        chatIcon = v.findViewById(R.id.event_chat_icon);
        fab = v.findViewById(R.id.fab);
        eventDateRow = v.findViewById(R.id.event_date_row);
        eventDateRowArrow = v.findViewById(R.id.event_date_row_arrow);
        eventLocationRow = v.findViewById(R.id.event_location_row);
        eventAddCalendarRow = v.findViewById(R.id.event_add_to_calendar_row);
        eventGuestListRow = v.findViewById(R.id.event_guests_row);
        eventChatRow = v.findViewById(R.id.event_chat_row);
        eventPhotosRow = v.findViewById(R.id.event_photos_row);
        eventSpaceRow = v.findViewById(R.id.event_space_row);
        eventSettingsRow = v.findViewById(R.id.event_settings_row);
        fromHost = v.findViewById(R.id.event_details_row_subtitle);
        eventDateTitle = v.findViewById(R.id.event_date_row_title);
        eventDateSubtitle = v.findViewById(R.id.event_date_row_subtitle);
        eventVenue = v.findViewById(R.id.event_location_row_title);
        eventAddress = v.findViewById(R.id.event_location_row_subtitle);
        eventGuestCount = v.findViewById(R.id.event_guests_row_title);
        eventGuestDetails = v.findViewById(R.id.event_guests_row_subtitle);
        eventChatCount = v.findViewById(R.id.event_chat_row_title);
        eventPhotosCount = v.findViewById(R.id.event_photos_row_title);
        eventSpaceName = v.findViewById(R.id.event_space_row_title);
        downArrow = v.findViewById(R.id.down_arrow);
        hudView = v.findViewById(R.id.hud_fragment);
        rsvpLayout = v.findViewById(R.id.rsvp_layout);
        rsvpGuestCountZone = v.findViewById(R.id.rsvp_guest_count_zone);
        rsvpChildCountZone = v.findViewById(R.id.rsvp_child_count_zone);
        rsvpMessageZone = v.findViewById(R.id.rsvp_message_zone);
        rsvpGuestDecrement = v.findViewById(R.id.rsvp_guest_decrement);
        rsvpGuestIncrement = v.findViewById(R.id.rsvp_guest_increment);
        rsvpChildDecrement = v.findViewById(R.id.rsvp_child_decrement);
        rsvpChildIncrement = v.findViewById(R.id.rsvp_child_increment);
        rsvpUndecidedGreeting = v.findViewById(R.id.rsvp_undecided_greeting);
        rsvpGreeting = v.findViewById(R.id.rsvp_greeting);
        rsvpGuestCount = v.findViewById(R.id.rsvp_guest_count);
        rsvpChildCount = v.findViewById(R.id.rsvp_child_count);
        rsvpAcceptBadge = v.findViewById(R.id.rsvp_yes);
        rsvpDeclineBadge = v.findViewById(R.id.rsvp_no);
        subscribeAndRsvpButton = v.findViewById(R.id.subscribe_rsvp_button);
        editInvitationReplyMessage = v.findViewById(R.id.rsvp_edit_optional_message);
        guestListHiddenLabel = v.findViewById(R.id.hidden_label);
        chatOffLabel = v.findViewById(R.id.off_label);
        flyerLoading = v.findViewById(R.id.event_flyer_loading);
        emptyView = v.findViewById(R.id.event_flyer_empty_view);

        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        picturesIcon.setOnClickListener(this);
        chatIcon.setOnClickListener(this);
        downArrow.setOnClickListener(this);
        rsvpAcceptBadge.setOnClickListener(this);
        rsvpDeclineBadge.setOnClickListener(this);
        rsvpGuestDecrement.setOnClickListener(this);
        rsvpGuestIncrement.setOnClickListener(this);
        rsvpChildDecrement.setOnClickListener(this);
        rsvpChildIncrement.setOnClickListener(this);
        // Until displayEvent replaces this listener for a guest, a tap here reaches onClick, whose
        // switch has no case for this row and so falls to default.
        eventAddCalendarRow.setOnClickListener(this);
        eventGuestListRow.setOnClickListener(this);
        eventChatRow.setOnClickListener(this);
        eventSettingsRow.setOnClickListener(this);
        eventLocationRow.setOnClickListener(this);
        eventDraftMessage.setOnClickListener(this);
        previewActionButton.setOnClickListener(this);
        subscribeAndRsvpButton.setOnClickListener(this);
        v.findViewById(R.id.rsvp_close).setOnClickListener(this);
        v.findViewById(R.id.rsvp_ok_button).setOnClickListener(this);
        v.findViewById(R.id.event_details_row).setOnClickListener(this);
        v.findViewById(R.id.event_photos_row).setOnClickListener(this);
        eventSpaceRow.setOnClickListener(this);

        // Needs activity from onAttach and the flyer views found above; without an activity the
        // container keeps its layout height and flyerScreenHeight stays 0.
        setFlyerRatio();
        // Starts the first of the ARROW_MAX_ANIM_COUNT arrow runs as soon as the view is built.
        setupArrowAnimation();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration comes before the first displayEvent and any fetch, so replies to requests
        // made from here on reach the handlers.
        EventBus.getDefault().register(this);
        // Renders from the local copy first; with no local copy displayEvent sets up the minimal
        // preview and the fetch below fills it in later.
        displayEvent();
        // Only a missing local copy triggers a fetch here; a stored event is shown as it is, and
        // for the host the reply messages are also requested.
        if (event == null) {
            updateEventFromServer();
        } else if (event.isMyEvent(activity)) {
            // The host reads the guests' private replies when opening the page.
            Api.getInvitationReplyMessages(eventId, activity);
        }
        if (isPreview) {
            if (activity != null) {
                Mixpanel.getInstance(activity).track("Preview Viewed");
            }
        }
        // Drops any pending publish from before the last stop, so an upload completing now does
        // not activate the event unless the draft banner is tapped again.
        activateAfterUpload = false;
        // Paired with the unregister in onStop, like the EventBus registration above.
        uploadReceiver.register(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so changes to joined communities made while paused reach the
        // next displayEvent.
        realmCommunities = Community.findAllJoined(getRealm());
        hideSystemUI();
    }

    /**
     * Not a Fragment callback: it acts only when called with the window's focus state, and
     * re-applies the immersive flags whenever focus returns.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    public void onStop() {
        // Outcomes posted while the fragment is stopped are not handled; onStart renders and
        // fetches again on return.
        EventBus.getDefault().unregister(this);
        uploadReceiver.unregister(activity);
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks that check activity stop using the old host after detach.
        activity = null;
    }

    /* Event bus methods */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventHasBeenCreated busMessage) {
        if (busMessage != null && busMessage.exception == null) {
            invitationsSentCount = busMessage.invitationsSentCount;

            if (busMessage.activating) {
                return;
            }

            AlertUtils.showHud(hudView, HudView.SMILE, getString(R.string.saved), true, null);
        } else {
            // Network errors hide the HUD and show the network message anchored to the draft
            // banner; any other error shows the failure HUD and is sent to the crash log.
            if (busMessage.exception.isNetworkError()) {
                AlertUtils.hideHud(hudView);
                LayoutUtils.showNetworkError(activity, eventDraftMessage);
            } else {
                AlertUtils.hideHud(hudView);
                AlertUtils.showHud(hudView, HudView.ERROR, getString(R.string.event_not_created), false, null);
                CrashReport.logException(busMessage.exception);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventHasBeenActivated busMessage) {
        // Messages for other events, or without an id, are ignored, since the bus hands every
        // activation message to each registered subscriber.
        if (busMessage == null || busMessage.eventId == null || !busMessage.eventId.equals(this.eventId)) {
            return;
        }

        if (busMessage.exception == null) {
            String successMessage;
            // The plural resource picks its form by count, so 1 gives the singular text and 3 the
            // plural text with 3 filled in; with 0 invitations the plain saved text is used.
            if (invitationsSentCount > 0) {
                successMessage = getResources().getQuantityString(R.plurals.numberOfInvitesSent, invitationsSentCount, invitationsSentCount);
            } else {
                successMessage = getString(R.string.saved);
            }
            AlertUtils.showHud(hudView, HudView.SMILE, successMessage, true, null);
            // Re-renders from Realm so the layout leaves its draft state; the draft banner is also
            // hidden directly.
            displayEvent();
            eventDraftMessage.setVisibility(View.GONE);
        } else if (busMessage.exception.isOutOfCredits()) {
            AlertUtils.hideHud(hudView);
            Event ev = Event.findById(eventId, getRealm());
            if (ev != null && ev.isCurrentUserCoHost()) {
                // The host name falls back from the custom host name to the host's first name, and
                // to "-" when there is no host.
                String hostName = (TextUtils.safeNullCheck(ev.getCustomHostName())) ? ev.getCustomHostName() : (ev.getHost() != null ? ev.getHost().getFirstname() : "-");
                final String hostId = ev.getHost() != null ? ev.getHost().getId() : null;
                LayoutUtils.showSubscriptionDialog(activity, R.drawable.header_subscription_guests, R.string.dialog_subscription_guests_title, String.format(getString(R.string.dialog_subscription_guests_description_cohost), hostName), getString(R.string.dialog_subscription_guests_button_cohost), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatActivity.startUsingUser(activity, hostId);
                    }
                });
            } else {
                LayoutUtils.showSubscriptionDialog(activity, R.drawable.header_subscription_guests, R.string.dialog_subscription_guests_title, getString(R.string.dialog_subscription_guests_description) + " 🤓😃😙");
                Mixpanel.getInstance(activity).track("Add More Guests Upgrade Prompt Viewed", Mixpanel.HIGH);
            }
        } else {
            AlertUtils.showHud(hudView, HudView.ERROR, getString(R.string.generic_error), false, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedEvent busMessage) {
        // requestedEventId is compared with eventId before eventId is replaced, so a fetch started
        // with a short token still matches its own reply.
        if (busMessage != null && busMessage.requestedEventId != null && busMessage.requestedEventId.equals(eventId)) {
            if (busMessage.exception == null && TextUtils.safeNullCheck(busMessage.realEventId)) {
                // From here eventId holds the server's id, which every later lookup, Api call and
                // intent uses.
                eventId = busMessage.realEventId;

                if (realmIsValid()) {
                    event = Event.findById(eventId, getRealm());
                    eventIsUpToDate = true;
                    // For a ticketed event the ticket counts are fetched first and the render
                    // waits for EventTicketCountsFetched; otherwise the event is shown at once.
                    if (event != null && event.getTicketingEnabledAt() != null) {
                        Api.getEventTicketCountsForContainer(eventId, activity);
                    } else {
                        displayEvent();
                    }
                }

                // Still null when the server answered but no matching row is in Realm, or when
                // Realm was not usable; the spinner gives way to the empty view.
                if (event == null) {
                    flyerLoading.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // Get local stored event
                if (realmIsValid() && (event = Event.findById(eventId, getRealm())) == null) {
                    // The fetch failed, so the stored copy is used, and the assignment in the
                    // condition leaves event set to it; this block runs only when that lookup also
                    // finds nothing, and the HUD's done callback closes the activity.
                    flyerLoading.setVisibility(View.GONE);
                    // The event is not on the device and there is a problem downloading it
                    AlertUtils.showHud(hudView, HudView.ERROR, getString(R.string.error_accessing_event), true, new DoneCallback<Exception>() {
                        @Override
                        public void done(Exception e) {
                            if (activity != null) {
                                activity.quitActivity();
                            }
                        }
                    });
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventTicketCountsFetched ticketCountsFetched) {
        displayEvent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedInvitation busMessage) {
        // Only the invitation requested with this fragment's own token is used.
        if (busMessage != null && busMessage.requestedInvitationId != null && busMessage.requestedInvitationId.equals(invitationToken)) {

            if (busMessage.exception == null && TextUtils.safeNullCheck(busMessage.realInvitationId)) {

                if (realmIsValid()) {
                    Invitation invitation = getRealm().where(Invitation.class).equalTo("id", busMessage.realInvitationId).findFirst();
                    // Both values are taken from the same invitation, and only when it has a
                    // masked email and a contact method.
                    if (invitation != null && invitation.getMaskedEmail() != null && invitation.getContactMethod() != null) {
                        invitationMaskedEmail = invitation.getMaskedEmail();
                        invitationHashedEmail = invitation.getContactMethod().getHash();
                    }

                }

            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubscribedToEvent busMessage) {
        // Success redraws the screen for the new subscription and clears the loading HUD; failure
        // shows an error HUD.
        if (busMessage.eventId != null && busMessage.eventId.equals(eventId)) {
            if (busMessage.exception == null) {
                displayEvent();
                AlertUtils.hideHud(hudView);
                // After the combined subscribe-and-RSVP tap the event is fetched again once;
                // clearing the flag keeps later subscription messages from refetching.
                if (subscribedAndRsvped) {
                    updateEventFromServer();
                    subscribedAndRsvped = false;
                }
            } else {
                AlertUtils.showHud(hudView, HudView.ERROR, getString(R.string.error_subscribe_event), true, null);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InvitationReplyMessageSent busMessage) {
        // Not filtered by event; any reply result first hides the loading HUD so the sent or error
        // HUD replaces it.
        AlertUtils.hideHud(hudView);
        if (busMessage.exception == null) {
            // Clears the sent text and moves focus off the text field before the overlay closes.
            editInvitationReplyMessage.setText("");
            rsvpMessageZone.requestFocus();
            showRsvpOverlay(false);
            // The HUD names the custom host name when set, else the host's full name, and the
            // literal "host" when the event or host is missing.
            String hostName = "host";
            if (event != null && event.isValid() && event.getHost() != null) {
                hostName = event.getHost().getFullname();
                if (TextUtils.safeNullCheck(event.getCustomHostName())) {
                    hostName = event.getCustomHostName();
                }
            }
            AlertUtils.showHud(hudView, HudView.SENT, String.format(getString(R.string.message_sent_to), hostName), false, null);
            Mixpanel.getInstance(activity).trackMessageSent("Invitation Reply Message", "DM");
        } else {
            AlertUtils.showHud(hudView, HudView.ERROR, getString(R.string.error_sending_invitation_reply_message), true, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventHasBeenUpdated busMessage) {
        // Only updates for the shown event count, and a loaded event is needed for the id
        // comparison.
        if (event != null && busMessage != null && busMessage.eventId != null && busMessage.eventId.equals(event.getId())) {

            // Updates made as part of activation are left to the activation handler.
            if (busMessage.activating) {
                return;
            }

            AlertUtils.hideHud(hudView);

            // A failed update undoes the local write from updateEventSpace by putting
            // previousSpaceId back inside a Realm transaction.
            if (busMessage.exception != null) {
                if (realmIsValid()) {
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            event.setCommunityId(previousSpaceId);
                        }
                    });
                }

                // Could not update event, show error
                AlertUtils.showHud(hudView, HudView.ERROR, getString(R.string.error_updating_date), false, null);
            } else {
                displayEvent();
            }

        }
    }

    /**
     * Each run uses a fresh Animation from the same resource and the listener re-attaches itself,
     * so the number of runs is held in arrowAnimationCount rather than in the animation's repeat
     * settings.
     */
    private void setupArrowAnimation() {
        Animation arrowAnimation = AnimationUtils.loadAnimation(activity, R.anim.down_arrow_animation);
        arrowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                arrowAnimationCount++;
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                if (arrowAnimationCount < ARROW_MAX_ANIM_COUNT) {
                    Animation newArrowAnimation = AnimationUtils.loadAnimation(activity, R.anim.down_arrow_animation);
                    newArrowAnimation.setAnimationListener(this);
                    downArrow.startAnimation(newArrowAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {}
        });

        downArrow.startAnimation(arrowAnimation);
    }

    /**
     * eventId may still be the short token here; the FetchedEvent reply swaps in the real id.
     */
    private void updateEventFromServer() {
        Api.getEvent(eventId, activity);
    }

    private void showMinimalPreview(final boolean hostBannerVisible) {
        // Banners need fresh server data, a caller asking for them, and a valid event with a host;
        // a missing event or host keeps them hidden even in minimal-preview mode.
        showPreviewBanners = eventIsUpToDate && hostBannerVisible && event != null && event.isValid() && event.getHost() != null;
        previewHostBanner.setVisibility(showPreviewBanners ? View.VISIBLE : View.GONE);
        previewActionBanner.setVisibility(showPreviewBanners ? View.VISIBLE : View.GONE);
        // Runs after showPreviewBanners is set because the share button's visibility depends on
        // it.
        updateToolbarOptions();

        if (showPreviewBanners) {
            previewHostEventName.setText(event.getName());
            String hostName = event.getHost().getFullname();
            if (TextUtils.safeNullCheck(event.getCustomHostName())) {
                hostName = event.getCustomHostName();
            }
            previewHostFullname.setText(String.format(getString(R.string.hosted_by), hostName));
            try {
                Glide.with(this).load(event.getHost().getAvatarUrl()).bitmapTransform(new GlideCircleTransform(activity)).into(previewHostAvatar);
            } catch (final Exception ignored) {}

            // Action choice, in order: an email invitation token asks the user to confirm the
            // email and fetches the invitation for its masked address; any other token with a
            // signed-out user asks for sign-in; everything else offers to subscribe. A token of
            // type EmailContactMethod gives the claim-email action even when signed out.
            if (TextUtils.safeNullCheck(invitationToken) && "EmailContactMethod".equals(invitationType)) {
                previewAction = PREVIEW_ACTION_CLAIM_EMAIL;
                previewActionButton.setText(R.string.event_confirm_info_button);
                previewActionSubtitle.setText(R.string.event_confirm_info_subtitle);
                retrievePreviewInvitation();
            } else if (TextUtils.safeNullCheck(invitationToken) && !AuthUtils.get(activity).isAuthenticated()) {
                previewAction = PREVIEW_ACTION_LOGIN;
                previewActionButton.setText(R.string.event_confirm_phone_button);
                previewActionSubtitle.setText(R.string.event_confirm_phone_subtitle);
            } else {
                previewAction = PREVIEW_ACTION_SUBSCRIBE;
                previewActionButton.setText(R.string.event_subscribe_button);
                previewActionSubtitle.setText(R.string.event_subscribe_subtitle);
            }
        }
        // With banners hidden the toolbar gets the top scrim and the white close icon; with
        // banners it is transparent with the black icon.
        showToolbarScrim(!showPreviewBanners);
        showWhiteBackButton(!showPreviewBanners);

        // These follow the request rather than whether banners show: a minimal preview hides the
        // flyer controls, locks scrolling and jumps to the top even while the banners stay hidden.
        flyerControls.setVisibility(hostBannerVisible ? View.GONE : View.VISIBLE);
        scrollView.setScrollable(!hostBannerVisible);
        if (hostBannerVisible) {
            scrollView.fullScroll(View.FOCUS_UP);
        }
    }

    private void updateToolbarOptions() {
        // Share is offered only for a valid, published event and only while the preview banners
        // are hidden.
        shareOptionVisible = event != null && event.isValid() && !event.isDraft() && !showPreviewBanners;
        shareButton.setVisibility(shareOptionVisible ? View.VISIBLE : View.GONE);
    }

    private void showToolbarScrim(final boolean showScrim) {
        if (toolbar != null) {
            toolbar.setBackgroundResource(showScrim ? R.drawable.black_scrim_top : android.R.color.transparent);
        }
    }

    private void showWhiteBackButton(final boolean showWhiteAccessory) {
        if (backButton != null) {
            backButton.setImageResource(showWhiteAccessory ? R.drawable.ic_close_white_24dp : R.drawable.ic_close_black_24dp);
        }
    }

    private void displayEvent() {
        if (activity == null) {
            return;
        }

        // Read fresh on each call so the screen reflects the latest Realm writes, such as those
        // from the RSVP and space handlers; the result may be null.
        event = Event.findById(eventId, getRealm());

        updateToolbarOptions();

        // A locked event starts the error HUD whose callback closes the activity, but rendering
        // still continues below.
        if (event != null && event.getLockedAt() != null) {
            // Show message and quit
            AlertUtils.showHud(hudView, HudView.ERROR, getString(R.string.event_no_longer_active), true, new DoneCallback<Exception>() {
                @Override
                public void done(Exception e) {
                    if (activity != null) {
                        activity.quitActivity();
                    }
                }
            });
        }

        // With no usable event there is nothing else to render; showMinimalPreview(true) leaves
        // the banners hidden because they need a valid event, while still hiding the flyer
        // controls and locking scrolling.
        if (event == null || !event.isValid()) {
            showMinimalPreview(true);
            return;
        }

        showFlyer(event.getFlyer());

        // Recomputed on every render so RSVP changes written to Realm are picked up.
        myInvitation = event.findMyBestInvitation(activity, getRealm());
        // A user with no invitation who is not the host still sees the full page when the event
        // belongs to a space; only events without a community id fall back to the minimal preview.
        if (myInvitation == null && !event.isMyEvent(activity) && !TextUtils.safeNullCheck(event.getCommunityId())) {
            showMinimalPreview(true);
            return;
        } else if (myInvitation != null && !event.isMyEvent(activity)) {
            // Guests only: the overlay's counts are reset from the invitation on every render,
            // discarding unsaved stepper taps. A guest count of 0 and child count of 2 give
            // guestCount 1 and childCount 2.
            guestCount = myInvitation.getGuestCount() + 1;
            childCount = myInvitation.getChildCount();
            if (myInvitation.getViewedAt() == null) {
                // An invitation not yet viewed is reported as viewed; copyFromRealm gives the Api
                // a detached copy rather than the managed object.
                Api.markInvitationAsViewed(getRealm().copyFromRealm(myInvitation), activity);
            }
        }

        showMinimalPreview(false);
        // The host line prefers the custom host name, then the host's full name, and shows an
        // empty name rather than "null" when neither exists.
        String hostName = "";
        if (event.getHost() != null) {
            hostName = event.getHost().getFullname();
        }
        if (TextUtils.safeNullCheck(event.getCustomHostName())) {
            hostName = event.getCustomHostName();
        }
        fromHost.setText(String.format(getString(R.string.from_host), hostName == null ? "" : hostName));

        // Set date details
        if (event.getStartsAt() != null) {
            // Same-day events show the weekday and date as title and the time range as subtitle,
            // such as "7:00 PM - 11:00 PM"; multi-day events show full start and end timestamps; a
            // start without an end shows its date and start time; no start shows placeholder
            // texts. Locale.US keeps day and month names in English on every device.
            if (event.getEndsAt() != null) {
                if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    eventDateTitle.setText(new SimpleDateFormat("EEEE, MMM d", Locale.US).format(event.getStartsAt()));
                    SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
                    String time = sdf.format(event.getStartsAt()) + " - " + sdf.format(event.getEndsAt());
                    eventDateSubtitle.setText(time);
                } else {
                    eventDateTitle.setText(new SimpleDateFormat("EEEE, MMM d, h:mm a", Locale.US).format(event.getStartsAt()));
                    eventDateSubtitle.setText(new SimpleDateFormat("EEEE, MMM d, h:mm a", Locale.US).format(event.getEndsAt()));
                }
            } else {
                eventDateTitle.setText(new SimpleDateFormat("EEEE, MMM d", Locale.US).format(event.getStartsAt()));
                eventDateSubtitle.setText(new SimpleDateFormat("h:mm a", Locale.US).format(event.getStartsAt()));
            }
        } else {
            eventDateTitle.setText(R.string.when);
            eventDateSubtitle.setText(R.string.no_date_specified);
        }

        // Set location details
        if (TextUtils.safeNullCheck(event.getLocationDisplayName())) {
            // Location has three cases: a display name with the street below it when known; a
            // venue without a display name, showing the street and then the formatted city and
            // state; or neither, showing the no-location text in the address field.
            eventVenue.setText(event.getLocationDisplayName());
            eventVenue.setVisibility(View.VISIBLE);
            if (event.getVenue() != null && TextUtils.safeNullCheck(event.getVenue().getStreet())) {
                eventAddress.setText(event.getVenue().getStreet());
            } else {
                eventAddress.setVisibility(View.GONE);
            }
        } else if (event.getVenue() != null) {
            if (TextUtils.safeNullCheck(event.getVenue().getStreet())) {
                eventVenue.setText(event.getVenue().getStreet());
                eventVenue.setVisibility(View.VISIBLE);
            } else {
                eventVenue.setVisibility(View.GONE);
            }
            if (event.getFormattedCityState() != null) {
                eventAddress.setText(event.getFormattedCityState());
            } else {
                eventAddress.setVisibility(View.GONE);
            }
        } else {
            eventVenue.setVisibility(View.GONE);
            eventAddress.setText(R.string.no_location_selected);
        }

        // Ticketed events are counted from the invitations stored locally; other events use the
        // counters stored on the event itself.
        int invitationsCount, acceptedInvitationsCount;
        if (event.getTicketingEnabledAt() != null) {
            RealmResults<Invitation> invitations = Invitation.findInvitationsForEvent(getRealm(), event.getId());
            invitationsCount = invitations.size();
            acceptedInvitationsCount = 0;
            if (invitations != null && !invitations.isEmpty()) {
                for (Invitation inv : invitations) {
                    if ("accepted".equals(inv.getRsvpState())) {
                        // Each accepted invitation adds its total attending, so accepted
                        // invitations with 3 and 1 attending give 4, while invitationsCount counts
                        // invitations of any state.
                        acceptedInvitationsCount += inv.getTotalAttending();
                    }
                    // One invitation still pending delivery is enough to ask the guest list screen
                    // to refresh.
                    if ("pending".equals(inv.getDeliveryState())) {
                        guestListNeedRefreshEvent = true;
                    }
                }
            }
        } else {
            invitationsCount = event.getInvitationsCount();
            acceptedInvitationsCount = event.getInvitationsAcceptedCount();
        }

        // Guest count row
        if (event.isGuestCountEnabled()) {
            // With no acceptances the row shows only the invited count; otherwise both numbers,
            // such as 10 invited and 4 attending.
            if (acceptedInvitationsCount == 0) {
                eventGuestDetails.setText(String.format(getString(R.string.invite_guests_count), invitationsCount));
            } else {
                eventGuestDetails.setText(String.format(getString(R.string.invite_attending_guests_count), invitationsCount, acceptedInvitationsCount));
            }
            eventGuestDetails.setVisibility(View.VISIBLE);
        } else {
            eventGuestDetails.setVisibility(View.GONE);
        }
        // The labels follow the event's settings alone; the branches below decide whether the rows
        // themselves appear.
        guestListHiddenLabel.setVisibility(event.isGuestListEnabled() ? View.GONE : View.VISIBLE);

        // Chat count row
        eventChatCount.setText(R.string.guest_chat);
        chatOffLabel.setVisibility(event.isGuestChatEnabled() ? View.GONE : View.VISIBLE);

        // Photos count row
        eventPhotosCount.setText(String.format(getString(R.string.photos_count), event.getMediaCount()));

        // The space appears as " - " plus its name inside the space text, with nothing appended
        // when the community is not stored locally.
        String spaceName = "";
        Community eventSpace = Community.findById(event.getCommunityId(), getRealm());
        if (eventSpace != null) {
            spaceName = " - " + eventSpace.getName();
        }
        eventSpaceName.setText(String.format(getString(R.string.space_name), spaceName));
        // The row appears only when the user has joined at least one space, whether or not this
        // event belongs to one.
        if (realmCommunities != null && realmCommunities.size() > 0) {
            eventSpaceRow.setVisibility(View.VISIBLE);
        } else {
            eventSpaceRow.setVisibility(View.GONE);
        }

        // Default for every layout: no arrow, and a date tap toggles the add-to-calendar row. The
        // draft and host branches replace this listener with the date editor.
        eventDateRowArrow.setVisibility(View.GONE);
        eventDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventAddCalendarRow.setVisibility(eventAddCalendarRow.isShown() ? View.GONE : View.VISIBLE);
            }
        });

        // Layout branches are checked in order, preview, then draft, then published, so preview
        // applies even to a draft event.
        if (isPreview) {
            // Preview event details
            fab.setText(R.string.rsvp);
            // In preview the fab shows the rsvp_draft_message HUD instead of opening the overlay,
            // and rows appear only for enabled features and known data.
            fab.setBackgroundImage(android.R.color.transparent);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertUtils.showHud(hudView, HudView.DONE, getString(R.string.rsvp_draft_message), true, null);
                }
            });

            quarafenBranding.setVisibility(View.VISIBLE);
            picturesIcon.setVisibility(View.GONE);
            chatIcon.setVisibility(View.GONE);

            eventDraftMessage.setVisibility(View.GONE);

            eventGuestDetails.setVisibility(View.GONE);
            eventGuestListRow.setVisibility(event.isGuestListEnabled() ? View.VISIBLE : View.GONE);
            eventChatRow.setVisibility(event.isGuestChatEnabled() ? View.VISIBLE : View.GONE);

            boolean hasNoLocation = !TextUtils.safeNullCheck(event.getLocationDisplayName()) && event.getVenue() == null;
            eventLocationRow.setVisibility(hasNoLocation ? View.GONE : View.VISIBLE);

            boolean hasNoStart = event.getStartsAt() == null;
            eventDateRow.setVisibility(hasNoStart ? View.GONE : View.VISIBLE);
        } else if (event.isDraft()) {
            // Draft event details
            fab.setText(null);
            // Draft: the fab opens the flyer editor, the draft banner with its publish action is
            // shown, and the date row opens the date editor.
            fab.setBackgroundImage(R.drawable.ic_edit_badge_56dp);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditFlyerBottomSheet();
                }
            });

            quarafenBranding.setVisibility(View.VISIBLE);
            picturesIcon.setVisibility(View.GONE);
            chatIcon.setVisibility(View.GONE);

            eventDraftMessage.setVisibility(View.VISIBLE);

            eventDateRowArrow.setVisibility(View.VISIBLE);
            eventDateRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showEditDateActivity();
                }
            });
        } else {
            // Published event details
            quarafenBranding.setVisibility(View.GONE);
            // Published: the host gets the edit fab, date editing, the photo and chat icons and a
            // comment count; anyone else gets the RSVP fab and rows limited by the invitation.
            eventDraftMessage.setVisibility(View.GONE);
            if (event.isMyEvent(activity)) {
                picturesIcon.setVisibility(View.VISIBLE);
                chatIcon.setVisibility(View.VISIBLE);
                fab.setText(null);
                fab.setBackgroundImage(R.drawable.ic_edit_badge_56dp);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { showEditFlyerBottomSheet(); }
                });

                eventDateRowArrow.setVisibility(View.VISIBLE);
                eventDateRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) { showEditDateActivity(); }
                });

                // Replaces the plain guest chat title set earlier with the comment count.
                eventChatCount.setText(String.format(getString(R.string.chat_count), event.getCommentsCount()));
            } else {
                // Without an invitation the photo and chat icons stay hidden; chat also needs
                // guest chat enabled.
                picturesIcon.setVisibility(myInvitation != null ? View.VISIBLE : View.GONE);
                chatIcon.setVisibility(myInvitation != null && event.isGuestChatEnabled() ? View.VISIBLE : View.GONE);

                // Sets the fab's label from the RSVP state before its background is cleared and
                // its listener set.
                updateRsvpLayout();
                fab.setBackgroundImage(android.R.color.transparent);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Scrolls to the top first because the overlay then locks scrolling.
                        scrollView.fullScroll(View.FOCUS_UP);
                        showRsvpOverlay(true);
                    }
                });

                eventAddCalendarRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        SocialUtils.addEventToCalendar(
                                activity,
                                event.getName(),
                                event.getLocationDisplayName(),
                                event.getStartsAt(),
                                event.getEndsAt(),
                                event.getTimezone()
                        );
                    }
                });

                // Guest count row
                eventGuestDetails.setVisibility(View.GONE);
                // The guest list is open to an invited user when the host enables it, or to a
                // co-host in any case.
                eventGuestListRow.setVisibility(myInvitation != null && (event.isGuestListEnabled() || event.isCurrentUserCoHost()) ? View.VISIBLE : View.GONE);
                eventChatRow.setVisibility(myInvitation != null && event.isGuestChatEnabled() ? View.VISIBLE : View.GONE);
                eventPhotosRow.setVisibility(myInvitation != null ? View.VISIBLE : View.GONE);
                eventSettingsRow.setVisibility(View.GONE);

                boolean hasNoLocation = !TextUtils.safeNullCheck(event.getLocationDisplayName()) && event.getVenue() == null;
                eventLocationRow.setVisibility(hasNoLocation ? View.GONE : View.VISIBLE);

                boolean hasNoStart = event.getStartsAt() == null;
                eventDateRow.setVisibility(hasNoStart ? View.GONE : View.VISIBLE);
            }
        }

        // Asks the host to rebuild its options menu after every full render.
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Rebuilds the flyer area on each call. A video flyer with a final URL plays that URL on a
     * TextureView; a design with a video background plays the raw resource beneath the flyer view;
     * any other flyer relies on the flyer view or a loaded image alone.
     */
    private void showFlyer(final Flyer flyer) {
        if (flyer == null) {
            return;
        }

        // Keeps repeated renders from stacking another TextureView or flyer view.
        flyerPlaceholder.removeAllViews();

        if (flyer.isVideo() && TextUtils.safeNullCheck(flyer.getVideoFinalUrl())) {
            // Support for custom video flyer
            videoUrl = flyer.getVideoFinalUrl();
            // Playback begins only once the surface is available, through
            // onSurfaceTextureAvailable.
            textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(this);
            flyerPlaceholder.addView(textureView);
        } else {
            // Support for flyer with static backgrounds or with generated videos
            boolean hasVideo = false;
            if (flyer.isVideo()) {
                // A separate default Realm instance is opened just for the design lookup and
                // closed right after it.
                Realm realm = Realm.getDefaultInstance();
                FlyerDesign design = FlyerDesign.findById(flyer.getDesignNumber(), realm);
                if (design != null && TextUtils.safeNullCheck(design.getVideoBgSlug())) {
                    // Resolves the slug as the name of a raw resource in this package; an unknown
                    // name yields 0.
                    videoResId = activity.getResources().getIdentifier(design.getVideoBgSlug(), "raw", activity.getPackageName());
                    hasVideo = true;
                }
                realm.close();
            }

            // The TextureView goes in first so the flyer view added in the callback sits above it.
            if (hasVideo) {
                textureView = new TextureView(getContext());
                textureView.setSurfaceTextureListener(this);
                flyerPlaceholder.addView(textureView);
            }

            // The result is kept in flyerView for onActivityResult; only the host gets the flyer
            // view added, while others see the final flyer image or the locally generated one.
            Event.getFlyerView(activity, eventId, -1, hasVideo, new ResultCallback<FlyerBase, Exception>() {
                @Override
                public void done(final FlyerBase baseFlyer, final Exception e) {
                    flyerView = baseFlyer;

                    if (event != null && event.isValid()) {
                        if (event.isMyEvent(activity) && flyerPlaceholder != null && flyerView != null) {
                            flyerPlaceholder.addView(flyerView);
                        } else {
                            // Load event flyer
                            if (eventFlyer != null && event.getFlyer() != null) {
                                // Prefers the server's final image URL, then the local generated
                                // file; with neither, the image view is left untouched. Glide
                                // errors are swallowed.
                                if (TextUtils.safeNullCheck(event.getFlyer().getFinalFlyerUrl())) {
                                    try {
                                        Glide.with(EventDetailsFragment.this).load(event.getFlyer().getFinalFlyerUrl()).into(eventFlyer);
                                    } catch (final Exception ignored) {}
                                } else {
                                    if (TextUtils.safeNullCheck(event.getFlyer().getGeneratedFlyerLocalPath())) {
                                        try {
                                            Glide.with(EventDetailsFragment.this).load(event.getFlyer().getGeneratedFlyerLocalPath()).into(eventFlyer);
                                        } catch (final Exception ignored) {}
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Needs both tokens; with a long event id eventToken is null and no request is made.
     */
    private void retrievePreviewInvitation() {
        if (TextUtils.safeNullCheck(eventToken) && TextUtils.safeNullCheck(invitationToken)) {
            Api.getInvitation(eventToken, invitationToken, activity);
        }
    }

    /**
     * Sizes the flyer for this screen: the container's height and the placeholder's width and
     * height come from Flyer.getOptimizedDimensionsForScreen. The casts require a LinearLayout
     * parent for the container and a FrameLayout parent for the placeholder, or they throw
     * ClassCastException.
     */
    private void setFlyerRatio() {
        if (activity != null) {
            final Point dimensions = Flyer.getOptimizedDimensionsForScreen(activity.getApplicationContext(), true);
            final LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) flyerContainer.getLayoutParams();
            flyerScreenHeight = dimensions.y;
            containerParams.height = flyerScreenHeight;
            final FrameLayout.LayoutParams flyerParams = (FrameLayout.LayoutParams) flyerPlaceholder.getLayoutParams();
            flyerParams.width = dimensions.x;
            flyerParams.height = dimensions.y;
            flyerPlaceholder.setLayoutParams(flyerParams);
        }
    }

    /**
     * Does nothing for a missing or invalid event or without an activity; the sheet is told
     * whether this device supports the flyer.
     */
    private void showEditFlyerBottomSheet() {
        if (event != null && event.isValid() && activity != null) {
            final EditFlyerBottomSheet editFlyerBottomSheet = EditFlyerBottomSheet.newInstance(activity, eventId, event.isFlyerSupported(activity));
            editFlyerBottomSheet.show(activity.getSupportFragmentManager(), "edit_flyer");
        }
    }

    private void showEditDateActivity() {
        // Editing the date is refused when this device cannot render the event's flyer. Request
        // code REQUEST_EDIT_FLYER comes back in onActivityResult, which refreshes the flyer view.
        if (event != null && event.isValid() && !event.isFlyerSupported(activity)) {
            LayoutUtils.showFlyerNotSupportedErrorDialog(activity, null);
            return;
        }
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, EditEventDateActivity.class);
        intent.putExtra("extra_event_id", eventId);
        ActivityCompat.startActivityForResult(activity, intent, RequestCodes.REQUEST_EDIT_FLYER, options.toBundle());
    }

    /**
     * The support check applies only to the host, so a guest reaches the location screen even when
     * the flyer is unsupported; like the date editor, it reports back under REQUEST_EDIT_FLYER.
     */
    private void showEditLocationActivity() {
        if (event != null && event.isValid() && event.isMyEvent(activity) && !event.isFlyerSupported(activity)) {
            LayoutUtils.showFlyerNotSupportedErrorDialog(activity, null);
            return;
        }
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, EditEventLocationActivity.class);
        intent.putExtra("extra_event_id", eventId);
        intent.putExtra("extra_event_is_preview", isPreview);
        ActivityCompat.startActivityForResult(activity, intent, RequestCodes.REQUEST_EDIT_FLYER, options.toBundle());
    }

    /**
     * Opening refreshes the RSVP state, locks scrolling and hides the share button and flyer
     * controls; closing dismisses the keyboard and restores share only when shareOptionVisible
     * allows it.
     */
    private void showRsvpOverlay(final boolean show) {
        scrollView.setScrollable(!show);
        if (show) {
            updateRsvpLayout();
            rsvpMessageZone.requestFocus();
            if (shareButton != null) {
                shareButton.setVisibility(View.GONE);
            }
        } else {
            LayoutUtils.dismissKeyboard(activity);
            if (shareButton != null && shareOptionVisible) {
                shareButton.setVisibility(View.VISIBLE);
            }
        }
        rsvpLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        flyerControls.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Four states by invitation: accepted fills the yes badge and shows guest counts and the
     * message field; declined fills the no badge and hides counts; no invitation hides both badges
     * and shows the subscribe-and-RSVP button; any other state shows two outlined badges and a
     * greeting with the invitee's first name.
     */
    private void updateRsvpLayout() {
        if (myInvitation != null && myInvitation.isValid() && "accepted".equals(myInvitation.getRsvpState())) {
            // User accepted the invitation
            rsvpAcceptBadge.setBadgeIsOutline(false);
            rsvpAcceptBadge.setBadgeColor(ContextCompat.getColor(activity, R.color.colorAccent));
            rsvpAcceptBadge.setVisibility(View.VISIBLE);
            rsvpDeclineBadge.setBadgeIsOutline(true);
            rsvpDeclineBadge.setBadgeColor(Color.WHITE);
            rsvpDeclineBadge.setVisibility(View.VISIBLE);
            rsvpUndecidedGreeting.setVisibility(View.GONE);
            rsvpGreeting.setText(R.string.rsvp_yes_greeting);
            updateGuestCountLayout();
            rsvpMessageZone.setVisibility(View.VISIBLE);
            fab.setText(R.string.rsvp_yes);
            subscribeAndRsvpButton.setVisibility(View.GONE);
        } else if (myInvitation != null && myInvitation.isValid() && "declined".equals(myInvitation.getRsvpState())) {
            // User declined the invitation
            rsvpAcceptBadge.setBadgeIsOutline(true);
            rsvpAcceptBadge.setBadgeColor(Color.WHITE);
            rsvpAcceptBadge.setVisibility(View.VISIBLE);
            rsvpDeclineBadge.setBadgeIsOutline(false);
            rsvpDeclineBadge.setBadgeColor(ContextCompat.getColor(activity, R.color.red_rsvp_no));
            rsvpDeclineBadge.setVisibility(View.VISIBLE);
            rsvpUndecidedGreeting.setVisibility(View.GONE);
            rsvpGreeting.setText(R.string.rsvp_no_greeting);
            rsvpGuestCountZone.setVisibility(View.GONE);
            rsvpChildCountZone.setVisibility(View.GONE);
            rsvpMessageZone.setVisibility(View.VISIBLE);
            fab.setText(R.string.rsvp_no);
            subscribeAndRsvpButton.setVisibility(View.GONE);
        } else if (myInvitation == null) {
            // User not subscribed yet
            rsvpAcceptBadge.setVisibility(View.GONE);
            rsvpDeclineBadge.setVisibility(View.GONE);
            rsvpUndecidedGreeting.setText(R.string.rsvp_greeting_community);
            rsvpUndecidedGreeting.setVisibility(View.VISIBLE);
            rsvpMessageZone.setVisibility(View.GONE);
            fab.setText(R.string.rsvp);
            subscribeAndRsvpButton.setVisibility(View.VISIBLE);
        } else {
            // User subscribed but didn't rsvp yet
            rsvpAcceptBadge.setBadgeIsOutline(true);
            rsvpAcceptBadge.setBadgeColor(Color.WHITE);
            rsvpAcceptBadge.setVisibility(View.VISIBLE);
            rsvpDeclineBadge.setBadgeIsOutline(true);
            rsvpDeclineBadge.setBadgeColor(Color.WHITE);
            rsvpDeclineBadge.setVisibility(View.VISIBLE);
            String rsvpUndecidedGreetingTxt = getString(R.string.rsvp_greeting);
            if (myInvitation != null && myInvitation.isValid()) {
                rsvpUndecidedGreetingTxt = String.format(getString(R.string.rsvp_greeting_with_name), myInvitation.getDisplayedFirstname());
            }
            rsvpUndecidedGreeting.setText(rsvpUndecidedGreetingTxt);
            rsvpUndecidedGreeting.setVisibility(View.VISIBLE);
            rsvpMessageZone.setVisibility(View.GONE);
            fab.setText(R.string.rsvp);
            subscribeAndRsvpButton.setVisibility(View.GONE);
        }
    }

    /**
     * guestCount ranges from 1 to MAX_GUEST_COUNT and childCount from 0 to MAX_CHILD_COUNT. The click handlers enforce both
     * ranges; this method only reflects them.
     */
    private void updateGuestCountLayout() {
        // Does nothing unless both event and invitation are valid; with guest counting off it
        // swaps the greeting text and hides both count zones.
        if (event != null && event.isValid() && myInvitation != null && myInvitation.isValid()) {
            if (event.isGuestCountEnabled()) {
                // Plurals pick their form from the count, so guestCount 2 uses the plural guests
                // text; when child counting is on, the line is rewritten as adults and a kids line
                // is added.
                rsvpGuestCount.setText(getResources().getQuantityString(R.plurals.numberOfGuests, guestCount, guestCount));
                // A stepper at its bound is dimmed to 0.3 alpha: guestCount 1 dims minus, the
                // maximum dims plus, and a value between them sets both to full opacity.
                if (guestCount <= 1) {
                    rsvpGuestDecrement.setAlpha(.3F);
                } else if (guestCount == Invitation.MAX_GUEST_COUNT) {
                    rsvpGuestIncrement.setAlpha(.3F);
                } else {
                    rsvpGuestDecrement.setAlpha(1F);
                    rsvpGuestIncrement.setAlpha(1F);
                }
                rsvpGuestCountZone.setVisibility(View.VISIBLE);
                if (event.isChildCountEnabled()) {
                    rsvpGuestCount.setText(getResources().getQuantityString(R.plurals.numberOfAdults, guestCount, guestCount));
                    rsvpChildCount.setText(getResources().getQuantityString(R.plurals.numberOfKids, childCount, childCount));
                    if (childCount <= 0) {
                        rsvpChildDecrement.setAlpha(.3F);
                    } else if (childCount == Invitation.MAX_CHILD_COUNT) {
                        rsvpChildIncrement.setAlpha(.3F);
                    } else {
                        rsvpChildDecrement.setAlpha(1F);
                        rsvpChildIncrement.setAlpha(1F);
                    }
                    rsvpChildCountZone.setVisibility(View.VISIBLE);
                } else {
                    rsvpChildCountZone.setVisibility(View.GONE);
                }
            } else {
                rsvpGreeting.setText(R.string.rsvp_yes_greeting_no_guest_count);
                rsvpGuestCountZone.setVisibility(View.GONE);
                rsvpChildCountZone.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One handler for the views wired in onCreateView; the transition options are built up front
     * for the cases that start activities.
     */
    @Override
    public void onClick(final View v) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        switch (v.getId()) {
            case R.id.share_button:
                ShareEventActivity.startUsing(activity, eventId, null);
                break;
            case R.id.back_button:
                if (activity != null) {
                    activity.quitActivity();
                }
                break;
            case R.id.preview_action_button:
                // Signed-in users go straight to claiming the email or subscribing; signed-out
                // users, or the sign-in action, go to sign-up, whose result resumes the chosen
                // action in onActivityResult.
                if (AuthUtils.get(activity).isAuthenticated() && previewAction != PREVIEW_ACTION_LOGIN) {
                    if (previewAction == PREVIEW_ACTION_CLAIM_EMAIL) {
                        ClaimEmailActivity.startForResultUsing(activity, invitationMaskedEmail, invitationHashedEmail);
                    } else if (event != null && event.isValid()) {
                        subscribeToEvent();
                    }
                } else {
                    SignupActivity.startForResultUsing(activity);
                }
                break;
            case R.id.rsvp_guest_decrement:
                if (myInvitation != null && myInvitation.isValid()) {
                    // Stepper changes stay in memory until OK is tapped, and a render before then
                    // resets them from the invitation.
                    if (guestCount > 1) {
                        guestCount--;
                        updateGuestCountLayout();
                    }
                }
                break;
            case R.id.rsvp_guest_increment:
                if (myInvitation != null && myInvitation.isValid()) {
                    if (guestCount < Invitation.MAX_GUEST_COUNT) {
                        guestCount++;
                        updateGuestCountLayout();
                    }
                }
                break;
            case R.id.rsvp_child_decrement:
                if (myInvitation != null && myInvitation.isValid()) {
                    if (childCount > 0) {
                        childCount--;
                        updateGuestCountLayout();
                    }
                }
                break;
            case R.id.rsvp_child_increment:
                if (myInvitation != null && myInvitation.isValid()) {
                    if (childCount < Invitation.MAX_CHILD_COUNT) {
                        childCount++;
                        updateGuestCountLayout();
                    }
                }
                break;
            case R.id.subscribe_rsvp_button:
                showRsvpOverlay(false);
                AlertUtils.showHud(hudView, HudView.LOADING, activity.getString(R.string.loading), true, null);
                // Subscribes with an accepted RSVP; the flag makes the SubscribedToEvent handler
                // refetch the event once.
                subscribedAndRsvped = true;
                Api.subscribeToEvent(eventId, "accepted", activity);
                break;
            case R.id.rsvp_yes:
                if (realmIsValid() && myInvitation != null && myInvitation.isValid()) {
                    // Yes toggles: accepted becomes undecided and any other state becomes
                    // accepted. Realm is written first so updateRsvpLayout shows the change before
                    // the server call is made.
                    final String rsvp = ("accepted".equals(myInvitation.getRsvpState()) ? "undecided" : "accepted");
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            myInvitation.setRsvpState(rsvp);
                        }
                    });
                    updateRsvpLayout();
                    Api.rsvpInvitation(myInvitation.getCustomUniqueId(), rsvp, activity);
                }
                break;
            case R.id.rsvp_no:
                if (realmIsValid() && myInvitation != null && myInvitation.isValid()) {
                    // The same toggle for no: declined becomes undecided and any other state
                    // becomes declined.
                    final String rsvp = ("declined".equals(myInvitation.getRsvpState()) ? "undecided" : "declined");
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            myInvitation.setRsvpState(rsvp);
                        }
                    });
                    updateRsvpLayout();
                    Api.rsvpInvitation(myInvitation.getCustomUniqueId(), rsvp, activity);
                }
                break;
            case R.id.rsvp_ok_button:
                LayoutUtils.dismissKeyboard(activity);
                // Counts are saved only when guest counting is on; the stored guest count excludes
                // the user, so guestCount 3 stores 2. The reply message step runs either way.
                if (realmIsValid() && event != null && event.isGuestCountEnabled()) {
                    getRealm().beginTransaction();
                    myInvitation.setGuestCount(guestCount - 1);
                    myInvitation.setChildCount(childCount);
                    getRealm().commitTransaction();
                    // Sends a detached copy of the updated invitation.
                    Api.updateInvitation(getRealm().copyFromRealm(myInvitation), activity);
                }
                sendInvitationReplyMessage();
                break;
            case R.id.rsvp_close:
                showRsvpOverlay(false);
                break;
            case R.id.event_details_row:
                final Intent eventDescriptionIntent = new Intent(activity, EditEventDescriptionActivity.class);
                eventDescriptionIntent.putExtra("extra_event_id", eventId);
                eventDescriptionIntent.putExtra("extra_event_is_preview", isPreview);
                ActivityCompat.startActivity(activity, eventDescriptionIntent, options.toBundle());
                break;
            case R.id.event_guests_row:
                if (event != null && event.isValid()) {
                    final Intent guestListIntent = new Intent(activity, EventGuestListActivity.class);
                    guestListIntent.putExtra("extra_event_id", eventId);
                    guestListIntent.putExtra("extra_event_is_preview", isPreview);
                    guestListIntent.putExtra("extra_event_from_detail", true);
                    // Tells the guest list whether pending deliveries were seen, and forwards the
                    // ticket counts as JSON text when present.
                    guestListIntent.putExtra("extra_refresh_event", guestListNeedRefreshEvent);
                    if (ticketCountsPayload != null) {
                        try {
                            guestListIntent.putExtra("extra_invitation_ticket_count", ticketCountsPayload.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ActivityCompat.startActivity(activity, guestListIntent, options.toBundle());
                }
                break;
            case R.id.event_chat_icon:
            case R.id.event_chat_row:
                ChatActivity.startUsingGroup(activity, eventId);
                break;
            case R.id.event_settings_row:
                final Intent eventConfigurationIntent = new Intent(activity, EditEventSettingsActivity.class);
                eventConfigurationIntent.putExtra("extra_event_id", eventId);
                eventConfigurationIntent.putExtra("extra_event_is_preview", isPreview);
                ActivityCompat.startActivity(activity, eventConfigurationIntent, options.toBundle());
                break;
            case R.id.event_photos_row:
            case R.id.event_pictures_icon:
                if (event != null && event.isValid()) {
                    final Intent previewPhotoIntent = new Intent(activity, EventPhotosActivity.class);
                    previewPhotoIntent.putExtra("extra_event_id", eventId);
                    previewPhotoIntent.putExtra("extra_event_is_preview", isPreview);
                    previewPhotoIntent.putExtra("extra_event_is_draft", event.isDraft());
                    ActivityCompat.startActivity(activity, previewPhotoIntent, options.toBundle());
                }
                break;
            case R.id.event_location_row:
                showEditLocationActivity();
                break;
            case R.id.down_arrow:
                if (flyerScreenHeight > 0) {
                    scrollView.smoothScrollTo(0, flyerScreenHeight);
                } else {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
                break;
            case R.id.event_draft_message:
                // Publishing a draft: a signed-in user sees the sending HUD, ticket types are
                // prepared, the event is created and activation waits for the flyer upload; a
                // signed-out user goes to sign-up.
                if (AuthUtils.get(activity).isAuthenticated()) {
                    AlertUtils.showHud(hudView, HudView.LOADING, activity.getString(R.string.sending), true, null);
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            // Only with ticketed creation on: ensures a free adult ticket of type
                            // 1, and a free child ticket of type 2 exactly when child counting is
                            // on, deleting a stored child ticket otherwise. New tickets get random
                            // UUID ids.
                            if (AuthUtils.get(activity.getApplicationContext()).isCreateEventWithTicketEnabled()) {
                                // Make sure there's an adult ticket
                                TicketType adultTicket = TicketType.findHasTicketByType(event.getId(), "adult", getRealm());
                                if (adultTicket == null) {
                                    adultTicket = getRealm().createObject(TicketType.class, UUID.randomUUID().toString());
                                    adultTicket.setContainerId(event.getId());
                                    adultTicket.setType(1);
                                    adultTicket.setPrice(0.0);
                                }
                                // Child ticket only when child count is enabled
                                if (event.isChildCountEnabled()) {
                                    TicketType childTicket = TicketType.findHasTicketByType(event.getId(), "child", getRealm());
                                    if (childTicket == null) {
                                        childTicket = getRealm().createObject(TicketType.class, UUID.randomUUID().toString());
                                        childTicket.setContainerId(event.getId());
                                        childTicket.setType(2);
                                        childTicket.setPrice(0.0);
                                    }
                                } else {
                                    TicketType childTicket = TicketType.findHasTicketByType(event.getId(), "child", getRealm());
                                    if (childTicket != null) {
                                        childTicket.deleteFromRealm();
                                    }
                                }
                            }
                        }
                    });
                    // Creation is sent first; the flag then lets uploadReceiver call activateEvent
                    // when an upload completes.
                    Api.createEvent(eventId, activity);
                    activateAfterUpload = true;
                } else {
                    SignupActivity.startForResultUsing(activity);
                }
                break;
            case R.id.event_space_row:
                if (event != null && event.isValid()) {
                    // Remembered so a failed update can restore it; the sheet's callback writes
                    // the chosen space locally and sends the update.
                    previousSpaceId = event.getCommunityId();
                    ChangeSpaceBottomSheet changeSpace = ChangeSpaceBottomSheet.newInstance(eventId, previousSpaceId, new ResultCallback<String, Exception>() {
                        @Override
                        public void done(final String eventSpaceId, final Exception e) {
                            updateEventSpace(eventId, eventSpaceId);
                        }
                    });
                    changeSpace.show(activity.getSupportFragmentManager(), "change_rsvp");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Subscribes with no RSVP state, unlike the combined button which sends accepted.
     */
    private void subscribeToEvent() {
        AlertUtils.showHud(hudView, HudView.LOADING, getString(R.string.loading), true, null);
        Api.subscribeToEvent(eventId, null, activity);
    }

    /**
     * The trimmed text decides: empty or whitespace closes the overlay at once, anything else
     * shows the loading HUD and is sent under the invitation's id, and the overlay then closes in
     * the InvitationReplyMessageSent handler on success.
     */
    private void sendInvitationReplyMessage() {
        String message = editInvitationReplyMessage.getText().toString().trim();
        if (!message.isEmpty()) {
            AlertUtils.showHud(hudView, HudView.LOADING, getString(R.string.loading), true, null);
            Api.sendInvitationReplyMessage(myInvitation.getId(), message, activity);
        } else {
            showRsvpOverlay(false);
        }
    }

    /**
     * ORs new flags into the current ones, so flags already set stay set; each flag is added only
     * on versions that define it.
     */
    public void hideSystemUI() {
        int newSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Hide the navigation bar
            newSystemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // Hide the status bar
            newSystemUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Keep the bars hidden until the user swipes them back (sticky immersive mode)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            newSystemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // Hide the nav bar and status bar
        activity.getWindow().getDecorView().setSystemUiVisibility(newSystemUiVisibility);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_EDIT_FLYER is the date and location editors' request code. On success the host's flyer view is
        // re-rendered from the edited event.
        if (requestCode == RequestCodes.REQUEST_EDIT_FLYER && resultCode == Activity.RESULT_OK) {
            // Only the host's live flyer view is refreshed, and not in preview.
            if (event != null && event.isMyEvent(activity) && !isPreview && flyerView != null && realmIsValid()) {
                flyerView.setEvent(event, null);
            }
        }
        // After the design editor succeeds the flyer view takes the event, and once that finishes
        // without error the flyer and custom image are uploaded.
        if (requestCode == RequestCodes.REQUEST_EDIT_FLYER_DESIGN && resultCode == Activity.RESULT_OK) {
            if (event != null && event.isMyEvent(activity) && !isPreview && flyerView != null && realmIsValid()) {
                flyerView.setEvent(event, new DoneCallback<Exception>() {
                    @Override
                    public void done(final Exception e) {
                        if (e == null) {
                            event.uploadFlyerAndCustomImage(activity);
                        }
                    }
                });
            }
        }
        // Resumes the action chosen before sign-up: claiming the email only if sign-in left the
        // user without an invitation, subscribing, or simply redrawing after plain sign-in.
        if (requestCode == RequestCodes.REQUEST_SIGNUP && resultCode == Activity.RESULT_OK) {
            switch (previewAction) {
                case PREVIEW_ACTION_CLAIM_EMAIL:
                    if (event != null && event.isValid() && event.findMyBestInvitation(activity, getRealm()) == null) {
                        ClaimEmailActivity.startForResultUsing(activity, invitationMaskedEmail, invitationHashedEmail);
                    }
                    break;
                case PREVIEW_ACTION_SUBSCRIBE:
                    subscribeToEvent();
                    break;
                case PREVIEW_ACTION_LOGIN:
                default:
                    displayEvent();
                    break;
            }
        }
        // A successful email claim redraws the screen from Realm.
        if (requestCode == RequestCodes.REQUEST_CLAIM_EMAIL && resultCode == Activity.RESULT_OK) {
            displayEvent();
        }
    }

    /**
     * Fires once the TextureView has a surface; both video sources start playing from here.
     */
    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        setupMediaPlayer(surface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        releaseMediaPlayer();
        // Returning true lets the TextureView release the SurfaceTexture. The player is released
        // on the executor.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {}

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {}

    /**
     * Skips setup when the fragment has no context or there is no source. On the executor, under
     * threadLock, it drops any earlier player and surface, then builds a looping player on this
     * texture; any failure leaves the video silent without reporting.
     */
    private void setupMediaPlayer(final SurfaceTexture surface) {
        if (getContext() == null || (videoResId <= 0 && !TextUtils.safeNullCheck(videoUrl))) {
            return;
        }
        executor.execute(() -> {
            synchronized (threadLock) {
                try {
                    // An old player is stopped if it is still playing, and always released.
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                    }
                    if (videoSurface != null) {
                        videoSurface.release();
                    }
                } catch (Exception ignored) {}
                try {
                    // The player and its Surface are stored before playback starts so
                    // releaseMediaPlayer can free them.
                    mediaPlayer = new MediaPlayer();
                    videoSurface = new Surface(surface);
                    mediaPlayer.setSurface(videoSurface);
                    if (videoResId > 0) {
                        AssetFileDescriptor afd = getContext().getResources().openRawResourceFd(videoResId);
                        if (afd == null) {
                            return;
                        }
                        // Raw resources live inside the package, so the player reads the
                        // descriptor's offset and length. The descriptor is closed once the data
                        // source is set, or failed to be set.
                        try {
                            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        } finally {
                            afd.close();
                        }
                    } else {
                        mediaPlayer.setDataSource(videoUrl);
                    }
                    mediaPlayer.prepare();
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Queued on the executor and serialized with setup by threadLock. stop() throws
     * IllegalStateException in states where stopping is not allowed; that is ignored so release
     * still runs, and the fields are nulled so a later setup does not release them again.
     */
    private void releaseMediaPlayer() {
        executor.execute(() -> {
            synchronized (threadLock) {
                if (mediaPlayer != null) {
                    try {
                        try {
                            mediaPlayer.stop();
                        } catch (IllegalStateException ignored) {}
                        mediaPlayer.release();
                        mediaPlayer = null;
                    } catch (Exception ignored) {}
                }
                if (videoSurface != null) {
                    videoSurface.release();
                    videoSurface = null;
                }
            }
        });
    }

    /**
     * Writes the new space to Realm before sending the update; the result arrives as
     * EventHasBeenUpdated, which hides the HUD and either redraws or restores previousSpaceId.
     * Uses the event field, so a loaded event is required.
     */
    public void updateEventSpace(final String eventId, final String spaceId) {
        AlertUtils.showHud(hudView, HudView.LOADING, getString(R.string.saving_changes), true, null);
        getRealm().beginTransaction();
        event.setCommunityId(spaceId);
        getRealm().commitTransaction();
        Api.updateEvent(eventId, false, activity);

    }

    /**
     * Receives upload callbacks while registered from onStart to onStop; an error or cancellation
     * hides the HUD and shows the flyer error dialog.
     */
    private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {
        @Override
        public void onError(final Context context, final UploadInfo uploadInfo, final ServerResponse serverResponse, final Exception exception) {
            super.onError(context, uploadInfo, serverResponse, exception);
            AlertUtils.hideHud(hudView);
            showFlyerErrorDialog();
        }

        @Override
        public void onCancelled(final Context context, final UploadInfo uploadInfo) {
            super.onCancelled(context, uploadInfo);
            AlertUtils.hideHud(hudView);
            showFlyerErrorDialog();
        }

        @Override
        public void onCompleted(final Context context, final UploadInfo uploadInfo, final ServerResponse serverResponse) {
            super.onCompleted(context, uploadInfo, serverResponse);
            // Activation runs once per publish: the flag is cleared right after, so later
            // completed uploads do nothing.
            if (uploadInfo != null && activateAfterUpload) {
                // When the flyer is done uploading, activate the event
                Api.activateEvent(eventId, activity);
                activateAfterUpload = false;
            }
        }
    };

    /**
     * Not cancelable, so back presses and outside taps leave it open; only its OK button, which
     * dismisses it, closes it.
     */
    private void showFlyerErrorDialog() {
        final OkDialog okDialog = OkDialog.newInstance(R.string.dialog_flyer_error_title,
                getResources().getString(R.string.dialog_flyer_error_desc),
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        okDialog.setCancelable(false);
        okDialog.show(activity.getSupportFragmentManager(), "flyerUploadFailed");
    }

}
