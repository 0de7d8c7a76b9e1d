/*
 * Lists a chat group's members from Realm, sorted by name, below a title header and an add-members
 * row and above an empty footer row. The list is reloaded on start and whenever the bus reports a
 * fetch or update of the same group. An update also hides the deletion progress HUD that the
 * adapter's callback showed and tells the host through UpdateListener. Adding members opens
 * another screen; a successful result only notifies the host.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.FetchedChatGroup;
import io.quarafen.quarafen.events.GroupHasBeenUpdated;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.interfaces.UpdateListener;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.view.activity.AddGroupMembersActivity;
import io.quarafen.quarafen.view.adapter.GroupMemberAdapter;
import io.quarafen.quarafen.view.customview.HudView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupProfileMembersFragment extends BaseFragment {

    public static final String TAG = "GroupProfileMembersFragment";

    private RecyclerView recyclerview;
    private String groupId;
    private GroupMemberAdapter adapter;
    /**
     * This is set in onCreateView before setupRecyclerView reads it for the header text.
     */
    private int titleRes;
    private HudView hud;
    private UpdateListener updateListener;

    public static GroupProfileMembersFragment newInstance(String groupId) {
        GroupProfileMembersFragment fragment = new GroupProfileMembersFragment();
        Bundle args = new Bundle();
        args.putString("extra_group_id", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement UpdateListener; otherwise attaching fails at once.
        try {
            updateListener = (UpdateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement UpdateListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("extra_group_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_profile_members, container, false);

        recyclerview = rootView.findViewById(R.id.members_recyclerview);
        hud = rootView.findViewById(R.id.hud);

        titleRes = R.string.members;

        setupRecyclerView();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop. The reload here picks up changes made
        // while the fragment was stopped.
        EventBus.getDefault().register(this);
        updateData();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN thread mode keeps adapter updates on the UI thread. Events with no group id, or for
     * another group, are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedChatGroup event) {
        if (event == null || event.groupId == null) return;

        if (event.groupId.equals(groupId)) {
            updateData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupHasBeenUpdated event) {
        if (event == null || event.groupId == null) return;

        if (event.groupId.equals(groupId)) {
            // This dismisses the HUD that the adapter's delete callback opened.
            AlertUtils.hideHud(hud);
            updateData();
            updateListener.onUpdate();
        }
    }

    /**
     * Retrieves the relevant chat group from database
     * and sends it to adapter to update the data.
     */
    private void updateData(){
        // When Realm is invalid, the group is missing or the adapter is not yet created, the list
        // is left as it is.
        if (!realmIsValid()) return;

        ChatGroup group = ChatGroup.findById(groupId, getRealm());
        if (group != null) {
            if (adapter != null) {
                adapter.updateData(group.getMembersSortedByName(getRealm()));
            }
        }
    }

    private void setupRecyclerView(){
        // Setup recyclerview
        recyclerview.setLayoutManager(new LinearLayoutManager(activity));

        View headerView = LayoutInflater.from(activity).inflate(R.layout.profile_header, recyclerview, false);
        TextView headerViewText = headerView.findViewById(R.id.profile_header_text);
        headerViewText.setText(titleRes);

        // The callback fires when a member delete starts. The HUD it shows stays up until a
        // GroupHasBeenUpdated event for this group hides it.
        adapter = new GroupMemberAdapter(activity, null, groupId, headerView, true, new DoneCallback<Exception>() {
            @Override
            public void done(Exception e) {
                // Show a progress hud while the member is being deleted
                AlertUtils.showHud(hud, HudView.LOADING, getString(R.string.deleting_member), false, null);
            }
        });
        recyclerview.setHasFixedSize(true);
        recyclerview.setAdapter(adapter);
        // Add the header row for adding members to the group
        View addMemberHeader = LayoutInflater.from(activity).inflate(R.layout.add_member_header, recyclerview, false);
        adapter.addHeader(addMemberHeader, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReport.setLastUIAction("Clicked on Add More People in group profile");
                // The added members are not read from the result; the list reloads through onStart
                // or a bus event.
                AddGroupMembersActivity.startForResultUsing(activity, groupId);
            }
        });
        // An empty row is added as the footer after the members.
        View footerView = LayoutInflater.from(activity).inflate(R.layout.empty_row, recyclerview, false);
        adapter.addFooter(footerView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK for request REQUEST_ADD_MEMBERS, only the host is notified. The list itself reloads in
        // onStart or on a bus event.
        if (requestCode == RequestCodes.REQUEST_ADD_MEMBERS
                && resultCode == Activity.RESULT_OK) {

            updateListener.onUpdate();
        }
    }
}
