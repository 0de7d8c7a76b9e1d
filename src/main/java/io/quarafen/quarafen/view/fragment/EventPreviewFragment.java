/*
 * Renders one locally stored event as a full-screen preview: the flyer (optionally over a looping
 * background video), host, dates, location, description and links, with overlays for preview
 * notices and finishing. Arguments from the factory methods are read in onCreate. onStart
 * registers with the event bus, renders from Realm and asks the server for a fresh copy, whose
 * FetchedEvent reply re-renders under the server id. Finishing either opens signup, whose OK
 * result makes the signed-in user host of a local draft, or uploads through Api.createEvent, whose
 * EventHasBeenCreated reply shows a HUD and closes the activity. Video setup and release run on a
 * shared thread pool, and threadLock orders access to the player and surface fields.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.EventHasBeenCreated;
import io.quarafen.quarafen.events.FetchedEvent;
import io.quarafen.quarafen.events.OpenWebPage;
import io.quarafen.quarafen.image.video.AlphaVideoView;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.analytics.Facebook;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.EventLink;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.BaseActivity;
import io.quarafen.quarafen.view.activity.ShareEventActivity;
import io.quarafen.quarafen.view.activity.SignupActivity;
import io.quarafen.quarafen.view.activity.WebviewActivity;
import io.quarafen.quarafen.view.customview.EventLinkView;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.customview.flyer.FlyerBase;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own click listener for every button it wires and its own SurfaceTexture
 * listener for the video TextureView that displayEvent creates, so both callbacks route into
 * methods of this class.
 */
public class EventPreviewFragment extends BaseFragment implements View.OnClickListener, TextureView.SurfaceTextureListener {

    public static final String TAG = EventPreviewFragment.class.getSimpleName();
    /**
     * Key for the showActionButton argument; the other argument keys are string literals repeated
     * in newInstance and onCreate, so each pair must be changed together.
     */
    public static final String EXTRA_SHOW_ACTION_BUTTON = "extra_show_action_button";

    /**
     * Set in onAttach from the context; used as the Context for views, analytics and API calls,
     * and as the target of quitActivity.
     */
    private BaseActivity activity;

    private View previewOverlay;
    private View finishOverlay;
    private View finishButton;
    private AlphaVideoView videoOverlayAnimation;
    private ScrollView scrollView;
    private FullAvatar hostAvatar;
    /**
     * Recreated by displayEvent only when the flyer design is a video, then placed under the flyer
     * view in flyerPlaceholder.
     */
    private TextureView textureView;
    private FrameLayout flyerContainer;
    /**
     * Holds the optional TextureView and the flyer view; sized in setFlyerRatio to the optimized
     * flyer dimensions.
     */
    private FrameLayout flyerPlaceholder;
    private LinearLayout linksList;
    private ImageView eventFlyer;
    private ImageView shareButton;
    private ImageView mapButton;
    private TextView rsvpYesButton;
    private TextView rsvpNoButton;
    private Button addToCalendarButton;
    private TextView eventName;
    private TextView hostName;
    private TextView eventDate;
    private TextView eventLocation;
    private TextView eventDetailsTitle;
    private TextView eventDescription;
    private HudAlert hudView;
    private TextView overlayButton1;
    private TextView overlayButton2;
    private TextView overlayButton3;

    /**
     * animFadeIn is shared by the preview overlay, the finish overlay and the host avatar.
     */
    private Animation animFadeIn;
    /**
     * animFadeOut gets a fresh end listener on every hideFinishOverlay call, which replaces the
     * previous one.
     */
    private Animation animFadeOut;
    /**
     * Kept separate from animFadeOut because its fixed end listener hides previewOverlay, which
     * would otherwise also fire for the finish overlay.
     */
    private Animation animPreviewOverlayFadeOut;

    /**
     * mediaPlayer and videoSurface are written only inside executor tasks holding threadLock, so
     * setup and release never interleave for one fragment.
     */
    private MediaPlayer mediaPlayer;
    private Surface videoSurface;
    /**
     * Realm-managed object re-read by displayEvent and replaced after a fetch; it can become
     * invalid, hence the repeated isValid checks before use.
     */
    private Event event;
    private FlyerDesign flyerDesign;
    private FlyerBase flyerView;
    /**
     * Starts as the argument id and is replaced by the server's real id when a matching
     * FetchedEvent arrives, so later Realm lookups use the new id.
     */
    private String eventId;
    /**
     * Holds the id only when the argument id is shorter than 12 characters; otherwise it stays
     * null.
     */
    private String eventToken;
    private String invitationToken;
    private String invitationType;
    private String invitationHashedEmail;
    private String invitationMaskedEmail;
    /**
     * isPreview only decides whether onStart records the preview analytics event.
     */
    private boolean isPreview = false;
    private boolean eventIsUpToDate = false;
    private boolean isAvatarVisible = true;
    /**
     * Guards hideFinishOverlay so the fade-out runs only when showFinishOverlay made the overlay
     * visible.
     */
    private boolean overlayIsVisible = false;
    /**
     * shouldSendInvite and shouldSaveDraft are set by finalizeInviteFlow; the created-event
     * handler reads shouldSendInvite to choose the message and whether to open the share screen.
     */
    private boolean shouldSendInvite = false;
    private boolean shouldSaveDraft = false;
    /**
     * Status bar height in pixels; the host avatar appears once the scroll offset passes it and
     * hides when it drops below.
     */
    private int scrollHeightTrigger;
    private int previousScrollY;
    /**
     * Flyer height in pixels from setFlyerRatio; the initial auto-scroll moves down a quarter of
     * it.
     */
    private int flyerScreenHeight;
    private boolean showActionButton = false;

    /**
     * Static, so all instances share three worker threads; threadLock is per instance and only
     * orders tasks coming from the same fragment.
     */
    private static final Executor executor = Executors.newFixedThreadPool(3);
    final Object threadLock = new Object();

    /**
     * Defaults: not a preview, no action button, no invitation token or type.
     */
    public static EventPreviewFragment newInstance(String eventId) {
        return EventPreviewFragment.newInstance(eventId, false, false);
    }
    public static EventPreviewFragment newInstance(String eventId, boolean isPreview, boolean showActionButton) {
        return EventPreviewFragment.newInstance(eventId, isPreview, null, null, showActionButton);
    }

    public static EventPreviewFragment newInstance(String eventId, boolean isPreview, String invitationToken, String invitationType) {
        return EventPreviewFragment.newInstance(eventId, isPreview, invitationToken, invitationType, false);
    }
    /**
     * Every overload ends here; values go into the arguments bundle rather than fields so they are
     * still there when the system recreates the fragment.
     */
    public static EventPreviewFragment newInstance(String eventId, boolean isPreview, String invitationToken, String invitationType, boolean showActionButton) {
        EventPreviewFragment newFragment = new EventPreviewFragment();
        Bundle args = new Bundle();
        args.putString("extra_event_id", eventId);
        args.putBoolean("extra_event_is_preview", isPreview);
        args.putBoolean(EXTRA_SHOW_ACTION_BUTTON, showActionButton);
        args.putString("extra_invitation_id", invitationToken);
        args.putString("extra_invitation_type", invitationType);
        newFragment.setArguments(args);

        return newFragment;
    }

    public EventPreviewFragment() {
        // Required empty public constructor
    }

    /**
     * Rethrows a failed cast with a message naming the context, so attaching to any host that
     * isn't a BaseActivity fails immediately.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.activity = (BaseActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must extend BaseActivity");
        }
    }

    /**
     * Reads the arguments once; if getArguments returns null the fields keep their defaults and
     * eventId stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            eventId = bundle.getString("extra_event_id", null);
            if (eventId.length() < 12) {
                eventToken = eventId;
            }
            isPreview = bundle.getBoolean("extra_event_is_preview");
            showActionButton = bundle.getBoolean(EXTRA_SHOW_ACTION_BUTTON);
            invitationToken = bundle.getString("extra_invitation_id", null);
            invitationType = bundle.getString("extra_invitation_type", null);
        }
        // Resolved here because onCreateView's scroll listener compares against it on every scroll
        // change.
        scrollHeightTrigger = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the returned root to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_event_preview, container, false);

        previewOverlay = rootView.findViewById(R.id.preview_overlay);
        finishOverlay = rootView.findViewById(R.id.finish_overlay);
        finishButton = rootView.findViewById(R.id.finish_button);
        scrollView = rootView.findViewById(R.id.scrollview);
        hostAvatar = rootView.findViewById(R.id.preview_host_avatar);
        flyerContainer = rootView.findViewById(R.id.event_flyer);
        flyerPlaceholder = rootView.findViewById(R.id.event_flyer_placeholder);
        linksList = rootView.findViewById(R.id.links_list);
        eventFlyer = rootView.findViewById(R.id.event_flyer_image);
        shareButton = rootView.findViewById(R.id.preview_share_button);
        mapButton = rootView.findViewById(R.id.preview_map_button);
        rsvpYesButton = rootView.findViewById(R.id.preview_rsvp_yes_button);
        rsvpNoButton = rootView.findViewById(R.id.preview_rsvp_no_button);
        addToCalendarButton = rootView.findViewById(R.id.preview_add_to_calendar_button);
        eventName = rootView.findViewById(R.id.preview_event_name);
        hostName = rootView.findViewById(R.id.preview_host_name);
        eventDate = rootView.findViewById(R.id.preview_date);
        eventLocation = rootView.findViewById(R.id.preview_location);
        eventDetailsTitle = rootView.findViewById(R.id.event_details_title);
        eventDescription = rootView.findViewById(R.id.event_description);
        hudView = rootView.findViewById(R.id.hud);
        TextView overlayTitle = rootView.findViewById(R.id.overlay_title);
        overlayButton1 = rootView.findViewById(R.id.button_1);
        overlayButton2 = rootView.findViewById(R.id.button_2);
        overlayButton3 = rootView.findViewById(R.id.button_3);

        // Initialize views
        showAvatar(false);
        // The finish button only exists in the layout flow when the caller asked for it through
        // EXTRA_SHOW_ACTION_BUTTON.
        finishButton.setVisibility(showActionButton ? View.VISIBLE : View.GONE);

        // Set action listeners
        shareButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);
        rsvpYesButton.setOnClickListener(this);
        rsvpNoButton.setOnClickListener(this);
        addToCalendarButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        rootView.findViewById(R.id.preview_overlay_close_button).setOnClickListener(this);
        rootView.findViewById(R.id.preview_overlay_ok_button).setOnClickListener(this);
        rootView.findViewById(R.id.back_button).setOnClickListener(this);
        rootView.findViewById(R.id.finish_overlay_close_button).setOnClickListener(this);

        // Setup animation
        animFadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        // Each loaded animation is forced to 300 ms regardless of the duration declared in the
        // animation resource.
        animFadeIn.setDuration(300);
        animFadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
        animFadeOut.setDuration(300);
        animPreviewOverlayFadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
        animPreviewOverlayFadeOut.setDuration(300);
        // previewOverlay is set to GONE only after the fade-out finishes, so it stays visible
        // while fading.
        animPreviewOverlayFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                previewOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Fills flyerScreenHeight; the delayed scroll below reads it one second later. Example: a
        // 1600 px flyer scrolls the view down to 400 px.
        setFlyerRatio();

        // Delay slightly in order to show user that there is a scroll-able content
        new Handler().postDelayed(
            () -> {
                scrollView.smoothScrollTo(0, flyerScreenHeight / 4);
            },
            1000);

        // Example with a 72 px trigger: scrolling to 100 with the avatar hidden fades it in;
        // scrolling back to 30 hides it. At exactly 72 neither branch fires, and the
        // isAvatarVisible checks stop the fade from restarting on every scroll tick.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            int scrollY = scrollView.getScrollY();
            if (scrollY < scrollHeightTrigger && isAvatarVisible) showAvatar(false);
            if (scrollY > scrollHeightTrigger && !isAvatarVisible) showAvatar(true);
            previousScrollY = scrollY;
        });

        // Starts hidden, matching overlayIsVisible being false.
        finishOverlay.setVisibility(View.GONE);

        // Loads the overlay title's font from the app's assets each time the view is created.
        overlayTitle.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/GothamSSm-Medium.otf"));
        overlayButton1.setOnClickListener(this);
        overlayButton2.setOnClickListener(this);
        overlayButton3.setOnClickListener(this);

        return rootView;
    }


    /**
     * Registers with the bus before requesting the server copy so the FetchedEvent reply can be
     * delivered; onStop unregisters, so replies arriving while stopped are not delivered to this
     * fragment.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        displayEvent();
        // A local draft is only rendered from Realm; an event not yet in Realm, or one that isn't
        // a local draft, is also fetched from the server.
        if (event == null || !event.isLocalDraft()) updateEventFromServer();
        if (isPreview && activity != null) {
            Mixpanel.getInstance(activity).track("Preview Viewed");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUI();
    }

    /**
     * Fragments receive no window focus callback of their own, so this runs only if the host
     * activity forwards its focus change here.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // Event Bus message receivers

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OpenWebPage event) {
        // Ignores messages without a usable url before starting the web view screen.
        if (event == null || !TextUtils.safeNullCheck(event.url)) return;

        WebviewActivity.startUsing(activity, event.url);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventHasBeenCreated messageEvent) {
        // The loading HUD is hidden first, whatever the outcome.
        showLoading(false);

        // Success path. Example: sending invites with invitationsSentCount 3 gives the plural
        // "invites sent" string for 3; saving a draft, or sending none, gives the plain saved
        // message.
        if (messageEvent != null && messageEvent.exception == null) {

            // Create feedback message
            String successMessage = shouldSendInvite && messageEvent.invitationsSentCount > 0 ?
                    getResources().getQuantityString(R.plurals.numberOfInvitesSent, messageEvent.invitationsSentCount, messageEvent.invitationsSentCount) :
                    getString(R.string.saved);
            // When the user dismisses the HUD, the share screen opens only if invites were
            // requested, and the activity then closes with OK.
            AlertUtils.showHud(hudView, HudAlert.SMILE, successMessage, true, e -> {
                if (shouldSendInvite) ShareEventActivity.startUsing(activity, event.getId(), successMessage);
                quitActivity(Activity.RESULT_OK);
            });

            // Track metrics
            Mixpanel.getInstance(activity).trackNewEventCreated(activity, messageEvent.invitationsSentCount, event.getFlyer().getDesignNumber());
            Facebook.track(activity, "New Event Created");
            if (messageEvent.invitationsSentCount > 1) Facebook.track(activity, "fb_mobile_achievement_unlocked", event.getName());
        } else if (messageEvent != null && messageEvent.exception.isNetworkError()) {
            LayoutUtils.showNetworkError(activity, finishOverlay);
        } else {
            // Any other failure, including a null message, shows the error HUD; the exception is
            // logged only when a message exists.
            AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.event_not_created), false, null);
            if (messageEvent != null) CrashReport.logException(messageEvent.exception);
        }
    }

    /**
     * Accepts only successful replies for the id this fragment requested. Example: a request for a
     * short token whose reply carries a longer realEventId switches eventId to that id before
     * re-reading the event and re-rendering.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedEvent busMessage) {
        if (busMessage != null && busMessage.requestedEventId != null && busMessage.requestedEventId.equals(eventId) && busMessage.exception == null) {
            if (!TextUtils.safeNullCheck(busMessage.realEventId)) return;
            eventId = busMessage.realEventId;
            // Re-reads only while the fragment's Realm is usable; otherwise the id still changes
            // but the screen is left as it was.
            if (realmIsValid()) {
                event = Event.findById(eventId, getRealm());
                eventIsUpToDate = true;
                displayEvent();
            }
        }
    }

    // Methods to get event details from server

    private void updateEventFromServer() {
        // Fire-and-forget request; the result comes back later as a FetchedEvent on the bus.
        Api.getEvent(eventId, activity);
    }

    // Method to setup layout

    private void setFlyerRatio() {
        // Size the flyer to the optimized dimensions for this screen
        if (activity != null) {
            Point dimensions = Flyer.getOptimizedDimensionsForScreen(activity.getApplicationContext(), true);
            ((LinearLayout.LayoutParams) flyerContainer.getLayoutParams()).height = flyerScreenHeight = dimensions.y;
            FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) flyerPlaceholder.getLayoutParams());
            layoutParams.width = dimensions.x;
            layoutParams.height = dimensions.y;
            flyerPlaceholder.setLayoutParams(layoutParams);
        }
    }

    // Method to display event

    private void displayEvent() {
        // Get event
        event = Event.findById(eventId, getRealm());
        if (event == null || !event.isValid()) return;

        // Check if we need to init a video
        if (event.getFlyer() != null) {
            // When the event has no flyer, flyerDesign keeps whatever design an earlier call
            // found.
            flyerDesign = FlyerDesign.findById(event.getFlyer().getDesignNumber(), getRealm());
        }
        // Video is used only when a design exists and reports itself as a video for this event's
        // flyer.
        boolean addVideo = flyerDesign!= null && event != null && flyerDesign.isVideo(event.getFlyer(), activity);
        // The TextureView is added to the placeholder before the flyer view from the callback
        // below. Later FrameLayout children draw on top, so the flyer sits over the video.
        // displayEvent runs on every start and fetch, so old flyer views are removed first.
        flyerPlaceholder.removeAllViews();
        if (addVideo) {
            textureView = new TextureView(activity);
            textureView.setSurfaceTextureListener(this);
            flyerPlaceholder.addView(textureView);
        }

        // Flyer
        Event.getFlyerView(activity, eventId, -1, addVideo, (flyerView, e) -> {
            this.flyerView = flyerView;

            // Check for main event still in Realm
            if (event == null || !event.isValid()) return;

            // Add flyer
            if (flyerPlaceholder != null && this.flyerView != null && event.isMyEvent(activity)) {
                flyerPlaceholder.addView(this.flyerView);
            } else if (eventFlyer != null && event.getFlyer() != null) {
                try {
                    if (TextUtils.safeNullCheck(event.getFlyer().getFinalFlyerUrl())) {
                        // Glide.with(this) ties the image load to this fragment's lifecycle; any
                        // exception from either load is swallowed below.
                        Glide.with(this).load(event.getFlyer().getFinalFlyerUrl()).into(eventFlyer);
                    } else if (TextUtils.safeNullCheck(event.getFlyer().getGeneratedFlyerLocalPath())) {
                        Glide.with(this).load(event.getFlyer().getGeneratedFlyerLocalPath()).into(eventFlyer);
                    }
                } catch (Exception ex) {
                    // Flyer image loading failures are ignored
                }
            }
        });

        eventName.setText(event.getName());

        if (event.getHost() != null) {
            String name = event.getHost().getFullname();
            // A non-empty custom host name replaces the account's full name in both the label and
            // the avatar.
            if (TextUtils.safeNullCheck(event.getCustomHostName())) {
                name = event.getCustomHostName();
            }
            hostName.setText(String.format(activity.getString(R.string.host_label), name));
            hostName.setVisibility(View.VISIBLE);
            hostAvatar.configureUser(name, true, event.getHost().getAvatarUrl());
        } else {
            hostName.setVisibility(View.GONE);
            hostAvatar.configureEmpty();
        }

        // Dates use Locale.US patterns, so day and month names are English on every device.
        // Example: a same-day event from 7 to 10 in the evening reads "Saturday, Mar 2", the
        // DateUtils suffix, then ", 7:00PM - 10:00PM".
        if (event.getStartsAt() != null) {
            StringBuilder startString = new StringBuilder();
            startString.append(new SimpleDateFormat("EEEE, MMM d", Locale.US).format(event.getStartsAt()));
            startString.append(DateUtils.getDayOfMonthSuffix(event.getStartsAt()));
            startString.append(", ");
            startString.append(new SimpleDateFormat("h:mma", Locale.US).format(event.getStartsAt()));
            if (event.getEndsAt() != null) {
                if (DateUtils.sameDay(event.getStartsAt(), event.getEndsAt())) {
                    startString.append(" - ");
                    startString.append(new SimpleDateFormat("h:mma", Locale.US).format(event.getEndsAt()));
                } else {
                    // An event ending on another day gets a second line starting "till" with the
                    // full end date and time instead of just the end time.
                    startString.append("\ntill ");
                    startString.append(new SimpleDateFormat("EEEE, MMM d", Locale.US).format(event.getEndsAt()));
                    startString.append(DateUtils.getDayOfMonthSuffix(event.getEndsAt()));
                    startString.append(", ");
                    startString.append(new SimpleDateFormat("h:mma", Locale.US).format(event.getEndsAt()));
                }
            }
            eventDate.setText(startString);
            eventDate.setVisibility(View.VISIBLE);
        } else {
            eventDate.setVisibility(View.GONE);
        }

        // Prefers the display name with the street under it; without a display name it falls back
        // to the street with the formatted city and state under it. Nothing at all hides the
        // field.
        StringBuilder locationString = new StringBuilder();
        if (TextUtils.safeNullCheck(event.getLocationDisplayName())) {
            locationString.append(event.getLocationDisplayName());
            if (event.getVenue() != null && TextUtils.safeNullCheck(event.getVenue().getStreet())) {
                locationString.append("\n");
                locationString.append(event.getVenue().getStreet());
            }
        } else if (event.getVenue() != null && event.getVenue().getStreet() != null) {
            locationString.append(event.getVenue().getStreet());
            if (event.getFormattedCityState() != null) {
                locationString.append("\n");
                locationString.append(event.getFormattedCityState());
            }
        }
        if (locationString.length() > 0) {
            eventLocation.setText(locationString);
            eventLocation.setVisibility(View.VISIBLE);
        } else {
            eventLocation.setVisibility(View.GONE);
        }

        if (TextUtils.safeNullCheck(event.getDescription())) {
            eventDescription.setText(event.getDescription());
            eventDescription.setVisibility(View.VISIBLE);
            eventDetailsTitle.setVisibility(View.VISIBLE);
        } else {
            eventDescription.setVisibility(View.GONE);
            eventDetailsTitle.setVisibility(View.GONE);
        }

        // Adds the underline bit with OR, so repeated renders leave the flag set once.
        addToCalendarButton.setPaintFlags(addToCalendarButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Cleared before rebuilding so each render does not append a second copy of the links.
        linksList.removeAllViews();
        RealmResults<EventLink> linkResults = EventLink.findAllByEvent(eventId, getRealm());
        if (linkResults != null && linkResults.size() > 0) {
            for (EventLink link : linkResults) {
                EventLinkView linkView = new EventLinkView(activity, link);
                linksList.addView(linkView);
            }
        }
    }

    // Click listeners

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_1:
                break;
            case R.id.button_2:
                break;
            case R.id.button_3:
                clickSaveDraft();
                break;
            case R.id.preview_overlay_close_button:
            case R.id.preview_overlay_ok_button:
                hidePreviewOverlay();
                break;
            case R.id.back_button:
                quitActivity(Activity.RESULT_CANCELED);
                break;
            case R.id.finish_overlay_close_button:
                hideFinishOverlay();
                break;
            case R.id.finish_button:
                // An unauthenticated user is sent to signup, and the result is handled in
                // onActivityResult; a signed-in user closes with OK.
                if (!AuthUtils.get(activity).isAuthenticated()) {
                    Mixpanel.getInstance(activity).track("Account Creation Viewed");
                    SignupActivity.startForResultUsing(activity);
                } else {
                    quitActivity(Activity.RESULT_OK);
                }
                break;
            default:
                showPreviewOverlay();
        }
    }

    private void showPreviewOverlay() {
        // The fade starts and the overlay becomes visible at once, so it is visible while fading
        // in.
        previewOverlay.startAnimation(animFadeIn);
        previewOverlay.setVisibility(View.VISIBLE);
    }

    private void hidePreviewOverlay() {
        // Visibility is not changed here; animPreviewOverlayFadeOut's end listener sets the
        // overlay to GONE.
        previewOverlay.startAnimation(animPreviewOverlayFadeOut);
    }

    /**
     * Only the first two overlay buttons are shown; the third is hidden, and overlayIsVisible is
     * set so hideFinishOverlay will run.
     */
    private void showFinishOverlay() {
        overlayButton1.setText(R.string.add_more_guests);
        overlayButton2.setText(R.string.save_draft);
        overlayButton3.setVisibility(View.GONE);

        finishOverlay.startAnimation(animFadeIn);
        finishOverlay.setVisibility(View.VISIBLE);
        overlayIsVisible = true;
        Mixpanel.getInstance(activity).track("Preview Overlay Viewed");
    }

    /**
     * Returns false, with no animation, when the overlay is already hidden; otherwise it starts
     * the fade-out, hides the overlay when the fade ends, and returns true.
     */
    private boolean hideFinishOverlay() {
        if (!overlayIsVisible) return false;
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finishOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        finishOverlay.startAnimation(animFadeOut);
        overlayIsVisible = false;
        return true;
    }

    /**
     * Showing fades the avatar in; hiding is immediate; both keep isAvatarVisible in step for the
     * scroll listener.
     */
    private void showAvatar(boolean show) {
        if (show) {
            hostAvatar.startAnimation(animFadeIn);
            hostAvatar.setVisibility(View.VISIBLE);
            isAvatarVisible = true;
        } else {
            hostAvatar.setVisibility(View.GONE);
            isAvatarVisible = false;
        }
    }

    private void clickSendInvites() {
        Mixpanel.getInstance(activity).track("Overlay Send Invites Button Tapped");
        finalizeInviteFlow(true);
    }

    /**
     * Both send variants call finalizeInviteFlow with true; only the analytics event differs.
     */
    private void clickSendOnlyMe() {
        Mixpanel.getInstance(activity).track("Overlay Send To Just Me Button Tapped");
        finalizeInviteFlow(true);
    }

    private void clickSaveDraft() {
        Mixpanel.getInstance(activity).track("Overlay Save Draft Button Tapped");
        finalizeInviteFlow(false);
    }

    /**
     * Leaves with RESULT_CANCELED so the caller knows no upload happened.
     */
    private void clickAddGuests() {
        Mixpanel.getInstance(activity).track("Overlay Add Guests Button Tapped");
        quitActivity(Activity.RESULT_CANCELED);
    }

    private void quitActivity(int resultCode) {
        if (activity != null) activity.quitActivity(resultCode);
    }

    // Method to invite

    public void finalizeInviteFlow(boolean sendInvites) {
        hideFinishOverlay();
        if (event == null || !event.isValid() || !event.isValidForUpload()) {
            Snackbar.make(finishOverlay, getString(R.string.event_not_valid_error), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return;
        }

        // Set invitation invites
        shouldSendInvite = sendInvites;
        shouldSaveDraft = !sendInvites;

        // If not logged in, then redirect to signup page
        if (!AuthUtils.get(activity).isAuthenticated()) {
            Mixpanel.getInstance(activity).track("Account Creation Viewed");
            SignupActivity.startForResultUsing(activity);
            return;
        }

        // Example: sending with 0 guests shows the saving label; sending with 4 shows the sending
        // label. The server call passes true as its second argument for a draft save.
        int totalInviteCount = event.getTotalGuestCount();
        showLoading(true, shouldSendInvite && totalInviteCount > 0 ? R.string.sending : R.string.saving);
        Api.createEvent(event.getId(), !shouldSendInvite, activity);
    }

    private void showLoading(boolean show) {
        showLoading(show, R.string.loading);
    }

    /**
     * Uses the shared HUD view: show replaces its content with a loading message, hide clears it.
     */
    private void showLoading(boolean show, int messageId) {
        if (show) {
            AlertUtils.showHud(hudView, HudAlert.LOADING, getString(messageId), true, null);
        } else {
            AlertUtils.hideHud(hudView);
        }
    }

    // Method to make system UI "immersive"

    public void hideSystemUI() {
        // Enables sticky immersive mode.
        int flags = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After an OK result for request REQUEST_SIGNUP, the activity closes with OK even when Realm or the
        // event is no longer valid; the host update below is simply skipped then.
        if (requestCode == RequestCodes.REQUEST_SIGNUP && resultCode == Activity.RESULT_OK) {
            if (realmIsValid() && event != null && event.isValid()) {
                // Change event status to local draft
                User user = AuthUtils.get(activity).getAuthUser(getRealm());
                if (user != null) {
                    // One transaction makes the signed-in user host, marks the event as a local
                    // draft and stores the user's host invitation flagged to add.
                    getRealm().executeTransaction(transactionRealm -> {
                        event.setHost(user);
                        event.setState("local_draft");

                        Invitation invitation = Invitation.fromUser(user, event.getId());
                        if (invitation != null) {
                            invitation.setToAdd(true);
                            invitation.setHost(true);
                            // Insert-or-update keeps a single invitation row when this runs again
                            // for the same primary key.
                            transactionRealm.copyToRealmOrUpdate(invitation);
                        }
                    });
                }
            }
            quitActivity(Activity.RESULT_OK);
        }
    }

    // Video texture view implementations

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        // The TextureView reports its surface only after being attached and laid out, so playback
        // starts here rather than in displayEvent.
        setupMediaPlayer(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true tells the TextureView to release its SurfaceTexture itself; the player
        // and surface are released on the executor.
        releaseMediaPlayer();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Looks up the raw video resource whose name is the design's slug; a missing name gives id 0
     * and nothing plays. The actual work runs on the executor under threadLock, disposing any
     * previous player and surface before building new ones.
     */
    private void setupMediaPlayer(SurfaceTexture surfaceTexture) {

        if (getContext() == null) return;
        if (flyerDesign == null || !TextUtils.safeNullCheck(flyerDesign.getVideoBgSlug())) return;
        final int resource = getResources().getIdentifier(flyerDesign.getVideoBgSlug(), "raw", getContext().getPackageName());
        if (resource <= 0) return;

        // The lambda captures surfaceTexture, so the task uses the texture from this callback even
        // if a later one arrives.
        executor.execute(() -> {
            synchronized (threadLock) {
                // Dispose existing media player
                try {
                    // An existing player is stopped if it is currently playing, and always released.
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                    }
                    if (videoSurface != null) {
                        videoSurface.release();
                    }
                } catch (Exception e) {

                }

                // Setup new media player
                try {
                    mediaPlayer = new MediaPlayer();
                    // The Surface wraps the TextureView's texture so decoded frames draw into the
                    // flyer placeholder.
                    videoSurface = new Surface(surfaceTexture);
                    mediaPlayer.setSurface(videoSurface);
                    // The descriptor is closed in finally right after setDataSource, which is
                    // allowed because the player keeps what it needs from it.
                    AssetFileDescriptor fd = getContext().getResources().openRawResourceFd(resource);
                    if (fd == null) return;
                    try {
                        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    } finally {
                        fd.close();
                    }
                    // prepare blocks until the video is ready, which is why this runs on a worker
                    // thread rather than the main thread.
                    mediaPlayer.prepare();
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                } catch (Exception e) {
                    return;
                }
            }
        });
    }


    /**
     * Releases the surface before the player; a stop that throws IllegalStateException, as in a
     * player that never started, is ignored so release still runs.
     */
    private void releaseMediaPlayer() {
        executor.execute(() -> {
            synchronized (threadLock) {
                if (videoSurface != null) {
                    videoSurface.release();
                    videoSurface = null;
                }
                if (mediaPlayer == null) return;
                try {
                    try {
                        mediaPlayer.stop();
                    } catch (IllegalStateException ignored) {}
                    mediaPlayer.release();
                    // The field is cleared only after release succeeds.
                    mediaPlayer = null;
                } catch (Exception e) {

                }
            }
        });
    }
}
