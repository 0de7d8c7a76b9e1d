/*
 * Shows one community screen, chosen by the id passed in the launch intent, and keeps it in sync
 * with local Realm data and with results that arrive as EventBus events. onCreate binds views,
 * starts the community, event, event-count and post-count requests, and draws whatever is already
 * stored. Three bottom sheets (featured posts, chat, events) open from the header tabs, and only
 * one is meant to be shown at a time. Their callbacks drive `selectedTab`, toolbar styling and
 * badges. Non-members get a read-only join layout. Members get tabs, a chat topic picker, a side
 * drawer of chat actions and location updates through a Google Play services client.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.transition.Fade;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.CommunityHasBeenJoined;
import io.quarafen.quarafen.events.CommunityHasBeenLeft;
import io.quarafen.quarafen.events.CommunityUnreadMentionCountHasChanged;
import io.quarafen.quarafen.events.FetchedCommunity;
import io.quarafen.quarafen.events.FetchedCommunityEventCount;
import io.quarafen.quarafen.events.FetchedCommunityEvents;
import io.quarafen.quarafen.events.FetchedCommunityFeaturedMessages;
import io.quarafen.quarafen.events.FetchedCommunityMembers;
import io.quarafen.quarafen.events.FetchedCommunityTopics;
import io.quarafen.quarafen.events.FetchedUserProfile;
import io.quarafen.quarafen.events.GetSpacePostCountSuccess;
import io.quarafen.quarafen.events.LocationHasBeenUpdated;
import io.quarafen.quarafen.events.ShouldConnectToCommunity;
import io.quarafen.quarafen.events.UserLoggedIn;
import io.quarafen.quarafen.image.effects.BlurImageAsyncTask;
import io.quarafen.quarafen.interfaces.Chattable;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.BroadcastMessage;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.SocialUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.adapter.TopicAdapter;
import io.quarafen.quarafen.view.customview.Avatar;
import io.quarafen.quarafen.view.customview.FullAvatar;
import io.quarafen.quarafen.view.customview.HudView;
import io.quarafen.quarafen.view.customview.bottomsheet.CommunityActionsBottomSheet;
import io.quarafen.quarafen.view.customview.bottomsheet.CustomBottomSheetBehavior;
import io.quarafen.quarafen.view.customview.dialog.YesNoDialog;
import io.quarafen.quarafen.view.fragment.ChatFragment;
import io.quarafen.quarafen.view.fragment.CommunityEventsFragment;
import io.quarafen.quarafen.view.fragment.PostsListFragment;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every view click goes through the single `onClick` switch below. The Google API callbacks feed
 * location updates, and `Chattable` lets the chat fragment ask for location and toolbar changes.
 */
public class CommunityActivity extends BaseActivity
        implements View.OnClickListener,
        Chattable,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Values stored in `selectedTab`. TAB_NONE means no sheet is selected, which lets the back
     * button leave the activity. The other three values are also passed to the sheet callbacks so
     * each one knows which sheet it belongs to.
     */
    private static final int TAB_NONE = 0;
    private static final int TAB_FEATURED = 1;
    private static final int TAB_CHAT = 2;
    private static final int TAB_EVENTS = 3;
    /**
     * Passed to `startResolutionForResult` when the location client fails to connect.
     * `onActivityResult` does not branch on it, so that result only reaches the chat fragment
     * forwarding at the end of that method.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private View exitButton;
    private View rootLayout;
    private NestedScrollView scrollview;
    private DrawerLayout drawerLayout;

    private View anonymousToolbar;
    private View anonymousToolbarDivider;
    private ImageView anonymousBackButton;
    private ImageView anonymousShareButton;
    private View anonymousJoinBanner;
    private View anonymousJoinButton;
    private View anonymousFooter;
    private View tabs;
    private View tabFeatured;
    private View tabChat;
    private View tabEvents;
    private TextView tabFeaturedTitle;
    private TextView tabChatTitle;
    private TextView tabEventsTitle;
    private View tabFeaturedMiniBadge;
    private View tabChatMiniBadge;
    private View tabEventsMiniBadge;

    private TextView communityName;

    private SimpleDraweeView communityImage;
    private View statMembers;
    private View statPosts;
    private View statEvents;
    private TextView statMembersCount;
    private TextView statPostsCount;
    private TextView statEventsCount;
    private TextView statMembersLabel;
    private TextView statPostsLabel;
    private TextView statEventsLabel;

    /**
     * Set by `updateAdmin` and read by the admin row click and by the actions sheet built in
     * `updateData`. It stays null until an admin member is found, and then the admin row click
     * does nothing.
     */
    private String adminUserId;
    private FullAvatar adminAvatar;
    private TextView adminName;
    private TextView adminTitle;

    private TextView communityDescription;
    private View readMoreButton;

    private View socialIcons;
    private ImageView twitterIcon;
    private ImageView facebookIcon;
    private ImageView instagramIcon;
    private View socialSpace1;
    private View socialSpace2;
    private View descriptionEmptyView;

    private View inviteMembersButton;

    private TextView joinedDate;

    private View moreButton;
    private CommunityActionsBottomSheet actionsBottomSheet;
    private TextView createCommunityButton;
    private View adminSettingsButton;

    private CoordinatorLayout bottomSheetFeatured;
    private CoordinatorLayout bottomSheetChat;
    private CoordinatorLayout bottomSheetEvents;
    /**
     * The events sheet uses the library behavior with its named constants. The other two sheets
     * use `CustomBottomSheetBehavior` and compare against raw state numbers. All three fields stay
     * null until the first global layout, which is why several click handlers check for null
     * first.
     */
    private BottomSheetBehavior bottomSheetEventsBehavior;
    private CustomBottomSheetBehavior bottomSheetFeaturedBehavior;
    private CustomBottomSheetBehavior bottomSheetChatBehavior;
    private View featuredCloseIcon;
    private View featuredToolbarDivider;
    private TextView featuredToolbarTitle;
    private View chatCloseIcon;
    private View chatToolbarDivider;
    private View chatToolbarDropdown;
    private TextView chatToolbarTitle;
    private ImageView chatToolbarTitleIconDropdown;
    private ImageView chatToolbarMenuIcon;
    private View eventsCloseIcon;
    private View eventsToolbarDivider;
    private TextView eventsToolbarTitle;
    private ChatFragment chatFragment;
    private CommunityEventsFragment eventsFragment;
    private PostsListFragment postsFragment;
    private RecyclerView topicsRecyclerView;
    private View topicsOverlay;
    private TopicAdapter topicAdapter;
    /**
     * Live query of the community's topics. It backs the topic adapter and `topicsListener`.
     * onStop removes all of its listeners and onStart puts `topicsListener` back.
     */
    private RealmResults<ChatGroup> realmTopics;
    private RealmChangeListener<RealmResults<ChatGroup>> topicsListener;

    private View tapToChatButton;
    private Animation fadeIn;
    private Animation fadeOutTapToChat;
    private Animation fadeOutTopicsList;
    private Animation slideInBottom;
    private Animation slideOutBottom;
    private Animation slideInTop;
    private Animation slideOutTop;
    private Animation rotateForward;
    private Animation rotateBack;
    private ImageView drawerBackdrop;
    private FullAvatar drawerAvatar;
    private TextView drawerGroupName;
    private TextView drawerGroupDescription;
    private View memberArea;
    private View joinedRow;
    private View joinedRowDivider;

    private HudView hud;

    /**
     * Sum of vertical scroll deltas in the current direction. It is reset to zero when the
     * direction flips, and it is compared against ±50 to hide or show the exit button.
     */
    private int scrollOffset = 0;
    /**
     * Set once the ±50 threshold fires in the current direction, so the exit animation runs at
     * most once until the user reverses direction.
     */
    private boolean scrollDidNotify = false;
    private boolean exitButtonIsHidden = false;
    private boolean bottomSheetExpanded = false;
    private int selectedTab = TAB_NONE;
    /**
     * Guards the one-time sheet setup in the root layout listener, because the global layout
     * callback can fire again before the listener is removed.
     */
    private boolean globalLayoutDone = false;
    private boolean tapToChatVisible = false;
    private boolean topicListIsVisible = false;
    private boolean anonymous = false;
    /**
     * Makes sure the "join page viewed" analytics event is sent at most once per activity
     * instance, even though `updateData` runs many times.
     */
    private boolean trackingSent = false;
    private String communityId;
    /**
     * Id of the chat topic the chat fragment shows. It starts from the intent extra, is checked
     * against Realm by `findSelectedTopic`, and changes when the user picks a topic from the list.
     */
    private String selectedTopicId;
    /**
     * True only when the intent carried a topic id. The first layout pass then opens the chat
     * sheet automatically and clears the flag, so this happens only once.
     */
    private boolean shouldOpenTopic = false;

    protected GoogleApiClient mGoogleApiClient;
    private Location lastKnownLocation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These Window methods exist only from Lollipop on, hence the version check. Any exception
        // here is swallowed, so styling problems cannot stop the screen from being created.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Fade());
                getWindow().setReturnTransition(new Fade());
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.mine_shaft));
            } catch (Exception ignored) {}
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);

        Intent intent = getIntent();
        // Every query, request and event filter in this class is keyed on this id. The same extra
        // names are written by the static `startUsing` helpers at the end of the class.
        communityId = intent.getStringExtra("extra_community_id");

        selectedTopicId = intent.getStringExtra("extra_topic_id");
        // Opening straight into chat is requested only when the extra holds an id that
        // `safeNullCheck` accepts. The id is still checked against Realm later.
        if (TextUtils.safeNullCheck(selectedTopicId)) {
            shouldOpenTopic = true;
        }

        rootLayout = findViewById(R.id.root_layout);
        drawerLayout = findViewById(R.id.drawer_layout);
        scrollview = findViewById(R.id.scrollview);

        anonymousToolbar = findViewById(R.id.anonymous_toolbar);
        anonymousToolbarDivider = findViewById(R.id.anonymous_toolbar_divider);
        anonymousBackButton = findViewById(R.id.anonymous_back_button);
        anonymousShareButton = findViewById(R.id.anonymous_share_button);
        anonymousJoinBanner = findViewById(R.id.anonymous_join_banner);
        anonymousJoinButton = findViewById(R.id.anonymous_join_button);
        anonymousFooter = findViewById(R.id.anonymous_footer);

        tabs = findViewById(R.id.tabs);
        tabFeatured = findViewById(R.id.tab_featured);
        tabChat = findViewById(R.id.tab_chat);
        tabEvents = findViewById(R.id.tab_events);
        tabFeaturedTitle = findViewById(R.id.tab_featured_title);
        tabChatTitle = findViewById(R.id.tab_chat_title);
        tabEventsTitle = findViewById(R.id.tab_events_title);
        tabFeaturedMiniBadge = findViewById(R.id.tab_featured_mini_badge);
        tabChatMiniBadge = findViewById(R.id.tab_chat_mini_badge);
        tabEventsMiniBadge = findViewById(R.id.tab_events_mini_badge);

        communityName = findViewById(R.id.community_name);
        communityImage = findViewById(R.id.community_image);
        statMembers = findViewById(R.id.stat_members);
        statPosts = findViewById(R.id.stat_posts);
        statEvents = findViewById(R.id.stat_events);
        statMembersCount = findViewById(R.id.stat_members_count);
        statPostsCount = findViewById(R.id.stat_posts_count);
        statEventsCount = findViewById(R.id.stat_events_count);
        statMembersLabel = findViewById(R.id.stat_members_label);
        statPostsLabel = findViewById(R.id.stat_posts_label);
        statEventsLabel = findViewById(R.id.stat_events_label);

        adminAvatar = findViewById(R.id.admin_avatar);
        adminName = findViewById(R.id.admin_name);
        adminTitle = findViewById(R.id.admin_title);

        communityDescription = findViewById(R.id.community_description);
        readMoreButton = findViewById(R.id.read_more_button);

        inviteMembersButton = findViewById(R.id.invite_members_button);

        joinedDate = findViewById(R.id.joined_date);

        exitButton = findViewById(R.id.exit);

        bottomSheetFeatured = findViewById(R.id.bottom_sheet_featured);
        bottomSheetChat = findViewById(R.id.bottom_sheet_chat);
        bottomSheetEvents = findViewById(R.id.bottom_sheet_events);
        featuredCloseIcon = findViewById(R.id.featured_close_icon);
        featuredToolbarDivider = findViewById(R.id.featured_toolbar_divider);
        featuredToolbarTitle = findViewById(R.id.featured_toolbar_title);
        chatCloseIcon = findViewById(R.id.chat_close_icon);
        chatToolbarDivider = findViewById(R.id.chat_toolbar_divider);
        chatToolbarDropdown = findViewById(R.id.chat_toolbar_dropdown);
        chatToolbarTitle = findViewById(R.id.chat_toolbar_title);
        chatToolbarTitleIconDropdown = findViewById(R.id.chat_toolbar_title_icon_dropdown);

        eventsCloseIcon = findViewById(R.id.events_close_icon);
        eventsToolbarDivider = findViewById(R.id.events_toolbar_divider);
        eventsToolbarTitle = findViewById(R.id.events_toolbar_title);

        tapToChatButton = findViewById(R.id.tap_to_chat);

        drawerBackdrop = findViewById(R.id.profile_backdrop);
        drawerAvatar = findViewById(R.id.profile_avatar);
        drawerGroupName = findViewById(R.id.profile_name);
        drawerGroupDescription = findViewById(R.id.profile_description);
        chatToolbarMenuIcon = findViewById(R.id.chat_toolbar_title_icon_menu);
        topicsRecyclerView = findViewById(R.id.topics_recyclerview);
        topicsOverlay = findViewById(R.id.topics_overlay);

        memberArea = findViewById(R.id.member_area);
        moreButton = findViewById(R.id.more_button);
        joinedRow = findViewById(R.id.joined_row);
        joinedRowDivider = findViewById(R.id.joined_row_divider);
        createCommunityButton = findViewById(R.id.create_community_button);
        adminSettingsButton = findViewById(R.id.admin_settings_button);

        hud = findViewById(R.id.hud);

        socialIcons = findViewById(R.id.social_icons);
        twitterIcon = findViewById(R.id.twitter_icon);
        facebookIcon = findViewById(R.id.facebook_icon);
        instagramIcon = findViewById(R.id.instagram_icon);
        socialSpace1 = findViewById(R.id.social_space_1);
        socialSpace2 = findViewById(R.id.social_space_2);
        descriptionEmptyView = findViewById(R.id.empty_view_description);

        // All these views share this activity as listener, so adding a new clickable view also
        // needs a matching case in `onClick`.
        tabFeatured.setOnClickListener(this);
        tabChat.setOnClickListener(this);
        tabEvents.setOnClickListener(this);
        statMembers.setOnClickListener(this);
        statPosts.setOnClickListener(this);
        statEvents.setOnClickListener(this);
        findViewById(R.id.admin).setOnClickListener(this);
        readMoreButton.setOnClickListener(this);
        inviteMembersButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        createCommunityButton.setOnClickListener(this);
        featuredCloseIcon.setOnClickListener(this);
        chatCloseIcon.setOnClickListener(this);
        eventsCloseIcon.setOnClickListener(this);
        tapToChatButton.setOnClickListener(this);
        chatToolbarMenuIcon.setOnClickListener(this);
        findViewById(R.id.menu_photos).setOnClickListener(this);
        findViewById(R.id.menu_mentions).setOnClickListener(this);
        findViewById(R.id.menu_settings).setOnClickListener(this);
        anonymousBackButton.setOnClickListener(this);
        anonymousShareButton.setOnClickListener(this);
        anonymousJoinButton.setOnClickListener(this);
        adminSettingsButton.setOnClickListener(this);
        findViewById(R.id.add_description_button).setOnClickListener(this);

        findViewById(R.id.menu_profile).setVisibility(View.GONE);
        findViewById(R.id.event_avatar).setVisibility(View.GONE);

        // The client is only built here. It is connected in onStart and disconnected in onStop.
        buildGoogleApiClient();

        rotateForward = AnimationUtils.loadAnimation(this, R.anim.rotate_180_forward);
        rotateBack = AnimationUtils.loadAnimation(this, R.anim.rotate_180_back);
        slideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        // `startAnimation` only moves the view's pixels, so the end listener sets the exit button
        // to GONE. Without it, the hidden button would still take taps. `slideInBottom` needs no
        // listener because the show path sets VISIBLE itself.
        slideOutBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                exitButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        slideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        slideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        // Same idea for the topic list: the slide-out only animates, and this listener makes the
        // list GONE once it finishes.
        slideOutTop.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                topicsRecyclerView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // One fade-in instance is shared by the tap-to-chat button and the topics overlay. The 200
        // ms duration overrides the one in the animation resource.
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeIn.setDuration(200);

        fadeOutTapToChat = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOutTapToChat.setDuration(200);
        fadeOutTapToChat.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                tapToChatButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // Each fade-out gets its own instance because each end listener hides a different view. A
        // shared instance would carry only one listener.
        fadeOutTopicsList = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOutTopicsList.setDuration(300);
        fadeOutTopicsList.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                topicsOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // Order matters here. `setupBottomSheets` creates the topics query and the events fragment
        // before topic selection runs and before `updateData` calls `eventsFragment.setAdmin`. The
        // network requests below report back through EventBus handlers, while `updateData` draws
        // stored data right away.
        setupScrollView();
        setupBottomSheets();

        findSelectedTopic();
        showTopic();

        Api.getCommunity(communityId, this);
        Api.getCommunityEventCount(communityId, this);
        Api.getCommunityEvents(communityId, this);
        Api.getSpacePostCount(communityId, this);
        updateData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is tied to onStart/onStop, so the `@Subscribe` handlers only run while the
        // activity is started.
        EventBus.getDefault().register(this);
        mGoogleApiClient.connect();

        // Removing first means `topicsListener` is never attached twice, whether or not onStop
        // already cleared it.
        if (realmTopics != null && topicsListener != null) {
            realmTopics.removeChangeListener(topicsListener);
            realmTopics.addChangeListener(topicsListener);
        }
    }

    @Override
    protected void onStop() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        if (realmTopics != null) {
            // This clears every listener on the query, including `topicsListener`, which onStart
            // adds back.
            realmTopics.removeChangeListeners();
        }

        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    /*
     * EVENTS
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedCommunity busMessage) {
        // Like most handlers below, this ignores results for other communities. It also hides the
        // loading HUD, which the join flow shows, and then redraws the header from Realm.
        if (busMessage != null && TextUtils.safeNullCheck(busMessage.communityId)
                && busMessage.communityId.equals(communityId)
                && busMessage.exception == null) {
            AlertUtils.hideHud(hud);
            updateData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final FetchedUserProfile busMessage) {
        if (busMessage != null && busMessage.exception == null) {
            // Only a profile that belongs to this community's admin is used. The user object is
            // linked to the admin member inside a write transaction, so `updateAdmin` can fall
            // back to the user's name and avatar.
            CommunityMember admin = CommunityMember.findAdminByUserId(
                        communityId,
                        busMessage.userId,
                        getRealm()
                    );

            if (admin != null) {
                getRealm().beginTransaction();
                admin.setUser(User.findById(busMessage.userId, getRealm()));
                getRealm().commitTransaction();
                updateAdmin();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedCommunityEventCount busMessage) {
        if (busMessage != null && TextUtils.safeNullCheck(busMessage.communityId)
                && busMessage.communityId.equals(communityId)) {
            // The label is singular only for exactly one. For example, 1 shows "event", while 0 or
            // 2 show "events".
            statEventsCount.setText(String.valueOf(busMessage.count));

            if (busMessage.count == 1) {
                statEventsLabel.setText(R.string.event);
            } else {
                statEventsLabel.setText(R.string.events);
            }

            // The badge needs three things: the server says there are unread events, at least one
            // upcoming event is stored locally, and the events sheet is hidden. A badge for an
            // open sheet would be pointless. This assumes the events behavior already exists,
            // which needs the first layout to have run.
            RealmResults<Event> events = Event.findUpcomingEventsByCommunity(communityId, getRealm());
            int eventCount = events != null ? events.size() : 0;

            if (busMessage.unreadEvents && eventCount > 0 && bottomSheetEventsBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                tabEventsMiniBadge.setVisibility(View.VISIBLE);
            } else {
                tabEventsMiniBadge.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityUnreadMentionCountHasChanged busMessage) {
        if (busMessage != null && TextUtils.safeNullCheck(busMessage.communityId)
                && busMessage.communityId.equals(communityId)) {
            if (busMessage.count > 0) {
                tabChatMiniBadge.setVisibility(View.VISIBLE);
            } else {
                tabChatMiniBadge.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedCommunityEvents busMessage) {
        if (busMessage != null && TextUtils.safeNullCheck(busMessage.communityId)
                && busMessage.communityId.equals(communityId)) {
            // Same badge rule as the event-count handler, but the unread flag comes from the
            // stored community, which `showEventsTab` sets back to false.
            RealmResults<Event> events = Event.findUpcomingEventsByCommunity(communityId, getRealm());
            int eventCount = events != null ? events.size() : 0;
            Community community = Community.findById(communityId, getRealm());
            boolean unreadEvents = community != null && community.hasUnreadEvents();

            if (eventCount > 0 && unreadEvents && bottomSheetEventsBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                tabEventsMiniBadge.setVisibility(View.VISIBLE);
            } else {
                tabEventsMiniBadge.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedCommunityTopics busMessage) {
        if (busMessage != null && TextUtils.safeNullCheck(busMessage.communityId)
                && busMessage.communityId.equals(communityId)
                && busMessage.exception == null) {
            // New topic data can add or remove topics, so the selected id is checked again
            // (falling back to the default topic) and pushed to the chat fragment and drawer.
            findSelectedTopic();
            showTopic();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedCommunityFeaturedMessages busMessage) {
        if (busMessage != null && TextUtils.safeNullCheck(busMessage.communityId)
                && busMessage.communityId.equals(communityId)) {
            checkUnreadFeaturedMessages();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedCommunityMembers busMessage) {
        if (busMessage != null && TextUtils.safeNullCheck(busMessage.communityId)
                && busMessage.communityId.equals(communityId)
                && busMessage.exception == null) {
            statMembersCount.setText(String.valueOf(busMessage.count));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityHasBeenJoined busMessage) {
        if (busMessage != null && TextUtils.safeNullCheck(busMessage.communityId)
                && busMessage.communityId.equals(communityId)) {
            // Any earlier HUD is replaced by an "updating" one. The FetchedCommunity handler hides
            // it when the refreshed community arrives and redraws the screen in member mode.
            AlertUtils.hideHud(hud);
            AlertUtils.showHud(hud, HudView.LOADING, getString(R.string.updating_community), true, null);
            Api.getCommunity(communityId, this);
            Api.getCommunityEvents(communityId, this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityHasBeenLeft busMessage) {
        if (busMessage != null && TextUtils.safeNullCheck(busMessage.communityId)
                && busMessage.communityId.equals(communityId)) {
            // The local copy is deleted inside a write transaction, as Realm requires, before the
            // screen closes, so lists elsewhere no longer show the left community.
            Community community = Community.findById(communityId, getRealm());

            if (community != null) {
                getRealm().beginTransaction();
                community.deleteFromRealm();
                getRealm().commitTransaction();
            }

            quitActivity();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GetSpacePostCountSuccess busMessage) {
        if (busMessage != null && TextUtils.safeNullCheck(busMessage.communityId)
                && busMessage.communityId.equals(communityId)
                && busMessage.exception == null) {
            statPostsCount.setText(String.valueOf(busMessage.postCount));
        }
    }


    /*
     * LOGIC
     */

    private void checkUnreadFeaturedMessages() {
        // The featured badge shows only when the featured sheet is hidden (state 5) and the
        // last-viewed time is earlier than the newest featured time, in milliseconds. Example:
        // last viewed 1000 and featured at 2000 shows the badge; 2000 and 1000 hides it. If the
        // community or a featured message is missing, the badge is left as it was. Before the
        // first layout the behavior is null, so the badge is hidden.
        final Community community = Community.findById(communityId, getRealm());
        final ChatMessage lastFeatured = ChatMessage.findLastFeatured(getRealm(), communityId);

        if (community != null && lastFeatured != null && lastFeatured.getFeaturedAt() != null) {
            if (bottomSheetFeaturedBehavior != null
                    && bottomSheetFeaturedBehavior.getState() == 5
                    && community.getFeaturedLastViewedTimestamp() < lastFeatured.getFeaturedAt().getTime()) {
                tabFeaturedMiniBadge.setVisibility(View.VISIBLE);
            } else {
                tabFeaturedMiniBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns `selectedTopicId` into an id that exists in Realm and sets the chat toolbar title. An
     * id that is unknown, or whose lookup throws, is cleared so the default-topic fallback below
     * takes over.
     */
    private void findSelectedTopic() {
        if (TextUtils.safeNullCheck(selectedTopicId)) {
            try {
                final ChatGroup chatGroup = ChatGroup.findById(selectedTopicId, getRealm());

                if (chatGroup != null) {
                    selectedTopicId = chatGroup.getId();
                    chatToolbarTitle.setText(chatGroup.getName());
                } else {
                    selectedTopicId = null;
                }
            } catch (Exception ignored) {
                selectedTopicId = null;
            }
        }

        // This also covers launches with no topic extra. If the community has no default topic
        // either, the id stays null and the title is unchanged.
        if (selectedTopicId == null) {
            final ChatGroup newSelectedTopic = ChatGroup.findDefaultInCommunity(communityId, getRealm());

            if (newSelectedTopic != null) {
                selectedTopicId = newSelectedTopic.getId();
                chatToolbarTitle.setText(newSelectedTopic.getName());
            }
        }
    }

    /**
     * Makes the chosen topic current in three places: the chat fragment (if it exists), the Realm
     * `topicSelected` flag, and the chat toolbar and drawer texts. It does nothing when no topic
     * id is set.
     */
    private void showTopic() {
        if (TextUtils.safeNullCheck(selectedTopicId)) {
            if (chatFragment != null) {
                chatFragment.setGroupId(selectedTopicId);
            }

            // The topic is looked up before the transaction, so the same object can be flagged
            // inside it and read again for the titles afterwards.
            final ChatGroup newSelectedTopic = ChatGroup.findById(selectedTopicId, getRealm());

            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<ChatGroup> chatGroups = ChatGroup.findSelectedInCommunity(communityId, getRealm());

                    if (chatGroups != null) {
                        // Every currently flagged topic is cleared before the new one is set, so
                        // at most one topic of this community ends up flagged. If the new topic is
                        // missing, none is.
                        for (ChatGroup chatGroup : chatGroups) {
                            chatGroup.setTopicSelected(false);
                        }
                    }

                    if (newSelectedTopic != null) {
                        newSelectedTopic.setTopicSelected(true);
                    }
                }
            });

            // The drawer description row is hidden rather than left empty when the topic has no
            // description, so a previous topic's text never stays on screen.
            if (newSelectedTopic != null) {
                chatToolbarTitle.setText(newSelectedTopic.getName());

                drawerGroupName.setText(newSelectedTopic.getName());

                if (TextUtils.safeNullCheck(newSelectedTopic.getDescription())) {
                    drawerGroupDescription.setText(newSelectedTopic.getDescription());
                    drawerGroupDescription.setVisibility(View.VISIBLE);
                } else {
                    drawerGroupDescription.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * For non-members, the toolbar becomes transparent with white icons near the top and white
     * with accent icons after scrolling. For members, the scroll drives the show/hide of the exit
     * button. Example for non-members: with a scroll view top of 0, scrollY 80 is below 100 and
     * stays transparent, while 120 turns it white.
     */
    private void setupScrollView() {
        scrollview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (anonymous) {
                    if (scrollY < v.getTop() + 100) {
                        anonymousToolbar.setBackgroundColor(0);
                        anonymousBackButton.setColorFilter(0xFFFFFFFF);
                        anonymousShareButton.setColorFilter(0xFFFFFFFF);
                        anonymousToolbarDivider.setVisibility(View.GONE);
                    } else {
                        anonymousToolbar.setBackgroundColor(0xFFFFFFFF);
                        anonymousBackButton.setColorFilter(ContextCompat.getColor(CommunityActivity.this, R.color.textColorAccent));
                        anonymousShareButton.setColorFilter(ContextCompat.getColor(CommunityActivity.this, R.color.textColorAccent));
                        anonymousToolbarDivider.setVisibility(View.VISIBLE);
                    }
                } else {
                    // `&&` binds tighter than `||`, so this reads as "was moving down and now
                    // moves up, or the reverse". The reset starts a new count, so the threshold
                    // measures distance in one direction only.
                    if (scrollOffset > 0 && (scrollY - oldScrollY) < 0
                            || scrollOffset < 0 && (scrollY - oldScrollY) > 0) {
                        scrollOffset = 0;
                        scrollDidNotify = false;
                    }

                    // Example: deltas of +30 and +30 give 60, which is over 50, so the button
                    // hides once. A later -10 resets the sum to 0 and then makes it -10.
                    // Continuing up to -60 shows the button again.
                    scrollOffset += scrollY - oldScrollY;

                    if (!scrollDidNotify) {
                        if (scrollOffset > 50) {
                            scrollDidNotify = true;

                            if (!exitButtonIsHidden) {
                                exitButtonIsHidden = true;
                                // Only the animation starts here. The `slideOutBottom` listener
                                // makes the button GONE when it ends.
                                exitButton.startAnimation(slideOutBottom);
                            }
                        } else if (scrollOffset < -50) {
                            scrollDidNotify = true;

                            if (exitButtonIsHidden) {
                                exitButtonIsHidden = false;
                                // VISIBLE is needed again because the slide-out listener left the
                                // button GONE.
                                exitButton.startAnimation(slideInBottom);
                                exitButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The events fragment is attached right away. The chat fragment is created on first open in
     * `showChatTab`, and the featured fragment is rebuilt on each open in `showFeaturedTab`.
     */
    private void setupBottomSheets() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        eventsFragment = CommunityEventsFragment.newInstance(communityId);
        transaction.replace(R.id.events_fragment_container, eventsFragment, CommunityEventsFragment.TAG);
        transaction.commit();

        // Sheet behaviors are set up only after the root view has a measured height, because the
        // peek height depends on it. Example: a root of 1920 px and a toolbar of 168 px give a
        // peek of 1752 px, so a collapsed sheet covers everything except a toolbar-high strip at
        // the top.
        final ViewTreeObserver vto = rootLayout.getViewTreeObserver();

        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!globalLayoutDone) {
                        globalLayoutDone = true;

                        int rootLayoutHeight = rootLayout.getHeight();
                        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
                        int bottomSheetPeekedAppBarHeight = rootLayoutHeight - toolbarHeight;

                        // All sheets start hidden (state 5)
                        bottomSheetFeaturedBehavior = CustomBottomSheetBehavior.from(bottomSheetFeatured);
                        bottomSheetFeaturedBehavior.setState(5);
                        bottomSheetFeaturedBehavior.setPeekHeight(bottomSheetPeekedAppBarHeight);
                        bottomSheetFeaturedBehavior.setBottomSheetCallback(new CustomBottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                updateUiBasedOnBottomSheetState(newState, TAB_FEATURED, bottomSheetFeatured);
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
                        });

                        // This runs here because the badge check needs the featured behavior,
                        // which did not exist when events arrived earlier.
                        checkUnreadFeaturedMessages();

                        bottomSheetChatBehavior = CustomBottomSheetBehavior.from(bottomSheetChat);
                        bottomSheetChatBehavior.setState(5);
                        bottomSheetChatBehavior.setPeekHeight(bottomSheetPeekedAppBarHeight);
                        bottomSheetChatBehavior.setBottomSheetCallback(new CustomBottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                updateUiBasedOnBottomSheetState(newState, TAB_CHAT, bottomSheetChat);

                                // A hidden chat sheet tells the fragment it is no longer visible.
                                // `showChatTab` tells it the opposite when reopening.
                                if (newState == 5 && chatFragment != null) {
                                    chatFragment.visibilityHasChanged(false);
                                }
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
                        });

                        bottomSheetEventsBehavior = BottomSheetBehavior.from(bottomSheetEvents);
                        bottomSheetEventsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        bottomSheetEventsBehavior.setPeekHeight(bottomSheetPeekedAppBarHeight);
                        bottomSheetEventsBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                updateUiBasedOnBottomSheetState(newState, TAB_EVENTS, bottomSheetEvents);
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
                        });

                        // For deep links into a topic, the chat sheet opens one second after
                        // layout. Any exception from `showChatTab` is swallowed so a failed
                        // auto-open cannot crash the screen.
                        if (shouldOpenTopic) {
                            shouldOpenTopic = false;

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showChatTab();
                                    } catch (Exception ignored) {}
                                }
                            }, 1000);
                        }

                        // A fresh observer is fetched because the one captured earlier may no
                        // longer be alive. Removing the listener keeps this setup from running on
                        // later layouts.
                        ViewTreeObserver vto = rootLayout.getViewTreeObserver();

                        if (vto.isAlive()) {
                            vto.removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
        }

        // The listener only acts while no topic is selected. If topics arrive after start-up with
        // nothing chosen yet, the default topic gets picked. After that, it leaves the user's
        // choice alone.
        realmTopics = ChatGroup.findAllInCommunity(communityId, getRealm());

        topicsListener = new RealmChangeListener<RealmResults<ChatGroup>>() {
            @Override
            public void onChange(RealmResults<ChatGroup> element) {
                if (!TextUtils.safeNullCheck(selectedTopicId)) {
                    findSelectedTopic();
                    showTopic();
                }
            }
        };
        realmTopics.addChangeListener(topicsListener);

        // Picking a different topic switches to it. Picking the current one only closes the list.
        // Both paths close the topic list.
        topicAdapter = new TopicAdapter(this, realmTopics, new IDClickListener() {
            @Override
            public void onClick(View view, String id, int position) {
                if (!TextUtils.safeNullCheck(selectedTopicId) || !selectedTopicId.equals(id)) {
                    selectedTopicId = id;
                    showTopic();
                }

                showTopicList(false);
            }
        });

        topicsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        topicsRecyclerView.setAdapter(topicAdapter);
        topicsRecyclerView.setVisibility(View.GONE);

        topicsOverlay.setVisibility(View.GONE);
        topicsOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTopicList(false);
            }
        });

        // The title dropdown toggles the topic list, and tapping the overlay behind the list
        // closes it.
        chatToolbarDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTopicList(!topicListIsVisible);
            }
        });
    }

    /**
     * Does nothing when the list is already in the requested state, so the dropdown arrow never
     * rotates twice in the same direction.
     */
    private void showTopicList(boolean isVisible) {
        if (topicListIsVisible != isVisible) {
            topicListIsVisible = isVisible;

            if (chatToolbarTitleIconDropdown != null) {
                chatToolbarTitleIconDropdown.startAnimation(isVisible ? rotateForward : rotateBack);
            }

            if (topicListIsVisible) {
                topicsRecyclerView.startAnimation(slideInTop);
                topicsRecyclerView.setVisibility(View.VISIBLE);

                topicsOverlay.startAnimation(fadeIn);
                topicsOverlay.setVisibility(View.VISIBLE);
            } else {
                // Hiding only starts the animations. The end listeners of `slideOutTop` and
                // `fadeOutTopicsList` set the list and overlay to GONE.
                topicsRecyclerView.startAnimation(slideOutTop);

                topicsOverlay.startAnimation(fadeOutTopicsList);
            }

            // The chat divider stays visible while the list is open or the chat sheet is expanded,
            // and is hidden only when neither holds.
            boolean isChatTabSelected = topicListIsVisible || bottomSheetChatBehavior.getState() == 3;
            chatToolbarDivider.setVisibility(isChatTabSelected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shared by all three sheet callbacks. `tabType` says which sheet changed, and `bottomSheet`
     * is the view whose background switches between square (expanded) and rounded top corners.
     */
    private void updateUiBasedOnBottomSheetState(int newState, int tabType, ViewGroup bottomSheet) {
        // 3: expanded, 4: peeking, 5: hidden, anything else: moving
        switch (newState) {
            case 3:
                bottomSheetExpanded = true;
                // Expanded sheets fill the screen, so they get a plain white background, a
                // transparent status bar and the close icon with divider.
                bottomSheet.setBackgroundResource(android.R.color.white);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(0x00000000);
                }
                showFullscreenToolbar(true, tabType);
                break;
            case 4:
                // The tap-to-chat button appears only when the chat tab is selected and its sheet
                // peeks. The flag keeps the fade-in from replaying.
                if (selectedTab == TAB_CHAT && !tapToChatVisible) {
                    tapToChatVisible = true;
                    tapToChatButton.startAnimation(fadeIn);
                    tapToChatButton.setVisibility(View.VISIBLE);
                }
                break;
            case 5:
                // Selection resets only when the sheet being hidden is the selected one. Example:
                // `showChatTab` selects TAB_CHAT and then hides the featured sheet. The featured
                // callback arrives with TAB_FEATURED, so the chat selection survives.
                if (selectedTab == tabType) {
                    selectTab(TAB_NONE);
                }

                LayoutUtils.dismissKeyboard(CommunityActivity.this);
                break;
            default:
                // States other than 3, 4 and 5 mean the sheet is dragging or settling. Expanded
                // styling is undone at once, and only if it was applied, so the status bar colour
                // is not reset on every drag.
                if (tapToChatVisible) {
                    tapToChatVisible = false;
                    tapToChatButton.startAnimation(fadeOutTapToChat);
                }

                if (bottomSheetExpanded) {
                    bottomSheetExpanded = false;
                    bottomSheet.setBackgroundResource(R.drawable.bg_white_rounded_corners_top);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(ContextCompat.getColor(CommunityActivity.this, R.color.mine_shaft));
                    }
                    showFullscreenToolbar(false, tabType);
                }

                break;
        }
    }

    /**
     * Each sheet has its own close icon and divider, so only the views of the given tab change.
     * Unknown tab types change nothing.
     */
    private void showFullscreenToolbar(boolean value, int tabType) {
        switch (tabType) {
            case TAB_FEATURED:
                featuredCloseIcon.setVisibility(value ? View.VISIBLE : View.GONE);
                featuredToolbarDivider.setVisibility(value ? View.VISIBLE : View.GONE);
                break;
            case TAB_CHAT:
                chatCloseIcon.setVisibility(value ? View.VISIBLE : View.GONE);
                chatToolbarDivider.setVisibility(value ? View.VISIBLE : View.GONE);
                break;
            case TAB_EVENTS:
                eventsCloseIcon.setVisibility(value ? View.VISIBLE : View.GONE);
                eventsToolbarDivider.setVisibility(value ? View.VISIBLE : View.GONE);
                break;
        }
    }


    /*
     * PRIVATE
     */

    private void updateData() {
        // The whole header refresh runs inside one Realm transaction on this thread's instance,
        // using the stored community. If that community is not stored, nothing is changed.
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Community community = Community.findById(communityId, getRealm());

                if (community != null) {
                    // Non-members (`isJoined` false) get the read-only join layout. Every
                    // visibility switch and colour below depends on this flag.
                    anonymous = !community.isJoined();

                    if (anonymous) {
                        if (!trackingSent) {
                            trackingSent = true;
                            Mixpanel.getInstance(CommunityActivity.this).track("Community Join Page Viewed", "community_id", communityId, Mixpanel.NORMAL);
                        }
                    } else {
                        // Members ask, through EventBus, to connect to the community. This is
                        // posted on every refresh, not only once.
                        EventBus.getDefault().post(new ShouldConnectToCommunity(true, communityId));
                    }

                    if (anonymous) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(ContextCompat.getColor(CommunityActivity.this, R.color.colorPrimaryDark));
                        }

                        anonymousToolbar.setVisibility(View.VISIBLE);
                        tabs.setVisibility(View.GONE);
                        communityName.setVisibility(View.GONE);
                        exitButton.setVisibility(View.GONE);
                        anonymousJoinBanner.setVisibility(View.VISIBLE);
                        anonymousFooter.setVisibility(View.VISIBLE);
                        memberArea.setVisibility(View.GONE);
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(ContextCompat.getColor(CommunityActivity.this, R.color.mine_shaft));
                        }

                        anonymousToolbar.setVisibility(View.GONE);
                        tabs.setVisibility(View.VISIBLE);
                        communityName.setVisibility(View.VISIBLE);
                        exitButton.setVisibility(View.VISIBLE);
                        anonymousJoinBanner.setVisibility(View.GONE);
                        anonymousFooter.setVisibility(View.GONE);
                        memberArea.setVisibility(View.VISIBLE);
                    }

                    communityName.setText(community.getName());
                    communityImage.setImageURI(community.getCoverImageUrl());

                    TextUtils.setTextAndLinkify(community.getDescription(), communityDescription,15, CommunityActivity.this);

                    // Non-members always see the full description and the social icons. For
                    // members, the description is measured after layout, and the social icons
                    // appear only once the full text is visible.
                    if (anonymous) {
                        communityDescription.setMaxLines(Integer.MAX_VALUE);
                        readMoreButton.setVisibility(View.GONE);
                        showSocialIcons();
                    } else {
                        communityDescription.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                Layout layout = communityDescription.getLayout();
                                if (layout != null){
                                    int lines = layout.getLineCount();
                                    if (lines > 0){
                                        // Ellipsized characters on the last laid-out line mean the
                                        // text was cut off, so "read more" appears. Otherwise the
                                        // whole text fits and the social icons show at once.
                                        int ellipsisCount = layout.getEllipsisCount(lines-1);
                                        if (ellipsisCount > 0){
                                            readMoreButton.setVisibility(View.VISIBLE);
                                        } else {
                                            readMoreButton.setVisibility(View.GONE);
                                            showSocialIcons();
                                        }
                                    }
                                }

                                // The listener removes itself after its first run. Each
                                // `updateData` call adds a new one, so repeated refreshes do not
                                // pile up listeners.
                                ViewTreeObserver vto = communityDescription.getViewTreeObserver();

                                if (vto.isAlive()) {
                                    vto.removeGlobalOnLayoutListener(this);
                                }
                            }
                        });
                    }

                    // Non-members see the stat labels in the secondary colour, and members in the
                    // accent colour. This matches the stats being disabled for non-members below.
                    int textColor;
                    if (anonymous) {
                        textColor = ContextCompat.getColor(CommunityActivity.this, R.color.textColorSecondary);
                    } else {
                        textColor = ContextCompat.getColor(CommunityActivity.this, R.color.textColorAccent);
                    }

                    statMembersCount.setText(String.valueOf(community.getMemberCount()));
                    statMembersLabel.setTextColor(textColor);
                    // Singular only for exactly one member. Example: 1 shows "member", and 0 or 2
                    // show "members".
                    if (community.getMemberCount() == 1) {
                        statMembersLabel.setText(R.string.member);
                    } else {
                        statMembersLabel.setText(R.string.members);
                    }

                    statPostsLabel.setTextColor(textColor);
                    if (community.getTopicCount() == 1) {
                        statPostsLabel.setText(R.string.posts);
                    } else {
                        statPostsLabel.setText(R.string.posts);
                    }

                    statEventsCount.setText(String.valueOf(community.getEventCount()));
                    statEventsLabel.setTextColor(textColor);
                    if (community.getEventCount() == 1) {
                        statEventsLabel.setText(R.string.event);
                    } else {
                        statEventsLabel.setText(R.string.events);
                    }

                    // Non-members cannot open the sheets from the stats, so the stat views are
                    // disabled and not clickable.
                    statMembers.setEnabled(!anonymous);
                    statMembers.setClickable(!anonymous);
                    statPosts.setEnabled(!anonymous);
                    statPosts.setClickable(!anonymous);
                    statEvents.setEnabled(!anonymous);
                    statEvents.setClickable(!anonymous);

                    updateAdmin();

                    if (community.getUnreadMentionCount() > 0) {
                        tabChatMiniBadge.setVisibility(View.VISIBLE);
                    } else {
                        tabChatMiniBadge.setVisibility(View.GONE);
                    }

                    // Admins get the settings button instead of the joined row and create button.
                    // The events fragment is told about admin mode. The "add description"
                    // placeholder shows only when the community has no description.
                    if (community.isAdmin()) {
                        joinedRow.setVisibility(View.GONE);
                        joinedRowDivider.setVisibility(View.GONE);
                        adminSettingsButton.setVisibility(View.VISIBLE);
                        createCommunityButton.setVisibility(View.GONE);
                        if (eventsFragment != null) {
                            eventsFragment.setAdmin(true);
                        }
                        descriptionEmptyView.setVisibility(TextUtils.safeNullCheck(community.getDescription()) ? View.GONE : View.VISIBLE);
                        inviteMembersButton.setVisibility(TextUtils.safeNullCheck(community.getDescription()) ? View.VISIBLE : View.GONE);
                    } else {
                        joinedRow.setVisibility(View.VISIBLE);
                        joinedRowDivider.setVisibility(View.VISIBLE);
                        adminSettingsButton.setVisibility(View.GONE);
                        createCommunityButton.setVisibility(View.VISIBLE);
                        descriptionEmptyView.setVisibility(View.GONE);
                        inviteMembersButton.setVisibility(View.VISIBLE);
                    }

                    // The joined date comes from the signed-in user's member row. It is formatted
                    // as month without padding, a slash and a four-digit year; for example, the
                    // third month shows "3/" followed by the year. A trailing space is added after
                    // the formatted string.
                    CommunityMember member = community.findMemberByUserId(AuthUtils.get(CommunityActivity.this).getAuthUserId(), getRealm());
                    if (member != null && member.getJoinedAt() != null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("M/yyyy", Locale.US);
                        String dateString = String.format(getString(R.string.member_since), dateFormat.format(member.getJoinedAt())) + " ";
                        joinedDate.setText(dateString);
                        joinedDate.setVisibility(View.VISIBLE);
                    } else {
                        joinedDate.setVisibility(View.GONE);
                    }

                    if (TextUtils.safeNullCheck(community.getCoverImageUrl())) {
                        // The cover is blurred off the main thread for the drawer backdrop. Only a
                        // successful result is shown, so on failure the backdrop keeps its
                        // previous image.
                        new BlurImageAsyncTask(getApplicationContext(), community.getCoverImageUrl(), new ResultCallback<Bitmap, Exception>() {
                            @Override
                            public void done(Bitmap blurredImage, Exception error) {
                                if (blurredImage != null) {
                                    drawerBackdrop.setImageBitmap(blurredImage);
                                }
                            }
                        }).execute();
                    }

                    drawerAvatar.setVisibility(View.VISIBLE);
                    drawerAvatar.setType(Avatar.SIMPLE_STROKE);
                    drawerAvatar.setBackgroundColor(ContextCompat.getColor(CommunityActivity.this, R.color.dodger_blue));
                    drawerAvatar.setIcon(ContextCompat.getDrawable(CommunityActivity.this, R.drawable.ic_group_avatar_white_56dp));
                    drawerAvatar.setPhoto(community.getCoverImageUrl());

                    // The action sheet is rebuilt on each refresh and takes the current name and
                    // `adminUserId`. That is why `updateAdmin` runs above it. Its leave action
                    // asks for confirmation, shows a HUD and calls the leave API. The
                    // `CommunityHasBeenLeft` handler then deletes the local copy and closes the
                    // screen.
                    actionsBottomSheet = CommunityActionsBottomSheet.newInstance(
                        CommunityActivity.this,
                        communityId,
                        community.getName(),
                        adminUserId,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlertUtils.showHud(hud, HudView.LOADING, getString(R.string.leaving_community), true, null);
                                        Api.leaveCommunity(communityId, CommunityActivity.this);
                                    }
                                };

                                YesNoDialog dialog = YesNoDialog.newInstance(
                                    R.string.leave_community_dialog_title,
                                    R.string.leave_community_dialog_message,
                                    R.string.yes,
                                    R.string.cancel,
                                    confirmClickListener,
                                    null
                                );
                                dialog.show(getSupportFragmentManager(), "LeaveCommunityDialog");
                            }
                        }
                    );
                }
            }
        });
    }

    /**
     * Each non-empty link shows its icon and opens the link in the in-app web view. A spacer shows
     * only when an icon is already visible before it. Example: only the second and third links set
     * gives both icons visible, the first spacer gone and the second spacer visible. With no
     * links, the whole row is hidden.
     */
    private void showSocialIcons() {
        final Community community = Community.findById(communityId, getRealm());

        if (community != null) {
            boolean socialButtonDidShow = false;

            if (TextUtils.safeNullCheck(community.getInstagramLink())) {
                socialButtonDidShow = true;
                instagramIcon.setVisibility(View.VISIBLE);
                instagramIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebviewActivity.startUsing(CommunityActivity.this, community.getInstagramLink());
                    }
                });
            } else {
                instagramIcon.setVisibility(View.GONE);
            }

            if (TextUtils.safeNullCheck(community.getTwitterLink())) {
                twitterIcon.setVisibility(View.VISIBLE);
                twitterIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebviewActivity.startUsing(CommunityActivity.this, community.getTwitterLink());
                    }
                });

                if (socialButtonDidShow) {
                    socialSpace1.setVisibility(View.VISIBLE);
                } else {
                    socialSpace1.setVisibility(View.GONE);
                }

                socialButtonDidShow = true;
            } else {
                twitterIcon.setVisibility(View.GONE);
                socialSpace1.setVisibility(View.GONE);
            }

            if (TextUtils.safeNullCheck(community.getFacebookLink())) {
                facebookIcon.setVisibility(View.VISIBLE);
                facebookIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebviewActivity.startUsing(CommunityActivity.this, community.getFacebookLink());
                    }
                });

                if (socialButtonDidShow) {
                    socialSpace2.setVisibility(View.VISIBLE);
                } else {
                    socialSpace2.setVisibility(View.GONE);
                }

                socialButtonDidShow = true;
            } else {
                facebookIcon.setVisibility(View.GONE);
                socialSpace2.setVisibility(View.GONE);
            }

            socialIcons.setVisibility(socialButtonDidShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills the admin row. A missing community or admin shows a placeholder. Name and photo come
     * from the member row first and fall back to the linked user, which the FetchedUserProfile
     * handler fills in.
     */
    private void updateAdmin() {
        Community community = Community.findById(communityId, getRealm());

        if (community == null) {
            showUnknownAdmin();
            return;
        }

        CommunityMember admin = community.findAdmin(getRealm());

        if (admin == null) {
            showUnknownAdmin();
            return;
        }

        adminUserId = admin.getUserId();

        String fullname = admin.getName();
        String photo = admin.getAvatarUrl();

        if (!TextUtils.safeNullCheck(fullname) && admin.getUser() != null) {
            fullname = admin.getUser().getFullname();
        }

        if (!TextUtils.safeNullCheck(photo) && admin.getUser() != null) {
            photo = admin.getUser().getAvatarUrl();
        }

        adminAvatar.configureSimpleUser(fullname, photo);
        adminName.setText(fullname);

        // The title is replaced only when non-empty. Otherwise the row keeps its current text,
        // such as the default set by `showUnknownAdmin`.
        if (TextUtils.safeNullCheck(admin.getTitle())) {
            adminTitle.setText(admin.getTitle());
        }
    }

    private void showUnknownAdmin() {
        adminAvatar.configureEmpty();
        adminName.setText("???");
        adminTitle.setText(R.string.organizer);
    }

    /**
     * With no tab selected, all three titles are white. Otherwise only the selected title is white
     * and the other two use the dimmed colour.
     */
    private void selectTab(int tabType) {
        selectedTab = tabType;

        if (tabType == TAB_NONE) {
            tabFeaturedTitle.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            tabChatTitle.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            tabEventsTitle.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        } else {
            tabFeaturedTitle.setTextColor(ContextCompat.getColor(this, R.color.boulder));
            tabChatTitle.setTextColor(ContextCompat.getColor(this, R.color.boulder));
            tabEventsTitle.setTextColor(ContextCompat.getColor(this, R.color.boulder));

            switch (tabType) {
                case TAB_FEATURED:
                    tabFeaturedTitle.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                    break;
                case TAB_CHAT:
                    tabChatTitle.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                    break;
                case TAB_EVENTS:
                    tabEventsTitle.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                    break;
            }
        }
    }

    /**
     * Hides the other two sheets and makes the chat sheet peek. The chat fragment is created only
     * once and gets the topic chosen at that time. Later opens just tell it that it is visible,
     * and topic changes reach it through `showTopic`.
     */
    private void showChatTab() {
        selectTab(TAB_CHAT);

        bottomSheetFeaturedBehavior.setState(5);
        bottomSheetEventsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetChatBehavior.setState(4);

        if (chatFragment == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            chatFragment = ChatFragment.newInstanceForCommunity(communityId, selectedTopicId, bottomSheetChat);
            transaction.replace(R.id.chat_fragment_container, chatFragment, ChatFragment.TAG);
            transaction.commit();
        } else {
            chatFragment.visibilityHasChanged(true);
        }
    }

    /**
     * Opening events clears the badge right away. The stored unread flag is cleared on a worker
     * thread with its own Realm instance, closed when done, because the activity's Realm instance
     * must stay on its own thread.
     */
    private void showEventsTab() {
        selectTab(TAB_EVENTS);

        bottomSheetChatBehavior.setState(5);
        bottomSheetFeaturedBehavior.setState(5);
        bottomSheetEventsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        if (eventsFragment != null) {
            eventsFragment.visibilityHasChanged(true);
        }

        tabEventsMiniBadge.setVisibility(View.GONE);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Realm backgroundRealm = Realm.getDefaultInstance();
                backgroundRealm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Community community = Community.findById(communityId, realm);

                        if (community != null) {
                            community.setUnreadEvents(false);
                        }
                    }
                });
                backgroundRealm.close();
            }
        });
    }

    /**
     * Unlike chat, a new posts fragment replaces the old one on every open, using the currently
     * selected topic id.
     */
    private void showFeaturedTab() {
        selectTab(TAB_FEATURED);

        bottomSheetFeaturedBehavior.setState(4);
        bottomSheetEventsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetChatBehavior.setState(5);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        postsFragment = PostsListFragment.newInstance(communityId, selectedTopicId, bottomSheetFeatured);
        transaction.replace(R.id.featured_fragment_container, postsFragment, PostsListFragment.TAG);
        transaction.commit();
    }


    /*
     * PUBLIC
     */

    @Override
    public void setToolbarSubtitle(String value) {}

    @Override
    public void setToolbarTitle(String value) {}


    /*
     * LISTENERS
     */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_description_button:
                CommunityEditDescriptionActivity.startForResultUsing(this, communityId, false);
                break;
            case R.id.admin:
                // Opens the admin's profile only once `updateAdmin` has found an admin id.
                if (TextUtils.safeNullCheck(adminUserId)) {
                    ProfileActivity.startUsing(this, adminUserId);
                }
                break;
            case R.id.anonymous_back_button:
                quitActivity();
                break;
            case R.id.anonymous_join_button:
                // Signed-in users join right away; others go to sign-up first. An OK result for
                // request REQUEST_SIGNUP later triggers the same join in onActivityResult.
                if (AuthUtils.get(CommunityActivity.this).isAuthenticated()) {
                    AlertUtils.showHud(hud, HudView.LOADING, getString(R.string.joining_community), true, null);
                    Api.joinCommunity(communityId, CommunityActivity.this);
                } else {
                    SignupActivity.startForResultUsing(this);
                }

                // The tap is tracked whether the user joins directly or is sent to sign-up first.
                Mixpanel.getInstance(CommunityActivity.this).track("Community Join Button Tapped", "community_id", communityId, Mixpanel.NORMAL);
                break;
            case R.id.anonymous_share_button:
            // The non-member share button and the member invite button both share the community.
            case R.id.invite_members_button:
                SocialUtils.shareCommunity(this, communityId);
                break;
            case R.id.chat_close_icon:
                bottomSheetChatBehavior.setState(5);
                break;
            case R.id.chat_toolbar_title_icon_menu:
                LayoutUtils.dismissKeyboard(this);

                showTopicList(false);

                // A collapsed chat sheet is expanded first, and the drawer opens 200 ms later so
                // it does not open over a sheet still settling. An already expanded sheet opens
                // the drawer at once.
                if (bottomSheetChatBehavior != null && bottomSheetChatBehavior.getState() != 3) {
                    bottomSheetChatBehavior.setState(3);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.openDrawer(Gravity.END);
                        }
                    }, 200);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }

                break;
            case R.id.create_community_button:
                CreateCommunityActivity.startForResultUsing(this);
                break;
            case R.id.events_close_icon:
                bottomSheetEventsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                break;
            case R.id.exit:
                Mixpanel.getInstance(CommunityActivity.this).track("Community Exited", "community_id", communityId, Mixpanel.HIGH);
                quitActivity();
                break;
            case R.id.featured_close_icon:
                bottomSheetFeaturedBehavior.setState(5);
                break;
            case R.id.menu_mentions: {
                drawerLayout.closeDrawer(Gravity.END);

                // The drawer closes first, and the next screen starts 300 ms later, after the
                // drawer has had time to close. The same pattern is used for photos and settings.
                // All three pass the current topic id.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ChatSpecificTypeActivity.startUsing(CommunityActivity.this, selectedTopicId, ChatSpecificTypeActivity.TYPE_MENTIONING_ME, communityId);
                    }
                }, 300);
                break;
            }
            case R.id.menu_photos: {
                drawerLayout.closeDrawer(Gravity.END);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ChatSpecificTypeActivity.startUsing(CommunityActivity.this, selectedTopicId, ChatSpecificTypeActivity.TYPE_IMAGE, communityId);
                    }
                }, 300);
                break;
            }
            case R.id.menu_settings: {
                drawerLayout.closeDrawer(Gravity.END);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ChatSettingsActivity.startUsing(CommunityActivity.this, selectedTopicId);
                    }
                }, 300);
                break;
            }
            case R.id.more_button:
                if (actionsBottomSheet != null) {
                    // Present only after `updateData` has seen a stored community. Before that,
                    // the button does nothing.
                    actionsBottomSheet.show(getSupportFragmentManager(), "community_actions");
                }
                break;
            case R.id.read_more_button:
                // Expands the description in place and shows the social icons that the layout
                // check held back.
                readMoreButton.setVisibility(View.GONE);
                communityDescription.setMaxLines(Integer.MAX_VALUE);
                showSocialIcons();
                break;
            case R.id.stat_events:
            case R.id.tab_events:
                // Events tab and stat toggle the events sheet: hidden opens it, and any other
                // state hides it. Before the first layout the behavior is null and the tap is
                // ignored.
                if (bottomSheetEventsBehavior != null) {
                    if (bottomSheetEventsBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                        showEventsTab();
                    } else {
                        bottomSheetEventsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }
                break;
            case R.id.stat_posts:
                // The posts stat opens the chat sheet with the topic list already dropped down. If
                // the sheet is already open, the tap closes it.
                if (bottomSheetChatBehavior != null) {
                    if (bottomSheetChatBehavior.getState() == 5) {
                        showChatTab();
                        showTopicList(true);
                    } else {
                        bottomSheetChatBehavior.setState(5);
                    }
                }
                break;
            case R.id.tab_chat:
                if (bottomSheetChatBehavior != null) {
                    if (bottomSheetChatBehavior.getState() == 5) {
                        showChatTab();
                    } else {
                        bottomSheetChatBehavior.setState(5);
                    }
                }
                break;
            case R.id.tab_featured:
                if (bottomSheetFeaturedBehavior != null) {
                    if (bottomSheetFeaturedBehavior.getState() == 5) {
                        showFeaturedTab();
                    } else {
                        bottomSheetFeaturedBehavior.setState(5);
                    }
                }
                break;
            case R.id.tap_to_chat:
                // Tap-to-chat fully expands the peeking chat sheet.
                bottomSheetChatBehavior.setState(3);
                break;
        }
    }


    /*
     * LOCATION
     */

    private synchronized void buildGoogleApiClient() {
        // The client is limited to the location services API. Connection results come back to
        // `onConnected` and `onConnectionFailed` in this activity.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void notifyPendingLocation() {
        // Asks for location permission when it was never asked for or was denied before. When the
        // permission is disabled, it explains this in a snackbar. When granted, it reads the last
        // location if the client is connected and always posts an update, even when the location
        // is still null.
        PermissionUtils.checkPermission(CommunityActivity.this, PermissionUtils.Permission.LOCATION, new PermissionUtils.PermissionCallback() {
            @Override
            public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                PermissionUtils.requestPermission(CommunityActivity.this, permission);
            }

            @Override
            public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                PermissionUtils.requestPermission(CommunityActivity.this, permission);
            }

            @Override
            public void onPermissionDisabled() {
                PermissionUtils.showPermissionSnackbar(CommunityActivity.this, rootLayout, R.string.share_location_no_permission);
            }

            @Override
            public void onPermissionGranted() {
                if (mGoogleApiClient.isConnected()) {
                    try {
                        // A `SecurityException` leaves `lastKnownLocation` unchanged, so an
                        // earlier value may be posted.
                        lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    } catch (SecurityException ignored) {}
                }

                EventBus.getDefault().post(new LocationHasBeenUpdated(lastKnownLocation, true, true));
            }
        });
    }

    @Override
    public void onConnected(Bundle bundle) {
        // On connect, a location is posted only if permission is already granted. It never prompts
        // the user here.
        if (PermissionUtils.isPermissionGranted(CommunityActivity.this, PermissionUtils.Permission.LOCATION)) {
            try {
                lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } catch (SecurityException ignored) {}

            EventBus.getDefault().post(new LocationHasBeenUpdated(lastKnownLocation, true, false));
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is reconnected right away, without backoff.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures that have a resolution launch Play services' own fix-up screen. The rest are
        // reported to crash reporting and logged with code, flag and message.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            String message = "Location services connection failed with code " + connectionResult.getErrorCode() + " - Has resolution: " + connectionResult.hasResolution() + " - Error message: " + connectionResult.getErrorMessage();
            CrashReport.logException(new Exception(message));
            Log.i("Quarafen - Messages", message);
        }
    }


    /*
     * OVERRIDES
     */

    @Override
    public void onBackPressed() {
        // While any tab is selected, back hides all three sheets instead of leaving. Hiding resets
        // `selectedTab` to TAB_NONE through the callbacks, so the next back press leaves the
        // screen. Before the first layout the behaviors are null, and back behaves normally.
        if (selectedTab == TAB_NONE
                || bottomSheetFeaturedBehavior == null
                || bottomSheetChatBehavior == null
                || bottomSheetEventsBehavior == null) {
            super.onBackPressed();
        } else {
            bottomSheetFeaturedBehavior.setState(5);
            bottomSheetChatBehavior.setState(5);
            bottomSheetEventsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only requests REQUEST_SIGNUP and REQUEST_CREATE_INVITE require RESULT_OK here.
        if (requestCode == RequestCodes.REQUEST_SIGNUP && resultCode == RESULT_OK) {
            // After sign-up, other parts of the app are told about the login by broadcast and by
            // EventBus, and then the pending join is sent.
            sendBroadcast(new BroadcastMessage().setType(BroadcastMessage.Type.LOGGED_IN).getIntent());
            EventBus.getDefault().post(new UserLoggedIn());
            AlertUtils.showHud(hud, HudView.LOADING, getString(R.string.joining_community), true, null);
            Api.joinCommunity(communityId, CommunityActivity.this);
        } else if (requestCode == RequestCodes.REQUEST_CREATE_INVITE && resultCode == RESULT_OK) {
            // Only the event count is requested again after an invite result.
            Api.getCommunityEventCount(communityId, this);
        } else if (requestCode == RequestCodes.REQUEST_COMMUNITY_UPDATE) {
            // Request REQUEST_COMMUNITY_UPDATE refreshes the whole header whatever the result code.
            updateData();
        } else if (requestCode == RequestCodes.REQUEST_ADD_MEMBERS) {
            // Shows the stored member count again after the add-members screen returns.
            Community community = Community.findById(communityId, getRealm());

            if (community != null) {
                statMembersCount.setText(String.valueOf(community.getMemberCount()));
            }
        }

        // Every result, including the ones handled above, is also forwarded to the chat fragment
        // when it exists.
        if (chatFragment != null) {
            chatFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtils.PERMISSION_REQUEST_STORAGE:
            case PermissionUtils.PERMISSION_REQUEST_IMAGES:
                // Requests PERMISSION_REQUEST_STORAGE and PERMISSION_REQUEST_IMAGES are passed on to the chat fragment, and only if it exists.
                if (chatFragment != null) {
                    chatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            case PermissionUtils.PERMISSION_REQUEST_LOCATION:
                // A first result of 0 (`PERMISSION_GRANTED`) reruns the location flow, which now
                // takes the granted branch. A denied or empty result posts the old location with
                // the flag marking the permission as refused.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    notifyPendingLocation();
                } else {
                    EventBus.getDefault().post(new LocationHasBeenUpdated(lastKnownLocation, false, true));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /*
     * ACTIVITY TRANSITIONS
     */

    public static void startUsing(Activity activity, String communityId) {
        // The cast picks the `View` overload, since a bare null would be ambiguous between the
        // `View` and `String` versions.
        startUsing(activity, communityId, (View) null);
    }

    public static void startUsing(Activity activity, String communityId, View transitionView) {
        ActivityOptionsCompat options;

        if (transitionView != null) {
            // With a view, the open uses a shared-element transition under the name "cover".
            // Without one, it uses the plain scene transition.
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView, "cover");
        } else {
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        }

        Intent intent = new Intent(activity, CommunityActivity.class);
        intent.putExtra("extra_community_id", communityId);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    /**
     * Adds the topic extra, which makes onCreate set `shouldOpenTopic` and open the chat sheet
     * once the first layout completes.
     */
    public static void startUsing(Activity activity, String communityId, String topicId) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, CommunityActivity.class);
        intent.putExtra("extra_community_id", communityId);
        intent.putExtra("extra_topic_id", topicId);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
