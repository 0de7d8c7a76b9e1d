/*
 * Shows a searchable, sectioned picker of contacts, friends, connections and events for a
 * container that is an event or a group, and exposes the picked entries through
 * getSelectedContacts. Lifecycle callbacks query Realm for each visible section and queue
 * background jobs that regenerate the searchable entries. A loading hud stays up while any loading
 * flag is set, and EventBus messages from those jobs and from the adapters refresh the lists. A
 * horizontal preview row mirrors the main adapter's selection map, and for event containers a
 * header compares pending plus selected invites against the remaining invite allowance. The main
 * adapter must exist before the preview row is built, and bus messages only arrive between onStart
 * and onStop.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.ClearSearch;
import io.quarafen.quarafen.events.FetchedEventBalance;
import io.quarafen.quarafen.events.IncreaseItemsMaxCount;
import io.quarafen.quarafen.events.SearchableConnectionsHaveBeenGenerated;
import io.quarafen.quarafen.events.SearchableContactsHaveBeenGenerated;
import io.quarafen.quarafen.events.SearchableEventsHaveBeenGenerated;
import io.quarafen.quarafen.events.SomeContactsHaveBeenSelected;
import io.quarafen.quarafen.events.UpdateSelectedContactsCount;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.jobs.SearchQuarafenAccountsInContacts;
import io.quarafen.quarafen.jobqueue.NetworkQueue;
import io.quarafen.quarafen.jobqueue.TaskQueue;
import io.quarafen.quarafen.jobqueue.jobs.AddQuarafenToContactsJob;
import io.quarafen.quarafen.jobqueue.jobs.GenerateSearchableConnectionsJob;
import io.quarafen.quarafen.jobqueue.jobs.GenerateSearchableContactsJob;
import io.quarafen.quarafen.jobqueue.jobs.GenerateSearchableEventsJob;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.model.Subscription;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.Constants;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.utils.Triple;
import io.quarafen.quarafen.view.activity.SubscriptionsActivity;
import io.quarafen.quarafen.view.adapter.AdvancedContactAdapter;
import io.quarafen.quarafen.view.adapter.PreviewContactAdapter;
import io.quarafen.quarafen.view.customview.HudView;
import io.quarafen.quarafen.view.customview.RecyclerViewFastScroller;
import io.quarafen.quarafen.view.customview.bottomsheet.BulkImportBottomSheet;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdvancedContactListFragment extends BaseFragment {
    public static final String TAG = AdvancedContactListFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back in onCreate. A missing key falls back to
     * container type "event", false for each flag, and section CONTACTS.
     */
    public static final String EXTRA_CONTAINER_ID = "extra_container_id";
    public static final String EXTRA_CONTAINER_TYPE = "extra_container_type";
    public static final String EXTRA_ONLY_SHOW_PHONE = "extra_only_show_phone";
    public static final String EXTRA_ONLY_SELECT_MESSAGEABLE = "extra_only_select_messageable";
    public static final String EXTRA_AUTOADD_CURRENT_USER = "extra_autoadd_current_user";
    public static final String EXTRA_VISIBLE_SECTIONS = "extra_visible_sections";

    private EditText searchBox;
    private View clearSearch;
    private HudView hudView;

    private View emptyView, previewSelectionBar;
    private RecyclerView mainRecyclerView, previewRecyclerview;
    private RecyclerViewFastScroller fastScroller;
    /**
     * alreadyAskedContactPermission limits the system prompt to one request per fragment instance.
     * shouldAskContactPermission holds the result of the latest permission check, is copied into
     * the main adapter, and keeps the empty view hidden while it is true.
     */
    private boolean onlySelectMessageable = false, onlyShowPhone = false, autoAddCurrentUser = false,
            shouldAskContactPermission = false, alreadyAskedContactPermission = false;
    private AdvancedContactAdapter mainAdapter;
    private PreviewContactAdapter previewAdapter;

    private View subscriptionView;
    private TextView planNameView, inviteCountView, inviteCountLabelView;

    /**
     * Latest query results per section, replaced on every update or filter. showOrHideEmptyView
     * treats a null set the same as an empty one.
     */
    private RealmResults<SearchableEntity> realmContacts, realmFriends, realmEvents, realmConnections;

    /**
     * Each flag is true from the moment its generation job is queued until the matching completion
     * message arrives. isLoading ORs all four, so the hud is hidden only when every one is false.
     */
    private boolean loadingGroups, loadingEvents, loadingContacts, loadingConnections = false;
    /**
     * searchText is null rather than empty when the search box is cleared, and it is passed
     * unchanged to every section query. partnerBrand stays null unless the container event has a
     * brand value that passes TextUtils.safeNullCheck.
     */
    private String searchText, quarafenContainerId, quarafenContainerType, partnerBrand;
    /**
     * pendingInviteCount is the count of existing pending invitations for the event, and
     * remainingInviteCount is the allowance it is compared against. visibleSections stays 0 when
     * the fragment has no arguments at all.
     */
    private int remainingInviteCount = 0, pendingInviteCount = 0, visibleSections;
    /**
     * grandfathered and isCohost are set only from the container event in setupSubscriptionData.
     * checkedSubscriptionDialog lets the partner dialog check run once per instance unless that
     * check throws.
     */
    private boolean grandfathered = false, isCohost = false, checkedSubscriptionDialog = false;

    /**
     * Values go into the arguments Bundle so that Android can restore them when it recreates the
     * fragment. visibleSections is tested with SearchableEntity.isSectionVisible against CONTACTS, CONNECTIONS, EVENTS
     * and FRIENDS.
     */
    public static AdvancedContactListFragment newInstance(String quarafenContainerId, String quarafenContainerType,
                                                          boolean onlyShowPhone, boolean onlySelectMessageable,
                                                          boolean autoAddCurrentUser, int visibleSections) {
        AdvancedContactListFragment fragment = new AdvancedContactListFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_CONTAINER_ID, quarafenContainerId);
        args.putString(EXTRA_CONTAINER_TYPE, quarafenContainerType);
        args.putBoolean(EXTRA_ONLY_SHOW_PHONE, onlyShowPhone);
        args.putBoolean(EXTRA_ONLY_SELECT_MESSAGEABLE, onlySelectMessageable);
        args.putBoolean(EXTRA_AUTOADD_CURRENT_USER, autoAddCurrentUser);
        args.putInt(EXTRA_VISIBLE_SECTIONS, visibleSections);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read once here, before onCreateView builds the adapters that depend on
        // these values. With no arguments, every field keeps its declared default and
        // quarafenContainerType stays null.
        Bundle args = getArguments();

        if (args != null) {
            quarafenContainerId = args.getString(EXTRA_CONTAINER_ID, null);
            // A missing type defaults to "event", which enables the subscription header, bulk
            // import and the already-invited lookup.
            quarafenContainerType = args.getString(EXTRA_CONTAINER_TYPE, "event");
            onlyShowPhone = args.getBoolean(EXTRA_ONLY_SHOW_PHONE, false);
            onlySelectMessageable = args.getBoolean(EXTRA_ONLY_SELECT_MESSAGEABLE, false);
            autoAddCurrentUser = args.getBoolean(EXTRA_AUTOADD_CURRENT_USER, false);
            // A missing section mask shows only the contacts section.
            visibleSections = args.getInt(EXTRA_VISIBLE_SECTIONS, SearchableEntity.CONTACTS);
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced_contact_list, container, false);

        mainRecyclerView = view.findViewById(R.id.contact_recyclerview);
        previewRecyclerview = view.findViewById(R.id.preview_recyclerview);
        fastScroller = view.findViewById(R.id.fastscroller);
        emptyView = view.findViewById(R.id.empty_contact_list);

        searchBox = view.findViewById(R.id.contact_search_text);
        clearSearch = view.findViewById(R.id.contact_search_clear);
        hudView = view.findViewById(R.id.hud);
        previewSelectionBar = view.findViewById(R.id.preview_selection_bar);

        subscriptionView = view.findViewById(R.id.subscription);
        planNameView = view.findViewById(R.id.plan_name);
        inviteCountView = view.findViewById(R.id.invite_count);
        inviteCountLabelView = view.findViewById(R.id.invite_count_label);

        // Every change to the box goes through MyTextWatcher and re-runs filter, including the
        // clear button's setText("").
        searchBox.addTextChangedListener(new MyTextWatcher(searchBox));
        // Hidden until the watcher sees non-empty text.
        clearSearch.setVisibility(View.GONE);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchBox.setText("");
            }
        });

        // Order matters here. setupPreviewRecyclerView only auto-adds the current user when
        // mainAdapter already exists, so the main list must be built first.
        setupMainRecyclerView();
        setupPreviewRecyclerView();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop, so the handlers below only run while the
        // fragment is started. Each onStart therefore re-reads Realm directly to catch up.
        EventBus.getDefault().register(this);

        // Contacts and friends are read from Realm only when the contacts section is visible and
        // the permission is already granted. updateFriends also checks the FRIENDS bit itself.
        if (SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.CONTACTS)
                && PermissionUtils.isPermissionGranted(activity, PermissionUtils.Permission.CONTACTS)) {
            updateContacts();
            updateFriends();
        }
        // Events and connections need no permission and are read whenever their section is
        // visible.
        if (SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.EVENTS)) {
            updateEvents();
        }
        if (SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.CONNECTIONS)) {
            updateConnections();
        }

        Realm realm = getRealm();

        // The timestamp is stored before any job is queued, so another onStart within INTERVAL_FOR_CONTACTS_UPDATE (5
        // min) skips the hud and regeneration even if the earlier jobs are still running. For
        // example, with the last update at t, a start at t + 299999 skips and one at t + 300001
        // regenerates.
        if ((System.currentTimeMillis() - Global.getLastContactsUpdateTimestamp(realm)) > Constants.INTERVAL_FOR_CONTACTS_UPDATE) {
            // Only update the lists and/or get from server if it's been more than 5min
            Global.setLastContactsUpdateTimestamp(System.currentTimeMillis(), realm);

            // The hud shows LOADING before any job is queued. It is hidden by
            // eventuallyHideLoading below or by a completion handler.
            AlertUtils.showHud(hudView, HudView.LOADING,
                    getString(R.string.loading_contacts), false, null);

            // Forced, so contacts are regenerated even when Realm already holds entries, provided
            // the permission is granted.
            generateContactsIfNeeded(true);

            if (SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.EVENTS)) {
                // Each flag is set before its job is queued, so the eventuallyHideLoading call
                // below does not hide the hud that was just shown.
                loadingEvents = true;
                NetworkQueue.getInstance(activity).addJobInBackground(new GenerateSearchableEventsJob());
            }
            if (SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.CONNECTIONS)) {
                loadingConnections = true;
                NetworkQueue.getInstance(activity).addJobInBackground(new GenerateSearchableConnectionsJob());
            }
            // When no flag is set at this point, the hud is hidden immediately. Otherwise it waits
            // for the completion handlers to clear their flags.
            eventuallyHideLoading();
        }

        // Only event containers have an invite allowance, so every other container type hides the
        // subscription header.
        if ("event".equals(quarafenContainerType)) {
            setupSubscriptionData();
        } else {
            subscriptionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unforced. Contacts are generated only when the section is visible, the permission is
        // granted, nothing is loading and Realm holds zero entries of type 1. Returning to an
        // empty store therefore triggers a first generation.
        generateContactsIfNeeded(false);

        // Re-evaluated with the current loading flags, permission flag and result sets.
        showOrHideEmptyView();

        if (activity != null) {
            // The analytics call is skipped when the fragment has no activity.
            Mixpanel.getInstance(activity).track("Advanced Contact List");
        }

        // This runs after onStart, so partnerBrand has already been set by setupSubscriptionData
        // for event containers when the delayed check reads it.
        checkSubscriptionDialog();
    }

    /**
     * Does nothing unless the contacts section is visible. With forceGeneration true, a granted
     * permission always queues the jobs. With false, the jobs are queued only when nothing is
     * loading and Realm has zero entries of type 1. Every callback updates
     * shouldAskContactPermission, so the adapter can reflect the permission state.
     */
    private void generateContactsIfNeeded(final boolean forceGeneration) {
        if (SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.CONTACTS)) {
            PermissionUtils.checkPermission(activity, PermissionUtils.Permission.CONTACTS,
                    new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                            // The system dialog is requested at most once per fragment instance.
                            // Later checks only raise the flag, so repeated onResume calls do not
                            // keep prompting.
                            if (!alreadyAskedContactPermission) {
                                PermissionUtils.requestPermission(activity, permission);
                                alreadyAskedContactPermission = true;
                            }
                            setShouldAskContactPermission(true);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                            if (!alreadyAskedContactPermission) {
                                PermissionUtils.requestPermission(activity, permission);
                                alreadyAskedContactPermission = true;
                            }
                            setShouldAskContactPermission(true);
                        }

                        @Override
                        public void onPermissionDisabled() {
                            // A disabled permission is never requested here; only the flag is
                            // raised.
                            setShouldAskContactPermission(true);
                        }

                        @Override
                        public void onPermissionGranted() {
                            if (forceGeneration || (!loadingContacts && SearchableEntity.countAllByType(
                                    1, getRealm()) == 0)) {
                                // Set before queuing, so a later unforced check sees the load in
                                // progress and does not queue duplicates. The
                                // SearchableContactsHaveBeenGenerated handler clears it.
                                loadingContacts = true;
                                // The account search job and then the generation job are queued on
                                // the network queue. Only the generation job receives
                                // onlyShowPhone.
                                NetworkQueue.getInstance(activity).addJobInBackground(
                                        new SearchQuarafenAccountsInContacts());
                                NetworkQueue.getInstance(activity).addJobInBackground(
                                        new GenerateSearchableContactsJob(onlyShowPhone));
                            }
                            // A granted permission clears the prompt flag whether or not any job
                            // was queued.
                            setShouldAskContactPermission(false);
                        }
                    });
        }
    }

    /**
     * Keeps the field and the adapter copy in step. The field feeds showOrHideEmptyView, and the
     * adapter is fully redrawn after each change. Before the adapter exists, only the field
     * changes.
     */
    private void setShouldAskContactPermission(boolean ask) {
        shouldAskContactPermission = ask;
        if (mainAdapter != null) {
            mainAdapter.setShouldAskContactPermission(ask);
            mainAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts one delayed check per fragment instance. After 500 ms it shows the dialog for a
     * recognized partnerBrand only if that brand's shown flag in AuthUtils is unset, and then sets
     * the flag so later checks skip it.
     */
    private void checkSubscriptionDialog() {
        if (!checkedSubscriptionDialog) {
            checkedSubscriptionDialog = true;
            // Handler() binds to the calling thread's looper, which is the main thread when called
            // from onResume.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (partnerBrand != null) {
                        try {
                            // A brand value outside the three cases matches nothing, and no dialog
                            // is shown.
                            switch (partnerBrand) {
                                case "stella_dot":
                                    if (!AuthUtils.get(activity).hasDialogStellaFreeShown()) {
                                        LayoutUtils.showSubscriptionDialog(activity, R.drawable.header_subscription_stella, R.string.dialog_stella_free_title,
                                                activity.getString(R.string.dialog_stella_free_description), activity.getString(R.string.ok_got_it), false);
                                        // The shown flag is stored only after the dialog call
                                        // returns, so a call that throws leaves it unset for the
                                        // retry.
                                        AuthUtils.get(activity).setDialogStellaFreeShown(true);
                                    }
                                    break;
                                case "keep_collective":
                                    if (!AuthUtils.get(activity).hasDialogKeepFreeShown()) {
                                        LayoutUtils.showSubscriptionDialog(activity, R.drawable.header_subscription_keep, R.string.dialog_keep_free_title,
                                                activity.getString(R.string.dialog_keep_free_description), activity.getString(R.string.ok_got_it), false);
                                        AuthUtils.get(activity).setDialogKeepFreeShown(true);
                                    }
                                    break;
                                case "ever_skincare":
                                    if (!AuthUtils.get(activity).hasDialogEverFreeShown()) {
                                        LayoutUtils.showSubscriptionDialog(activity, R.drawable.header_subscription_ever, R.string.dialog_ever_free_title,
                                                activity.getString(R.string.dialog_ever_free_description), activity.getString(R.string.ok_got_it), false);
                                        AuthUtils.get(activity).setDialogEverFreeShown(true);
                                    }
                                    break;
                            }
                        } catch (IllegalStateException e) {
                            // Clearing the guard lets the next onResume post the check again.
                            checkedSubscriptionDialog = false;
                        }
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onStop() {
        // Only realmContacts carries a change listener, added in updateContacts, so it is the only
        // result set detached here.
        if (realmContacts != null) {
            realmContacts.removeChangeListeners();
        }
        // Balances the registration in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(SearchableContactsHaveBeenGenerated msg) {
        // The flag is cleared before refreshing so eventuallyHideLoading sees the finished state.
        // Friends are requeried too because both sections read the CONTACTS entries.
        loadingContacts = false;
        updateContacts();
        updateFriends();
        eventuallyHideLoading();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(SearchableConnectionsHaveBeenGenerated msg) {
        // Same order as the contacts handler: clear the flag, requery, then hide the hud if
        // nothing else is loading.
        loadingConnections = false;
        updateConnections();
        eventuallyHideLoading();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(SearchableEventsHaveBeenGenerated msg) {
        // Clears the events flag before requerying, so the hud can hide once the other flags are
        // clear.
        loadingEvents = false;
        updateEvents();
        eventuallyHideLoading();
    }

    /**
     * Only item types EVENTS and FRIENDS raise a limit. Any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(IncreaseItemsMaxCount busMessage) {
        if (busMessage != null && mainAdapter != null) {
            switch (busMessage.itemType) {
                case SearchableEntity.EVENTS:
                    mainAdapter.incrementEventsMaxCount();
                    mainAdapter.notifyDataSetChanged();
                    break;
                case SearchableEntity.FRIENDS:
                    mainAdapter.incrementFriendsMaxCount();
                    mainAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(SomeContactsHaveBeenSelected busMessage) {
        if (busMessage != null && mainAdapter != null) {
            // The adapter applies the changes first. The hud count is selectionChanges.size(), and
            // the plural resource picks the wording for that number. Any other message type
            // updates the adapter without a hud.
            mainAdapter.updateSelectedContacts(busMessage.selectionChanges);

            if ("PhoneNumberContactMethod".equals(busMessage.type)) {
                int numberOfPhones = busMessage.selectionChanges.size();
                AlertUtils.showHud(hudView, HudView.DONE, activity.getResources()
                        .getQuantityString(R.plurals.numberOfPhoneNumbersImported, numberOfPhones, numberOfPhones),
                        false, null);
            } else if ("EmailContactMethod".equals(busMessage.type)) {
                int numberOfEmails = busMessage.selectionChanges.size();
                AlertUtils.showHud(hudView, HudView.DONE, activity.getResources()
                        .getQuantityString(R.plurals.numberOfEmailsImported, numberOfEmails, numberOfEmails),
                        false, null);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(ClearSearch msg) {
        // Acts only when the box holds text that passes TextUtils.safeNullCheck. setText("") then
        // runs the watcher, which turns search mode off and calls filter.
        if (searchBox != null && TextUtils.safeNullCheck(searchBox.getText().toString())) {
            searchBox.setText("");
            if (mainRecyclerView != null) {
                mainRecyclerView.scrollToPosition(0);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(UpdateSelectedContactsCount busMessage) {
        if (busMessage != null && mainAdapter != null && previewAdapter != null) {
            // The bar is shown for a positive count and hidden at zero.
            if (busMessage.count > 0) {
                previewSelectionBar.setVisibility(View.VISIBLE);
            } else {
                previewSelectionBar.setVisibility(View.GONE);
            }

            // The preview adapter receives the main adapter's current selection map before any
            // notify call. Its item count then already matches the insert or removal announced
            // below.
            previewAdapter.setContacts(mainAdapter.getSelectedContacts());

            // Grandfathered events have no limit header, so the count is recomputed only for other
            // event containers.
            if (!grandfathered && "event".equals(quarafenContainerType)) {
                updateInviteCountForSubscription();
            }

            // A non-negative position animates a single insert or removal. A negative position
            // falls back to redrawing the whole row.
            if (busMessage.itemChangedPosition >= 0) {
                if (busMessage.itemWasAdded) {
                    previewAdapter.notifyItemInserted(busMessage.itemChangedPosition);
                } else {
                    previewAdapter.notifyItemRemoved(busMessage.itemChangedPosition);
                }
            } else {
                previewAdapter.notifyDataSetChanged();
            }

            // After an addition, the row scrolls to its last item. Any exception from the scroll
            // is ignored.
            if (busMessage.itemWasAdded) {
                try {
                    previewRecyclerview.smoothScrollToPosition(previewAdapter.getItemCount() - 1);
                } catch (Exception ignored) {
                    // Do nothing
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(FetchedEventBalance busMessage) {
        // Balances for other events, or for a non-event container, are ignored. Example: the
        // fetched balance replaces any derived allowance, so with no partner brand, 0 pending and
        // 3 selected, a balance of 2 shows "3/2" in the over-limit color.
        if (busMessage != null && busMessage.eventId != null && busMessage.eventId.equals(quarafenContainerId)
                && "event".equals(quarafenContainerType)) {
            remainingInviteCount = busMessage.balance;
            updateInviteCountForSubscription();
        }
    }

    /**
     * Hides the hud only when every loading flag is clear. Each handler calls this after clearing
     * its own flag, so whichever job finishes last hides it.
     */
    private void eventuallyHideLoading() {
        if (!isLoading()) {
            AlertUtils.hideHud(hudView);
        }
    }


    /**
     * Builds the plan label, click action and invite figures for an event container. It reads the
     * auth user, then the container event, then the subscription SKU. It runs from onStart and
     * again after a subscription result.
     */
    @SuppressWarnings("ConstantConditions")
    private void setupSubscriptionData() {
        // The count from Invitation.countNonQuarafenPendingInvitationsForEvent is charged against
        // the allowance together with new selections.
        pendingInviteCount = Invitation.countNonQuarafenPendingInvitationsForEvent(getRealm(), quarafenContainerId);
        String subscriptionSku = null;

        // The auth user's subscription supplies a first allowance. A non-draft container event
        // below overrides it with its own available balance.
        User authUser = AuthUtils.get(activity).getAuthUser(getRealm());
        if (authUser != null) {
            subscriptionSku = authUser.getSubscriptionSku();
            remainingInviteCount = authUser.getSubscriptionInvitesRemaining();
        }

        SpannableStringBuilder planSpan = new SpannableStringBuilder();

        Event event = Event.findById(quarafenContainerId, getRealm());
        if (event != null) {
            isCohost = event.isCurrentUserCoHost();

            grandfathered = event.isGrandfathered();
            // Grandfathered events hide the header and return here. partnerBrand, the plan label
            // and the invite count are left untouched.
            if (grandfathered) {
                subscriptionView.setVisibility(View.GONE);
                return;
            }

            // A local draft keeps the user's subscription allowance. Any other event uses its own
            // balance and requests a fresh one, which a matching FetchedEventBalance later
            // applies.
            if (!"local_draft".equals(event.getState())) {
                remainingInviteCount = event.getAvailableBalance();
                Api.getEventBalance(quarafenContainerId, activity);
            }

            // A brand value sets partnerBrand, a brand plan label and a click that reopens that
            // brand's dialog. The method then updates the count and returns, skipping the SKU
            // lookup.
            if (TextUtils.safeNullCheck(event.getPartnerBrand())) {
                partnerBrand = event.getPartnerBrand();
                switch (partnerBrand) {
                    case "ever_skincare":
                        planSpan.append("EVER Plan");
                        subscriptionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LayoutUtils.showSubscriptionDialog(activity, R.drawable.header_subscription_ever, R.string.dialog_ever_free_title,
                                        activity.getString(R.string.dialog_ever_free_description), activity.getString(R.string.ok_got_it), false);
                            }
                        });
                        break;
                    case "keep_collective":
                        planSpan.append("KEEP Plan");
                        subscriptionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LayoutUtils.showSubscriptionDialog(activity, R.drawable.header_subscription_keep, R.string.dialog_keep_free_title,
                                        activity.getString(R.string.dialog_keep_free_description), activity.getString(R.string.ok_got_it), false);
                            }
                        });
                        break;
                    case "stella_dot":
                        planSpan.append("S&D Plan");
                        subscriptionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LayoutUtils.showSubscriptionDialog(activity, R.drawable.header_subscription_stella, R.string.dialog_stella_free_title,
                                        activity.getString(R.string.dialog_stella_free_description), activity.getString(R.string.ok_got_it), false);
                            }
                        });
                        break;
                }

                // Brand labels get the same whole-text underline as the plan labels below.
                planSpan.setSpan(new UnderlineSpan(), 0, planSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                planNameView.setText(planSpan);
                updateInviteCountForSubscription();
                return;
            }
            else if (isCohost && !event.isMyEvent(activity)) {
                planNameView.setVisibility(View.GONE);
            }
        }

        if (planSpan.length() == 0) {
            // Switching on a null String would throw, so a null SKU becomes "" and falls to the
            // free plan label. Each listed SKU takes its display name from Subscription.getName.
            switch (subscriptionSku != null ? subscriptionSku : "") {
                case "sub_standard_1_month":
                case "sub_standard_1_year":
                case "sub_new_essentials_1_month":
                case "sub_essentials_yearly":
                case "sub_invitation_maker_annual":
                case "sub_invitation_maker_monthly":
                case "sub_party_host_annual":
                case "sub_party_host_monthly":
                case "sub_basic_yearly":
                case "sub_plus_1_month":
                case "sub_plus_1_year":
                case "sub_premium_1_month":
                case "sub_premium_1_year":
                case "sub_premium_2_yearly":
                case "sub_pro_1_year":
                case "sub_pro_1_month":
                case "sub_group_organizer_1_month":
                case "sub_group_organizer_annual":
                case "sub_event_planner_annual":
                case "sub_event_planner_1_month":
                    planSpan.append(Subscription.getName(subscriptionSku, activity));
                    break;
                default:
                    planSpan.append(getString(R.string.subscription_free));
                    break;
            }
            // Non-brand plans open SubscriptionsActivity for a result when tapped.
            subscriptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubscriptionsActivity.startForResultUsing(activity);
                }
            });
        }

        // The underline covers the whole label. SPAN_EXCLUSIVE_EXCLUSIVE keeps it from growing if
        // text is later inserted at either end.
        planSpan.setSpan(new UnderlineSpan(), 0, planSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        planNameView.setText(planSpan);
        updateInviteCountForSubscription();
    }

    /**
     * The total is pending invitations that are not for Quarafen accounts plus the non-Quarafen users
     * currently selected. With 3 pending and 4 selected against 5 remaining, this shows "7/5" in
     * the monza color.
     */
    private void updateInviteCountForSubscription() {
        // Only the adapter's getSelectedNonQuarafenUsersCount is added, not the full selection
        // size, so the figure can be smaller than the preview row.
        int totalInvites = pendingInviteCount;
        if (mainAdapter != null) {
            totalInvites += mainAdapter.getSelectedNonQuarafenUsersCount();
        }

        // Brand events and a negative allowance show a plain count instead of a ratio, with the
        // separate label hidden. For example, 1 shows "1" above "Invite" and 4 shows "4" above
        // "Invites".
        if (TextUtils.safeNullCheck(partnerBrand) || remainingInviteCount < 0) {
            String inviteCount = totalInvites + "\n" + (totalInvites == 1 ? "Invite" : "Invites");
            inviteCountView.setText(inviteCount);
            inviteCountLabelView.setVisibility(View.GONE);
        } else {
            String inviteCount = totalInvites + "/" + remainingInviteCount;
            inviteCountView.setText(inviteCount);
            inviteCountLabelView.setVisibility(View.VISIBLE);

            // The color is set in both branches, so a count that drops back within the limit
            // returns to the primary color.
            if (totalInvites > remainingInviteCount) {
                inviteCountView.setTextColor(ContextCompat.getColor(activity, R.color.monza));
            } else {
                inviteCountView.setTextColor(ContextCompat.getColor(activity, R.color.textColorPrimary));
            }
        }

        subscriptionView.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("ConstantConditions")
    private void updateContacts() {
        if (realmIsValid() && SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.CONTACTS)) {
            // Each call builds a new live result set and attaches a fresh listener, so Realm
            // changes to these contacts re-run showOrHideEmptyView.
            realmContacts = SearchableEntity.findAllByType(SearchableEntity.CONTACTS,
                    searchText, onlyShowPhone, getRealm());
            realmContacts.addChangeListener(new RealmChangeListener<RealmResults<SearchableEntity>>() {
                @Override
                public void onChange(RealmResults<SearchableEntity> element) {
                    showOrHideEmptyView();
                }
            });

            // Before the adapter exists, the results are only stored. setupMainRecyclerView passes
            // realmContacts to the adapter's constructor.
            if (mainAdapter != null) {
                mainAdapter.updateData(realmContacts);
                showOrHideEmptyView();
            }
        }
    }

    /**
     * Friends are gated by section FRIENDS and exclude the signed-in user when one is found.
     */
    @SuppressWarnings("ConstantConditions")
    private void updateFriends() {
        if (realmIsValid() && SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.FRIENDS)) {
            List<User> usersToExclude = new ArrayList<>();
            User authUser = AuthUtils.get(activity).getAuthUser(getRealm());
            if (authUser != null) {
                usersToExclude.add(authUser);
            }

            // Friends query the CONTACTS entries with the extra true argument and the exclusion
            // list, so they draw on the same generated data as the contacts section.
            realmFriends = SearchableEntity.findAllByType(SearchableEntity.CONTACTS,
                    searchText, onlyShowPhone, true, usersToExclude,
                    null, getRealm());

            if (mainAdapter != null) {
                mainAdapter.updateFriends(realmFriends);
                showOrHideEmptyView();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void updateConnections() {
        if (realmIsValid() && SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.CONNECTIONS)) {
            realmConnections = SearchableEntity.findAllByType(SearchableEntity.CONNECTIONS,
                    searchText, onlyShowPhone, getRealm());

            if (mainAdapter != null) {
                mainAdapter.updateConnections(realmConnections);
                mainAdapter.notifyDataSetChanged();

                showOrHideEmptyView();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void updateEvents() {
        if (realmIsValid() && SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.EVENTS)) {
            // For an event container, that event's id is passed as the excluded id. For groups
            // nothing is excluded.
            String excludedEventId = "event".equals(quarafenContainerType)
                    ? quarafenContainerId : null;
            realmEvents = SearchableEntity.findAllByType(SearchableEntity.EVENTS,
                    searchText, false, null,
                    excludedEventId, getRealm());

            if (mainAdapter != null) {
                mainAdapter.updateEvents(realmEvents);
                mainAdapter.notifyDataSetChanged();

                showOrHideEmptyView();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void setupPreviewRecyclerView() {
        // Horizontal, non-reversed row. setHasFixedSize tells RecyclerView that the row's own size
        // does not depend on adapter contents.
        previewRecyclerview.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        previewRecyclerview.setHasFixedSize(true);

        // Inflated with the row as parent for layout params but not attached, then given to the
        // preview adapter as its empty view.
        View previewEmptyView = LayoutInflater.from(activity).inflate(R.layout.empty_column_small, previewRecyclerview, false);
        previewAdapter = new PreviewContactAdapter(activity, previewEmptyView, null,
                new IDClickListener() {
                    @Override
                    public void onClick(View view, String id, int position) {
                        if (mainAdapter != null) {
                            mainAdapter.getSelectedContacts().remove(id);
                            mainAdapter.notifyDataSetChanged();
                            EventBus.getDefault().post(new UpdateSelectedContactsCount(mainAdapter.getSelectedContacts().size(), false, position));
                        }
                    }
                });
        previewRecyclerview.setAdapter(previewAdapter);

        // Needs mainAdapter, which is why setupMainRecyclerView runs first in onCreateView. A
        // separate default Realm instance is opened for the user lookup and closed at the end of
        // this block.
        if (autoAddCurrentUser && mainAdapter != null) {
            Realm realm = Realm.getDefaultInstance();
            User currentUser = User.findById(AuthUtils.get(activity).getAuthUserId(), realm);
            // A user without a primary contact method is not added. Otherwise the user becomes
            // selected, and the contact method's hash is passed to setUnremovableHash.
            if (currentUser != null && currentUser.getPrimaryContactMethod() != null) {
                mainAdapter.setCurrentUser(currentUser);
                mainAdapter.notifyDataSetChanged();

                previewAdapter.setContacts(mainAdapter.getSelectedContacts());
                previewAdapter.setUnremovableHash(currentUser.getPrimaryContactMethod().getHash());
                previewAdapter.notifyDataSetChanged();

                previewSelectionBar.setVisibility(View.VISIBLE);
            }
            realm.close();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void setupMainRecyclerView() {
        // Bulk import is offered only for event containers. Other types pass a null listener to
        // the adapter.
        View.OnClickListener bulkImportClickListener = null;
        if("event".equals(quarafenContainerType)) {
            bulkImportClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BulkImportBottomSheet.newInstance(activity, quarafenContainerId)
                            .show(activity.getSupportFragmentManager(), "bulk_import");
                }
            };
        }

        // On first creation realmContacts is still null here, because updateContacts first runs in
        // onStart.
        mainAdapter = new AdvancedContactAdapter(activity, realmContacts, onlySelectMessageable,
                quarafenContainerType, bulkImportClickListener);
        mainRecyclerView.setAdapter(mainAdapter);
        // The layout manager re-checks fast scroller visibility after every layout pass. With 30
        // items and positions 0 to 9 on screen, numVisible is 10 and 30 > 10 shows the scroller.
        // With 8 items all on screen, 8 > 8 fails and it hides. Any other first position leaves
        // visibility unchanged.
        mainRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                int firstVisible = findFirstVisibleItemPosition();

                switch (firstVisible) {
                    case 0:
                        // Only show if there are more items than the screen can hold
                        int numVisible = findLastVisibleItemPosition() - firstVisible + 1;
                        if (mainAdapter.getItemCount() > numVisible) {
                            fastScroller.setVisibility(View.VISIBLE);
                        } else {
                            fastScroller.setVisibility(View.GONE);
                        }
                        break;
                    case -1:
                        // Recyclerview is empty
                        fastScroller.setVisibility(View.GONE);
                }
            }
        });
        mainRecyclerView.setHasFixedSize(true);

        fastScroller.setRecyclerView(mainRecyclerView);
        fastScroller.setViewsToUse(R.layout.fast_scroller, R.id.fastscroller_bubble,
                R.id.fastscroller_handle, R.id.fastscroller_bubble_text, R.id.fastscroller_bubble_char,
                R.id.fastscroller_bubble_icon);

        // Ids and hashes already in the container are collected for setAlreadySelectedHashes.
        // Event containers use each invitation's guest id and contact-method hash, group
        // containers use each member's user id and phone hash, and any other type passes an empty
        // set.
        Set<String> alreadySelected = new HashSet<>();
        // A short-lived default Realm instance serves these reads. It is closed once the set of
        // plain strings is built.
        Realm realm = Realm.getDefaultInstance();
        if ("event".equals(quarafenContainerType)) {
            List<Invitation> alreadyInvited = Invitation.findInvitationsForEvent(realm, quarafenContainerId);
            for (Invitation guest : alreadyInvited) {
                // Values failing TextUtils.safeNullCheck are skipped, and the Set absorbs any id
                // that appears twice.
                if (TextUtils.safeNullCheck(guest.getGuestId())) {
                    alreadySelected.add(guest.getGuestId());
                }
                if (guest.getContactMethod() != null
                        && TextUtils.safeNullCheck(guest.getContactMethod().getHash())) {
                    alreadySelected.add(guest.getContactMethod().getHash());
                }
            }
        } else if ("group".equals(quarafenContainerType)) {
            ChatGroup group = ChatGroup.findById(quarafenContainerId, realm);
            if (group != null) {
                RealmList<ChatGroupMember> alreadyInGroup = group.getMembers();
                if (alreadyInGroup != null) {
                    for (ChatGroupMember member : alreadyInGroup) {
                        if (TextUtils.safeNullCheck(member.getUserId())) {
                            alreadySelected.add(member.getUserId());
                        }
                        if (TextUtils.safeNullCheck(member.getPhoneHash())) {
                            alreadySelected.add(member.getPhoneHash());
                        }
                    }
                }
            }
        }
        // Passed right after construction, so the adapter has it before onStart delivers any data.
        mainAdapter.setAlreadySelectedHashes(alreadySelected);
        realm.close();
    }

    /**
     * Returns the main adapter's selection map, whose keys are the ids the preview row removes.
     * Returns null before onCreateView has built the adapter.
     */
    public Map<String, Triple<Integer, String, Boolean>> getSelectedContacts() {
        if (mainAdapter != null) {
            return mainAdapter.getSelectedContacts();
        }
        return null;
    }

    /**
     * False for grandfathered events, brand events, and before the adapter exists. Otherwise it
     * compares pending plus selected counts against the allowance: 3 pending and 3 selected
     * against 5 remaining gives 6 > 5, which is true, while against 6 remaining it is false.
     */
    public boolean isOverSubscriptionLimit() {
        return !grandfathered && !TextUtils.safeNullCheck(partnerBrand) && mainAdapter != null
                && (pendingInviteCount + mainAdapter.getSelectedNonQuarafenUsersCount()) > remainingInviteCount;
    }

    /**
     * True only if setupSubscriptionData found the container event and that event reports the
     * current user as co-host.
     */
    public boolean isCohost() {
        return isCohost;
    }

    /**
     * Rebuilds every section from the current searchText in one pass. Hidden sections get null, so
     * the adapter drops them, and then a single notifyDataSetChanged redraws the list. Unlike
     * updateContacts, no change listener is attached to the new contacts results.
     */
    @SuppressWarnings("ConstantConditions")
    private void filter() {
        if (realmIsValid() && mainAdapter != null) {
            if (SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.CONTACTS)) {
                realmContacts = SearchableEntity.findAllByType(SearchableEntity.CONTACTS,
                        searchText, onlyShowPhone, getRealm());
                mainAdapter.updateData(realmContacts);
            } else {
                mainAdapter.updateData(null);
            }

            if (SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.FRIENDS)) {
                List<User> usersToExclude = new ArrayList<>();
                User authUser = AuthUtils.get(activity).getAuthUser(getRealm());
                if (authUser != null) {
                    usersToExclude.add(authUser);
                }
                realmFriends = SearchableEntity.findAllByType(SearchableEntity.CONTACTS,
                        searchText, onlyShowPhone, true, usersToExclude,
                        null, getRealm());
                mainAdapter.updateFriends(realmFriends);
            } else {
                mainAdapter.updateFriends(null);
            }

            if (SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.CONNECTIONS)) {
                realmConnections = SearchableEntity.findAllByType(SearchableEntity.CONNECTIONS,
                        searchText, onlyShowPhone, getRealm());
                mainAdapter.updateConnections(realmConnections);
            } else {
                mainAdapter.updateConnections(null);
            }

            if (SearchableEntity.isSectionVisible(visibleSections, SearchableEntity.EVENTS)) {
                String excludedEventId = "event".equals(quarafenContainerType)
                        ? quarafenContainerId : null;
                realmEvents = SearchableEntity.findAllByType(SearchableEntity.EVENTS,
                        searchText, false, null,
                        excludedEventId, getRealm());
                mainAdapter.updateEvents(realmEvents);
            } else {
                mainAdapter.updateEvents(null);
            }

            mainAdapter.notifyDataSetChanged();
            // Jumps to position 0 so the first match is in view after the data changes.
            mainRecyclerView.scrollToPosition(0);
            showOrHideEmptyView();
        }
    }

    private boolean isLoading() {
        return loadingGroups || loadingEvents || loadingContacts || loadingConnections;
    }

    /**
     * The empty view appears only when nothing is loading, no permission prompt is pending, and
     * all four result sets are null or empty. Invalidated Realm results throw
     * IllegalStateException and missing views throw NullPointerException. Both are logged, and the
     * visibility is left as it was.
     */
    private void showOrHideEmptyView() {
        try {
            if (!isLoading() && !shouldAskContactPermission && (realmContacts == null || realmContacts.size()==0)
                    && (realmFriends == null || realmFriends.size()==0)
                    && (realmConnections == null || realmConnections.size()==0)
                    && (realmEvents == null || realmEvents.size()==0)) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code REQUEST_SUBSCRIPTION rebuilds the subscription header. The free-invites dialog follows only
        // when the auth user's SKU fails TextUtils.safeNullCheck. Request code REQUEST_BULK_IMPORT starts a bulk
        // import only on RESULT_OK.
        switch (requestCode) {
            case RequestCodes.REQUEST_SUBSCRIPTION:
                setupSubscriptionData();

                User authUser = AuthUtils.get(activity).getAuthUser(getRealm());
                if (authUser != null && !TextUtils.safeNullCheck(authUser.getSubscriptionSku())) {
                    LayoutUtils.showSubscriptionFreeInvitesDialog(activity);
                }
                break;
            case RequestCodes.REQUEST_BULK_IMPORT:
                // A canceled bulk import result does nothing.
                if (resultCode == Activity.RESULT_OK) {
                    AlertUtils.showHud(hudView, HudView.LOADING, getString(R.string.importing_contacts), false, null);
                    Api.importBulkContacts(activity);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request code PERMISSION_REQUEST_CONTACTS with a granted first result forces generation and queues
     * AddQuarafenToContactsJob. An empty grantResults array, which Android uses for an interrupted
     * request, is treated as denied. Denial clears the contacts flag so the hud can hide.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtils.PERMISSION_REQUEST_CONTACTS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    generateContactsIfNeeded(true);
                    showOrHideEmptyView();
                    TaskQueue.getInstance(activity).addJobInBackground(new AddQuarafenToContactsJob());
                } else {
                    loadingContacts = false;
                    eventuallyHideLoading();
                }
            }
        }
    }

    /**
     * Watches the view it was built with. Only afterTextChanged does any work.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Matched on the view id, so only the search box updates searchText. An empty box
            // becomes null and turns search mode off, and any other text turns it on. Both cases
            // run filter, which requeries every visible section on each change.
            switch (view.getId()) {
                case R.id.contact_search_text:
                    searchText = searchBox.getText().toString();

                    if (searchText.equals("")) {
                        if (mainAdapter != null) {
                            mainAdapter.setSearchMode(false);
                        }
                        searchText = null;
                        clearSearch.setVisibility(View.GONE);
                    } else {
                        if (mainAdapter != null) {
                            mainAdapter.setSearchMode(true);
                        }
                        clearSearch.setVisibility(View.VISIBLE);
                    }
                    filter();
                    break;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Do nothing
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Do nothing
        }
    }
}
