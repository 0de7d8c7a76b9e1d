/*
 * Shows the chat groups stored in the local Realm and keeps them current by asking the server to
 * refresh them. When TextUtils.safeNullCheck accepts communityId, the list holds that community's
 * direct chats and refreshes go through DirectMsgRequest or ChatGroupRequest.updateCommunity;
 * otherwise it holds all active groups and refreshes through ChatGroupRequest.getAll. onStart
 * queries Realm and hands the results to the adapter, a Realm change listener toggles the empty
 * view, and onResume, visibility changes and EventBus events start the network updates. The
 * EventBus registration lasts from onCreate to onDestroy, while the Realm listener lasts from
 * onStart to onStop. Scrolling posts MainScrollStateChanged once for each direction.
 */
package io.quarafen.quarafen.view.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.CommunityDmChatCreated;
import io.quarafen.quarafen.events.FetchedChatGroups;
import io.quarafen.quarafen.events.MainScrollStateChanged;
import io.quarafen.quarafen.events.ShouldUpdateChatGroups;
import io.quarafen.quarafen.interfaces.VisibilityListener;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.requests.ChatGroupRequest;
import io.quarafen.quarafen.io.api.requests.DirectMsgRequest;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.model.RealmString;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.Constants;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.SignupActivity;
import io.quarafen.quarafen.view.adapter.ChatConversationAdapter;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class MessagesFragment extends BaseFragment implements VisibilityListener {
    public static final String TAG = "MessagesFragment";

    public static final String LIST_STATE_KEY = "list_state_key";

    private static final String COMMUNITY_ID_KEY = "community_id_key";

    /**
     * scrollOffset holds the dy summed since the last change of scroll direction. scrollDidNotify
     * makes sure only one MainScrollStateChanged is posted per run in one direction.
     */
    private int scrollOffset = 0;
    private boolean scrollDidNotify = false;

    private RealmResults<ChatGroup> realmGroups;

    private RecyclerView recyclerview;
    private View emptyView;

    private ChatConversationAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView.LayoutManager layoutManager;

    /**
     * The layout manager's saved scroll state. It is read back in onCreate and
     * onViewStateRestored, written in onSaveInstanceState, and applied in onResume.
     */
    private Parcelable listState;

    private String communityId;

    public MessagesFragment() {
        // Required empty public constructor
    }

    /**
     * Without a community id, communityId stays null, so the list shows all active groups and
     * refreshes use ChatGroupRequest.getAll.
     */
    public static MessagesFragment newInstance() {
        return new MessagesFragment();
    }

    public static MessagesFragment newInstance(String communityId) {
        MessagesFragment fragment = new MessagesFragment();
        // The field is set directly for the fresh instance. onCreate reads the arguments again, so
        // a recreated instance ends up with the same id.
        fragment.communityId = communityId;
        Bundle args = new Bundle();
        args.putString(COMMUNITY_ID_KEY, communityId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            communityId = getArguments().getString(COMMUNITY_ID_KEY);
        }

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }

        // Events are delivered from here until onDestroy, which includes times when the view does
        // not exist. refreshLoading tolerates a null swipeRefreshLayout.
        EventBus.getDefault().register(this);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        emptyView = view.findViewById(R.id.empty_view);
        TextView sendMessageButton = view.findViewById(R.id.send_message_button);
        recyclerview = view.findViewById(R.id.group_recyclerview);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        ImageView emptyViewIcon = view.findViewById(R.id.empty_view_icon);

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (AuthUtils.get(activity).isAuthenticated()) {
                    ChatActivity.startUsingCommunity(activity, communityId);
                } else {
                    // start a signup activity, and let the signup activity return the result
                    SignupActivity.startForResultUsing(activity);
                }

                // Logged on both the signed-in path and the signup path.
                Mixpanel.getInstance(activity).track("Send DM Button Tapped",
                        "Location", "Zero State Button");
            }
        });

        // The icon shrinks only on short screens. For example, a screen 540 dp high gets a 150 dp
        // icon and a 500 dp screen gets a 100 dp icon. At 570 dp or more, the size from the layout
        // is kept.
        int screenHeight = AuthUtils.get(activity).getScreenHeightInDp();
        if (screenHeight < 570) {
            int iconSize;
            if (screenHeight > 520) {
                iconSize = LayoutUtils.dpToPx(activity, 150);
            } else {
                iconSize = LayoutUtils.dpToPx(activity, 100);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            emptyViewIcon.setLayoutParams(lp);
        }

        // The adapter is created here with null data. The Realm results are supplied later in
        // onStart through updateData.
        setupRecyclerView();

        return view;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Before onCreateView, layoutManager is null and no list state is written to outState.
        if (layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, listState);
        }
    }

    @Override public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // This overwrites listState with the saved copy. It is applied in onResume, after onStart
        // has given the adapter its data.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override public void onStart() {
        super.onStart();

        // find all chats the current user is a part of
        if (TextUtils.safeNullCheck(communityId)) {
            // The query runs again on each start, because onStop removed the listener from the
            // previous results.
            realmGroups = ChatGroup.findAllDirectInCommunity(communityId, getRealm());
        } else {
            realmGroups = ChatGroup.findAllActive(getRealm());
        }

        // adapter is built in onCreateView, which runs before onStart, so it is normally present
        // here.
        if (adapter != null) {
            adapter.updateData(realmGroups);
        }

        // Every Realm write that changes these results calls showOrHideEmptyView. Groups that
        // arrive from network requests therefore show or hide the empty view without an explicit
        // call.
        realmGroups.addChangeListener(new RealmChangeListener<RealmResults<ChatGroup>>() {
            @Override public void onChange(RealmResults<ChatGroup> element) {
                showOrHideEmptyView();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.celadon, R.color.ice_cold);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // refetch messages
                refreshRemoteGroups();
            }
        });
    }

    @Override public void onResume() {
        super.onResume();

        // The change listener fires only on later changes, so the current state is applied once
        // here.
        showOrHideEmptyView();

        // restore list state after resuming
        if (listState != null && layoutManager != null) {
            // Applied after onStart has set the adapter data, so the restored position refers to
            // rows that already exist.
            layoutManager.onRestoreInstanceState(listState);
        }

        // Runs on every resume, with no check of the last-update timestamp that
        // visibilityHasChanged uses.
        updateGroups();
    }

    @Override public void visibilityHasChanged(boolean isShown) {
        // A hide event (isShown false) does nothing.
        if (isShown) {
            // Refetches only when the last update is older than 2 minutes (INTERVAL_FOR_GROUPS_UPDATE = 120000
            // ms).
            if (System.currentTimeMillis() - Global.getLastGroupsUpdateTimestamp(getRealm()) > Constants.INTERVAL_FOR_GROUPS_UPDATE) {
                updateGroups();
            }
        }
    }

    @Override public void onStop() {
        if (realmGroups != null) {
            // This removes every change listener on these results. onStart attaches a new one to a
            // fresh query.
            realmGroups.removeChangeListeners();
        }
        super.onStop();
    }

    @Override public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /*
     * Event Bus Events
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedChatGroups eventBusMessage) {
        // stop refresh control if it's spinning
        refreshLoading(false);
    }

    /**
     * In community mode this refetches without showing the spinner (false also hides a spinner
     * that is running). Otherwise it shows the spinner and fetches all groups.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShouldUpdateChatGroups eventBusMessage) {
        if (TextUtils.safeNullCheck(communityId)) {
            updateDirectMsgChatGroup(null, false);
        } else {
            refreshRemoteGroups();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityDmChatCreated busMessage) {
        // Acts only on a successful creation in community mode. The new group's id is added to the
        // ids sent to DirectMsgRequest.
        if (busMessage != null && busMessage.exception == null && TextUtils.safeNullCheck(communityId)) {
            updateDirectMsgChatGroup(busMessage.groupId, false);
        }
    }

    /*
     * Private Functions
     */

    private void setupRecyclerView() {
        // The adapter starts with null data; see onStart.
        adapter = new ChatConversationAdapter(activity, communityId, null);
        layoutManager = new LinearLayoutManager(activity);
        recyclerview.setLayoutManager(layoutManager);
        recyclerview.setAdapter(adapter);
        recyclerview.setHasFixedSize(true);

        recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A change of direction resets the accumulator. For example, dy of 20, 20 and 20
                // gives offsets 20, 40 and 60, and at 60 MainScrollStateChanged(true) is posted
                // once. Further downward scrolling posts nothing until an upward dy resets the
                // offset to 0, and a later cumulative offset below -50 posts false.
                if ((scrollOffset > 0 && dy < 0) || (scrollOffset < 0 && dy > 0)) {
                    // reset state
                    scrollOffset = 0;
                    scrollDidNotify = false;
                }

                // accumulate the scroll offset in the current direction
                scrollOffset += dy;

                if (!scrollDidNotify) {
                    if (scrollOffset > 50) {
                        // Down
                        scrollDidNotify = true;

                        // notify fragment scroll state
                        EventBus.getDefault().post(new MainScrollStateChanged(true));
                    } else if (scrollOffset < -50) {
                        // Up
                        scrollDidNotify = true;

                        // notify fragment scroll state
                        EventBus.getDefault().post(new MainScrollStateChanged(false));
                    }
                }
            }
        });
    }

    /**
     * Trigger server to refresh chats if the user is currently logged in and
     * the refresh control is not already spinning
     */
    private void updateGroups() {
        // Skipped while the spinner is already showing, so a pull-to-refresh that is in progress
        // is not started twice.
        if (AuthUtils.get(activity).isAuthenticated() && !isRefreshing()) {
            if (TextUtils.safeNullCheck(communityId)) {
                updateDirectMsgChatGroup(null, true);
            } else {
                refreshRemoteGroups();
            }
        }
    }

    /**
     * Show or hide the refresh control
     */
    private void refreshLoading(boolean isLoading) {
        // swipeRefreshLayout is null until onCreateView, for example when an EventBus event
        // arrives before the view exists.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(isLoading);
        }
    }

    /**
     * Return true if the refresh control is visible, false if it's not
     */
    private boolean isRefreshing() {
        return swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing();
    }

    /**
     * Does nothing if the community is not in Realm or has no messaging group list. Otherwise it
     * collects the community's group ids plus the optional extra id. A non-empty list fetches
     * those chats; an empty one asks for the community to be updated. loadingIndicator is passed
     * straight to setRefreshing, so false actively stops a spinner that is running.
     */
    private void updateDirectMsgChatGroup(String id, boolean loadingIndicator) {
        Community community = Community.findById(communityId, getRealm());
        if (community != null && community.getMessagingGroups() != null) {
            JSONArray chatGroupIds = new JSONArray();

            for (RealmString str : community.getMessagingGroups()) {
                chatGroupIds.put(str.getValue());
            }

            if (TextUtils.safeNullCheck(id)) {
                chatGroupIds.put(id);
            }

            if (chatGroupIds.length() != 0) {
                refreshLoading(loadingIndicator);
                DirectMsgRequest.getChats(chatGroupIds, activity);
            } else {
                // trigger messaging group fetch
                refreshLoading(loadingIndicator);
                ChatGroupRequest.updateCommunity(communityId, activity);
            }
        }
    }

    /**
     * Used by pull-to-refresh, ShouldUpdateChatGroups in non-community mode, and updateGroups.
     */
    private void refreshRemoteGroups() {
        if (TextUtils.safeNullCheck(communityId)) {
            // This passes true, so a spinner started by pull-to-refresh keeps showing until the
            // fetch completes. When the id list is empty, updateCommunity is requested twice.
            updateDirectMsgChatGroup(null, true);

            // trigger messaging group fetch
            ChatGroupRequest.updateCommunity(communityId, activity);
        } else {
            // show refresh control
            refreshLoading(true);

            // the refresh control is stopped on the FetchedChatGroups event
            ChatGroupRequest.getAll(activity);
        }
    }

    /**
     * Show or Hide empty view if the ChatGroup result is empty or not
     */
    private void showOrHideEmptyView() {
        // IllegalStateException comes from Realm results that are no longer usable.
        // NullPointerException covers an emptyView that has not been inflated. Both are only
        // logged, and the visibility stays as it was.
        try {
            if (realmGroups == null || realmGroups.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } catch (IllegalStateException e) {
            Log.e("Quarafen - Home", "Realm error: Realm results no longer available. " +
                    e.getMessage());
        } catch (NullPointerException e) {
            Log.e("Quarafen - Home", "Layout views not available. " + e.getMessage());
        }
    }
}
