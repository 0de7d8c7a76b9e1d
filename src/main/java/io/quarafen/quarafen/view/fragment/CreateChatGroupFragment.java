/*
 * A ChatActivity screen where the user picks recipients for a new chat group in one search box.
 * Chosen names sit at the front of the box as green comma-separated text, and anything typed after
 * them becomes the query for a Realm-backed list. With a communityId the list holds that
 * community's group members, fetched from the server when none are stored; without one it holds
 * contacts and connections, plus existing non-DM groups while no recipient is chosen. The fields
 * recipients, sections, cursorStartPosition and searchText are shared by updateSearchBox,
 * selectRecipient, the text watcher and updateList, and must be kept in step. The text, image and
 * location actions work only once a recipient exists, and they pass the recipients to
 * ChatActivity.createGroupWith.
 */
package io.quarafen.quarafen.view.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.interfaces.UserClickListener;
import io.quarafen.quarafen.io.api.requests.ChatGroupRequest;
import io.quarafen.quarafen.jobqueue.NetworkQueue;
import io.quarafen.quarafen.jobqueue.TaskQueue;
import io.quarafen.quarafen.jobqueue.jobs.AddQuarafenToContactsJob;
import io.quarafen.quarafen.jobqueue.jobs.GenerateSearchableConnectionsJob;
import io.quarafen.quarafen.jobqueue.jobs.GenerateSearchableContactsJob;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.adapter.SearchableConnectionAdapter;
import io.quarafen.quarafen.view.customview.EditTextSelectable;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class CreateChatGroupFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = CreateChatGroupFragment.class.getSimpleName();

    private View emptyView;
    private View noResultsView;
    private View permissionErrorView;
    private View clearSearch;
    private ImageView emptyViewIcon;
    private EditTextSelectable searchBox;
    private RecyclerView recyclerview;
    private EditText editMessage;
    private View sendImageButton;
    private View sendLocationButton;
    private View sendMessageButton;
    private View leftButton;
    private View actionsView;
    private View actionsBackground;
    SwipeRefreshLayout refreshView;
    private SearchableConnectionAdapter adapter;
    /**
     * Set in onAttach; every activity call in this class relies on the host being a ChatActivity.
     */
    private ChatActivity activity;

    /**
     * Live query results. They are rebuilt in onStart and updateList; onStart attaches a change
     * listener and onStop removes it.
     */
    private RealmResults<SearchableEntity> realmContacts;
    private RealmResults<ChatGroup> realmGroups;
    /**
     * Chosen users, in the order their names appear in the search box; index i matches
     * sections[i].
     */
    private List<User> recipients;
    /**
     * sections[i] is the index of the comma after recipient i's name in the box text. Example:
     * "Ann Lee" and "Bo" give "Ann Lee, Bo, ", so sections is {7, 11}. It is null until the first
     * rebuild and after the box is cleared.
     */
    private int[] sections;
    /**
     * Text length minus one after the recipient prefix is written; for "Ann Lee, Bo, " (13 chars)
     * it is 12, and it is 0 with no recipients. The watcher compares the text length with it to
     * tell typing from deleting.
     */
    private int cursorStartPosition;
    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation rotateForward;
    private Animation rotateBack;

    private boolean actionsAreVisible;
    private boolean hasContactPermission = false;
    /**
     * Typed query after the recipient prefix, trimmed; null when nothing follows the prefix.
     */
    private String searchText;
    //added for chat group inside a community
    private String communityId;

    /**
     * Limits the re-request after a denial to once per fragment instance, so each onResume doesn't
     * prompt again.
     */
    private boolean requestedPermissionAlready = false;

    /**
     * communityId goes into the arguments as well, because onCreateView reads it back from them,
     * and arguments survive the framework recreating the fragment through the no-arg constructor.
     */
    public static CreateChatGroupFragment newInstance(String communityId) {
        CreateChatGroupFragment fragment = new CreateChatGroupFragment();
        //added for chat group inside a community
        fragment.communityId = communityId;
        Bundle args = new Bundle();
        args.putString("communityId", communityId);
        fragment.setArguments(args);
        return fragment;
    }

    public CreateChatGroupFragment() {
        recipients = new ArrayList<>();
        cursorStartPosition = 0;

        actionsAreVisible = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host of any other type makes this rethrow with a clearer message, so the fragment
        // fails when it is attached.
        try {
            activity = (ChatActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Fragment must be attached to ChatActivity.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_chat_group, container, false);
        if (getArguments() != null) {
            communityId = getArguments().getString("communityId");
        }

        emptyView = v.findViewById(R.id.empty_view);
        noResultsView = v.findViewById(R.id.empty_contact_list);
        recyclerview = v.findViewById(R.id.contact_recyclerview);
        permissionErrorView = v.findViewById(R.id.contacts_permission_error);
        TextView permissionTextView = v.findViewById(R.id.contacts_permission_text);
        editMessage = v.findViewById(R.id.send_message_edit_text);
        searchBox = v.findViewById(R.id.contact_search_text);
        clearSearch = v.findViewById(R.id.contact_search_clear);
        emptyViewIcon = v.findViewById(R.id.empty_view_icon);
        leftButton = v.findViewById(R.id.left_button);
        sendImageButton = v.findViewById(R.id.send_image_button);
        sendMessageButton = v.findViewById(R.id.send_message_button);
        sendLocationButton = v.findViewById(R.id.send_location_button);
        actionsView = v.findViewById(R.id.actions);
        actionsBackground = v.findViewById(R.id.actions_background);
        refreshView = v.findViewById(R.id.list_refresh);
        refreshView.setColorSchemeResources(R.color.celadon, R.color.ice_cold);
        // Pull-to-refresh fetches the member list again with the progress HUD shown.
        refreshView.setOnRefreshListener(()-> getMemberData(true));

        permissionErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the error banner opens the app's permission settings so contacts access
                // can be turned on.
                PermissionUtils.goToPermissionSettings(activity);
            }
        });

        SpannableStringBuilder message = new SpannableStringBuilder();
        message.append(getString(R.string.contacts_permission_error_chat));
        message.append(" ");
        // Marks where the call-to-action text starts, so that only that part is colored.
        int startSpan = message.length();
        message.append(getString(R.string.click_here_to_enable_contacts));
        message.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.shamrock)),
                startSpan,
                message.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        permissionTextView.setText(message);

        searchBox.addTextChangedListener(new MyTextWatcher(searchBox));
        searchBox.addOnSelectionChangedListener(new EditTextSelectable.onSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int start, int end) {
                // Only do this if there's no text selection
                if (start == end) {
                    // And the cursor was placed before at least one character
                    if (start < searchBox.getText().length())
                        selectRecipient();
                }
            }
        });
        editMessage.addTextChangedListener(new MyTextWatcher(editMessage));

        // Actions start disabled because there are no recipients yet.
        enableActions(false);

        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recipients.clear();
                sections = null;
                cursorStartPosition = 0;
                searchBox.setText("");
                searchText = "";
            }
        });
        sendImageButton.setOnClickListener(this);
        sendMessageButton.setOnClickListener(this);
        sendLocationButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);

        rotateForward = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_135_forward);
        rotateBack = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_135_back);
        slideInLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left_overshoot);
        slideOutLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left_overshoot);
        slideOutLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel is hidden only when the slide-out ends, so it stays visible while
                // animating; showActions makes it visible before the slide-in.
                actionsView.setVisibility(View.GONE);
                actionsBackground.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });

        // Queues a background job to build the searchable connections that the list queries read.
        NetworkQueue.getInstance(activity).addJobInBackground(new GenerateSearchableConnectionsJob());

        // realmContacts is still null here; onStart gives the adapter its first real data through
        // updateData.
        setupRecyclerView();

        // Shrink the empty view icon on short screens
        int screenHeightDp = AuthUtils.get(activity).getScreenHeightInDp();
        // Shrinks the icon on short screens: 540dp gives a 150dp icon, 500dp gives 100dp, and
        // 570dp or more keeps the layout's own size.
        if (screenHeightDp < 570) {
            int dimensionDp;

            if (screenHeightDp > 520) {
                dimensionDp = 150;
            } else {
                dimensionDp= 100;
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutUtils.dpToPx(activity, dimensionDp),
                    LayoutUtils.dpToPx(activity, dimensionDp));
            layoutParams.gravity = Gravity.CENTER;
            emptyViewIcon.setLayoutParams(layoutParams);
        }

        v.findViewById(R.id.contact_search_box).requestFocus();

        return v;
    }

    @Override
    public void onStart() {
        // Queries run here rather than in onCreateView so the list is fresh each time the screen
        // becomes visible. In the community case an empty local result starts a server fetch
        // without the HUD.
        super.onStart();
        if (TextUtils.safeNullCheck(communityId)){
            //get the AuthUserId
            String authUserId = AuthUtils.get(activity).getAuthUserId();
            realmContacts = SearchableEntity.findAllChatGroupMember(searchText, communityId, authUserId, recipients, getRealm());
            if (null == realmContacts || 0 == realmContacts.size()){
                getMemberData(false);
            }
        }else{
            realmContacts = SearchableEntity.findAllContactsAndConnections(searchText, true, recipients, getRealm());
        }

        // The order matters: the listener is attached before the views and adapter are updated,
        // and onStop removes it again.
        addListener();
        showOrHideBackgroundView();
        adapter.updateData(realmContacts);
    }

    /**
     * Permission is checked on every resume, so returning from system settings updates the error
     * banner.
     */
    @Override
    public void onResume() {
        super.onResume();
        PermissionUtils.checkPermission(activity, PermissionUtils.Permission.CONTACTS, new PermissionUtils.PermissionCallback() {
            @Override
            public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                requestedPermissionAlready = true;
                PermissionUtils.requestPermission(activity, permission);
            }

            @Override
            public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                if (!requestedPermissionAlready) {
                    requestedPermissionAlready = true;
                    PermissionUtils.requestPermission(activity, permission);
                }
            }

            @Override
            public void onPermissionDisabled() {
                permissionErrorView.setVisibility(View.VISIBLE);
                hasContactPermission = false;
            }

            @Override
            public void onPermissionGranted() {
                permissionErrorView.setVisibility(View.GONE);
                // The flag makes the contacts job run once when permission becomes granted, not on
                // every resume.
                if (! hasContactPermission) {
                    hasContactPermission = true;
                    NetworkQueue.getInstance(activity).addJobInBackground(new GenerateSearchableContactsJob(true));
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        removeListener();
    }

    /**
     * Shows the refresh spinner and clears it on the UI thread once the request calls back,
     * whether it returned a response or an error.
     */
    private void getMemberData(boolean showHud){
        refreshView.setRefreshing(true);
        ChatGroupRequest.getChatGroupMemberFromServer(communityId,showHud, activity, (response, error)->{
            activity.runOnUiThread(()-> refreshView.setRefreshing(false));
        });
    }

    private void addListener() {
        if (realmContacts != null) {
            // Keeps the empty and no-results views in line with the live results when Realm data
            // changes, for example after a server fetch.
            realmContacts.addChangeListener(new RealmChangeListener<RealmResults<SearchableEntity>>() {
                @Override
                public void onChange(RealmResults<SearchableEntity> element) {
                    showOrHideBackgroundView();
                }
            });
        }
    }

    private void removeListener() {
        if (realmContacts != null) {
            try {
                // Removes all listeners on these results; any exception is printed and ignored so
                // onStop carries on.
                realmContacts.removeChangeListeners();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Greys out and disables the composer and action buttons together. Send needs a non-blank
     * message as well, and the clear button shows only while actions are enabled.
     */
    private void enableActions(boolean enable) {
        editMessage.setEnabled(enable);
        editMessage.setFocusable(enable);
        editMessage.setFocusableInTouchMode(enable);
        editMessage.setAlpha(enable ? 1.f : 0.3f);

        sendImageButton.setClickable(enable);
        sendImageButton.setEnabled(enable);
        sendImageButton.setAlpha(enable ? 1.f : 0.3f);

        enableSendMessageButton(enable && validateMessageField());

        sendLocationButton.setClickable(enable);
        sendLocationButton.setEnabled(enable);
        sendLocationButton.setAlpha(enable ? 1.f : 0.3f);

        clearSearch.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    private void enableSendMessageButton(boolean enable) {
        sendMessageButton.setClickable(enable);
        sendMessageButton.setEnabled(enable);
        sendMessageButton.setAlpha(enable ? 1.f : 0.3f);
    }

    private void showActions(boolean showOrHide) {
        // The flag is set first because both animation choices below read it.
        actionsAreVisible = showOrHide;

        if (showOrHide) {
            actionsBackground.setVisibility(View.VISIBLE);
            actionsView.setVisibility(View.VISIBLE);
        }

        actionsView.startAnimation(actionsAreVisible ? slideInLeft : slideOutLeft);
        leftButton.startAnimation(actionsAreVisible ? rotateForward : rotateBack);
    }

    private void setupRecyclerView() {
        recyclerview.setLayoutManager(new LinearLayoutManager(activity));
        // Tapping a user appends them to recipients, drops the typed query, then rebuilds the box
        // text and the list, in that order, so the list query sees the new recipient.
        adapter = new SearchableConnectionAdapter(activity, realmContacts, communityId,
                new UserClickListener() {
                    @Override
                    public void onClick(View view, User user, int position) {
                        if (user != null) {
                            recipients.add(user);
                            searchText = null;
                            updateSearchBox();
                            updateList();
                        }
                    }
                }, new IDClickListener() {
            @Override
            public void onClick(View view, String id, int position) {

                // Opens the existing group, then closes this screen one second (1000 ms) later.
                ChatActivity.startUsingGroup(activity, id);

                // Finish this screen after a one second delay
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        activity.finish();
                    }
                }, 1000);
            }
        });
        recyclerview.setHasFixedSize(true);
        recyclerview.setAdapter(adapter);
    }

    /**
     * Copies the group's members, except the signed-in user, into recipients as new User objects
     * holding only id, first name and last name.
     */
    private void addGroupToRecipients(String groupId) {
        if (realmIsValid()) {
            if (TextUtils.safeNullCheck(groupId)) {
                ChatGroup group = ChatGroup.findById(groupId, getRealm());
                if (group.getMembers() != null) {
                    for (ChatGroupMember member : group.getMembers()) {
                        if (member.getUserId() != null && ! member.getUserId().equals(AuthUtils.get(activity).getAuthUserId())) {
                            User user = new User();
                            user.setId(member.getUserId());
                            user.setFirstname(member.getFirstname());
                            user.setLastname(member.getLastname());
                            recipients.add(user);
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when the message has non-whitespace text; "   " gives false.
     */
    private boolean validateMessageField() {
        return ! editMessage.getText().toString().trim().isEmpty();
    }

    private void updateSearchBox() {
        // Rebuilds the prefix from recipients, one "name, " per entry, and stores each comma's
        // index. For "Ann Lee" the text grows to 9 chars, so sections[0] = 7.
        sections = new int[recipients.size()];
        SpannableStringBuilder message = new SpannableStringBuilder();
        for (int i=0; i<recipients.size(); i++) {
            message.append(recipients.get(i).getFullname());
            message.append(", ");
            sections[i] = message.length()-2;
        }

        if (message.length() > 0) {
            // The color stops one char short of the end, leaving the trailing space, and so the
            // text typed after it, uncolored.
            message.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.shamrock)),
                    0, message.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (message.length() > 1)
            cursorStartPosition = message.length()-1;
        else
            cursorStartPosition = 0;

        // setText fires the watcher at once. The text is one char longer than cursorStartPosition,
        // so it takes the typing branch and sets searchText to "" (the trimmed trailing space).
        searchBox.setText(message);

        int targetCursorIndex = searchBox.getText().length();
        // Moves the cursor to the end after pending UI work, and skips it if the text has since
        // become shorter than the captured index.
        searchBox.post(new Runnable() {
            public void run() {
                // The text may have changed before this runs, so check its length first
                if (searchBox.getText().length() >= targetCursorIndex) {
                    searchBox.setSelection(targetCursorIndex);
                }
            }
        });

        // Actions are available only while at least one recipient is chosen.
        enableActions(recipients.size() > 0);
    }

    /**
     * Selects the recipient name that holds the cursor: the first section whose comma index is at
     * or after the cursor, from the previous comma plus 2 up to this comma. With sections {7, 11},
     * a cursor at 9 selects 9 to 11, which is "Bo".
     */
    private void selectRecipient() {
        int cursorIndex = searchBox.getSelectionStart();

        // If cursor is set to the beginning of empty editText, do nothing
        if (cursorIndex == 0 && searchBox.getText().length() == 0)
            return;

        if (sections != null) {
            for (int i=0; i<sections.length; i++) {
                final int end = sections[i];
                final int start;

                if (cursorIndex <= end) { // <= given that zero-indexed and last char to zero-char is only 1-char
                    if (i > 0) {
                        start = sections[i-1] + 2;
                    } else {
                        start = 0;
                    }

                    // The selection is posted so it lands after the current text or selection
                    // event finishes. The length check keeps setSelection within the text if it
                    // shrank in the meantime.
                    searchBox.post(new Runnable() {
                        public void run() {
                            // The text may have changed before this runs, so check its length first
                            if (searchBox.getText().length() >= end) {
                                searchBox.setSelection(start, end);
                            }
                        }
                    });

                    break;
                }
            }
        }
    }

    /**
     * Same search as selectRecipient, but it returns the recipient index. It returns -1 when
     * sections is null or the cursor is past every comma.
     */
    private int getSelectedRecipientPosition() {
        int cursorIndex = searchBox.getSelectionStart();

        if (sections != null) {
            for (int i=0; i<sections.length; i++) {
                final int end = sections[i];
                if (cursorIndex <= end) { // <= given that zero-indexed and last char to zero-char is only 1-char
                    return i;
                }
            }
        }

        return -1;
    }

    private void updateList() {
        // Re-queries with the current searchText and recipients, then hands both the query and the
        // results to the adapter.
        if (realmIsValid()) {
            if (TextUtils.safeNullCheck(communityId)){
                String authUserId = AuthUtils.get(activity).getAuthUserId();
                realmContacts = SearchableEntity.findAllChatGroupMember(searchText, communityId, authUserId, recipients, getRealm());
            }else{
                realmContacts = SearchableEntity.findAllContactsAndConnections(searchText, true, recipients, getRealm());
            }
            adapter.updateSearchText(searchText);
            adapter.updateData(realmContacts);

            // Groups appear only in the regular (non-community) flow, and only while no recipient
            // is chosen; otherwise they are cleared with null.
            if (!(TextUtils.safeNullCheck(communityId))) {
                // Also update groups for regular chat (not chat group in community)
                if (
                        recipients != null &&
                                recipients.size() != 0
                ) {
                    adapter.updateGroups(null);
                } else {
                    realmGroups = ChatGroup.findAllNonDmsByNameOrMember(searchText, getRealm());
                    final List<ChatGroup> groups = new ArrayList<>();
                    if (realmGroups != null) {
                        // The loop writes tempMatchedName onto Realm objects, so it runs inside a
                        // write transaction.
                        getRealm().executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm r) {
                                for (ChatGroup _group : realmGroups) {
                                    RealmResults<ChatGroupMember> matchedMember = _group.findMembersByNameExceptMe(searchText, AuthUtils.get(activity).getAuthUserId(), getRealm());
                                    // Groups of more than two members with matching members get
                                    // those members' names, such as "Ann Lee, Bo". Any other group
                                    // gets the members-count string, e.g. its size 2 formatted in.
                                    if (matchedMember != null && matchedMember.size() > 0 && _group.getMembers().size() > 2) {
                                        StringBuilder builder = new StringBuilder();
                                        for (ChatGroupMember _groupMember : matchedMember) {
                                            if (builder.length() > 0) {
                                                builder.append(", ");
                                            }
                                            builder.append(TextUtils.getFullname(_groupMember.getFirstname(), _groupMember.getLastname()));
                                        }
                                        _group.setTempMatchedName(builder.toString());
                                    } else {
                                        _group.setTempMatchedName(String.format(getString(R.string.members_count), _group.getMembers().size()));
                                    }
                                    groups.add(_group);
                                }
                            }
                        });
                    }
                    adapter.updateGroups(groups);
                }
            }
            showOrHideBackgroundView();
        }
    }

    /**
     * With a search query, empty results show the no-results view. Without one, empty results show
     * the empty view only when no recipient is chosen; any results hide both views.
     */
    private void showOrHideBackgroundView() {
        if (TextUtils.safeNullCheck(searchText)) {
            if ((realmContacts == null || realmContacts.size() <= 0) &&
                    (realmContacts == null || realmContacts.size() <= 0)) {
                noResultsView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                noResultsView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if ((realmContacts == null || realmContacts.size() <= 0) &&
                    (realmContacts == null || realmContacts.size() <= 0)) {
                if (recipients == null || recipients.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                noResultsView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                noResultsView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each send path records the message type (and the text for "text") on the activity before
        // createGroupWith, and does nothing without recipients. The image and location paths close
        // the action panel first.
        switch (v.getId()) {
            case R.id.left_button:
                showActions(! actionsAreVisible);
                break;
            case R.id.send_image_button:
                showActions(false);

                if (recipients != null && recipients.size() > 0) {
                    if (activity != null) {
                        activity.setMessageToSendAfterGroupCreation("image", null);
                        activity.createGroupWith(recipients);
                    }
                }
                break;
            case R.id.send_location_button:
                showActions(false);

                if (recipients != null && recipients.size() > 0) {
                    if (activity != null) {
                        activity.setMessageToSendAfterGroupCreation("location", null);
                        activity.createGroupWith(recipients);
                    }
                }
                break;
            case R.id.send_message_button:
                if (recipients != null && recipients.size() > 0) {
                    if (activity != null) {
                        activity.setMessageToSendAfterGroupCreation("text", editMessage.getText().toString());
                        activity.createGroupWith(recipients);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code PERMISSION_REQUEST_CONTACTS is handled. On a grant, AddQuarafenToContactsJob is queued every
            // time, but the searchable-contacts job is queued only if onResume has not already
            // queued it.
            case PermissionUtils.PERMISSION_REQUEST_CONTACTS:
                // Empty grantResults, as from a cancelled dialog, counts as a denial and shows the
                // banner.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionErrorView.setVisibility(View.GONE);
                    if (! hasContactPermission) {
                        hasContactPermission = true;
                        NetworkQueue.getInstance(activity).addJobInBackground(new GenerateSearchableContactsJob(true));
                    }

                    // Unlike the contacts job, this one is queued on the task queue on every grant
                    // received here.
                    TaskQueue.getInstance(activity).addJobInBackground(new AddQuarafenToContactsJob());
                } else {
                    permissionErrorView.setVisibility(View.VISIBLE);
                    hasContactPermission = false;
                }
                break;
        }
    }

    /**
     * One watcher class serves both fields and branches on the id of the view it was built with.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.contact_search_text:
                    String text = searchBox.getText().toString();

                    // Example with "Ann Lee, Bo, " (13 chars, cursorStartPosition 12): deleting
                    // the trailing space gives 12 and calls selectRecipient. Deleting further, or
                    // deleting a selected name, gives fewer than 12 and removes a recipient.
                    if (text.length() == cursorStartPosition) {
                        // User is selecting an entity. Highlight next recipient
                        selectRecipient();
                    } else if (text.length() < cursorStartPosition) {
                        // User is deleting an entity. Remove deleted recipient and refresh list
                        if (recipients != null && recipients.size() > 0) {
                            int recipientPosition;
                            recipientPosition = getSelectedRecipientPosition();
                            // When the cursor isn't inside any name, the last recipient is
                            // removed.
                            if (recipientPosition < 0) {
                                recipientPosition = recipients.size() - 1;
                            }
                            recipients.remove(recipientPosition);
                            searchText = null;
                            updateSearchBox();
                            updateList();
                            // updateSearchBox has already rebuilt the text, which fires this
                            // watcher again with consistent state, so this pass stops here.
                            return;
                        }
                    }

                    if (text.equals("")) {
                        searchText = null;
                    } else if (text.length() > cursorStartPosition) {
                        // For "Ann Lee, Bo, jo" with cursorStartPosition 12, substring(12) is "
                        // jo", which trims to the query "jo".
                        searchText = text.substring(cursorStartPosition).trim();
                    } else {
                        searchText = null;
                    }
                    updateList();
                    break;
                case R.id.send_message_edit_text:
                    // Send stays enabled only while the message is non-blank and at least one
                    // recipient is chosen.
                    enableSendMessageButton(validateMessageField() && recipients.size() > 0);
                    break;
            }
        }
    }
}
