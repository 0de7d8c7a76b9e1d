/*
 * Lists the communities the user has joined, read live from Realm, in a RecyclerView with an empty
 * state, pull-to-refresh, and two buttons that open CreateCommunityActivity. The fragment talks to
 * the rest of the app over EventBus. On start it posts ShouldConnectToCommunity(false, null). A
 * pull posts ShouldUpdateCommunities and waits for FetchedCommunities to stop the spinner.
 * Scrolling posts MainScrollStateChanged. The Realm query and its listener are built in onStart
 * and removed in onStop, matching the Realm that BaseFragment opens and closes. The list position
 * is saved with the instance state and reapplied in onResume.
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
import io.quarafen.quarafen.events.FetchedCommunities;
import io.quarafen.quarafen.events.MainScrollStateChanged;
import io.quarafen.quarafen.events.ShouldConnectToCommunity;
import io.quarafen.quarafen.events.ShouldUpdateCommunities;
import io.quarafen.quarafen.interfaces.VisibilityListener;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.view.activity.CreateCommunityActivity;
import io.quarafen.quarafen.view.adapter.CommunityAdapter;
import io.quarafen.quarafen.view.customview.MySwipeRefreshLayout;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommunitiesFragment extends BaseFragment implements VisibilityListener {

    public static final String TAG = "CommunitiesFragment";


    private RecyclerView recyclerview;
    private View emptyView;
    private RecyclerView.LayoutManager layoutManager;
    private CommunityAdapter adapter;
    private MySwipeRefreshLayout swipeRefreshLayout;

    /**
     * True while a requested refresh has not yet been answered by FetchedCommunities.
     */
    private boolean refreshing = false;
    /**
     * Queried again on each start, because the Realm behind it is reopened each time.
     */
    private RealmResults<Community> realmCommunities;

    /**
     * Sum of dy since the scroll direction last changed. scrollDidNotify limits each such run to
     * one event.
     */
    private int scrollOffset = 0;
    private boolean scrollDidNotify = false;

    public static final String LIST_STATE_KEY = "list_state_key";
    private Parcelable listState;


    public CommunitiesFragment() {
        // Required empty public constructor
    }


    public static CommunitiesFragment newInstance() {
        return new CommunitiesFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Also read in onViewStateRestored. Both only store the state; onResume applies it.
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_communities, container, false);
        emptyView = rootView.findViewById(R.id.empty_view);
        recyclerview = rootView.findViewById(R.id.recyclerview);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);

        ImageView emptyViewIcon = rootView.findViewById(R.id.empty_view_icon);

        // Screens under 570 dp get a smaller empty-state icon: 550 dp gives 150 dp and 500 dp
        // gives 100 dp. At 570 dp or more, the layout's own size is kept.
        int height = AuthUtils.get(activity).getScreenHeightInDp();
        if (height < 570) {
            int iconSize = 0;
            if (height > 520) {
                iconSize = LayoutUtils.dpToPx(activity, 150);
            } else {
                iconSize = LayoutUtils.dpToPx(activity, 100);
            }

            LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            newParams.gravity = Gravity.CENTER;
            emptyViewIcon.setLayoutParams(newParams);
        }

        // The adapter starts with null data; onStart gives it the Realm results.
        setupRecyclerView();

        String textMessage = getString(R.string.communities_empty_text_2);

        textMessage += " \uD83D\uDC4D\uD83D\uDC4D\uD83D\uDC4D";

        TextView descView = rootView.findViewById(R.id.empty_view_description);
        descView.setText(textMessage);

        View button = rootView.findViewById(R.id.empty_view_create_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCommunity();
            }
        });


        // Does the same as the empty-view button: it starts CreateCommunityActivity for a result
        // through the host activity.
        View fab = rootView.findViewById(R.id.fab_add_spaces);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateCommunityActivity.startForResultUsing(activity);
            }
        });
        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Before the view is created there is no layout manager, so no list state is saved.
        if (this.layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, listState);
        }
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Registered for the started span only, so FetchedCommunities is delivered only while the
        // fragment is started.
        EventBus.getDefault().register(this);

        EventBus.getDefault().post(new ShouldConnectToCommunity(false, null));

        // This must follow super.onStart, which opens the Realm that getRealm returns. The adapter
        // already exists because onCreateView ran first.
        realmCommunities = Community.findAllJoined(getRealm());
        if (adapter != null) {
            adapter.updateData(realmCommunities);
        }

        // Every change to the joined list re-evaluates the empty view.
        realmCommunities.addChangeListener(new RealmChangeListener<RealmResults<Community>>() {
            @Override
            public void onChange(RealmResults<Community> element) {
                showOrHideEmptyView();
            }
        });

        refreshing = false;
        // Resets any spinner or flag left over from a refresh that was still pending at the last
        // stop.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setColorSchemeResources(R.color.celadon, R.color.ice_cold);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Allows only one ShouldUpdateCommunities until FetchedCommunities clears the
                // flag. If that event never arrives, later pulls post nothing until the next start.
                if (!refreshing) {
                    refreshing = true;
                    EventBus.getDefault().post(new ShouldUpdateCommunities());
                }
            }
        });

        // getView is non-null here because onCreateView has already returned the root view.
        setupToolbarProfileIcon(getView(), getResources().getString(R.string.communities));
    }


    @Override
    public void onResume() {
        super.onResume();

        showOrHideEmptyView();

        // This runs after onStart has given the adapter its data, so the saved position is applied
        // to a populated list.
        if (layoutManager != null && listState != null) {
            layoutManager.onRestoreInstanceState(listState);
        }
    }


    @Override
    public void onStop() {

        // This runs before super.onStop, which closes the Realm these results belong to.
        if (realmCommunities != null) {
            realmCommunities.removeChangeListeners();
        }

        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedCommunities event) {

        // Called on the main thread. It re-arms pull-to-refresh and stops the spinner. The null
        // check covers an event that arrives when no view was set up.
        refreshing = false;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

    }

    @Override
    public void visibilityHasChanged(boolean isVisible) {

    }

    private void createCommunity() {
        CreateCommunityActivity.startForResultUsing(activity);
    }

    private void setupRecyclerView() {
        adapter = new CommunityAdapter(activity, null);
        layoutManager = new LinearLayoutManager(activity);
        recyclerview.setLayoutManager(layoutManager);
        recyclerview.setAdapter(adapter);
        recyclerview.setHasFixedSize(true);

        recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A change of direction resets the run. Example: the offset is 30 and dy is -10,
                // so the offset becomes 0 and then -10, and notifications are re-armed.
                if ((scrollOffset > 0 && dy < 0) || scrollOffset < 0 && dy > 0) {
                    scrollOffset = 0;
                    scrollDidNotify = false;
                }

                // Example: dy 20, 20, 20 gives offsets 20, 40, 60, and the third step posts
                // MainScrollStateChanged(true) once. More downward scrolling posts nothing until
                // the direction reverses.
                scrollOffset += dy;
                if (!scrollDidNotify) {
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
     * This runs from onResume and the Realm listener.
     */
    private void showOrHideEmptyView() {
        try {
            if (realmCommunities == null || realmCommunities.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } catch (IllegalStateException e) {
            Log.e("Quarafen - Home", "Realm error: Realm results no longer available. " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("Quarafen - Home", "Layout views not available. " + e.getMessage());
        }
    }

}
