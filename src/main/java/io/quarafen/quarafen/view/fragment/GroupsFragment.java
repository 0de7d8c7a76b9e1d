/*
 * Shows the user's named chat groups and suggested groups in a list backed by live Realm query
 * results, and shows an empty-state panel when both are empty. onStart registers on the EventBus,
 * runs the queries and hands them to the adapter, and onStop undoes this and clears the refresh
 * state. updateGroups starts the server fetches. It is triggered by pull-to-refresh, by onResume,
 * by the fragment becoming visible, or by a ShouldUpdateChatGroups event. The refreshing flag,
 * cleared on FetchedChatGroups, keeps the timed checks and pull-to-refresh from starting
 * overlapping fetches. Scrolling posts MainScrollStateChanged at most once per scroll direction,
 * after 50 pixels of travel.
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
import io.quarafen.quarafen.events.FetchedChatGroups;
import io.quarafen.quarafen.events.FetchedSuggestedGroups;
import io.quarafen.quarafen.events.MainScrollStateChanged;
import io.quarafen.quarafen.events.ShouldUpdateChatGroups;
import io.quarafen.quarafen.interfaces.VisibilityListener;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.Constants;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.view.activity.CreateGroupActivity;
import io.quarafen.quarafen.view.activity.SignupActivity;
import io.quarafen.quarafen.view.adapter.ChatGroupAdapter;
import io.quarafen.quarafen.view.customview.MySwipeRefreshLayout;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements VisibilityListener so the host can report when this page becomes visible, which
 * triggers a refetch if the stored data is stale.
 */
public class GroupsFragment extends BaseFragment implements VisibilityListener {

    public static final String TAG = "GroupsFragment";

    // Keys
    public static final String LIST_STATE_KEY = "list_state_key";

    // Views
    private RecyclerView recyclerview;
    private MySwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;

    // RecyclerView
    private ChatGroupAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Saved LinearLayoutManager state, read from the Bundle in onCreate and onViewStateRestored
     * and applied in onResume.
     */
    private Parcelable listState;
    /**
     * Set by updateGroups when a fetch starts, and cleared only by FetchedChatGroups, onStop or an
     * unauthenticated update; the suggested-groups result does not clear it.
     */
    private boolean refreshing = false;

    // Realm
    private RealmResults<ChatGroup> realmGroups;
    /**
     * Re-queried on every onStart; only realmGroups gets a change listener.
     */
    private RealmResults<ChatGroup> realmSuggestedGroups;

    // Scroll Offset
    private int scrollOffset = 0;
    /**
     * scrollOffset sums dy since the last change of direction; this flag limits each run in one
     * direction to a single posted event.
     */
    private boolean scrollDidNotify = false;

    public GroupsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment GroupsFragment.
     */
    public static GroupsFragment newInstance() {
        return new GroupsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on a fresh creation, so nothing is restored then.
        if (savedInstanceState != null) {
            // Restore last state for recyclerview
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_groups, container, false);

        emptyView = v.findViewById(R.id.empty_view);
        TextView createGroupButton = v.findViewById(R.id.create_group_button);
        recyclerview = v.findViewById(R.id.group_recyclerview);
        swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        ImageView emptyViewIcon = v.findViewById(R.id.empty_view_icon);

        // Setup listeners
        createGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AuthUtils.get(activity).isAuthenticated()) {
                    CreateGroupActivity.startForResultUsing(activity);
                } else {
                    SignupActivity.startForResultUsing(activity);
                }
                // Tracked whichever screen was opened.
                Mixpanel.getInstance(activity).track("Create New Group Button Tapped", "Location", "Zero State Button");
            }
        });

        // Adjust layout of empty view for small screens
        int heightInDp = AuthUtils.get(activity).getScreenHeightInDp();
        // For example, 540dp gives a 150dp icon and 500dp gives 100dp; 570dp or more keeps the
        // size set in the layout.
        if (heightInDp < 570) {
            // Reduce icon size
            int sizeInDp;
            if (heightInDp > 520) {
                sizeInDp = 150;
            } else {
                sizeInDp = 100;
            }
            // LayoutParams take pixels, so the dp size is converted first.
            int imageSizeInPx = LayoutUtils.dpToPx(activity, sizeInDp);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageSizeInPx, imageSizeInPx);
            params.gravity = Gravity.CENTER;
            emptyViewIcon.setLayoutParams(params);
        }

        // Setup RecyclerView
        setupRecyclerView();

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Store reference to current list state
        if (layoutManager != null) {
            // layoutManager is null until onCreateView runs setupRecyclerView, so nothing is saved
            // before the view exists.
            listState = layoutManager.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, listState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads the same key as onCreate, so a restored view overwrites any earlier value.
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // The adapter is created with null data in setupRecyclerView and receives these results
        // below.
        realmGroups = ChatGroup.findAllByType("NamedGroup", getRealm());
        realmSuggestedGroups = ChatGroup.findAllSuggested(getRealm());
        if (adapter != null) {
            adapter.updateData(realmGroups);
            adapter.setSuggestedGroups(realmSuggestedGroups);
        }

        // Show/hide empty view
        realmGroups.addChangeListener(new RealmChangeListener<RealmResults<ChatGroup>>() {
            @Override
            public void onChange(RealmResults<ChatGroup> element) {
                showOrHideEmptyView();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.celadon, R.color.ice_cold);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a running fetch starts nothing new; the spinner stays on until
                // FetchedChatGroups arrives.
                if (refreshing == false) {
                    updateGroups();
                }
            }
        });

    }

    @Override
    public void onStop() {
        if (realmGroups != null) {
            // Removes every listener on these results, including the one added in onStart, so
            // restarts don't stack listeners.
            realmGroups.removeChangeListeners();
        }

        EventBus.getDefault().unregister(this);
        // A result arriving while unregistered is missed, so the next timed check may fetch again.
        refreshing = false;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        showOrHideEmptyView();

        // Runs after the empty-view check; listState may come from the saved Bundle or from the
        // last onSaveInstanceState.
        if (layoutManager != null && listState != null) {
            // Restore recyclerview scroll state
            layoutManager.onRestoreInstanceState(listState);
        }

        // Refetches only when the last groups update is more than INTERVAL_FOR_GROUPS_UPDATE (2 minutes) old and no
        // fetch is in flight.
        if (System.currentTimeMillis() - Global.getLastGroupsUpdateTimestamp(getRealm()) > Constants.INTERVAL_FOR_GROUPS_UPDATE && !refreshing) {
            updateGroups();
        }
    }

    @Override
    public void visibilityHasChanged(boolean visible) {
        // Same staleness gate as onResume. For example, data updated three minutes ago with no
        // fetch running triggers updateGroups when the page is shown.
        if (visible && System.currentTimeMillis() - Global.getLastGroupsUpdateTimestamp(getRealm()) > Constants.INTERVAL_FOR_GROUPS_UPDATE && !refreshing) {
            updateGroups();
        }
    }

    /* Event Bus Handlers */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedChatGroups event) {
        // Only the named-groups result ends the refresh, even though updateGroups also requests
        // suggested groups.
        refreshing = false;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedSuggestedGroups event) {
        if (adapter != null) {
            // Suggested groups have no change listener here, so the whole list is rebound when
            // they arrive.
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShouldUpdateChatGroups event) {
        // Unlike the timed checks, this does not test refreshing before fetching.
        updateGroups();
    }

    /* Private Functions */

    private void setupRecyclerView() {
        // Setup recyclerview
        adapter = new ChatGroupAdapter(activity, null);
        layoutManager = new LinearLayoutManager(activity);
        recyclerview.setLayoutManager(layoutManager);
        recyclerview.setAdapter(adapter);
        // Tells the RecyclerView that its own size does not depend on adapter contents, so data
        // changes skip a relayout of the list itself.
        recyclerview.setHasFixedSize(true);

        // Setup recyclerview scroll listener
        recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Detect if scroll movement switched between up and down
                if ((scrollOffset > 0 && dy < 0) || (scrollOffset < 0 && dy > 0)) {
                    scrollOffset = 0;
                    scrollDidNotify = false;
                }

                scrollOffset += dy;

                if (!scrollDidNotify) {
                    // Positive dy is downward content scroll, posted as true; upward past -50
                    // posts false.
                    if (scrollOffset > 50) {
                        scrollDidNotify = true;
                        EventBus.getDefault().post(new MainScrollStateChanged(true));
                    } else if (scrollOffset < -50) {
                        scrollDidNotify = true;
                        EventBus.getDefault().post(new MainScrollStateChanged(false));
                    }
                }
            }
        });
    }

    /**
     * Both requests are sent, but refreshing tracks only the chat-groups result.
     */
    private void updateGroups() {
        // Fetch named and suggested chat groups from server
        if (AuthUtils.get(activity).isAuthenticated()) {
            refreshing = true;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }

            Api.getChatGroups(activity);
            Api.getSuggestedGroups(activity);
        } else {
            // Without auth nothing is fetched, so the spinner from a pull-to-refresh is turned off
            // here.
            refreshing = false;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void showOrHideEmptyView() {
        try {
            // The empty view shows only when both result sets are null or empty; any named or
            // suggested group hides it.
            if (realmGroups == null || realmGroups.size() == 0) {
                if (realmSuggestedGroups == null || realmSuggestedGroups.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }
            }
            emptyView.setVisibility(View.GONE);
        } catch (IllegalStateException exception) {
            Log.e("Quarafen - Home", "Realm error: Realm results no longer available. " + exception.getMessage());
        } catch (NullPointerException exception) {
            Log.e("Quarafen - Home", "Layout views not available. " + exception.getMessage());
        }
    }
}
