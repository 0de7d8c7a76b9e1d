/*
 * Binds a Realm query of one user's connections to a ConnectionAdapter whose header carries a
 * title chosen in onCreateView. onStart rebuilds the query and adds a change listener, which
 * onStop removes. The loading view appears at every start and hides once the local query has rows
 * or apiMessageReturn is called. After apiMessageReturn, every Realm change swaps the empty view
 * and the list.
 */
package io.quarafen.quarafen.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.Connection;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.adapter.ConnectionAdapter;
import io.quarafen.quarafen.view.customview.AutoTextView;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * Lists the connections stored for one user. The empty view is decided only after the server has
 * answered through apiMessageReturn.
 */
public class ProfileSharedConnectionsFragment extends BaseFragment {



    private View emptyView;
    private View loadingView;
    private RecyclerView recyclerview;
    private ConnectionAdapter adapter;

    private RealmResults<Connection> realmConnections;
    private String userId;
    /**
     * Once set by apiMessageReturn it stays true for this instance, so later Realm changes keep
     * toggling the empty view.
     */
    private boolean updatedFromServer = false;
    private int titleRes;


    public static ProfileSharedConnectionsFragment newInstance(String userId) {
        ProfileSharedConnectionsFragment fragment = new ProfileSharedConnectionsFragment();
        Bundle args = new Bundle();
        args.putString("extra_user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("extra_user_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_profile_shared_connections, container, false);

        emptyView = rootView.findViewById(R.id.shared_connections_empty_view);
        loadingView = rootView.findViewById(R.id.loading_view);
        recyclerview = rootView.findViewById(R.id.shared_connections_recyclerview);

        AutoTextView emptyTitle = rootView.findViewById(R.id.shared_connections_empty_title);
        TextView emptyMessage = rootView.findViewById(R.id.shared_connections_empty_message);

        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // Must be set before setupRecyclerView, which copies it into the header text once.
        titleRes = R.string.shared_connections;

        // When the user id is the signed-in user's own, the title and empty-state texts change to
        // the personal wording.
        if (userId != null && userId.equals(AuthUtils.get(activity).getAuthUserId())) {
            titleRes = R.string.your_connections;
            emptyTitle.setText(R.string.shared_connections);
            emptyMessage.setText(R.string.shared_connections_empty_text_my_profile);
        }

        setupRecyclerView();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();


        loadingView.setVisibility(View.VISIBLE);

        realmConnections = Connection.findAllByUserId(userId, getRealm());

        // On first creation the adapter was built in onCreateView with no results, so the live
        // query is supplied here.
        if(adapter != null) {
            adapter.updateData(realmConnections);
        }

        if (realmConnections != null) {
            realmConnections.addChangeListener(new RealmChangeListener<RealmResults<Connection>>() {
                @Override
                public void onChange(RealmResults<Connection> elements) {
                    showOrHideEmptyView();
                }
            });
        }

        // Cached rows hide the spinner at once; with none, it stays up until apiMessageReturn.
        if (realmConnections != null && realmConnections.size() > 0) {
            loadingView.setVisibility(View.GONE);
        }



    }


    @Override
    public void onStop() {
        if (realmConnections != null) {
            realmConnections.removeChangeListeners();
        }
        super.onStop();
    }

    public void apiMessageReturn() {
        loadingView.setVisibility(View.GONE);
        updatedFromServer = true;
        showOrHideEmptyView();
    }

    private void setupRecyclerView() {
        recyclerview.setLayoutManager(new LinearLayoutManager(activity));

        final LayoutInflater inflater = LayoutInflater.from(activity);
        View header =inflater.inflate(R.layout.profile_header, recyclerview, false);
        TextView headerText = header.findViewById(R.id.profile_header_text) ;
        headerText.setText(titleRes);

        // On first creation realmConnections is still null here; onStart later supplies the query
        // through updateData.
        adapter = new ConnectionAdapter(activity, realmConnections, header);
        recyclerview.setHasFixedSize(true);

        recyclerview.setAdapter(adapter);
    }

    private void showOrHideEmptyView() {
        // Does nothing until the server has answered, so a list that is empty only because it was
        // never fetched shows no empty message. After that, the two views are always shown
        // opposite each other.
        if (updatedFromServer && this.realmConnections != null) {
            emptyView.setVisibility(this.realmConnections.size() == 0 ? View.VISIBLE : View.GONE);
            recyclerview.setVisibility(this.realmConnections.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
