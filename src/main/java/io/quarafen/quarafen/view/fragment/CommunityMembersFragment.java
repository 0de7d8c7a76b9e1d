/*
 * Lists the members of a community from the local Realm store, grouped by role under header rows,
 * with the member count in the toolbar title and an empty view when too few members are stored.
 * onCreate reads the community id and sends a first member request; onCreateView builds the views
 * and adapter; onStart queries Realm and rebuilds the list through updateUI on every change. The
 * requestPending flag is shared by requestMemberFromServer and showLoading so that a request
 * already in flight is not duplicated on start, and swipe-to-refresh sends a new request. Removing
 * a member shows a loading hud that a CommunityMemberHasBeenDeleted bus message for this community
 * hides again.
 */
package io.quarafen.quarafen.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.CommunityMemberHasBeenDeleted;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.io.api.requests.SpacesRequest;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.SocialUtils;
import io.quarafen.quarafen.view.activity.BaseActivity;
import io.quarafen.quarafen.view.adapter.CommunityMemberAdapter;
import io.quarafen.quarafen.view.customview.HudView;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommunityMembersFragment extends BaseFragment {
    private HudView hud;
    private TextView toolbarTitleView;
    private RecyclerView recyclerView;

    private Community community;
    private String communityId;

    private CommunityMemberAdapter adapter;
    /**
     * Rebuilt from scratch by each setMemberData call; null until the first rebuild in onStart.
     */
    private ArrayList<Map<String, Object>> communityMemberList;
    private RealmResults<CommunityMember> realmMembers;
    private SwipeRefreshLayout refreshLoading;
    private View emptyView;
    /**
     * Written by the request callback, which may run off the main thread since it posts its UI
     * work with runOnUiThread, and read by showLoading on the main thread.
     */
    private volatile boolean requestPending;

    /**
     * The id goes under "extra_community_id", the key onCreate reads back.
     */
    public static CommunityMembersFragment newInstance(String communityId) {
        CommunityMembersFragment communityMembersFragment = new CommunityMembersFragment();
        Bundle args = new Bundle();
        args.putString("extra_community_id", communityId);
        communityMembersFragment.setArguments(args);
        return communityMembersFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            communityId = arguments.getString("extra_community_id", null);
        }

        // The first request goes out before any view exists; its callback only stops the refresh
        // spinner. onStart requests again while no members are stored and none is in flight.
        requestMemberFromServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View mRoot = inflater.inflate(R.layout.activity_community_members, container, false);

        emptyView = mRoot.findViewById(R.id.empty_view);
        recyclerView = mRoot.findViewById(R.id.recyclerview);
        final View emptyViewButton = mRoot.findViewById(R.id.empty_view_button);
        hud = mRoot.findViewById(R.id.hud);
        toolbarTitleView = mRoot.findViewById(R.id.toolbar_title);
        refreshLoading = mRoot.findViewById(R.id.swipe_refresh_layout);

        // With no members stored the empty view offers sharing the community.
        emptyViewButton.setOnClickListener(view -> SocialUtils.shareCommunity(activity, communityId));

        // Needs refreshLoading and recyclerView, so it must come after the lookups above.
        setupRecyclerView();

        return mRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        this.realmMembers = CommunityMember.findAllForCommunity(communityId, getRealm());

        // Any change to the stored members rebuilds the grouped list, title and empty view;
        // removed again in onStop.
        this.realmMembers.addChangeListener(new RealmChangeListener<RealmResults<CommunityMember>>() {
            @Override
            public void onChange(RealmResults<CommunityMember> communityMembers) {
                updateUI();
            }
        });

        showLoading();

        // setMemberData reads community.isAdmin() once the adapter exists, so this lookup has to
        // come before updateUI.
        this.community = Community.findById(communityId, getRealm());

        updateUI();
        setupToolbarProfileIcon(getView(), community, getResources().getString(R.string.members));
    }



    private void showLoading() {
        // The spinner turns on when nothing is stored; a new request is sent only if none is in
        // flight. Example: if the onCreate request is still pending at onStart with 0 members
        // stored, the spinner shows and no second request goes out.
        if (realmMembers == null || (realmMembers != null && realmMembers.size() == 0 && this.refreshLoading != null)) {
            refreshLoading.setRefreshing(true);
            if (!requestPending) {
                requestMemberFromServer();
            }
        }
    }

    private void requestMemberFromServer() {
        // The callback runs after both success and failure. It posts the spinner change to the UI
        // thread and skips the spinner change once the fragment has no activity.
        requestPending = true;
        // The callback clears requestPending on success and on failure alike, so showLoading may
        // request again later.
        SpacesRequest.getMember(communityId, activity, (quarafenResponse, exception) -> {
            requestPending = false;
            if (activity != null) {
                activity.runOnUiThread(() -> refreshLoading.setRefreshing(false));
            }
        });
    }

    /**
     * Rebuilds the list first, then the title and empty view, all from the same realmMembers.
     */
    private void updateUI() {
        setMemberData();
        updateTitle();
        showOrHideEmptyView();
    }

    /* Groups members by role, each group preceded by a header item */
    private void setMemberData() {
        final List<Map<String, Object>> adminMembers, moderatorMembers, memberMembers, invitedMembers;

        communityMemberList = new ArrayList<>();
        final Map<String, List<Map<String, Object>>> mapCommunityMembers = new HashMap<>();
        adminMembers = new ArrayList<>();
        moderatorMembers = new ArrayList<>();
        memberMembers = new ArrayList<>();
        invitedMembers = new ArrayList<>();

        // viewType TYPE_MEMBER marks a member row and TYPE_TITLE a group header. Groups always appear in the order
        // admins, moderators, members, invited; roles other than these four are left out. Example:
        // 2 admins and 3 invited give 7 items: Admins header, 2 rows, Invited header, 3 rows.
        for (final CommunityMember communityMember : realmMembers) {
            // Each row item carries the member id, the row view type and the Realm object itself
            // under "data".
            final Map<String, Object> mapItem = new HashMap<>();
            mapItem.put("id", communityMember.getId());
            mapItem.put("viewType", CommunityMemberAdapter.TYPE_MEMBER);
            mapItem.put("data", communityMember);

            if ("admin".equals(communityMember.getRole())) {
                adminMembers.add(mapItem);
            } else if ("moderator".equals(communityMember.getRole())) {
                moderatorMembers.add(mapItem);
            } else if ("member".equals(communityMember.getRole())) {
                memberMembers.add(mapItem);
            } else if ("invited".equals(communityMember.getRole())) {
                invitedMembers.add(mapItem);
            }
        }

        // A header is added only for a non-empty group; its "id" is the role and "name" the label
        // shown.
        if (0 < adminMembers.size()) {
            final Map<String, Object> mapItem = new HashMap<>();
            mapItem.put("id", "admin");
            mapItem.put("name", "Admins");
            mapItem.put("viewType", CommunityMemberAdapter.TYPE_TITLE);
            communityMemberList.add(mapItem);
            communityMemberList.addAll(adminMembers);
        }
        if (0 < moderatorMembers.size()) {
            final Map<String, Object> mapItem = new HashMap<>();
            mapItem.put("id", "moderator");
            mapItem.put("name", "Moderators");
            mapItem.put("viewType", CommunityMemberAdapter.TYPE_TITLE);
            communityMemberList.add(mapItem);
            communityMemberList.addAll(moderatorMembers);
        }

        if (0 < memberMembers.size()) {
            final Map<String, Object> mapItem = new HashMap<>();
            mapItem.put("id", "member");
            mapItem.put("name", "Members");
            mapItem.put("viewType", CommunityMemberAdapter.TYPE_TITLE);
            communityMemberList.add(mapItem);
            communityMemberList.addAll(memberMembers);
        }

        if (0 < invitedMembers.size()) {
            final Map<String, Object> mapItem = new HashMap<>();
            mapItem.put("id", "invited");
            mapItem.put("name", "Invited");
            mapItem.put("viewType", CommunityMemberAdapter.TYPE_TITLE);
            communityMemberList.add(mapItem);
            communityMemberList.addAll(invitedMembers);
        }

        // No adapter means the view was never built; the list is then kept only in
        // communityMemberList.
        if (adapter != null) {
            adapter.setCanEdit(community.isAdmin());
            adapter.setMemberList(communityMemberList);
            // The header shows only with more than one stored member: 1 member gives false, 2 give
            // true.
            adapter.setShouldShowHeader(realmMembers != null && realmMembers.size() > 1);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any host that is not a BaseActivity makes attachment fail with a ClassCastException.
            this.activity = (BaseActivity) context;
        } catch (ClassCastException exception) {
            throw new ClassCastException("Fragment must be attached to a Home activity.");
        }
    }

    @Override
    public void onStop() {
        // Undoes both registrations made in onStart, so neither bus messages nor Realm changes
        // reach a stopped fragment.
        EventBus.getDefault().unregister(this);
        if (realmMembers != null) {
            realmMembers.removeChangeListeners();
        }
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityMemberHasBeenDeleted busMessage) {
        // Deletion messages for other communities are ignored, so the removal hud stays up until
        // this community's own message arrives.
        if (busMessage != null && busMessage.communityId != null
                && busMessage.communityId.equals(communityId)) {
            AlertUtils.hideHud(hud);
        }
    }

    /**
     * The count is the size of all stored members, invited ones included. Example: 5 stored
     * members give the members string followed by " - 5".
     */
    private void updateTitle() {
        if (activity == null) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder(activity.getString(R.string.members));
        if (realmMembers != null) {
            stringBuilder.append(" - ");
            stringBuilder.append(realmMembers.size());
        }
        toolbarTitleView.setText(stringBuilder);
    }

    private void setupRecyclerView() {
        refreshLoading.setColorSchemeResources(R.color.celadon, R.color.ice_cold);

        // Swipe-to-refresh requests directly, without checking requestPending, so it can overlap a
        // request already in flight.
        refreshLoading.setOnRefreshListener(
                () -> requestMemberFromServer()
        );

        // The callback only shows the removing-member hud; onMessageEvent hides it once the
        // matching deletion message arrives.
        adapter = new CommunityMemberAdapter(activity, communityId, false,
                new DoneCallback<Exception>() {
                    @Override
                    public void done(Exception exception) {
                        // Show removing member hud
                        AlertUtils.showHud(
                                hud,
                                HudView.LOADING,
                                getString(
                                        R.string.removing_member),
                                false, null);
                    }
                });
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        // communityMemberList is usually still null here, since it is first built in onStart,
        // after onCreateView.
        adapter.setMemberList(communityMemberList);
    }

    private void showOrHideEmptyView() {
        // The empty view hides only when Realm is valid and more than one member is stored, so a
        // community with exactly one stored member still shows it.
        if (realmIsValid()
                && (realmMembers != null && realmMembers.size() > 1)) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
