/*
 * Shows an event's guest list, lets the host or a co-host add guests, and promotes draft
 * invitation changes when the step is validated. On each start, notifyEventChanged loads the event
 * from Realm, works out canEdit, may show a one-time co-host dialog, rebinds the adapter and calls
 * updateGuestList. That method counts the event's invitations; when there are any, it queues a
 * GenerateGuestListJob whose result is posted to the main thread and handed to the adapter.
 * Adapter callbacks and returns from the add-guests screen refresh the empty views, the add button
 * and the host's count through showOrHideEmptyView. Outside event creation, they can also save
 * straight through EventGuestListActivity.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.HideTooltip;
import io.quarafen.quarafen.interfaces.CountUpdateListener;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.jobqueue.TaskQueue;
import io.quarafen.quarafen.jobqueue.jobs.GenerateGuestListJob;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Guest;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.FontCache;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.AddGuestsActivity;
import io.quarafen.quarafen.view.activity.BaseActivity;
import io.quarafen.quarafen.view.activity.EventGuestListActivity;
import io.quarafen.quarafen.view.activity.EventPreviewFullscreenActivity;
import io.quarafen.quarafen.view.activity.SignupActivity;
import io.quarafen.quarafen.view.adapter.GuestAdapter;
import io.quarafen.quarafen.view.customview.CustomTypefaceSpan;
import io.realm.RealmResults;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class EditInviteGuestListFragment extends BaseFragment {

    public static final String TAG = "EditInviteGuestListFragment";

    /**
     * The host context, set in onAttach. Analytics, jobs, dialogs and screen launches all use it,
     * and the async callbacks check it for null.
     */
    private BaseActivity activity;
    private CountUpdateListener countUpdateListener;
    private RecyclerView recyclerView;
    private TextView emptyViewGuests;
    private View loadingView;
    private View emptyViewHosts;
    private View coHostOverlay;
    private FloatingActionButton addGuestsButton;
    private GuestAdapter adapter;
    private String eventId;
    private Event event;
    /**
     * Set in notifyEventChanged when the user owns the event or co-hosts it. It decides whether
     * the add button is shown and which empty view appears.
     */
    private boolean canEdit = false;
    // Set when the fragment is shown while an event is being created
    private boolean isCreatingEvent = false;
    /**
     * A one-shot flag set when the add-guests screen returns RESULT_OK. The next updateGuestList
     * clears it and writes the invitation count onto the event.
     */
    private boolean shouldUpdateEventInvitationsCount = false;

    /**
     * onCreate reads these argument keys back, so the keys used here must match the ones read
     * there.
     */
    public static EditInviteGuestListFragment newInstance(String eventId, boolean isCreatingEvent) {
        EditInviteGuestListFragment fragment = new EditInviteGuestListFragment();
        Bundle args = new Bundle();
        args.putString("extra_event_id", eventId);
        args.putBoolean("extra_is_creating_event", isCreatingEvent);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host must both extend BaseActivity and implement CountUpdateListener. If either is
     * missing, attaching fails at once and not later at first use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            activity = (BaseActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must extend BaseActivity");
        }

        try {
            countUpdateListener = (CountUpdateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CountUpdateListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never called, so the preview action would not
        // be added.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            eventId = args.getString("extra_event_id", null);
            isCreatingEvent = args.getBoolean("extra_is_creating_event", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_invite_guest_list, container, false);

        // Set up the recyclerview
        recyclerView = rootView.findViewById(R.id.guest_recyclerview);
        addGuestsButton = rootView.findViewById(R.id.fab_add_guests);
        loadingView = rootView.findViewById(R.id.loading);
        emptyViewHosts = rootView.findViewById(R.id.empty_view_for_hosts);
        coHostOverlay = rootView.findViewById(R.id.cohost_overlay);
        emptyViewGuests = rootView.findViewById(R.id.empty_view_for_guests);
        ImageView emptyViewIcon = rootView.findViewById(R.id.empty_view_icon);
        ImageView emptyViewArrow = rootView.findViewById(R.id.empty_view_arrow);

        View closeBtn = rootView.findViewById(R.id.cohost_overlay_close_button);
        View okBtn = rootView.findViewById(R.id.cohost_overlay_ok_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCohostOverlay(false);
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCohostOverlay(false);
            }
        });

        // This must run after the button and the empty views are looked up, because
        // setupRecyclerView calls showOrHideEmptyView and its scroll listener uses the button.
        setupRecyclerView();

        addGuestsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A signed-out user is sent to sign up instead. The add-guests screen is given the
                // adapter's save-immediately flag.
                if (!AuthUtils.get(activity).isAuthenticated()) {
                    SignupActivity.startForResultUsing(activity, true);
                } else {
                    if (isCreatingEvent && activity != null) {
                        Mixpanel.getInstance(activity).track("Add Guests Button Tapped");
                    }
                    // Open the screen where guests are added to the event
                    AddGuestsActivity.startUsingForResult(activity, eventId, getIsHostSaveImmed());
                }
            }
        });

        // For smaller screens
        int screenHeightInDp = AuthUtils.get(activity).getScreenHeightInDp();
        // The thresholds are in dp. At 580 dp only the arrow is hidden. At 500 dp the arrow is
        // also hidden and the icon is shrunk to a centred 100 dp square.
        if (screenHeightInDp < 620) {
            emptyViewArrow.setVisibility(View.GONE);
            if (screenHeightInDp < 520) {
                int imageSize = LayoutUtils.dpToPx(activity, 100);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSize, imageSize);
                lp.gravity = Gravity.CENTER;
                emptyViewIcon.setLayoutParams(lp);
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This reloads the event from Realm on every start, so changes made on other screens show
        // up here.
        notifyEventChanged(eventId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after onStart, so the list is loaded again on every resume, for example after
        // coming back from the add-guests screen.
        updateGuestList();
        if (isCreatingEvent && activity != null) {
            Mixpanel.getInstance(activity).track("Invite Guests Viewed");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.guest_list_creation, menu);

        // The preview action is shown only while the event is being created.
        menu.findItem(R.id.action_preview).setVisible(isCreatingEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();

        if (i == R.id.action_preview) {
            EventBus.getDefault().post(new HideTooltip());
            // Any tooltip is dismissed through the bus before the full-screen preview opens. The
            // method still returns the superclass result for every item.
            EventPreviewFullscreenActivity.startForResultUsing(activity, eventId, false);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Get the latest count of invitations from Realm and reload the guest list
     */
    private void updateGuestList() {
        // The count is taken once, before any job runs. It is final so the callback and the
        // transaction below can both use this same value.
        final int count = Invitation.countInvitationsForEvent(getRealm(), eventId);
        if (count > 0) {
            // The job runs in the background and its callback may arrive off the main thread, so
            // the view changes are posted to the activity's main looper.
            TaskQueue.getInstance(activity).addJobInBackground(new GenerateGuestListJob(activity, eventId,
                    new ResultCallback<List<Guest>, Exception>() {
                        @Override
                        public void done(final List<Guest> guests, Exception e) {
                            if (activity != null) {
                                new Handler(activity.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingView.setVisibility(View.GONE);
                                        if (adapter != null) {
                                            adapter.setGuests(guests);
                                        }
                                        showOrHideEmptyView();
                                    }
                                });
                            }
                        }
                    }));
        } else {
            loadingView.setVisibility(View.GONE);
            showOrHideEmptyView();
        }

        // The count written here is the one read at the top of this method, not a value taken from
        // the job's result.
        if (shouldUpdateEventInvitationsCount) {
            shouldUpdateEventInvitationsCount = false;
            // A managed Realm object can only be changed inside a write transaction.
            getRealm().executeTransaction(realm -> {
                if (event != null) {
                    event.setInvitationsCount(count);
                }
            });
        }
    }

    /**
     * Showing the overlay collapses the toolbar and hides the add button. Hiding it restores the
     * toolbar and lets showOrHideEmptyView decide again whether the button is shown, based on
     * canEdit.
     */
    private void showCohostOverlay(boolean shouldShow) {
        if (shouldShow) {
            if (activity != null) {
                activity.animateToolbar(false);
            }
            addGuestsButton.hide();
            coHostOverlay.setVisibility(View.VISIBLE);

        } else {
            if (activity != null) {
                activity.animateToolbar(true);
            }
            showOrHideEmptyView();
            coHostOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Initialise the guestlist recyclerview and adapter.
     */
    private void setupRecyclerView() {
        // The adapter gets three hooks: a change callback that refreshes after a delay, a reload
        // callback that refreshes at once, and a click that opens the co-host overlay.
        adapter = new GuestAdapter(activity, eventId, new ResultCallback<Boolean, Exception>() {
            @Override
            public void done(final Boolean shouldUpdateGuestList, Exception e) {
                // Update the empty view and guest list after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showOrHideEmptyView();
                        if (shouldUpdateGuestList) {
                            updateGuestList();
                        }
                        // Passing false saves without asking the activity to refresh.
                        saveEventChangesImmed(false);
                    }
                }, 300);
            }

        }, new ResultCallback<Boolean, Exception>() {
            @Override
            public void done(Boolean shouldReloadGuestList, Exception e) {
                updateGuestList();
                saveEventChangesImmed(false);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCohostOverlay(true);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        // Show or hide addGuestsButton while scrolling
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // A positive dy means scrolling toward later rows. Scrolling back only reveals the
                // button when the user can edit.
                if (dy > 0 && addGuestsButton.isShown()) {
                    // Hide the button on swiping down
                    addGuestsButton.hide();

                } else if (dy < 0 && !addGuestsButton.isShown()) {
                    // Reveal the button after scrolling back up
                    if (canEdit) {
                        addGuestsButton.show();
                    } else {
                        addGuestsButton.hide();
                    }
                }

            }
        });

        showOrHideEmptyView();
    }

    /**
     * Public, so the host can switch the fragment to another event. When no event is found,
     * canEdit keeps its previous value.
     */
    public void notifyEventChanged(final String eventId) {
        this.eventId = eventId;
        event = Event.findById(eventId, getRealm());
        if (event != null) {
            canEdit = event.isMyEvent(activity) || event.isCurrentUserCoHost();

            if (event.isCurrentUserCoHost()) {
                // The flag is cleared right after the dialog is built, so the dialog appears once
                // until something sets the flag again.
                if (AuthUtils.get(activity).shouldShowImCohostOverlay()) {

                    String shownHostName;
                    String hostName = event.getHost().getFullname();
                    // A custom host name that passes safeNullCheck replaces the host's full name.
                    // If neither name passes, the generic "the host" string is used.
                    if (TextUtils.safeNullCheck(event.getCustomHostName())) {
                        hostName = event.getCustomHostName();
                    }
                    if (TextUtils.safeNullCheck(hostName)) {
                        shownHostName = hostName;
                    } else {
                        shownHostName = getString(R.string.the_host);
                    }

                    SpannableStringBuilder messageToDisplay = new SpannableStringBuilder();
                    messageToDisplay.append(shownHostName).append(" ")
                            .append(getString(R.string.dialog_cohost_description_1)).append(" ");
                    // Marks where the bold text starts, so only the second description is bold.
                    // Example: a 5-character host name and an 8-character first description give
                    // "name desc1 " of 15 characters. The bold span then runs from index 15 to
                    // the end.
                    int startIndex = messageToDisplay.length();
                    messageToDisplay.append(getString(R.string.dialog_cohost_description_2));
                    // Show the subscription dialog
                    messageToDisplay.setSpan(new CustomTypefaceSpan(FontCache.getTypeface(activity,
                                    "GothamSSm-Bold.otf")),
                            startIndex, messageToDisplay.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The dialog's action button opens the add-guests screen, just like the
                    // floating button does.
                    LayoutUtils.showSubscriptionDialog(activity,
                            R.drawable.header_subscription_cohost,
                            R.string.dialog_cohost_title,
                            messageToDisplay,
                            getString(R.string.invite_guests),
                            false, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AddGuestsActivity.startUsingForResult(activity, eventId, getIsHostSaveImmed());
                                }
                            });
                    AuthUtils.get(activity).setShouldShowImCohostOverlay(false);
                }
            }
        }

        // The adapter is null until onCreateView has run, so an early call from the host only
        // reloads the event.
        if (adapter != null) {
            adapter.init(eventId);
        }

        updateGuestList();
    }

    /**
     * Returns false only when Realm is invalid; a missing event still returns true. All draft
     * flags for the event are resolved inside one transaction.
     */
    public boolean validateStep() {
        if (!realmIsValid()) return false;

        Event event = Event.findById(eventId, getRealm());
        if (event != null) {
            getRealm().beginTransaction();
            // This selects the event's invitations that have draftToAdd or draftToDelete set.
            RealmResults<Invitation> invitationRealmResults = getRealm().where(Invitation.class)
                    .equalTo("eventId", eventId)
                    .beginGroup()
                    .equalTo("draftToAdd", true).or()
                    .equalTo("draftToDelete", true).endGroup()
                    .findAll();
            for (Invitation invitation : invitationRealmResults) {
                // Any other draft keeps its draft state as real flags. For example, draftToAdd
                // true and draftToDelete false become toAdd true and toDelete false, and both
                // draft flags are then cleared.
                if (invitation.isDraftToDelete() && (invitation.needsValidation() || event.isLocalDraft())) {
                    // User added a new invitation and delete it immediately
                    // Or just created a new event and delete new invitation immediately
                    invitation.deleteFromRealm();
                } else {
                    invitation.setNeedsValidation(false);
                    invitation.setToAdd(invitation.isDraftToAdd());
                    invitation.setToDelete(invitation.isDraftToDelete());
                    invitation.setDraftToAdd(false);
                    invitation.setDraftToDelete(false);
                }
            }
            // The count is taken after the deletions above and is stored as both the invitations
            // count and the total guest count.
            int count = Invitation.countInvitationsForEvent(getRealm(), eventId);
            event.setInvitationsCount(count);
            event.setTotalGuestCount(count);
            getRealm().commitTransaction();
        }
        return true;
    }

    private void showOrHideEmptyView() {
        // isValid guards against an event that has been deleted from Realm. With ticketing enabled
        // the count is rebuilt from invitations; otherwise the event's stored count is used.
        if (event != null && event.isValid()) {
            int count;
            if (event.getTicketingEnabledAt() != null) {
                count = Invitation.countInvitedAndAdditionalGuests(getRealm(), eventId);
            } else {
                count = event.getInvitedAndAdditionalGuestCount();
            }
            countUpdateListener.onCountUpdated(count);
        }

        // Examples: an editor with 1 invitation sees the hosts' view and not the guests' view. A
        // non-editor with 0 invitations sees only the guests' view. A non-editor with 3
        // invitations sees neither view.
        int invitationCount = Invitation.countInvitationsForEvent(getRealm(), eventId);

        // Editors see the hosts' empty view, others see the guests' empty view when there are no invitations
        emptyViewHosts.setVisibility(canEdit && invitationCount <= 1 ? View.VISIBLE : View.GONE);
        emptyViewGuests.setVisibility(canEdit || invitationCount != 0 ? View.GONE : View.VISIBLE);

        // Hide the addguests button if user cannot edit the event
        if (canEdit) {
            addGuestsButton.show();
        } else {
            addGuestsButton.hide();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RequestCodes.REQUEST_ADD_GUESTS
                && resultCode == Activity.RESULT_OK) {

            // The next updateGuestList, which runs on resume, stores the new count. Saving here
            // passes true so the activity refreshes.
            shouldUpdateEventInvitationsCount = true;
            saveEventChangesImmed(true);
        }
    }

    /**
     * This saves only outside event creation and only when the adapter's save-immediately flag is
     * set. The host must then be an EventGuestListActivity, or a ClassCastException with a clearer
     * message is thrown.
     */
    private void saveEventChangesImmed(boolean isNeedRefresh) {
        if (!isCreatingEvent) {
            if (getIsHostSaveImmed()) {
                try {
                    ((EventGuestListActivity) getActivity()).saveEventChanges(isNeedRefresh);
                } catch (ClassCastException e) {
                    throw new ClassCastException(getContext().toString() + " must extend EventGuestListActivity");
                }
            }
        }
    }

    /**
     * This getter and those below forward to the adapter, so they need onCreateView to have run
     * first.
     */
    public String getCustomUniqueId() {
        return adapter.getCustomUniqueId();
    }

    public boolean getIsAttend() {
        return adapter.getIsAttend();
    }

    public void setIsAttend(boolean isAttend) {
        adapter.setIsAttend(isAttend);
    }

    public boolean getIsHostSaveImmed() {
        return adapter.getIsHostSaveImmed();
    }
}
