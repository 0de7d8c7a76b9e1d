/*
 * Hosts one chat screen: onCreate reads the intent extras and adds either a ChatFragment, for an
 * existing group, thread or user, or a CreateChatGroupFragment for a new conversation. The
 * activity owns the toolbar title and subtitle, an inline rename editor for member-defined groups,
 * and a mentions tooltip. Between onStart and onStop it is registered on EventBus and keeps a
 * GoogleApiClient connected, posting the last known location as LocationHasBeenUpdated events.
 * Group creation runs through createGroupWith, an optional Api.searchUsers round trip that is
 * resumed by the UsersHaveBeenSearched handler, then an Api create call whose result event makes
 * goToChatFragment swap in a ChatFragment. The fields groupRecipients, readyToCreateGroup and the
 * two onGroupCreatedMessage fields carry state across these asynchronous steps.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.transitionseverywhere.extra.Scale;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.CommunityDmChatCreated;
import io.quarafen.quarafen.events.FetchedChatGroup;
import io.quarafen.quarafen.events.GroupHasBeenCreated;
import io.quarafen.quarafen.events.GroupHasBeenUpdated;
import io.quarafen.quarafen.events.LocationHasBeenUpdated;
import io.quarafen.quarafen.events.ShowOrHideTooltipForMentions;
import io.quarafen.quarafen.events.UsersHaveBeenSearched;
import io.quarafen.quarafen.interfaces.Chattable;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.jobqueue.TaskQueue;
import io.quarafen.quarafen.jobqueue.jobs.CreateEmojisJob;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.Emoji;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.fragment.ChatFragment;
import io.quarafen.quarafen.view.fragment.CreateChatGroupFragment;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for GoogleApiClient connection callbacks and failures, and for clicks
 * on the two tooltip views.
 */
public class ChatActivity extends BaseActivity implements Chattable, GoogleApiClient.ConnectionCallbacks,
                                                          GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

    /**
     * Request code given to startResolutionForResult when a failed Play services connection offers
     * a resolution.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Intent extra keys read in onCreate; the user id key is written as a literal both in onCreate
     * and in startUsingUser, so those two places must change together.
     */
    public static final String EXTRA_COMMUNITY_ID = "extra_community_id";
    public static final String EXTRA_GROUP_ID = "extra_group_id";
    public static final String EXTRA_THREAD_ID = "extra_thread_id";

    /**
     * Locally stored ChatGroup for groupId, or null when none is found. It is reloaded on
     * FetchedChatGroup, and the rename editor writes its name.
     */
    private ChatGroup group;
    private String groupId;
    private String threadId;
    private String userId;
    private String communityId;
    /**
     * Group name captured just before a local rename, so the GroupHasBeenUpdated handler can put
     * it back if the update reports an exception.
     */
    private String savedGroupName;

    /**
     * Set once in onCreate when communityId passes safeNullCheck. It selects the community paths
     * in createGroupWith and the CommunityDMChat type in the search-result handler.
     */
    private boolean isFromCommunity = false;
    /**
     * Armed by createGroupWith just before Api.searchUsers and reset by the UsersHaveBeenSearched
     * handler after it creates the group, so a later search result cannot create a second group.
     */
    private boolean readyToCreateGroup = false;
    /**
     * Current tooltip state, kept so showTooltip animates only when the requested state differs.
     */
    private boolean tooltipVisible = false;

    /**
     * May stay null when permission is missing, the client is not connected or no fix exists; it
     * is posted in LocationHasBeenUpdated either way.
     */
    private Location lastKnownLocation;
    /**
     * Recipients waiting on the user search; the search handler fills in missing ids from stored
     * ContactMethod rows before creating the group.
     */
    private List<User> groupRecipients;

    private ActionBar actionBar;
    private EditText toolbarEditName;
    private HudAlert hudView;
    private TextView toolbarTitle;
    private TextView toolbarGroupName;
    private TextView editNameButton;
    private TextView tooltipDoneButton;
    private View tooltip;
    private View tooltipBackground;
    private ViewGroup container;
    private View editNameOverlay;
    /**
     * Built once in onCreate, connected in onStart and disconnected in onStop.
     */
    protected GoogleApiClient mGoogleApiClient;

    // Group creation parameters
    private String onGroupCreatedMessageType;
    /**
     * Optional first message for a new conversation, set through
     * setMessageToSendAfterGroupCreation. It is sent in the community DM creation body and also
     * handed to the ChatFragment created by goToChatFragment.
     */
    private String onGroupCreatedMessageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window transitions are configured before super.onCreate and setContentView, only on
        // API 21 and later where Slide and setStatusBarColor exist; any exception is swallowed, so
        // the screen just keeps the default transitions.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } catch (Exception e) {
                // ignore
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        container = findViewById(R.id.container);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        hudView = findViewById(R.id.loading);
        toolbarEditName = findViewById(R.id.toolbar_edit_name);
        editNameOverlay = findViewById(R.id.edit_name_overlay);
        editNameButton = findViewById(R.id.edit_name_button);
        tooltipBackground = findViewById(R.id.tooltip_background);
        tooltip = findViewById(R.id.tooltip);
        tooltipDoneButton = findViewById(R.id.tooltip_done_button);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarGroupName = findViewById(R.id.toolbar_group_name);

        // Any of these extras may be null; which ones are present decides the fragment chosen
        // below.
        final Intent intent = getIntent();
        groupId = intent.getStringExtra(EXTRA_GROUP_ID);
        threadId = intent.getStringExtra(EXTRA_THREAD_ID);
        userId = intent.getStringExtra("extra_user_id");
        communityId = intent.getStringExtra(EXTRA_COMMUNITY_ID);
        if (TextUtils.safeNullCheck(communityId)) {
            isFromCommunity = true;
        }

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        tooltip.setVisibility(View.GONE);
        tooltipBackground.setVisibility(View.GONE);

        // A group or a user opens an existing chat, titled "thread" when threadId is set and
        // "chat" otherwise. Anything else, including a community id alone, opens the group
        // creation screen with a blank title.
        if (TextUtils.safeNullCheck(groupId) || TextUtils.safeNullCheck(userId)) {
            setToolbarTitle(getString(TextUtils.safeNullCheck(threadId) ? R.string.thread : R.string.chat));
            // On recreation the fragment manager restores the fragment already added under its
            // tag, so adding it again here would stack a duplicate.
            if (savedInstanceState == null) {
                final ChatFragment fragment = ChatFragment.newInstance(groupId, threadId, userId, communityId, null, null);
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, fragment, ChatFragment.TAG);
                transaction.commit();
            }
        } else {
            if (toolbarTitle != null) {
                toolbarTitle.setText("");
            }
            if (savedInstanceState == null) {
                final CreateChatGroupFragment fragment = CreateChatGroupFragment.newInstance(communityId);
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, fragment, CreateChatGroupFragment.TAG);
                transaction.commit();
            }
        }

        // The client has to exist before onStart calls connect on it.
        buildGoogleApiClient();

        // Let's retrieve the ChatGroup information
        group = ChatGroup.findById(groupId, getRealm());

        // group may be null when groupId is absent or the group is not stored locally yet;
        // setUpToolbar then hides the name editor until the group is fetched.
        setUpToolbar();

        // Setup listeners
        tooltipBackground.setOnClickListener(this);
        // Both views route to onClick, which hides the tooltip.
        tooltipDoneButton.setOnClickListener(this);
    }

    /**
     * The rename editor appears only for a stored group of type MemberDefinedGroup outside a
     * thread; every other case hides it. It runs from onCreate and again on FetchedChatGroup, and
     * each setOn...Listener call replaces the listener from the previous run.
     */
    private void setUpToolbar() {
        if (group != null && !TextUtils.safeNullCheck(threadId) && "MemberDefinedGroup".equals(group.getType())) {

            toolbarEditName.setVisibility(View.VISIBLE);
            // Moves focus onto the container so the name field does not start focused; the overlay
            // appears only once the user focuses the field.
            container.requestFocus();
            toolbarEditName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus shows the overlay that catches taps outside the field. Losing
                    // focus hides it and clears the text, so a name that was typed but not saved
                    // is discarded.
                    if (hasFocus) {
                        editNameOverlay.setVisibility(View.VISIBLE);
                    } else {
                        editNameOverlay.setVisibility(View.GONE);
                        toolbarEditName.setText("");
                    }
                }
            });
            // Tapping the overlay cancels editing: focus leaves the field, which triggers the
            // clear above, and the keyboard is dismissed.
            editNameOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    container.requestFocus();
                    LayoutUtils.dismissKeyboard(ChatActivity.this);
                }
            });
            editNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Text that passes safeNullCheck is saved; otherwise the button behaves like a
                    // cancel.
                    if (TextUtils.safeNullCheck(toolbarEditName.getText().toString())) {
                        AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.saving_changes), true, null);
                        // The rename is written to Realm before the server call, with the previous
                        // name kept in savedGroupName. The loading HUD shown here is hidden by the
                        // GroupHasBeenUpdated handler for the same groupId.
                        getRealm().executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                savedGroupName = group.getName();
                                group.setName(toolbarEditName.getText().toString());
                            }
                        });
                        Api.convertChatGroup(groupId, ChatActivity.this);
                    } else {
                        container.requestFocus();
                        LayoutUtils.dismissKeyboard(ChatActivity.this);
                    }
                }
            });
        } else {
            toolbarEditName.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registering in onStart and unregistering in onStop means the @Subscribe handlers run
        // only while the activity is started.
        EventBus.getDefault().register(this);
        mGoogleApiClient.connect();

        // Create the emojis in the system if required
        if (Emoji.countAllByCategory(null, getRealm()) == 0) {
            TaskQueue.getInstance(this).addJobInBackground(new CreateEmojisJob());
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Forwards post-resume only to a ChatFragment; the group creation fragment is not
        // notified.
        ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
        if (chatFragment != null) {
            chatFragment.onActivityPostResume();
        }
    }

    @Override
    protected void onStop() {
        // Clean up resources
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void quitActivity() {
        // On API 21 and later finishAfterTransition lets the Slide return transition from onCreate
        // play; older versions simply finish.
        if (Build.VERSION.SDK_INT >= 21) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Only runs with location permission. getLastLocation may return null, and a
        // SecurityException leaves the previous value. The event's last flag is false here but
        // true when the location comes through notifyPendingLocation.
        if (PermissionUtils.isPermissionGranted(this, PermissionUtils.Permission.LOCATION)) {
            try {
                lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } catch (SecurityException e) {
                // ignore
            }
            EventBus.getDefault().post(new LocationHasBeenUpdated(lastKnownLocation, true, false));
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Attempts to reconnect
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // With a resolution, the system resolution flow is started and a SendIntentException is
        // only printed. Without one, the error code and message are reported to CrashReport and
        // logged.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            String description = "Location services connection failed with code " + result.getErrorCode()
                    + " - Has resolution: " + result.hasResolution()
                    + " - Error message: " + result.getErrorMessage();
            CrashReport.logException(new Exception(description));
            Log.i("Quarafen - Messages", description);
        }
    }

    /**
     * When the list of user is returned
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UsersHaveBeenSearched usersHaveBeenSearched) {
        // Nothing is read from the event itself. Each recipient without an id is matched by its
        // primary contact hash against ContactMethod rows in Realm, and the userId found is copied
        // onto the recipient. An empty or null recipient list only hides the HUD.
        if (groupRecipients != null && groupRecipients.size() != 0) {
            for (User user : groupRecipients) {
                if (!TextUtils.safeNullCheck(user.getId())) {
                    // realmIsValid guards the Realm lookup; when it fails, the recipient keeps its
                    // missing id.
                    if (user.getPrimaryContactMethod() != null && TextUtils.safeNullCheck(user.getPrimaryContactMethod().getHash()) && realmIsValid()) {
                        ContactMethod cm = ContactMethod.findByHash(user.getPrimaryContactMethod().getHash(), getRealm());
                        if (cm != null) {
                            user.setId(cm.getUserId());
                        }
                    }
                }
            }

            // Only the search started by createGroupWith creates a group. The flag is cleared
            // afterwards, so later search results fall through.
            if (readyToCreateGroup) {
                Api.createGroup(isFromCommunity ?  "CommunityDMChat" : "MemberDefinedGroup", groupRecipients, this);
                readyToCreateGroup = false;
            }
        } else {
            AlertUtils.hideHud(hudView);
        }
    }

    /**
     * When the group has been created remotely
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupHasBeenCreated busMessage) {
        // Success needs both no exception and a groupId that passes safeNullCheck; then the HUD
        // closes and the new group's chat replaces the current fragment. Otherwise an error HUD
        // shows the exception message, or the generic failure string when there is none.
        if (busMessage != null) {
            if (busMessage.exception == null && TextUtils.safeNullCheck(busMessage.groupId)) {
                AlertUtils.hideHud(hudView);

                goToChatFragment(busMessage.groupId);

            } else {
                String message;
                if (busMessage.exception != null && busMessage.exception.getMessage() != null) {
                    message = busMessage.exception.getMessage();
                } else {
                    message = getString(R.string.failed_create_conversation);
                }
                AlertUtils.showHud(hudView, HudAlert.ERROR, message, false, null);
            }
        }
    }

    /**
     * When the group has been updated remotely
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupHasBeenUpdated busMessage) {
        // Only events for this activity's groupId are handled, and the HUD is hidden whatever the
        // outcome.
        if (busMessage != null && TextUtils.safeNullCheck(busMessage.groupId) && busMessage.groupId.equals(groupId)) {
            AlertUtils.hideHud(hudView);

            // This local group shadows the field, so the field is not reassigned here.
            final ChatGroup group = ChatGroup.findById(busMessage.groupId, getRealm());
            if (group != null) {
                // On failure the local rename is undone from savedGroupName, and the editor stays
                // visible for another try.
                if (busMessage.exception != null) {
                    if (TextUtils.safeNullCheck(savedGroupName)) {
                        getRealm().executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                group.setName(savedGroupName);
                            }
                        });
                    }
                } else {
                    // On success the overlay and editor close. Outside a thread the name becomes
                    // the title and the member overview the subtitle; inside a thread the title
                    // stays and the name becomes the subtitle.
                    editNameOverlay.setVisibility(View.GONE);
                    if (!TextUtils.safeNullCheck(threadId)) {
                        setToolbarTitle(group.getName());
                        setToolbarSubtitle(group.getMembersOverview());
                    } else {
                        setToolbarSubtitle(group.getName());
                    }
                    toolbarEditName.setVisibility(View.GONE);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedChatGroup busMessage) {
        // Handles a group that was not stored yet when onCreate ran: once it is fetched, the field
        // is reloaded and the rename editor is set up again.
        if (busMessage != null && busMessage.groupId != null && busMessage.groupId.equals(groupId)) {
            group = ChatGroup.findById(groupId, getRealm());
            setUpToolbar();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShowOrHideTooltipForMentions busMessage) {
        // Forwards the show flag; showTooltip ignores requests that match the current state.
        showTooltip(busMessage.show);
    }

    /**
     * Builds a GoogleApiClient.
     * Uses the addApi() method to request the LocationServices API.
     */
    private synchronized void buildGoogleApiClient() {
        // Registers this activity for connection callbacks and failures and requests the
        // LocationServices API.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * When the new DM chat has been created remotely
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityDmChatCreated busMessage) {
        // Success rules and error messages match GroupHasBeenCreated.
        if (busMessage != null) {
            if (busMessage.exception == null && TextUtils.safeNullCheck(busMessage.groupId)) {
                AlertUtils.hideHud(hudView);

                // The pending message is cleared before goToChatFragment, so the new ChatFragment
                // receives null for both; the text already went in the creation request body.
                onGroupCreatedMessageType = null;
                onGroupCreatedMessageText = null;
                goToChatFragment(busMessage.groupId);

            } else {
                String message;
                if (busMessage.exception != null && busMessage.exception.getMessage() != null) {
                    message = busMessage.exception.getMessage();
                } else {
                    message = getString(R.string.failed_create_conversation);
                }
                AlertUtils.showHud(hudView, HudAlert.ERROR, message, false, null);
            }
        }
    }

    @Override
    public void notifyPendingLocation() {
        // When permission has never been asked or was denied before, a request is made; its result
        // comes back through onRequestPermissionsResult, which calls this method again on grant
        // and so reaches onPermissionGranted. A disabled permission shows a snackbar on the
        // container.
        PermissionUtils.checkPermission(this, PermissionUtils.Permission.LOCATION, new PermissionUtils.PermissionCallback() {
            @Override
            public void onPermissionNeverAsked(PermissionUtils.Permission p) {
                PermissionUtils.requestPermission(ChatActivity.this, p);
            }

            @Override
            public void onPermissionPreviouslyDenied(PermissionUtils.Permission p) {
                PermissionUtils.requestPermission(ChatActivity.this, p);
            }

            @Override
            public void onPermissionDisabled() {
                PermissionUtils.showPermissionSnackbar(ChatActivity.this, container, R.string.share_location_no_permission);
            }

            @Override
            public void onPermissionGranted() {
                // The location is read only while connected; otherwise the previous value,
                // possibly null, is posted unchanged.
                try {
                    if (mGoogleApiClient.isConnected()) {
                        lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    }
                } catch (SecurityException e) {
                    // ignore
                }

                EventBus.getDefault().post(new LocationHasBeenUpdated(lastKnownLocation, true, true));
            }
        });
    }

    @Override
    public void setToolbarTitle(String title) {
        // The action bar's own title is blanked so that only the custom toolbarTitle view shows
        // text. A null title, or a missing action bar, changes nothing.
        if (actionBar != null && title != null) {
            actionBar.setTitle("");

            toolbarTitle.setText(title);
        }
    }

    @Override
    public void setToolbarSubtitle(String subtitle) {
        // The subtitle goes into toolbarGroupName, which is made visible and is never hidden again
        // by this class.
        if (actionBar != null && subtitle != null) {
            actionBar.setSubtitle("");

            toolbarGroupName.setVisibility(View.VISIBLE);
            toolbarGroupName.setText(subtitle);
        }
    }

    /**
     * Fades the background and tooltip together and scales the tooltip from 0.2. The AuthUtils
     * flag is set only when the tooltip is shown, not when it is hidden.
     */
    public void showTooltip(boolean show) {
        if (tooltipVisible != show) {
            tooltipVisible = show;

            TransitionSet transition = new TransitionSet();
            transition.addTransition(new Fade());
            transition.addTransition(new Scale(0.2f).addTarget(tooltip));

            TransitionManager.beginDelayedTransition(container, transition);
            tooltipBackground.setVisibility(tooltipVisible ? View.VISIBLE : View.GONE);
            tooltip.setVisibility(tooltipVisible ? View.VISIBLE : View.GONE);

            if (tooltipVisible) {
                AuthUtils.get(this).setTooltipMentionsShown(true);
            }
        }
    }

    /**
     * Null or empty recipient lists do nothing. Recipients without an id but with a contact hash
     * force a search first. For example, A with id "u1" and B with only hash "h2" give
     * contactsToFetch ["h2"] and wantedMemberIds [me, "u1", B's id], so the recipients are stored,
     * the flag is armed and Api.searchUsers runs. If every recipient already has an id, creation
     * happens directly.
     */
    public void createGroupWith(List<User> recipients) {
        if (recipients == null || recipients.size() <= 0) {
            return;
        }

        // Creates the group now
        AlertUtils.showHud(hudView, HudAlert.LOADING, getString(R.string.retrieving_conversation), false, null);
        JSONArray contactsToFetch = new JSONArray();

        List<String> wantedMemberIds = new ArrayList<>();
        // The signed-in user is counted as a member, so the duplicate check compares full
        // memberships.
        wantedMemberIds.add(AuthUtils.get(this).getAuthUserId());

        for (User user : recipients) {
            // Recipients that already have an id are never searched; recipients with neither an id
            // nor a hash are neither searched nor resolved.
            if (!TextUtils.safeNullCheck(user.getId())) {
                if (user.getPrimaryContactMethod() != null && TextUtils.safeNullCheck(user.getPrimaryContactMethod().getHash())) {
                    contactsToFetch.put(user.getPrimaryContactMethod().getHash());
                }
            }
            wantedMemberIds.add(user.getId());
        }
        // Empty when no recipient needed a contact lookup.
        if (contactsToFetch.length() == 0) {
            if (isFromCommunity) {
                boolean groupAlreadyExists = false;
                String groupId = "";
                // Looks for an existing community group with exactly the wanted members by
                // comparing sorted id lists in string form. For example, wanted [me, u1] and
                // members [u1, me] both sort to the same string, while one extra member makes them
                // differ. The loop does not break, so the last matching group wins.
                RealmResults<ChatGroup> chatGroups = ChatGroup.findAllInCommunity(communityId, getRealm());
                for (int i = 0; i < chatGroups.size(); i++) {
                    ChatGroup group = chatGroups.get(i);
                    if (group.getMembers() != null) {
                        List<String> groupMemberIds = new ArrayList<>();
                        for (int j = 0; j < group.getMembers().size(); j++) {
                            groupMemberIds.add(group.getMembers().get(j).getUserId());
                        }
                        Collections.sort(wantedMemberIds);
                        Collections.sort(groupMemberIds);
                        if (wantedMemberIds.toString().equals(groupMemberIds.toString())) {
                            groupAlreadyExists = true;
                            groupId = group.getId();
                        }
                    }
                }

                if (!groupAlreadyExists) {
                    // Builds {"type":"chat","message_parts":[{"type":...,"body":...}]} from the
                    // pending message. A null value passed to org.json put leaves that key out,
                    // and a JSONException is only printed, so the request still goes out.
                    JSONObject messageBody = new JSONObject();
                    try {
                        JSONArray messageParts = new JSONArray();
                        JSONObject messagePart = new JSONObject();
                        messagePart.put("type", onGroupCreatedMessageType);
                        messagePart.put("body", onGroupCreatedMessageText);
                        messageParts.put(messagePart);

                        messageBody.put("type", "chat");
                        messageBody.put("message_parts", messageParts);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Api.createCommunityDmChat(communityId, recipients, messageBody, this);
                } else {
                    // An existing group is reused: the HUD closes and its chat opens without any
                    // server call.
                    AlertUtils.hideHud(hudView);
                    goToChatFragment(groupId);
                }
            } else {
                // Outside a community the group is created straight away; the result arrives as
                // GroupHasBeenCreated.
                Api.createGroup("MemberDefinedGroup", recipients, this);
            }
        } else {
            groupRecipients = recipients;
            readyToCreateGroup = true;
            Api.searchUsers(contactsToFetch, this);
        }
    }

    /**
     * Must be called before createGroupWith for the community creation body to include the
     * message.
     */
    public void setMessageToSendAfterGroupCreation(String type, String text) {
        onGroupCreatedMessageType = type;
        onGroupCreatedMessageText = text;
    }

    private void goToChatFragment(String groupId) {
        // replace, not add, swaps the creation fragment for a chat under ChatFragment.TAG, the tag
        // that onPostResume, onActivityResult and permission routing look up. Nothing is added to
        // the back stack, so back leaves the activity. The groupId field keeps its earlier value.
        ChatFragment chatFragment = ChatFragment.newInstance(groupId, null, null, communityId, onGroupCreatedMessageType, onGroupCreatedMessageText);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, chatFragment, ChatFragment.TAG);
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both the dimmed background and the done button dismiss the tooltip.
        if (id == R.id.tooltip_background || id == R.id.tooltip_done_button) {
            showTooltip(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the ChatFragment first, then request code 1006 is checked here.
        super.onActivityResult(requestCode, resultCode, data);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        // After an OK result the toolbar is refreshed from the stored group exactly as after a
        // successful rename, and the editor is hidden.
        if (requestCode == 1006) {
            if (resultCode == Activity.RESULT_OK) {
                final ChatGroup group = ChatGroup.findById(groupId, getRealm());
                if (group != null) {
                    if (!TextUtils.safeNullCheck(threadId)) {
                        setToolbarTitle(group.getName());
                        setToolbarSubtitle(group.getMembersOverview());
                    } else {
                        setToolbarSubtitle(group.getName());
                    }
                    toolbarEditName.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Fragment fragment;
        // Request codes route results: PERMISSION_REQUEST_STORAGE and the images code to ChatFragment, PERMISSION_REQUEST_CONTACTS to
        // CreateChatGroupFragment, PERMISSION_REQUEST_LOCATION to the location flow in this activity.
        switch (requestCode) {
            case PermissionUtils.PERMISSION_REQUEST_STORAGE:
            case PermissionUtils.PERMISSION_REQUEST_IMAGES:
                fragment = getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            case PermissionUtils.PERMISSION_REQUEST_CONTACTS:
                fragment = getSupportFragmentManager().findFragmentByTag(CreateChatGroupFragment.TAG);
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            case PermissionUtils.PERMISSION_REQUEST_LOCATION:
                // A grant calls notifyPendingLocation again, which now reaches
                // onPermissionGranted. Denial or a cancelled request with empty results posts the
                // current location with the first flag false.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    notifyPendingLocation();
                } else {
                    // Permission was denied or request was cancelled
                    EventBus.getDefault().post(new LocationHasBeenUpdated(lastKnownLocation, false, true));
                }
                break;
            default:
                // Unknown codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // HELPERS

    public static void startUsing(Activity activity) {
        // No extras at all, so onCreate opens the group creation screen outside any community.
        startUsingGroup(activity, null);
    }

    public static void startUsingCommunity(Activity activity, String communityId) {
        // Only the community extra is set, so onCreate opens group creation with isFromCommunity
        // true.
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra(EXTRA_COMMUNITY_ID, communityId);
        ActivityCompat.startActivity(activity, intent, optionsCompat.toBundle());
    }

    public static void startUsingGroup(Activity activity, String groupId, String communityId) {
        // Scene transition options from the caller let the Slide enter transition set in onCreate
        // play.
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_COMMUNITY_ID, communityId);
        ActivityCompat.startActivity(activity, intent, optionsCompat.toBundle());
    }

    public static void startUsingGroup(Activity activity, String groupId) {
        // Passes a null community.
        startUsingGroup(activity, groupId, null);
    }

    public static void startUsingThread(Activity activity, String groupId, String threadId) {
        // No community extra is set; the chat opens titled as a thread and the rename editor stays
        // hidden.
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_THREAD_ID, threadId);
        ActivityCompat.startActivity(activity, intent, optionsCompat.toBundle());
    }

    public static void startUsingUser(Activity activity, String userId) {
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, ChatActivity.class);
        // This literal key must match the one read in onCreate.
        intent.putExtra("extra_user_id", userId);
        ActivityCompat.startActivity(activity, intent, optionsCompat.toBundle());
    }
}
