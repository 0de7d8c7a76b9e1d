/*
 * Shows the events shared with a user or group: the list is read from the local Realm store and
 * refreshed by an API request made on every start. onCreateView builds the views and an adapter
 * that has no data yet. onStart sends the request, queries the stored SharedEvent rows, hands them
 * to the adapter and watches them for changes, and onStop removes that watch. The empty view stays
 * hidden until apiMessageReturn marks a server answer as received; after that, each change to the
 * results chooses between the empty view and the list. The loading view is hidden either when
 * cached rows already exist at start or when the server answers.
 */
package io.quarafen.quarafen.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.SharedEvent;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.EventDetailsActivity;
import io.quarafen.quarafen.view.adapter.SharedEventAdapter;
import io.quarafen.quarafen.view.customview.AutoTextView;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class ProfileSharedEventsFragment extends BaseFragment {

    public static final String EXTRA_ID = "extra_id";
    public static final String EXTRA_IS_GROUP = "extra_is_group";

    private String id;
    private boolean isGroup;
    private int titleRes;

    /**
     * Set only in apiMessageReturn and never reset in this class, so once a server answer has
     * arrived the empty-view logic stays active across later starts.
     */
    private boolean updatedFromServer = false;

    private View emptyView;
    private View loadingView;
    private RecyclerView recyclerview;

    private SharedEventAdapter adapter;
    /**
     * Null until the first onStart, and replaced by a fresh query on every start.
     */
    private RealmResults<SharedEvent> realmEvents;

    public static ProfileSharedEventsFragment newInstance(String id, boolean isGroup) {
        ProfileSharedEventsFragment fragment = new ProfileSharedEventsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ID, id);
        args.putBoolean(EXTRA_IS_GROUP, isGroup);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, id stays null and isGroup stays false; the own-profile check below
        // copes with the null id.
        if (getArguments() != null) {
            id = getArguments().getString(EXTRA_ID);
            isGroup = getArguments().getBoolean(EXTRA_IS_GROUP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_shared_events, container, false);
        emptyView = rootView.findViewById(R.id.shared_events_empty_view);
        loadingView = rootView.findViewById(R.id.loading_view);
        recyclerview = rootView.findViewById(R.id.shared_events_recyclerview);
        AutoTextView emptyTitle = rootView.findViewById(R.id.shared_events_empty_title);
        TextView emptyMessage = rootView.findViewById(R.id.shared_events_empty_message);

        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // Set the title
        titleRes = R.string.shared_events;
        // This counts as the user's own profile only when it is not a group and the id matches the
        // signed-in user. The null test keeps equals from being called on a missing id.
        if (!isGroup && id != null && id.equals(AuthUtils.get(activity).getAuthUserId())) {
            //this is our own profile
            titleRes = R.string.your_events;
            emptyTitle.setText(R.string.shared_events);
            emptyMessage.setText(R.string.shared_events_empty_text_my_profile);
        }
        if (isGroup)
            emptyMessage.setText(R.string.shared_events_empty_text_group);

        // This must run after titleRes is chosen, because setupRecyclerView reads it for the
        // header text.
        setupRecyclerView();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadingView.setVisibility(View.VISIBLE);
        //hit the API first
        Api.getEventsSharedWith(id, isGroup, activity);
        //set listener
        realmEvents = SharedEvent.findAll(getRealm());
        // The adapter was built in onCreateView before any query, when realmEvents was still null
        // on first creation, so the fresh results are handed over here.
        if (adapter != null)
            adapter.updateData(realmEvents);
        if (realmEvents != null) {
            // A new listener is attached to the new results on each start, and onStop removes it.
            realmEvents.addChangeListener(new RealmChangeListener<RealmResults<SharedEvent>>() {
                @Override
                public void onChange(RealmResults<SharedEvent> element) {
                    showOrHideEmptyView();
                }
            });
        }
        // With cached rows the list can show at once. With none, the loading view stays until
        // apiMessageReturn hides it.
        if (realmEvents != null && realmEvents.size() > 0)
            loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        if (realmEvents != null)
            realmEvents.removeChangeListeners();
        super.onStop();
    }

    /**
     * Marks the server answer as received, so showOrHideEmptyView starts acting. It then applies
     * the empty-view choice once right away, in case no Realm change follows.
     */
    public void apiMessageReturn() {
        updatedFromServer = true;
        loadingView.setVisibility(View.GONE);
        showOrHideEmptyView();
    }

    /*
    * Recycler view
     */

    private void setupRecyclerView() {
        recyclerview.setLayoutManager(new LinearLayoutManager(activity));

        //header view
        View headerView = LayoutInflater.from(activity).inflate(R.layout.profile_header, recyclerview, false);
        TextView headerText = headerView.findViewById(R.id.profile_header_text);
        headerText.setText(titleRes);

        // The listener's id parameter is the clicked event's id; it shadows the field that holds
        // the profile or group id.
        adapter = new SharedEventAdapter(activity, realmEvents, headerView, new IDClickListener() {
            @Override
            public void onClick(View v, String id, int position) {
                try {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
                    Intent i = new Intent(activity, EventDetailsActivity.class);
                    i.putExtra("extra_event_id", id);
                    ActivityCompat.startActivity(activity, i, options.toBundle());
                } catch (ArrayIndexOutOfBoundsException e) {
                    //a row was clicked which is not available anymore
                    Log.e("Quarafen - Event", "This item is not available anymore. Data set is probably updating...", e);
                    CrashReport.logException(e);
                }
            }
        });
        recyclerview.setHasFixedSize(true);
        recyclerview.setAdapter(adapter);
        //add footer
        if (isGroup) {
            // Groups get an extra empty row appended after the list.
            View footerView = LayoutInflater.from(activity).inflate(R.layout.empty_row, recyclerview, false);
            adapter.addFooter(footerView);
        }
    }

    private void showOrHideEmptyView() {
        // Does nothing before the server has answered, so an empty local cache alone never shows
        // the empty view. Example: zero rows after the answer shows the empty view and hides the
        // list, while one or more rows does the reverse.
        if (updatedFromServer && realmEvents != null) {
            emptyView.setVisibility(realmEvents.size() == 0 ? View.VISIBLE : View.GONE);
            recyclerview.setVisibility(realmEvents.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }

}
