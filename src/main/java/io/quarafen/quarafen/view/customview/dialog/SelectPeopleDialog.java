/*
 * Shows the people of one event or chat group as a selectable list and, when OK is pressed, posts
 * the changed selection on the default EventBus. newInstance puts the container id, type and
 * messageable flag in the argument Bundle and hands the two selection collections to setters as
 * plain references. onCreateDialog reads the arguments, finds the views and builds the adapter.
 * onStart then opens a Realm, registers on the bus and fills the adapter from Realm data, and
 * onStop closes the Realm and unregisters. For an event, a fetch is also started, and the list is
 * reloaded when a FetchedEvent with the same id arrives.
 */
package io.quarafen.quarafen.view.customview.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.FetchedEvent;
import io.quarafen.quarafen.events.SomeContactsHaveBeenSelected;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.utils.Triple;
import io.quarafen.quarafen.view.adapter.SelectPeopleAdapter;
import io.quarafen.quarafen.view.customview.MySwipeRefreshLayout;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectPeopleDialog extends DialogFragment {

    /**
     * Opened in onStart and closed in onStop, so the Realm lists and results given to the adapter
     * are only read while the dialog is started.
     */
    private Realm realm;

    /**
     * Only "event" or "group" load anything in onStart; any other type leaves the list empty and
     * the title unset.
     */
    private String quarafenContainerId;
    private String quarafenContainerType;
    private boolean onlySelectMessageable = false;

    private TextView title;
    private TextView subtitle;
    private RecyclerView recyclerview;
    private MySwipeRefreshLayout swipeRefreshLayout;

    /**
     * Both are set through setters, not the Bundle, so they must be in place before onCreateDialog
     * builds the adapter, which receives the same references.
     */
    private Set<String> alreadySelectedHashes;
    private Map<String, Triple<Integer, String, Boolean>> selectedContacts;
    private SelectPeopleAdapter adapter;

    public static SelectPeopleDialog newInstance(
            String quarafenContainerId,
            String quarafenContainerType,
            boolean onlySelectMessageable,
            Set<String> alreadySelectedHashes,
            Map<String, Triple<Integer, String, Boolean>> selectedContacts
    ) {
        SelectPeopleDialog fragment = new SelectPeopleDialog();
        Bundle args = new Bundle();
        args.putString("quarafenContainerId", quarafenContainerId);
        args.putString("quarafenContainerType", quarafenContainerType);
        args.putBoolean("onlySelectMessageable", onlySelectMessageable);
        fragment.setArguments(args);

        fragment.setAlreadySelectedHashes(alreadySelectedHashes);
        fragment.setSelectedContacts(selectedContacts);

        return fragment;
    }

    public void setAlreadySelectedHashes(final Set<String> alreadySelectedHashes) {
        this.alreadySelectedHashes = alreadySelectedHashes;
    }

    public void setSelectedContacts(final Map<String, Triple<Integer, String, Boolean>> selectedContacts) {
        this.selectedContacts = selectedContacts;
    }

    /**
     * Posts only when the adapter reports a non-null, non-empty change map, so pressing OK with
     * nothing changed sends no SomeContactsHaveBeenSelected.
     */
    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            if (adapter != null) {
                final Map<String, Triple<Integer, String, Boolean>> changes = adapter.getSelectionChanges();
                if (changes != null && !changes.isEmpty()) {
                    EventBus.getDefault().post(
                            new SomeContactsHaveBeenSelected(changes));
                }
            }
        }
    };

    /**
     * Does nothing itself; the AlertDialog button still closes the dialog, so Cancel discards any
     * ticks.
     */
    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // no-op
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments come from newInstance; getArguments() is null for an instance made any other
        // way, and this line would throw.
        quarafenContainerId = getArguments().getString("quarafenContainerId");
        quarafenContainerType = getArguments().getString("quarafenContainerType");
        onlySelectMessageable = getArguments().getBoolean("onlySelectMessageable");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated without a parent because the AlertDialog supplies its own container when
        // setView is called.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_people, null);

        title = view.findViewById(R.id.title);
        subtitle = view.findViewById(R.id.subtitle);
        recyclerview = view.findViewById(R.id.recyclerview);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        // Must follow the view lookups, since it uses recyclerview; the adapter starts with no
        // rows until onStart sets data.
        setupRecyclerView();
        // The swipe gesture is switched off, so this layout only shows the spinner while event
        // data is being fetched.
        swipeRefreshLayout.setEnabled(false);

        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(R.color.celadon, R.color.ice_cold);

        builder.setView(view);

        builder.setPositiveButton(R.string.ok, positiveListener);
        builder.setNegativeButton(R.string.cancel, negativeListener);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void setupRecyclerView() {
        // Recyclerview setup
        recyclerview.setLayoutManager(new LinearLayoutManager(getContext()));

        // Inflated with attachToRoot false so the adapter, not the RecyclerView, decides where
        // this header row appears; it is labelled as the select-all row.
        View headerView =
                LayoutInflater.from(getContext())
                        .inflate(R.layout.listview_item_load_more, recyclerview, false);

        TextView text = headerView.findViewById(R.id.name);
        text.setText(R.string.select_all);

        adapter = new SelectPeopleAdapter(headerView, alreadySelectedHashes, selectedContacts, onlySelectMessageable);

        recyclerview.setHasFixedSize(true);
        recyclerview.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop, so a FetchedEvent posted while the dialog is
        // stopped is not received.
        EventBus.getDefault().register(this);

        realm = Realm.getDefaultInstance();

        // The adapter is made in onCreateDialog; if it is missing, nothing is loaded and no fetch
        // starts.
        if (adapter != null) {
            // Cached Realm data is shown first, then a fresh copy is requested and the spinner
            // runs until onMessageEvent sees the matching FetchedEvent.
            if ("event".equals(quarafenContainerType)) {
                updateDataForEvent();
                Api.getEvent(quarafenContainerId, getContext());
                swipeRefreshLayout.setRefreshing(true);
            } else if ("group".equals(quarafenContainerType)) {
                // group
                ChatGroup chatGroup = ChatGroup.findById(quarafenContainerId, realm);
                if (chatGroup != null) {
                    title.setText(chatGroup.getName());
                    RealmList<ChatGroupMember> chatGroupMembers = chatGroup.getMembers();
                    adapter.setRealmMembers(chatGroupMembers);
                    adapter.notifyDataSetChanged();

                    // The size is passed twice: once to pick the plural form and once as the
                    // format argument, e.g. 1 picks the singular form and 3 the plural in English.
                    if (chatGroupMembers != null) {
                        subtitle.setText(
                                getResources().getQuantityString(
                                        R.plurals.numberOfMembers,
                                        chatGroupMembers.size(),
                                        chatGroupMembers.size())
                        );
                    }
                } else {
                    title.setText(getString(R.string.group));
                }
            }
        }

    }

    /**
     * Called from onStart and again after each matching fetch. The title falls back to the generic
     * event string when the event is not in Realm, but invitations are still loaded by the
     * container id.
     */
    private void updateDataForEvent() {
        // quarafen container, event
        Event event = Event.findById(quarafenContainerId, realm);
        if (event != null) {
            title.setText(event.getName());
        } else {
            title.setText(getString(R.string.event));
        }
        RealmResults<Invitation> realmInvites = Invitation.findInvitationsForEvent(realm, quarafenContainerId);
        adapter.setRealmInvitations(realmInvites);
        adapter.notifyDataSetChanged();

        if (realmInvites != null) {
            subtitle.setText(
                    getResources().getQuantityString(
                            R.plurals.numberOfGuests,
                            realmInvites.size(),
                            realmInvites.size())
            );
        }
    }

    /**
     * Mirrors onStart: the Realm closes here, and a later onStart reopens it and sets fresh data
     * on the adapter.
     */
    @Override
    public void onStop() {
        if (realm != null) {
            realm.close();
        }

        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * This method will be called when a FetchedEvent is posted (in the UI thread)
     *
     * @param busMessage FetchedEvent message
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedEvent busMessage) {
        // Messages for other event ids are ignored; only the one for this container stops the
        // spinner and reloads from Realm. MAIN delivery is needed because views are touched.
        if (busMessage != null && busMessage.requestedEventId != null && busMessage.requestedEventId.equals(quarafenContainerId)) {
            swipeRefreshLayout.setRefreshing(false);
            updateDataForEvent();
        }
    }
}
