/*
 * Shows the signed-in user's events as a list of either current or previous events, chosen by a
 * filter argument, backed by a live Realm query whose change listener toggles an empty-state view.
 * Fetches start from pull-to-refresh, or from resume or visibility when the last update is older
 * than a set interval, and go through Api. Their results come back as EventBus messages handled on
 * the main thread, which clear the shared refreshing flag and redraw the adapter. Adapter
 * callbacks open an event, send a draft after adding ticket types in a Realm transaction, or
 * delete an event. An upload broadcast receiver activates the pending sent event on completion,
 * while bus registration, the query and the receiver are set up in onStart and torn down in
 * onStop.
 */
package io.quarafen.quarafen.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.EventHasBeenActivated;
import io.quarafen.quarafen.events.EventHasBeenCreated;
import io.quarafen.quarafen.events.EventHasBeenDeleted;
import io.quarafen.quarafen.events.EventHasBeenUpdated;
import io.quarafen.quarafen.events.FetchedEvent;
import io.quarafen.quarafen.events.FetchedEvents;
import io.quarafen.quarafen.events.InviteCountChanged;
import io.quarafen.quarafen.events.MainScrollStateChanged;
import io.quarafen.quarafen.events.UploadComplete;
import io.quarafen.quarafen.events.UserHasBeenUpdated;
import io.quarafen.quarafen.interfaces.VisibilityListener;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.jobqueue.TaskQueue;
import io.quarafen.quarafen.jobqueue.jobs.DeleteEventActivityFeedJob;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.model.TicketType;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.Constants;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ClaimEmailActivity;
import io.quarafen.quarafen.view.activity.CreateEventActivity;
import io.quarafen.quarafen.view.activity.EventDetailsActivity;
import io.quarafen.quarafen.view.activity.SignupActivity;
import io.quarafen.quarafen.view.adapter.EventAdapter;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.customview.dialog.OkDialog;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.UUID;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment class for invites management
 */
public class InvitesFragment extends BaseFragment implements VisibilityListener {
    public static final String TAG = "InvitesFragment";
    /**
     * Filter values passed to newInstance. Any value other than INVITE_FILTER_CURRENT makes
     * onStart query previous events, and several bus handlers and the claim-email check act only
     * under the current filter.
     */
    public static final int INVITE_FILTER_CURRENT = 1;
    public static final int INVITE_FILTER_PREVIOUS = 2;
    /**
     * Bundle key for the layout manager's saved scroll position, written in onSaveInstanceState
     * and read back in onCreate and onViewStateRestored.
     */
    public static final String LIST_STATE_KEY = "list_state_key";
    private int filter = INVITE_FILTER_CURRENT;
    private View emptyView;
    private RecyclerView recyclerview;
    private RecyclerView.LayoutManager layoutManager;
    private EventAdapter adapter;
    private TextView loginLink;
    /**
     * Live query built in onStart. The click callbacks index into it by adapter position, and the
     * empty-view and claim-email checks read its size.
     */
    private RealmResults<Event> realmEvents;
    /**
     * Event picked by the send action, kept here so the upload receiver can activate it when an
     * upload completes.
     */
    private Event eventBeingSent;
    private HudAlert hudView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True from the moment updateEvents starts a fetch until a result or a stop clears it. It
     * guards both timed fetches and pull-to-refresh against running twice.
     */
    private boolean refreshing = false;
    /**
     * Set true by the UserHasBeenUpdated handler. Together with eventsFetched, it must be true
     * before the claim-email link can appear.
     */
    private boolean contactMethodsFetched = false;
    /**
     * Set true by the FetchedEvents handler, the second condition the claim-email check waits for.
     */
    private boolean eventsFetched = false;
    /**
     * Sum of vertical scroll deltas since the scroll direction last changed, in pixels; it is
     * reset to zero on each reversal.
     */
    private int scrollOffset = 0;
    /**
     * Makes sure only one MainScrollStateChanged message is posted per run of scrolling in one
     * direction.
     */
    private boolean scrollDidNotify = false;
    /**
     * Saved layout manager state, applied in onResume once the list has been rebuilt.
     */
    private Parcelable listState;

    /**
     * Stores the filter under the same argument key that onCreate reads, so the choice survives
     * fragment recreation by the system.
     */
    public static InvitesFragment newInstance(int filter) {
        InvitesFragment fragment = new InvitesFragment();
        Bundle args = new Bundle();
        args.putInt("extra_event_filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation, picks up the scroll state that onSaveInstanceState wrote so onResume can
        // reapply it.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }

        // With no arguments, or no filter key in them, the filter stays at INVITE_FILTER_CURRENT.
        Bundle args = getArguments();
        if (args != null) {
            filter = args.getInt("extra_event_filter", INVITE_FILTER_CURRENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_invites,
                container, false);
        emptyView = rootView.findViewById(R.id.empty_view);
        TextView createButton = (TextView) rootView
                .findViewById(R.id.empty_view_create_button);
        loginLink = rootView.findViewById(R.id.login_link);
        hudView = rootView.findViewById(R.id.hud);
        recyclerview = (RecyclerView) rootView
                .findViewById(R.id.invite_recyclerview);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_refresh_layout);

        ImageView emptyViewImage = (ImageView) rootView
                .findViewById(R.id.empty_view_icon);

        //Set up createButton
        createButton.setOnClickListener(v -> {
            // The analytics call is skipped when no activity is attached, but the create screen is
            // still started either way.
            if (activity != null) {
                Mixpanel.getInstance(activity).trackCreateEventStarted("Main Screen");
            }
            CreateEventActivity.startForResultUsing(activity);
        });

        int screenHeight = AuthUtils.get(activity)
                .getScreenHeightInDp();
        // Shrinks the empty-state icon on short screens. A height of 540dp gets a 150dp icon and
        // 480dp gets 100dp, while 570dp or more keeps the size set in the layout.
        if (screenHeight < 570) {
            int iconSize;
            if (screenHeight > 520) {
                iconSize = LayoutUtils.dpToPx(activity, 150);
            } else {
                iconSize = LayoutUtils.dpToPx(activity, 100);
            }
            LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconLayoutParams.gravity = Gravity.CENTER;
            emptyViewImage.setLayoutParams(iconLayoutParams);
        }
        // The adapter is built before onStart runs, so it has no data until onStart or a
        // FetchedEvents message calls setData.
        setupRecyclerView();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If no view was ever created, the layout manager is null and no list state is written to
        // the bundle.
        if (layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, listState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onCreateView, so a state saved before recreation is on hand when onResume
            // restores the scroll position.
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration comes before any fetch is started below, so result messages posted for
        // those fetches can reach this fragment. onStop unregisters it.
        EventBus.getDefault().register(this);

        // Initiate realmEvents
        if (filter == InvitesFragment.INVITE_FILTER_CURRENT) {
            // The query is rebuilt on every start because onStop removes its listeners. If the
            // adapter already exists, it is rebound to the new results.
            realmEvents = Event.findMyCurrentEvents(getRealm());
        } else {
            realmEvents = Event.findMyPreviousEvents(getRealm());
        }
        if (adapter != null) {
            adapter.setData(realmEvents);
        }
        // Fires after each change to the query's results, keeping the empty view in step with
        // inserts and deletions.
        realmEvents.addChangeListener(element -> {
            showOrHideEmptyView();
        });

        // Requested on every start. The claim-email prompt waits for a UserHasBeenUpdated message
        // as well as for fetched events.
        Api.getCurrentContactMethods(activity);

        // pull to refresh
        swipeRefreshLayout.setColorSchemeResources(R.color.celadon, R.color.ice_cold);
        // A pull always asks updateEvents for a full update rather than an incremental one.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The refreshing flag is cleared by the FetchedEvents handler, by onStop, or by
            // updateEvents when no user is signed in. Until then, further pulls are ignored.
            if (!refreshing) {
                updateEvents(true);
            }
        });

        // start listening to uploads
        uploadReceiver.register(activity);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs the empty view with the current results, then reapplies the saved scroll position
        // to the rebuilt list.
        showOrHideEmptyView();
        if (layoutManager != null && listState != null) {
            layoutManager.onRestoreInstanceState(listState);
        }

        // if first opened since last update, fetch current invites
        long timestamp = Global.getLastEventsUpdateTimestamp(getRealm());
        // INTERVAL_FOR_EVENTS_UPDATE = 120,000 ms, so a fetch runs when the last update is over two minutes
        // old. The refreshing check keeps a fetch already in flight from being repeated.
        if ((System.currentTimeMillis() - timestamp) > Constants.INTERVAL_FOR_EVENTS_UPDATE && !refreshing) {
            // Passing false lets updateEvents choose an incremental fetch if a full one ran within
            // the last week.
            updateEvents(false);
        }
    }

    /**
     * Same staleness check as onResume, but run only when the fragment becomes visible.
     */
    @Override
    public void visibilityHasChanged(boolean isVisible) {
        // if first opened since last update, fetch current invites
        if (isVisible && (System.currentTimeMillis() - Global.getLastEventsUpdateTimestamp(getRealm())) > Constants.INTERVAL_FOR_EVENTS_UPDATE
                && !refreshing) {
            updateEvents(false);
        }
    }

    @Override
    public void onPause() {
        // clear new invite count
        Global.pushNewInviteCount(0);

        // let others know
        EventBus.getDefault().post(new InviteCountChanged());
        super.onPause();
    }

    @Override
    public void onStop() {
        if (realmEvents != null) {
            // Detaches the query listener so the stopped fragment no longer updates its empty view
            // when Realm changes.
            realmEvents.removeChangeListeners();
        }
        EventBus.getDefault().unregister(this);
        uploadReceiver.unregister(activity);
        // A result arriving while unregistered is missed, so the next timed check may fetch again.
        refreshing = false;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        super.onStop();
    }

    /**
     * The dialog cannot be cancelled; only its OK button dismisses it. It is shown through the
     * activity's fragment manager under a fixed tag.
     */
    private void showFlyerErrorDialog() {
        //Prompt for flyer error
        OkDialog okDialog = OkDialog.newInstance(
                R.string.dialog_flyer_error_title,
                getResources().getString(R.string.dialog_flyer_error_desc),
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        okDialog.setCancelable(false);
        okDialog.show(activity.getSupportFragmentManager(), "flyerUploadFailed");
    }

    /**
     * Redraws every row from the current results. It does nothing if the view, and so the adapter,
     * has not been created yet.
     */
    private void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A finished list fetch rebinds the results, clears the refreshing flag and spinner, and marks
     * events as fetched for the claim-email check. Only the current-events list asks Api to check
     * flyer re-uploads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final FetchedEvents busMessage) {
        if (adapter != null) {
            adapter.setData(realmEvents);
        }
        refreshing = false;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        eventsFetched = true;
        checkIfShouldClaimEmail();

        if (filter == INVITE_FILTER_CURRENT) {
            Api.checkIfFlyersShouldBeReUploaded(activity);
        }
    }

    /**
     * Upload completion, single-event fetches and event updates only redraw the rows from the
     * existing results without rebinding them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final UploadComplete busMessage) {
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final FetchedEvent busMessage) {
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final EventHasBeenUpdated busMessage) {
        refreshList();
    }

    /**
     * Marks contact methods as fetched, then reevaluates whether the claim-email link should be
     * shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final UserHasBeenUpdated busMessage) {
        contactMethodsFetched = true;
        checkIfShouldClaimEmail();
    }

    /**
     * Acts only for the current filter. Success redraws the list and shows a saved HUD unless the
     * event is being activated. A network error shows the network notice, and a null message or
     * any other error shows the not-created error HUD.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final EventHasBeenCreated busMessage) {
        if (filter == INVITE_FILTER_CURRENT) {
            if (busMessage != null && busMessage.exception == null) {
                if (!busMessage.activating) {
                    AlertUtils.showHud(hudView, HudAlert.SMILE,
                            getString(R.string.saved), true, null);
                }
                AlertUtils.hideHud(hudView);
                refreshList();

            } else if (busMessage != null && busMessage.exception.isNetworkError()) {
                LayoutUtils.showNetworkError(activity, recyclerview);
                AlertUtils.hideHud(hudView);

            } else {
                AlertUtils.showHud(hudView, HudAlert.ERROR,
                        activity.getString(R.string.event_not_created), false, null);
            }
        }
    }

    /**
     * Current filter only, ignoring null messages. Success shows the sent HUD. An out-of-credits
     * error hides the HUD, opens the subscription dialog with a suffix appended to its description
     * and records the prompt in analytics. Any other error shows a generic error HUD.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventHasBeenActivated busMessage) {
        if (filter == INVITE_FILTER_CURRENT && busMessage != null) {
            if (busMessage.exception == null) {
                AlertUtils.showHud(hudView, HudAlert.SMILE,
                        getString(R.string.sent), true, null);
                refreshList();
            } else if (busMessage.exception.isOutOfCredits()) {
                AlertUtils.hideHud(hudView);
                LayoutUtils.showSubscriptionDialog(activity,
                        R.drawable.header_subscription_guests,
                        R.string.dialog_subscription_guests_title,
                        getString(R.string.dialog_subscription_guests_description) +
                                " \uD83E\uDD13\uD83D\uDE03\uD83D\uDE19");
                Mixpanel.getInstance(activity).track(
                        "Add More Guests Upgrade Prompt Viewed",
                        Mixpanel.HIGH);
            } else {
                AlertUtils.showHud(hudView, HudAlert.ERROR,
                        getString(R.string.generic_error), false, null);
            }
        }
    }

    /**
     * Handled under either filter. Success or a network error both hide the HUD, while a null
     * message or any other error shows the not-deleted error HUD.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final EventHasBeenDeleted event) {

        if (event != null && event.exception == null) {
            AlertUtils.hideHud(hudView);
            refreshList();

        } else if (event != null && event.exception.isNetworkError()) {
            LayoutUtils.showNetworkError(activity, recyclerview);
            AlertUtils.hideHud(hudView);

        } else {
            AlertUtils.showHud(hudView, HudAlert.ERROR,
                    activity.getString(R.string.event_not_deleted), false, null);
        }
    }

    /**
     * Setup RecyclerView
     */
    private void setupRecyclerView() {
        // The adapter takes three callbacks in this order: open, send and delete. Each looks up
        // the event by adapter position in realmEvents, and a stale position raises an index
        // exception that is logged and reported instead of crashing.
        this.adapter = new EventAdapter(activity, (view, id, position) -> {
            try {

                Event event = realmEvents.get(position);
                if (event != null) {
                    ActivityOptionsCompat options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(activity);
                    Intent i = new Intent(activity,
                            EventDetailsActivity.class);
                    // The id comes from the adapter callback; the draft flag is read from the
                    // event found at the clicked position.
                    i.putExtra("extra_event_id", id);
                    i.putExtra("extra_event_is_draft", event.isDraft());
                    ActivityCompat.startActivity(activity, i, options.toBundle());
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e("Quarafen - Event", "This item is not available anymore. Data set is probably updating...", e);
                CrashReport.logException(e);
            }

        }, (view, id, position) -> {
            /**
             * Send click action
             */
            if (AuthUtils.get(activity).isAuthenticated()) {
                try {
                    // Kept in the field so the upload receiver's onCompleted can activate this
                    // same event.
                    eventBeingSent = realmEvents.get(position);
                    if (eventBeingSent != null) {
                        AlertUtils.showHud(hudView, HudAlert.LOADING,
                                activity.getString(R.string.sending), true, null);

                        // executeTransaction runs synchronously, so the ticket changes are
                        // committed before Api.createEvent below is called.
                        getRealm().executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {

                                // With ticketed events enabled, an adult ticket of type 1 is added
                                // if none exists, and a child ticket of type 2 is added or removed
                                // to match the event's child-count flag. New tickets get a random
                                // UUID id and a price of 0.0.
                                if (AuthUtils.get(activity.getApplicationContext())
                                        .isCreateEventWithTicketEnabled()) {

                                    // ADD ADULT TICKET TYPE
                                    if (TicketType.findHasTicketByType(eventBeingSent.getId(), "adult", getRealm()) == null) {
                                        TicketType ticketTypeAdult = getRealm().createObject(TicketType.class, UUID.randomUUID().toString());
                                        ticketTypeAdult.setContainerId(eventBeingSent.getId());
                                        ticketTypeAdult.setType(1);
                                        ticketTypeAdult.setPrice(0.0);
                                    }

                                    // ADD OR REMOVE CHILD TICKET TYPE
                                    if (eventBeingSent.isChildCountEnabled()) {
                                        if (TicketType.findHasTicketByType(eventBeingSent.getId(), "child", getRealm()) == null) {
                                            TicketType ticketTypeChild = getRealm().createObject(TicketType.class, UUID.randomUUID().toString());
                                            ticketTypeChild.setContainerId(eventBeingSent.getId());
                                            ticketTypeChild.setType(2);
                                            ticketTypeChild.setPrice(0.0);
                                        }
                                    } else {
                                        TicketType ticketTypeChild = TicketType.findHasTicketByType(eventBeingSent.getId(), "child", getRealm());
                                        if (ticketTypeChild != null) {
                                            ticketTypeChild.deleteFromRealm();
                                        }
                                    }
                                }
                            }
                        });
                        Api.createEvent(eventBeingSent.getId(), activity);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.e("Quarafen - Event", "This item is not available anymore. Data set is probably updating...", e);
                    CrashReport.logException(e);
                }
            } else {
                // Unauthenticated users are sent to sign-up instead of sending the event.
                SignupActivity.startForResultUsing(activity);
            }
        }, (view, eventId, position) -> {
            try {
                Event event = realmEvents.get(position);
                if (event != null) {
                    // Local drafts are only deleted from Realm, through a Handler on the current
                    // thread after 400 ms. Other events are deleted through the API, a background
                    // job removes their activity feed, and any chat group with the event's id is
                    // deleted locally.
                    if (event.isLocalDraft()) {
                        new Handler().postDelayed(() -> {
                            getRealm().executeTransaction(realm -> {
                                event.deleteFromRealm();
                            });
                        }, 400L);
                    } else {
                        /**
                         * Delete Event
                         */
                        AlertUtils.showHud(hudView, HudAlert.LOADING,
                                activity.getString(event.isDraft() ? R.string.deleting_draft : R.string.deleting_event),
                                true, null);
                        Api.deleteEvent(event.getId(), activity);
                        TaskQueue.getInstance(activity)
                                .addJobInBackground(new DeleteEventActivityFeedJob(event.getId()));
                        ChatGroup chatGroup = ChatGroup.findById(event.getId(), getRealm());

                        if (chatGroup != null) {
                            getRealm().executeTransaction(realm -> {
                                chatGroup.deleteFromRealm();
                            });
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e("Quarafen - Event", "This item is not available anymore. Data set is probably updating...", e);
                CrashReport.logException(e);
            }
        });
        layoutManager = new LinearLayoutManager(activity);
        recyclerview.setLayoutManager(layoutManager);
        recyclerview.setAdapter(adapter);
        recyclerview.setHasFixedSize(false);
        // Worked example: scroll deltas of +30 and +30 give an offset of 60, above 50, so true is
        // posted once. A delta of -10 then resets the offset to 0 and clears the flag, and it
        // becomes -10. A further -45 makes -55, which posts false.
        recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if ((scrollOffset > 0 && dy < 0) || (scrollOffset < 0 && dy > 0)) {
                    scrollOffset = 0;
                    scrollDidNotify = false;
                }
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
     * Worked example: when forced, the update is always full. Otherwise, with zero or one stored
     * event, the full-update timestamp is set to 0, so now minus 0 exceeds a week and a full
     * update runs. With more events, the update is incremental only if the last full one was under
     * a week ago.
     */
    private void updateEvents(boolean forceFullUpdate) {
        boolean isAuthenticated = AuthUtils.get(activity).isAuthenticated();
        if (isAuthenticated) {
            refreshing = true;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            boolean doIncrementalUpdate = !forceFullUpdate;
            if (doIncrementalUpdate) {
                // count the events currently saved
                long eventsCount = Event.countAllMyEvents(getRealm());
                if (eventsCount <= 1) {
                    // force a full update
                    AuthUtils.get(activity).setEventsFullUpdateTimestamp(0L);
                }
                // decide if it's time for a full update
                long lastFullUpdate = AuthUtils.get(activity).getEventsFullUpdateTimestamp();
                long now = System.currentTimeMillis();
                doIncrementalUpdate = (now - lastFullUpdate) < Constants.WEEK_IN_MILLISECONDS;
            }
            if (!doIncrementalUpdate) {
                // Each full update records the current time first, which makes the following
                // week's unforced fetches incremental.
                AuthUtils.get(activity).setEventsFullUpdateTimestamp(System.currentTimeMillis());
            }
            Api.getEvents(doIncrementalUpdate, activity);
        } else {
            // Without a signed-in user, no fetch starts, so the flag and spinner are cleared here
            // rather than by a result message.
            refreshing = false;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Shows the add-email link only under the current filter with an empty list. Both fetch flags
     * must be set, Realm must be valid, a user must be signed in and the user id must pass the
     * null check. The link then appears only if that user has no email contact method; every other
     * path falls through to hide the link.
     */
    private void checkIfShouldClaimEmail() {
        if (activity != null && filter == INVITE_FILTER_CURRENT) {
            if ((realmEvents == null || realmEvents.size() == 0)
                    && eventsFetched && contactMethodsFetched) {
                String userId = AuthUtils.get(activity).getAuthUserId();
                if (realmIsValid() && AuthUtils.get(activity).isAuthenticated()
                        && TextUtils.safeNullCheck(userId)) {
                    ContactMethod emailContactMethod = getRealm().where(ContactMethod.class)
                            .equalTo("userId", userId)
                            .equalTo("type", "EmailContactMethod").findFirst();
                    if (emailContactMethod == null) {
                        SpannableStringBuilder str = new SpannableStringBuilder();
                        str.append(getString(R.string.dont_see_invite)).append(" ");
                        // On API 21 and above, the text is appended together with its colour span.
                        // Below that, the span is set by hand over the range the append just
                        // added, which runs from the old length to the new one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            str.append(getString(R.string.add_an_email),
                                    new ForegroundColorSpan(ContextCompat
                                            .getColor(activity, R.color.shamrock)),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            int start = str.length();
                            str.append(getString(R.string.add_an_email));
                            str.setSpan(new ForegroundColorSpan(ContextCompat
                                            .getColor(activity, R.color.shamrock)),
                                    start, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        loginLink.setText(str);
                        loginLink.setVisibility(View.VISIBLE);
                        loginLink.setOnClickListener(v -> {
                            ClaimEmailActivity.startForResultUsing(activity, null, null);
                        });
                        // Returning here skips the hide at the end of the method, which every
                        // other path reaches.
                        return;
                    }
                }
            }
        }
        if (loginLink != null) {
            loginLink.setVisibility(View.GONE);
        }
    }

    /**
     * Show or hide the emptyState view.
     */
    private void showOrHideEmptyView() {
        // Catches IllegalStateException when the results are no longer usable and
        // NullPointerException when the views are not inflated. Both are only logged.
        try {
            if (realmEvents != null && realmEvents.size() != 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

        } catch (IllegalStateException e) {
            Log.e("Quarafen - Home", "Realm error: Realm results no longer available. " + e.getMessage());

        } catch (NullPointerException e) {
            Log.e("Quarafen - Home", "Layout views not available. " + e.getMessage());
        }
    }

    /**
     * An upload error or cancellation hides the HUD and shows the flyer error dialog. Completion
     * activates the pending sent event.
     */
    private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {
        @Override
        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse,
                            Exception exception) {
            super.onError(context, uploadInfo, serverResponse, exception);
            AlertUtils.hideHud(hudView);
            showFlyerErrorDialog();
        }

        @Override
        public void onCancelled(Context context, UploadInfo uploadInfo) {
            super.onCancelled(context, uploadInfo);
            AlertUtils.hideHud(hudView);
            showFlyerErrorDialog();
        }

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            super.onCompleted(context, uploadInfo, serverResponse);
            // eventBeingSent is set only by the send action and cleared once activated, so an upload
            // finishing with no pending send activates nothing.
            if (uploadInfo != null && eventBeingSent != null) {
                // activate draft
                Api.activateEvent(eventBeingSent.getId(), activity);
                // Clearing the field keeps a later upload from activating the same event a second
                // time.
                eventBeingSent = null;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful claim-email screen, the check reruns so the link can be hidden once
        // an email contact method exists.
        if (requestCode == RequestCodes.REQUEST_CLAIM_EMAIL && resultCode == AppCompatActivity.RESULT_OK) {
            checkIfShouldClaimEmail();
        }
    }
}
