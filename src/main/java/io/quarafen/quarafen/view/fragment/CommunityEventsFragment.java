/*
 * Shows a community's upcoming events from the local Realm store in a list, and swaps the list for
 * an empty view whenever the query has no results. onCreate reads the community id and any saved
 * scroll state, onCreateView builds the views and adapter, and onStart queries Realm, listens for
 * changes and registers on the EventBus; onStop undoes the listener and bus registration. Server
 * fetches go through updateData, which limits them to one per minute whether they are triggered by
 * onStart, by the fragment becoming visible or by a matching FetchedCommunity bus message.
 */
package io.quarafen.quarafen.view.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.FetchedCommunity;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.interfaces.VisibilityListener;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.CreateEventActivity;
import io.quarafen.quarafen.view.activity.EventDetailsActivity;
import io.quarafen.quarafen.view.adapter.EventCompactAdapter;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommunityEventsFragment extends BaseFragment implements VisibilityListener {
    public static final String TAG = CommunityEventsFragment.class.getSimpleName();

    public static final String LIST_STATE_KEY = "list_state_key";
    /**
     * 1000 * 60 = 60000 ms, the minimum gap between two server fetches in updateData.
     */
    public static final long FETCHING_INTERVAL = 1000 * 60;    // 1 min to milliseconds

    /**
     * Starting at 0 makes the first updateData call on each instance fetch, since the current time
     * is far beyond 60000 ms.
     */
    private long lastFetchedTimestamp = 0;

    /**
     * Scroll state of the layout manager; filled from the saved bundle in onCreate and
     * onViewStateRestored or by onSaveInstanceState, and applied in onResume.
     */
    private Parcelable listState;

    private EventCompactAdapter adapter;
    private String communityId;
    private RealmResults<Event> realmEvents;

    private RecyclerView.LayoutManager layoutManager;

    private RecyclerView recyclerview;
    private View emptyView;
    private View emptyViewButton;
    private TextView emptyViewDescription;

    private boolean admin = false;

    /**
     * The id goes under "extra_community_id", the key onCreate reads back.
     */
    public static CommunityEventsFragment newInstance(String communityId) {
        CommunityEventsFragment communityEventsFragment = new CommunityEventsFragment();
        Bundle args = new Bundle();
        args.putString("extra_community_id", communityId);
        communityEventsFragment.setArguments(args);
        return communityEventsFragment;
    }

    /**
     * Before onCreateView the adapter is null, so only the field changes; afterwards the header
     * visibility is pushed to the adapter straight away.
     */
    public void setAdmin(boolean admin) {
        this.admin = admin;
        if (adapter != null) {
            adapter.setShowHeader(admin);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // With no arguments communityId stays null and every query and request below uses
            // null.
            communityId = arguments.getString("extra_community_id", null);
        }

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View mRoot = inflater.inflate(R.layout.fragment_community_events, container, false);

        emptyView = mRoot.findViewById(R.id.empty_view);
        recyclerview = mRoot.findViewById(R.id.recyclerview);
        emptyViewDescription = mRoot.findViewById(R.id.empty_view_description);
        emptyViewButton = mRoot.findViewById(R.id.empty_view_button);

        // Has to run after recyclerview is looked up, because it attaches the layout manager and
        // adapter to it.
        setupRecyclerView();

        emptyViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateEventActivity.startForResultUsing(activity, communityId);
            }
        });

        return mRoot;
    }

    /* Save the list scroll position */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before the view exists there is no layout manager, so nothing is written to outState.
        if (layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY
                    , listState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A null bundle on a first creation keeps whatever listState already holds.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so bus messages arrive only while the
        // fragment is started.
        EventBus.getDefault().register(this);
        realmEvents = Event.findUpcomingEventsByCommunity(communityId, getRealm());

        if (adapter != null) {
            adapter.updateData(realmEvents);
        }

        if (realmEvents != null) {
            // The listener is attached on every onStart and removed in onStop, so listeners do not
            // pile up over repeated start/stop cycles.
            realmEvents.addChangeListener(new RealmChangeListener<RealmResults<Event>>() {
                @Override
                public void onChange(RealmResults<Event> events) {
                    showOrHideEmptyView();
                }
            });
        }

        updateData();

        Community community = Community.findById(communityId, getRealm());
        setupToolbarProfileIcon(getView(), community, getResources().getString(R.string.events));

    }

    @Override
    public void onResume() {
        super.onResume();
        showOrHideEmptyView();
        // Reapplied after the results are bound in onStart, so the restored position applies to
        // the filled list.
        if (layoutManager != null && listState != null){
            layoutManager.onRestoreInstanceState(listState);
        }
    }

    @Override
    public void visibilityHasChanged(boolean show) {
        // Hiding the fragment does nothing; only becoming visible may trigger a fetch.
        if (show) {
            updateData();
        }
    }

    @Override
    public void onStop() {
        if (realmEvents != null) {
            realmEvents.removeChangeListeners();
        }
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedCommunity busMessage) {
        // Only a message for this same community with no exception counts; updateData still
        // applies the one-minute limit, so a message shortly after a fetch sends no new request.
        if (busMessage != null
                && TextUtils.safeNullCheck(busMessage.communityId)
                && busMessage.communityId.equals(communityId)
                && busMessage.exception == null) {
            updateData();
        }
    }

    private void setupRecyclerView() {
        // Created with null data; onStart hands it the Realm results. Row clicks open event
        // details by id, and the extra listener opens event creation like the empty view button.
        adapter = new EventCompactAdapter(activity, null, new IDClickListener() {
            @Override
            public void onClick(View view, String id, int position) {
                EventDetailsActivity.startUsing(activity, id);
            }
        }, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateEventActivity.startForResultUsing(activity, communityId);
            }
        });

        layoutManager = new LinearLayoutManager(activity);
        recyclerview.setLayoutManager(layoutManager);
        recyclerview.setAdapter(adapter);
        recyclerview.setHasFixedSize(true);
    }

    /**
     * Example: a fetch at time T sets lastFetchedTimestamp to T; a call at T+30000 skips, since
     * T+60000 < T+30000 is false; exactly T+60000 also skips because the test is strict, and
     * T+60001 fetches.
     */
    private void updateData() {
        long timestamp = System.currentTimeMillis();
        if (lastFetchedTimestamp + FETCHING_INTERVAL < timestamp) {
            lastFetchedTimestamp = timestamp;
            Api.getCommunityEvents(communityId, activity);
        }

        // These run on every call, whether or not a fetch was sent.
        emptyViewDescription.setText(R.string.community_events_empty_description_admin);
        emptyViewButton.setVisibility(View.VISIBLE);
    }

    private void showOrHideEmptyView() {
        // Both failures are logged instead of crashing: accessing results that Realm no longer
        // allows, or views that are still null.
        try {
            if (realmEvents == null || realmEvents.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerview.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerview.setVisibility(View.VISIBLE);
            }
        } catch (IllegalStateException e) {
            Log.e("Quarafen - Home", "Realm error: Realm results no longer available. " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("Quarafen - Home", "Layout views not available. " + e.getMessage());
        }
    }
}
