/*
 * Shows the comment thread of one post and keeps it live over a Phoenix channel with the topic
 * "post:" plus the post id; the user can send text, location and image comments and toggle
 * reactions. onStart reads the post and its comments from Realm, marks comments left in the
 * sending state as failed, and connects the socket. Once joined, the activity asks for history,
 * and setupDatasource parses it into Realm after both the history reply and the community members
 * are present. Each outgoing comment is stored first with a status and then pushed. The server's
 * reply sets that status to sent or failed, and tapping a failed comment sends it again.
 * historyMessage and hasMember are shared between the socket thread and the member callback under
 * synchronized(this); socket and channel are rebuilt on each start.
 */
package io.quarafen.quarafen.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.MapView;
import com.google.android.material.snackbar.Snackbar;

import io.quarafen.quarafen.MyApplication;
import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.ChatImageFinishedUpload;
import io.quarafen.quarafen.events.ChatImageUploadInitiated;
import io.quarafen.quarafen.events.PostHasBeenDeleted;
import io.quarafen.quarafen.events.PresenceChanged;
import io.quarafen.quarafen.events.ShowOrHideTooltipForMentions;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.interfaces.ReactionClickListener;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.requests.PostRequest;
import io.quarafen.quarafen.io.api.requests.SpacesRequest;
import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.model.ChatImageUpload;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.model.Emoji;
import io.quarafen.quarafen.model.Post;
import io.quarafen.quarafen.model.PostComment;
import io.quarafen.quarafen.model.PostMessage;
import io.quarafen.quarafen.model.PostMessagePart;
import io.quarafen.quarafen.model.PostMessageReact;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.ImageUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.adapter.MyNoAlphaItemAnimator;
import io.quarafen.quarafen.view.adapter.PostCommentsAdapter;
import io.quarafen.quarafen.view.customview.EditTextSelectable;
import io.quarafen.quarafen.view.customview.HudView;
import io.quarafen.quarafen.view.customview.MaterialLoading;
import io.quarafen.quarafen.view.customview.MentionSpan;
import io.quarafen.quarafen.view.customview.dialog.ListDialog;
import io.quarafen.quarafen.view.customview.dialog.YesNoDialog;
import io.quarafen.quarafen.view.customview.refresh.LoadMoreFooter;
import io.quarafen.quarafen.view.customview.refresh.RefreshRecyclerView;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.phoenixframework.channels.Channel;
import org.phoenixframework.channels.Envelope;
import org.phoenixframework.channels.IErrorCallback;
import org.phoenixframework.channels.IMessageCallback;
import org.phoenixframework.channels.ISocketCloseCallback;
import org.phoenixframework.channels.ISocketOpenCallback;
import org.phoenixframework.channels.ITimeoutCallback;
import org.phoenixframework.channels.Socket;

/**
 * Implements View.OnClickListener so the composer buttons all go through one onClick that switches
 * on the view id.
 */
public class PostCommentsActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "PostCommentsActivity";
    private ActionBar actionBar;
    private HudView hudView;
    private LinearLayout postDetail;
    private RefreshRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreFooter commentsLoadingView;
    /**
     * Created in connectPost and replaced on each start; onStop hands it to
     * SocketService.closeInBackground and then clears it.
     */
    private Socket socket;
    /**
     * The joined channel, used from background threads by the push helpers; joinChannel replaces
     * it when the topic differs, and onStop clears it.
     */
    private Channel channel;
    private PostCommentsAdapter postCommentsAdapter;
    private String postId;
    private String communityId;
    /**
     * Live Realm query of this post's comments, passed to the adapter in onStart; its change
     * listeners are removed in onStop.
     */
    private RealmResults<PostComment> postComments;
    /**
     * The latest "message:history" reply, held until setupDatasource can parse it; it is read and
     * written only inside synchronized(this), together with hasMember.
     */
    private Envelope historyMessage;
    // For real time update
    private int failedConnectionCount = 0;
    private MaterialLoading loading;
    private EditTextSelectable editMessage;
    private TextView sendMessageButton;
    private BaseActivity activity;
    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation slideInBottom;
    private Animation slideOutBottom;
    private Animation slideInTop;
    private Animation slideOutTop;
    private Animation rotateForward;
    private Animation rotateBack;
    private View leftButton;
    private View actionsView;
    private View actionsBackground;
    private View sendLocationButton;
    private View sendImageButton;
    private View mentionButton;
    private View connectionError;
    private final HashSet<MapView> mMaps = new HashSet<>();
    /**
     * Set by afterTextChanged just before it deletes text itself, so the nested beforeTextChanged
     * skips mention handling once and clears the flag again.
     */
    private boolean insertingOrEditingMention;
    private ObjectMapper objectMapper = new ObjectMapper();
    private boolean actionsAreVisible = false;
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so the path chosen for a camera
     * capture survives the activity being recreated while the camera is open.
     */
    private String photoPath = null;
    private Uri photoUri = null;
    private boolean showPicturesOptionsRequested = false;
    private TextView toolbarSpaceName;
    private TextView toolbarTitleView;
    private TextView deletePostView;
    private View defaultFocusView;
    /**
     * Picks the scroll target for every delayed scroll: the last adapter item when true, position
     * 0 when false. It also makes a click on a sent comment return early.
     */
    private boolean isThread = true;
    private Post post;
    /**
     * Loaded from AuthUtils in onCreate; the first text change posts the mentions tooltip event
     * once and sets it.
     */
    private boolean hasTooltipMentionsShown = false;
    /**
     * Maps a user id to the set of phx_ref values of its open presences; a user counts as present
     * while the set is non-empty. presence_state rebuilds it and presence_diff patches it.
     */
    private Map<String,Set<String>> presence = new HashMap<>();
    /**
     * False while the community has no stored members; setupDatasource then waits for
     * getMemberData before parsing history. Guarded by the same lock as historyMessage.
     */
    private boolean hasMember = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo path is restored before anything else, so a camera result delivered to a
        // recreated activity can still be matched in onActivityResult.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("state_photo_path");
        }
        setContentView(R.layout.activity_post_comments);
        activity = this;
        // Only the id comes from the intent; onStart looks the post up in Realm and finishes when
        // none matches.
        postId = getIntent().getStringExtra("extra_post_id");

        leftButton = findViewById(R.id.left_button);
        connectionError = findViewById(R.id.connection_error);
        recyclerView = findViewById(R.id.post_comment_recyclerview);
        postDetail = findViewById(R.id.layout_post_detail);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        sendMessageButton = findViewById(R.id.send_message_button);
        defaultFocusView = findViewById(R.id.default_focus_view);
        editMessage = findViewById(R.id.send_message_edit_text);
        mentionButton = findViewById(R.id.mention_button);
        sendImageButton = findViewById(R.id.send_image_button);
        sendMessageButton = findViewById(R.id.send_message_button);
        sendLocationButton = findViewById(R.id.send_location_button);
        actionsView = findViewById(R.id.actions);
        actionsBackground = findViewById(R.id.actions_background);
        loading = findViewById(R.id.loading);
        toolbarSpaceName = findViewById(R.id.toolbar_group_name);
        toolbarTitleView = findViewById(R.id.toolbar_title);
        deletePostView = findViewById(R.id.delete_post_btn);
        hudView = findViewById(R.id.hud);

        // Creates the adapter, so the adapter branch in onStart runs on every start after
        // onCreate.
        setupRecyclerView();
        sendMessageButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        mentionButton.setOnClickListener(this);
        sendImageButton.setOnClickListener(this);
        sendLocationButton.setOnClickListener(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_chevron_left_black_24dp);
            actionBar.setTitle("");
        }
        rotateForward = AnimationUtils.loadAnimation(this, R.anim.rotate_135_forward);
        rotateBack = AnimationUtils.loadAnimation(this, R.anim.rotate_135_back);
        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left_overshoot);
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left_overshoot);
        // The action views are hidden only when the slide-out ends, so they stay visible while
        // they slide away; showActions(true) makes them visible before sliding in.
        slideOutLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionsView.setVisibility(View.GONE);
                actionsBackground.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        editMessage.addTextChangedListener(new MyTextWatcher(editMessage));
        editMessage.addOnSelectionChangedListener(new EditTextSelectable.onSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int selStart, int selEnd) {
            }
        });
        editMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the empty composer gains focus, the feed scrolls after a 500 ms delay. With
                // isThread true and 12 items the target is position 11; otherwise it is position
                // 0.
                if (hasFocus) {
                    // Slide to the bottom of the feed
                    if (editMessage.getText().length() == 0) {
                        if (recyclerView != null && postCommentsAdapter != null) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.scrollToPosition(isThread ? postCommentsAdapter.getItemCount() - 1 : 0);
                                }
                            }, 500);
                        }
                    }
                }
            }
        });

        // Shown only when the user can edit (see getUserMapAndCanEdit). Confirming shows a loading
        // hud and sends the delete request; onMessageEvent(PostHasBeenDeleted) later shows the
        // result and removes the post locally.
        deletePostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (post != null) {
                    YesNoDialog.newInstance(R.string.delete_post_title, R.string.delete_post_desc, R.string.yes_delete, R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AlertUtils.showHud(hudView, HudView.LOADING, getString(R.string.delete_post_loading), true, null);
                            PostRequest.delete(post.getCommunity_id(), post.getTopic_id(), postId, PostCommentsActivity.this);
                        }
                    }, null).show(getSupportFragmentManager(), "DeleteConfirmDialog");
                }
            }
        });

        // Deletes every PostComment and CommunityMember in Realm, across all posts and
        // communities, not only this post's.
        findViewById(R.id.clear_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.delete(PostComment.class);
                        realm.delete(CommunityMember.class);
                    }
                });
            }
        });

        this.hasTooltipMentionsShown = AuthUtils.get(activity).hasTooltipMentionsShown();

        // The footer stays in the loading state until hideLoading switches it to finished, one
        // second after history handling ends.
        commentsLoadingView = new LoadMoreFooter(this);
        recyclerView.addFooterView(commentsLoadingView);
        commentsLoadingView.setState(LoadMoreFooter.STATE_LOADING);
    }

    @Override
    public void onClick(View v) {
        // left_button toggles the action panel; the other actions close it first. The mention
        // action appends "@" and opens the keyboard, and the text watcher then takes over.
        switch (v.getId()) {
            case R.id.left_button:
                showActions(!actionsAreVisible);
                break;

            case R.id.mention_button:
                showActions(false);
                appendTextToMessage("@");
                LayoutUtils.showKeyboard(activity, editMessage);
                break;

            case R.id.send_image_button:
                showActions(false);
                LayoutUtils.dismissKeyboard(activity);
                // Whether the permission was never asked or denied before, it is requested again;
                // a permanently disabled permission shows a snackbar, and a granted one opens the
                // camera/gallery choice.
                PermissionUtils.checkImagesGalleryPermission(activity, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                        PermissionUtils.requestPermission(PostCommentsActivity.this.activity, permission);
                    }

                    @Override
                    public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                        PermissionUtils.requestPermission(PostCommentsActivity.this.activity, permission);
                    }

                    @Override
                    public void onPermissionDisabled() {
                        PermissionUtils.showPermissionSnackbar(PostCommentsActivity.this.activity, recyclerView, R.string.storage_upload_photo_permission_error);
                    }

                    @Override
                    public void onPermissionGranted() {
                        showPictureOptions();
                    }
                });
                break;

            case R.id.send_message_button:
                // The send button is enabled only for non-blank text (validateMessageField), so
                // this runs only with something to send.
                createTextMessage();
                break;

            case R.id.send_location_button:
                showActions(false);
                createLocationMessage();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_PICK_IMAGE is the gallery result, which supplies a URI, and the file path is derived from it.
        // REQUEST_TAKE_PICTURE is the camera result, and there the path was stored before the camera started.
        if (requestCode == RequestCodes.REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Pick image from gallery
            photoUri = data.getData();

            if (photoUri != null) {
                // If getPathFromUri cannot resolve a path, createImageMessage rejects the image
                // with the path error snackbar.
                photoPath = DiskUtils.getPathFromUri(activity, photoUri);
                createImageMessage();
            }
        } else if (requestCode == RequestCodes.REQUEST_TAKE_PICTURE && resultCode == RESULT_OK) {
            // Capture a photo
            if (photoPath != null) {
                photoUri = DiskUtils.getUriFromPath(activity, photoPath);
                createImageMessage();
            } else {
                photoUri = null;
                photoPath = null;
            }
        } else {
            // Cancelled results and other request codes clear both values, so a stale path from an
            // abandoned pick is not reused later.
            photoUri = null;
            photoPath = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the delete and image-upload events are
        // handled only while the activity is started.
        EventBus.getDefault().register(this);

        // The post is read again on every start; if it has been deleted locally, the activity
        // closes before any socket work.
        post = Post.findById(postId, getRealm());
        if (post == null) {
            finish();
            return;
        }

        communityId = post.getCommunity_id();
        Community community = Community.findById(communityId, getRealm());
        toolbarTitleView.setText(post.getTitle());
        toolbarSpaceName.setText(community.getName());

        postComments = PostComment.findAllCommentsByPostId(postId, getRealm());
        if (postCommentsAdapter != null) {
            // The returned map carries "canEdit", which decides whether the delete button is
            // shown, and "userMap", which the adapter uses to resolve comment authors.
            Map<String, Object> userMapAndCanEditMap = getUserMapAndCanEdit(community, post);
            deletePostView.setVisibility((Boolean)userMapAndCanEditMap.get("canEdit") ? View.VISIBLE : View.GONE);
            postCommentsAdapter.setPostDetail(post);
            postCommentsAdapter.setRecentUserMap((Map<String, CommunityMember>)userMapAndCanEditMap.get("userMap"));
            postCommentsAdapter.updateData(postComments);
            postCommentsAdapter.notifyDataSetChanged();
        }

        // Runs before connecting, so comments a previous session left unanswered are already
        // failed when the new channel starts pushing.
        setSendingPostCommentsData(postComments);

        // Pull-to-refresh is turned off; comments arrive through the channel history and live
        // events instead.
        swipeRefreshLayout.setEnabled(false);

        // With post id "p1" the topic is "post:p1".
        connectPost("post:" + postId);

        // With no stored members, hasMember goes false and the history reply is parked until the
        // member request finishes and calls setupDatasource.
        if (community.getMembers() == null || community.getMembers().size() == 0) {
            hasMember = false;
            getMemberData();
        }
    }

    /**
     * Builds a map from each member's user id to the member, and decides edit rights. The post's
     * author is the member whose id equals post.getUser_id(); the current user is matched through
     * the member's userId. Admins of the community can always edit. Otherwise canEdit is true only
     * when one member matches both the post author and the current user. With null members the map
     * is empty and only the admin flag counts. The result is a map with keys "userMap" and
     * "canEdit", which callers cast back.
     */
    private Map<String,Object> getUserMapAndCanEdit(Community community, Post post) {
        Map<String, CommunityMember> userMap = new HashMap<>();
        RealmList<CommunityMember> members = community.getMembers();
        boolean isCurrentUserAuthorOfThePost = false;
        boolean canEdit = false;

        if (members != null) {
            String authUserId = AuthUtils.get(this).getAuthUserId();
            for (CommunityMember cm : community.getMembers()) {
                if (post.getUser_id().equals(cm.getId()) && authUserId.equals(cm.getUserId())) {
                    isCurrentUserAuthorOfThePost = true;
                }
                userMap.put(cm.getUserId(), cm);
            }
        }

        canEdit = community != null && community.isAdmin() ? true : isCurrentUserAuthorOfThePost;

        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("userMap", userMap);
        returnMap.put("canEdit", canEdit);

        return returnMap;
    }

    /**
     * The Handler is created inside runOnUiThread, so it binds to the main looper even when called
     * from a socket or network thread.
     */
    private void hideLoading() {
        runOnUiThread(() -> {
            new Handler().postDelayed(() -> commentsLoadingView.setState(LoadMoreFooter.STATE_FINISHED), 1000);
        });
    }

    /**
     * Called from both the member callback and the history reply. The UI part refreshes delete
     * visibility and the adapter's user map on the main thread, with its own Realm instance closed
     * before it returns. The history part runs on the caller's thread. Any exception is printed,
     * and the footer is finished in every case.
     */
    private void setupDatasource() {
        runOnUiThread(() -> {
            Realm realm = Realm.getDefaultInstance();
            Community community = Community.findById(communityId, realm);
            Map<String, Object> userMapAndCanEditMap = getUserMapAndCanEdit(community, post);
            deletePostView.setVisibility((Boolean)userMapAndCanEditMap.get("canEdit") ? View.VISIBLE : View.GONE);
            realm.close();

            if (postCommentsAdapter != null) {
                postCommentsAdapter.setRecentUserMap((Map<String, CommunityMember>)userMapAndCanEditMap.get("userMap"));
            }
        });
        try {
            Envelope history;
            // Taken and cleared under the lock, so a history reply is parsed at most once.
            synchronized (this) {
                history = historyMessage;
                historyMessage = null;
            }
            if (history != null) {
                // The history reply holds a "response" object; only its "messages" array is
                // parsed, into comments of this post.
                JSONObject payload = new JSONObject(history.getPayload().get("response").toString());
                if (payload.has("messages")) {
                    JSONParser.parsePostCommentsData(payload.getJSONArray("messages"), postId, this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            hideLoading();
        }
    }

    /**
     * Either order of replies ends in one parse. If members arrive first, setupDatasource finds no
     * history yet and only refreshes the user map; the history reply then sees hasMember true and
     * parses. If history arrives first, it is parked, and this callback parses it.
     */
    public void getMemberData() {
        SpacesRequest.getMember(post.getCommunity_id(), this, (users, exception) -> {
            synchronized (this) {
                hasMember = true;
            }
            setupDatasource();
        });
    }

    /**
     * Comments still at STATUS_SENDING from an earlier session get no reply on the new channel, so they
     * become failed (STATUS_NOT_SENT) and can be resent by tapping. Each change uses its own transaction. On an
     * exception the transaction is cancelled and the exception rethrown, and the Realm is closed
     * in every case.
     */
    public static void setSendingPostCommentsData(RealmResults<PostComment> postComments) {
        // Null results, for example before onStart has run, are ignored.
        if (postComments == null) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        try {
            for (int i=0;i<postComments.size();i++) {
                PostComment m = postComments.get(i);
                // Comments still marked as sending are marked as failed
                if (m.getStatus() == PostComment.STATUS_SENDING) {
                    try {
                        realm.beginTransaction();
                        m.setStatus(PostComment.STATUS_NOT_SENT);
                    } catch (Exception e) {
                        realm.cancelTransaction();
                        throw e;
                    }
                    realm.commitTransaction();
                }
            }
        } finally {
            realm.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView instances inside the adapter's items need the activity's lifecycle calls passed
        // on; the same loop appears in onPause and onDestroy.
        if (postCommentsAdapter != null) {
            for (MapView mv : postCommentsAdapter.getMaps()) {
                mv.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        if (postCommentsAdapter != null) {
            for (MapView mv : postCommentsAdapter.getMaps()) {
                mv.onPause();
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Change listeners are removed so they do not keep firing while the activity is stopped.
        EventBus.getDefault().unregister(this);
        if (postComments != null) {
            postComments.removeChangeListeners();
        }
        // Leaving the channel and disconnecting run on a background thread so they do not block
        // the UI thread. They work on this socket and channel, which a quick restart replaces.
        SocketService.closeInBackground(socket, channel, "Quarafen - PostComment");
        // Clearing both makes the next onStart build a fresh socket, because connectPost only
        // reuses a socket that is non-null and connected.
        socket = null;
        channel = null;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (postCommentsAdapter != null) {
            for (MapView mv : postCommentsAdapter.getMaps()) {
                mv.onDestroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finishAfterTransition exists only from API 21, so older devices finish without
                // the shared-element return.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupRecyclerView() {

        // The first IDClickListener handles taps on comments, and the second ignores its clicks.
        // The ReactionClickListener applies a reaction change locally in Realm and then sends it
        // over the socket.
        postCommentsAdapter = new PostCommentsAdapter(
                this,
                null,
                new IDClickListener() {
                    @Override
                    public void onClick(View v, String id, int position) {
                        // The Realm opened here is passed into sendTextMessage and closed in
                        // finally, whichever branch runs.
                        final Realm realm = Realm.getDefaultInstance();
                        try {
                            PostComment postComment = PostComment.findById(id, realm);

                            if (postComment != null) {
                                // Failed comments are sent again
                                if (postComment.getStatus() == PostComment.STATUS_NOT_SENT) {
                                    sendTextMessage(postComment.getId(), realm); // to avoid opening and closing realm again
                                } else if (postComment.getStatus() == PostComment.STATUS_SENT) {
                                    if (isThread) {
                                        return;
                                    }
                                }
                            }
                        } finally {
                            realm.close();
                        }
                    }
                },
                new IDClickListener() {
                    @Override
                    public void onClick(View v, String id, int position) {

                    }
                },
                new ReactionClickListener() {
                    @Override
                    public void onClick(View v, final String messageId, final String slug, final boolean shouldAdd) {
                        // Update frequently used reactions and delete reactions in background
                        if (realmIsValid()) {
                            getRealm().executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    RealmList<PostMessageReact> reactions = null;
                                    // A view tag of 1 makes the reaction target a PostMessage (the
                                    // post itself); any other tag makes it a PostComment with that
                                    // id.
                                    int clickTag = (int)v.getTag();

                                    if (1 == clickTag) {
                                        PostMessage m = PostMessage.findById(messageId, realm);
                                        if (m != null) {
                                            reactions = m.getReactions();
                                        }
                                    } else {
                                        PostComment m = PostComment.findById(messageId, realm);
                                        if (m != null) {
                                            reactions = m.getReactions();
                                        }
                                    }

                                    if (reactions != null) { // just for a safe check
                                        // One reaction row per message and emoji: message "m1"
                                        // with slug "heart" gives id "m1_heart".
                                        String reactId = messageId + "_" + slug;
                                        PostMessageReact reaction = PostMessageReact.findById(reactId, realm);

                                        // Existing reaction: adding raises the count and marks it
                                        // mine. Removing lowers it, so a count of 3 becomes 2, and
                                        // a count of 1 deletes the row.
                                        if (reaction != null) {
                                            reaction.setMine(shouldAdd);
                                            if (shouldAdd) {
                                                reaction.setCount(reaction.getCount() + 1);
                                            } else {
                                                if (reaction.getCount() > 1) {
                                                    reaction.setCount(reaction.getCount() - 1);
                                                } else {
                                                    reaction.deleteFromRealm();
                                                }
                                            }
                                        } else {
                                            // Add a new type of emoji to the message
                                            reaction = realm.createObject(PostMessageReact.class, reactId);
                                            // A new row starts at count 1 and stores the emoji's
                                            // value from the Emoji table, or an empty string when
                                            // the slug is not known.
                                            reaction.setEmojiName(slug);
                                            reaction.setMessageId(messageId);
                                            reaction.setCount(1);

                                            Emoji emoji = Emoji.findByKey(reaction.getEmojiName(), realm);
                                            if (emoji != null) {
                                                reaction.setEmojiValue(emoji.getValue());
                                            } else {
                                                reaction.setEmojiValue("");
                                            }
                                            reactions.add(reaction);
                                        }
                                    }

                                    // Only additions feed the frequently used emoji list, by
                                    // flagging the emoji and raising its used count.
                                    if (shouldAdd) {
                                        Emoji emojiInstance = Emoji.findByKey(slug, realm);
                                        if (emojiInstance !=null) {
                                            emojiInstance.setFrequentlyUsed(true);
                                            emojiInstance.setUsedCount(emojiInstance.getUsedCount() + 1);
                                        }
                                    }
                                }
                            });
                        }

                        createDeleteReactionForMessage(messageId, slug, shouldAdd);
                    }
                }
        );

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new MyNoAlphaItemAnimator());
        recyclerView.setAdapter(postCommentsAdapter);
        new LinearLayoutManager(activity);
        // A touch that ends within 5 px of where it began on both axes counts as a tap and clears
        // the composer focus. Returning false leaves scrolling and item clicks to the
        // RecyclerView.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            private float startX;
            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP: {
                        float endX = event.getX();
                        float endY = event.getY();
                        float diffX = Math.abs(startX - endX);
                        float diffY = Math.abs(startY - endY);

                        if (diffX < 5.0f && diffY < 5.0f) {
                            clearTextFocus();
                        }

                        break;
                    }
                }
                return false;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A fling that starts settling also drops focus and closes the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    clearTextFocus();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PostHasBeenDeleted busMessage) {
        // On success, the done hud's callback deletes the post from Realm and leaves the activity.
        // A null event or one carrying an exception shows the generic error hud.
        if (busMessage != null && busMessage.exception == null) {
            AlertUtils.showHud(hudView, HudView.DONE, getString(R.string.delete_post_success), true, new DoneCallback<Exception>() {
                @Override
                public void done(Exception error) {
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            Post post = Post.findById(busMessage.postId, realm);
                            if (post != null) {
                                post.deleteFromRealm();
                            }
                        }
                    });
                    quitActivity();
                }
            });
        } else {
            AlertUtils.showHud(hudView, HudView.ERROR, getString(R.string.generic_error), true, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatImageUploadInitiated busMessage) {
        // A successful initiation starts the file upload of the image comment; a failed one marks
        // the comment as failed.
        Realm realm = Realm.getDefaultInstance();
        // The comment must still exist for the upload to start; if it was deleted meanwhile,
        // createMessageFailed finds nothing to mark.
        if (busMessage.exception == null && PostComment.findById(busMessage.messageId, realm) != null) {
            Api.uploadChatImage(ChatImageUpload.findById(busMessage.uploadId, realm), getApplicationContext());
        } else {
            createMessageFailed(busMessage.messageId);
        }
        realm.close();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatImageFinishedUpload busMessage) {
        // The uploaded image comments of this post go out on its channel.
        Realm realm = Realm.getDefaultInstance();
        // Every comment of this post in STATUS_PENDING_IMAGE_PROCESSED is pushed, not only the one
        // from the event, whose fields are not read here.
        for (PostComment postComment : realm.where(PostComment.class).equalTo("postId", postId)
                .equalTo("status", PostComment.STATUS_PENDING_IMAGE_PROCESSED).findAll()) {
            pushMessageOnChannel(postComment.getId());
        }
        realm.close();
    }

    /**
     * Greys out the composer and its buttons at alpha 0.3 when disabled; the send button is
     * enabled only when the actions are enabled and the text is non-blank.
     */
    private void enableActions(final boolean enabled) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editMessage.setEnabled(enabled);
                    editMessage.setFocusable(enabled);
                    editMessage.setFocusableInTouchMode(enabled);
                    editMessage.setAlpha(enabled ? 1.0f : 0.3f);

                    sendImageButton.setClickable(enabled);
                    sendImageButton.setEnabled(enabled);
                    sendImageButton.setAlpha(enabled ? 1.0f : 0.3f);

                    mentionButton.setClickable(enabled);
                    mentionButton.setEnabled(enabled);
                    mentionButton.setAlpha(enabled ? 1.0f : 0.3f);

                    sendLocationButton.setClickable(enabled);
                    sendLocationButton.setEnabled(enabled);
                    sendLocationButton.setAlpha(enabled ? 1.0f : 0.3f);

                    enableSendMessageButton(enabled && validateMessageField());
                }
            });
        }
    }

    private void enableSendMessageButton(boolean enabled) {
        sendMessageButton.setClickable(enabled);
        sendMessageButton.setEnabled(enabled);
        sendMessageButton.setAlpha(enabled ? 1f : 0.3f);
    }

    /**
     * Showing makes the views visible before the slide-in; hiding leaves them visible until
     * slideOutLeft's listener hides them. The left button rotates forward or back to match.
     */
    private void showActions(boolean show) {
        actionsAreVisible = show;

        if (actionsAreVisible) {
            actionsBackground.setVisibility(View.VISIBLE);
            actionsView.setVisibility(View.VISIBLE);
        }

        Animation action = actionsAreVisible ? slideInLeft : slideOutLeft;

        actionsView.startAnimation(action);
        leftButton.startAnimation(actionsAreVisible ? rotateForward : rotateBack);
    }

    /**
     * Also updates the send button as a side effect. The text is trimmed first, so "   " counts as
     * empty and disables sending.
     */
    private boolean validateMessageField() {
        boolean valid = true;

        String messageStr = editMessage.getText().toString().trim();

        if (messageStr.isEmpty()) {
            valid = false;
            enableSendMessageButton(false);
        } else {
            enableSendMessageButton(true);
        }

        return valid;
    }

    private void checkIfTypingMentions() {
        if (editMessage != null) {
            int cursorPos = editMessage.getSelectionStart();
            Editable edit = editMessage.getText();
            MentionSpan[] mentions = edit.getSpans(cursorPos, cursorPos, MentionSpan.class);

            // Display suggested list of mentions when you type after "@" and before "space" is added
            if (mentions.length == 0) {
                CharSequence cs = editMessage.getText().toString().substring(0, cursorPos);
                int lastIndexOfAt = cs.toString().lastIndexOf("@") + 1; // don't include "@" in the word
                if (lastIndexOfAt > 0 && cursorPos >= lastIndexOfAt) {
                    String word = cs.toString().substring(lastIndexOfAt, cursorPos);
                    if (!word.contains(" ")) {
                        // Suggest a list of mentions
                        showMentions(true, word);
                        return;
                    }
                }
            }
        }

        // Else, hide mentions
        showMentions(false);
    }

    private void showMentions(boolean show) {
        showMentions(show, "");
    }

    private void showMentions(boolean show, String word) {
    }

    /**
     * Item 0 of the choose_picture array starts the camera, and item 1 opens the gallery. Both
     * results come back through onActivityResult.
     */
    private void showPictureOptions() {

        try {
            if (activity != null) {
                ListDialog.newInstance(R.array.choose_picture, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Take a new photo
                            case 0:
                                // The path must be kept until the result for REQUEST_TAKE_PICTURE arrives, because
                                // the camera reply is matched to it there.
                                photoPath = LayoutUtils.startTakingPicture(PostCommentsActivity.this.activity, sendImageButton);
                                break;
                            //  Choose from gallery
                            case 1:
                                LayoutUtils.startChoosingImage(PostCommentsActivity.this.activity, sendImageButton);
                                break;
                        }
                    }
                }).show(activity.getSupportFragmentManager(), "listDialog");
            }
        } catch (IllegalStateException ise) {
            // show() can throw IllegalStateException when the fragment manager cannot commit; the
            // request is then only recorded in showPicturesOptionsRequested.
            ise.printStackTrace();
            showPicturesOptionsRequested = true;
        }
    }

    /**
     * Rebuilds the text from toString(), so spans such as MentionSpan and StyleSpan are not
     * carried into the new text. The cursor moves to the end.
     */
    private void appendTextToMessage(String text) {
        if (editMessage != null && TextUtils.safeNullCheck(text)) {
            StringBuilder message = new StringBuilder();
            message.append(editMessage.getText().toString());
            message.append(text);
            editMessage.setText(message);
            editMessage.setSelection(message.length());
        }
    }

    private void createTextMessage() {
        // Mention spans are turned into the server's text form before the composer is cleared, so
        // the text is read while its spans still exist.
        String message = TextUtils.parseTextAndGenerateMentionsForServer(editMessage);
        editMessage.setText("");
        createTextMessage(message);
    }

    private void createTextMessage(String body) {
        createTextMessage(body, PostMessagePart.TYPE_TEXT, null);
    }

    /**
     * Stores a new comment with one part of the given type, then sends it with the same Realm
     * instance. Null bodies are skipped by safeNullCheck. Location messages reuse this path with
     * TYPE_LOCATION and coordinate metadata.
     */
    private void createTextMessage(String body, String type, String metadata) {
        if (TextUtils.safeNullCheck(body)) {
            Realm realm = Realm.getDefaultInstance();
            PostComment postComment;
            try {
                postComment = PostComment.newInstance(postId, this);
                final PostMessagePart textPart = PostMessagePart.newInstance(postComment.getId());
                postComment.getPostMessagePart().add(textPart);
                textPart.setBody(body);
                textPart.setType(type);
                textPart.setMetadata(metadata);

                // The part and the comment are both written with copyToRealmOrUpdate in one
                // transaction, so the comment is saved together with its part.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.copyToRealmOrUpdate(textPart);
                        realm.copyToRealmOrUpdate(postComment);
                    }
                });

                sendTextMessage(postComment.getId(), realm); // to avoid opening and closing realm again
            } finally {
                realm.close();
            }

            try {
                // The scroll is delayed 500 ms, and any exception from scheduling it is swallowed,
                // so the send is not affected.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(isThread ? postCommentsAdapter.getItemCount() - 1 : 0);
                    }
                }, 500);
            } catch (Exception e) {
                // Ignore scrolling failures
            }
        }
    }

    /**
     * Used both for new comments and for resending failed ones. Each send writes STATUS_SENDING
     * and sets the timestamp to the current time before the push.
     */
    private void sendTextMessage(String postCommentId, Realm realm) {
        PostComment postComment = PostComment.findById(postCommentId, realm);
        if (postComment != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Mark as sending
                    postComment.setStatus(PostComment.STATUS_SENDING);
                    postComment.setTimestamp(System.currentTimeMillis());
                }
            });

            // The comment is stored as sending (STATUS_SENDING) before the push. If the app stops before
            // a reply arrives, setSendingPostCommentsData turns it into failed on the next start.
            pushMessageOnChannel(postComment.getId());
        }
    }

    /**
     * The device's last known position goes out as a location part: its text, and the coordinates
     * in the metadata PostViewHolder draws the map from.
     */
    private void createLocationMessage() {
        // Permission handling is the same as for images. Only a granted permission reads a
        // location; the delayed scroll after this call is scheduled whatever the outcome.
        PermissionUtils.checkPermission(activity, PermissionUtils.Permission.LOCATION, new PermissionUtils.PermissionCallback() {
            @Override
            public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                PermissionUtils.requestPermission(activity, permission);
            }

            @Override
            public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                PermissionUtils.requestPermission(activity, permission);
            }

            @Override
            public void onPermissionDisabled() {
                PermissionUtils.showPermissionSnackbar(activity, recyclerView, R.string.share_location_no_permission);
            }

            @Override
            public void onPermissionGranted() {
                // PASSIVE_PROVIDER returns the last fix any provider has already recorded and
                // requests no new one, so it can be null and then only a snackbar appears.
                Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (location == null) {
                    PermissionUtils.showPermissionSnackbar(activity, recyclerView, R.string.share_location_error);
                    return;
                }
                String latitude = String.valueOf(location.getLatitude());
                String longitude = String.valueOf(location.getLongitude());
                // Latitude 52.5 and longitude 13.4 give the metadata
                // {"latitude":52.5,"longitude":13.4}, next to the text formatted from
                // share_location_text.
                createTextMessage(String.format(getString(R.string.share_location_text), latitude, longitude),
                        PostMessagePart.TYPE_LOCATION, "{\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}");
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(isThread ? postCommentsAdapter.getItemCount() - 1 : 0);
            }
        }, 500);

    }

    private void createImageMessage() {
        // The MIME type comes from the URI, so a camera capture depends on getUriFromPath having
        // produced one.
        String mimeType = ImageUtils.getMimeType(activity, photoUri);
        createImageMessage(mimeType);
    }

    private void createImageMessage(String mimeType) {
        // Only JPEG, PNG and GIF are accepted; any other type, including null, shows the
        // unsupported snackbar and clears the photo state.
        if (!"image/jpeg".equals(mimeType) && !"image/png".equals(mimeType) && !"image/gif".equals(mimeType)) {
            Snackbar.make(sendImageButton, R.string.share_image_unsupported, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            photoUri = null;
            photoPath = null;
        } else if (TextUtils.safeNullCheck(photoPath)) {
            // The image comment, showing the local picture, and its upload record are stored tied
            // to each other; the upload for this post starts once the resized file is in place.
            final PostComment postComment = PostComment.newInstance(postId, this);
            final PostMessagePart imagePart = PostMessagePart.newInstance(postComment.getId());
            postComment.getPostMessagePart().add(imagePart);
            imagePart.setType(PostMessagePart.TYPE_IMAGE);
            imagePart.setMetadata("{\"url_medium\":" + JSONObject.quote(String.valueOf(photoUri)) + "}");
            postComment.setStatus(PostComment.STATUS_PENDING_IMAGE);
            final ChatImageUpload upload = new ChatImageUpload(postComment.getId(), photoPath, mimeType);
            Realm store = Realm.getDefaultInstance();
            store.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(postComment);
                    realm.copyToRealmOrUpdate(upload);
                }
            });
            store.close();

            // Resize image
            ImageUtils.resizeImageInBackground(activity, photoPath, 1, new ResultCallback<String, Exception>() {
                @Override
                public void done(final String resultPath, Exception error) {
                    if (error == null) {
                        Realm realm = Realm.getDefaultInstance();
                        ChatImageUpload chatImageUpload = ChatImageUpload.findById(upload.getId(), realm);

                        if (chatImageUpload != null) {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    chatImageUpload.setFilePath(resultPath);
                                }
                            });
                            Api.initiateChatImageUpload(postId, postComment.getId(), upload.getId(), activity);
                        }

                        realm.close();
                    } else {
                        Log.e(TAG, "Failed to resize image", error);
                        createMessageFailed(postComment.getId());
                    }
                }
            });

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(isThread ? postCommentsAdapter.getItemCount() - 1 : 0);
                }
            }, 500);
        } else {
            Snackbar.make(sendImageButton, R.string.share_image_path_error, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            photoUri = null;
            photoPath = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is saved; photoUri is derived from it again when the camera result
        // arrives.
        outState.putString("state_photo_path", photoPath);
    }

    private void markMessagesAsRead() {
        // Runs on a background thread and pushes the post's last_read_at as "timestamp". Any
        // exception from the lookup or the push is printed, and the Realm is still closed.
        AsyncTask.execute(() -> {
            Realm realm = Realm.getDefaultInstance();
            Post post = Post.findById(postId, realm);

            try {
                long lastTimeRead;
                lastTimeRead = post.getLast_read_at();

                final ObjectNode payload = objectMapper.createObjectNode();
                payload.put("timestamp", lastTimeRead);

                channel.push("message:read", payload).receive("ok", new IMessageCallback() {
                    @Override
                    public void onMessage(Envelope envelope) {
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                            }
                        });
                        realm.close();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            realm.close();
        });
    }

    /**
     * The focus moves to a placeholder view instead of being cleared, and the keyboard is closed.
     */
    private void clearTextFocus() {
        defaultFocusView.requestFocus();
        LayoutUtils.dismissKeyboard(activity);
    }

    private void notifyUserTyping() {
        // Called on every text change; the push runs in the background with a null payload, and
        // failures, for example when no channel exists, are ignored.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    channel.push("message:typing", null);
                } catch (Exception e) {
                    // Ignore
                }
            }
        });
    }

    /**
     * Posted to the UI thread because callers such as the message:new handler run on socket
     * threads.
     */
    private void showLoading(final boolean show) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        loading.setVisibility(View.VISIBLE);
                        loading.start();
                    } else {
                        loading.setVisibility(View.GONE);
                        loading.stop();
                    }
                }
            });
        }
    }

    /**
     * Reached from error, timeout and exception paths. The STATUS_SENT check keeps a late failure
     * signal from undoing a send the server already confirmed.
     */
    private void createMessageFailed(String id) {
        Realm realm = Realm.getDefaultInstance();
        final PostComment postComment = PostComment.findById(id, realm);
        // Mark as failed unless the server already received it
        if (postComment != null && postComment.getStatus() != PostComment.STATUS_SENT) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    postComment.setStatus(PostComment.STATUS_NOT_SENT);
                }
            });
        }
        realm.close();
    }

    private void setReadStatus() {
    }

    private void connectPost(final String channelTopic) {

        // A connected socket only needs the channel joined, done in the background. Otherwise a
        // new socket is built, and joining waits for its open callback.
        if (socket != null && socket.isConnected()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    joinChannel(channelTopic);
                }
            });

        } else {
            try {
                AuthUtils authUtils = AuthUtils.get(activity);
                // The access token and client info travel as query parameters of the websocket
                // URL.
                String socketUrl = SocketService.BASE_SOCKET_URL + "websocket?token=" + authUtils.getAccessToken() + "&client=" + MyApplication.getClientInfo();
                socket = new Socket(socketUrl);
                socket.onOpen(new ISocketOpenCallback() {
                    @Override
                    public void onOpen() {
                        Log.i("Quarafen - PostComment", "Socket is open!");
                        joinChannel(channelTopic);
                    }
                }).onClose(new ISocketCloseCallback() {
                    @Override
                    public void onClose() {
                        Log.i("Quarafen - PostComment", "Socket is closed!");
                    }
                }).onError(new IErrorCallback() {
                    @Override
                    public void onError(String reason) {
                        // Every socket error shows the connection banner. Only errors mentioning
                        // 403 stop automatic reconnection and, for an authenticated user, request
                        // a token refresh. The counter is raised before the check, so errors 1 to
                        // 9 refresh and the tenth resets it to 0.
                        Log.e("Quarafen - PostComment", "Error when connecting to room web socket: " + reason);
                        showConnectionError(true);

                        if (reason != null && reason.contains("403")) {
                            failedConnectionCount++;
                            Log.e("Quarafen - PostComment", "403 detected! Stop reconnecting..." + reason);
                            socket.reconectOnFailure(false);

                            // Try to reconnect with token refresh if possible
                            if (AuthUtils.get(activity).isAuthenticated()) {
                                if (failedConnectionCount < 10)
                                {
                                    Api.refreshToken(activity);
                                } else {
                                    failedConnectionCount = 0;
                                }
                            }
                        }
                    }
                });

                socket.connect();
            } catch (IOException e) {
                // Building or connecting the socket can throw IOException; the banner is then
                // shown and no join happens.
                Log.e("Quarafen - PostComment", "Failed to connect to socket!", e);
                showConnectionError(true);
            }
        }
    }

    private void joinChannel(final String channelTopic) {
        if (socket == null || !socket.isConnected()) {
            connectPost(channelTopic);
        }

        if (TextUtils.safeNullCheck(channelTopic)) {

            // A new channel is created only when none exists or the current one is for another
            // topic. The old one is left and all channels are removed from the socket first, so
            // only one channel stays on it.
            if (channel == null || !channel.isMember(channelTopic)) {
                if (channel != null) {
                    try {
                        channel.leave();
                    } catch (IOException e) {
                        Log.e("Quarafen - PostComment", "Failed to leave current channel!", e);
                    }
                }

                socket.removeAllChannels();
                channel = socket.chan(channelTopic, null);

                try {
                    channel.join().receive("ok", (Envelope envelope) -> {
                        Log.i("Quarafen - SocketService", "You have joined 'user:" + channelTopic + "'. Message: " + envelope.getPayload() + ". hasMember: " + hasMember);
                        try {
                            // History is requested only after the join succeeds. The reply is
                            // parked under the lock and parsed at once if members are ready, and
                            // the read timestamp is pushed either way.
                            channel.push("message:history").receive("ok", (Envelope historyMessage) -> {
                                boolean ready;
                                synchronized (this) {
                                    this.historyMessage = historyMessage;
                                    ready = hasMember;
                                }
                                if (ready) setupDatasource();
                                markMessagesAsRead();
                            });

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }

                channel.on("message:new", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        // Any incoming message clears the banner and resets the 403 counter
                        // through showConnectionError(false).
                        showConnectionError(false);

                        try {
                            JSONObject payload = new JSONObject(envelope.getPayload().toString());
                            if (payload.has("message")) {
                                // Turn message into array
                                JSONObject chatMessage = payload.optJSONObject("message");
                                // The parser takes an array, so the single message is wrapped. A
                                // new message then raises the post's message_count by one, which
                                // message:update does not do.
                                JSONArray messages = new JSONArray();
                                messages.put(chatMessage);
                                JSONParser.parsePostCommentsData(messages, postId, PostCommentsActivity.this);
                                Realm realm = Realm.getDefaultInstance();
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        Post post = Post.findById(postId, realm);
                                        int messageCount = post.getMessage_count() + 1;
                                        post.setMessage_count(messageCount);
                                    }
                                });
                                realm.close();
                            }
                        } catch (JSONException e) {
                            Log.e("Quarafen - Chat", "Failed to parse new message", e);
                        } finally {
                            showLoading(false);
                        }

                        setReadStatus();
                        markMessagesAsRead();
                    }
                });

                channel.on("message:update", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        showConnectionError(false);

                        try {
                            JSONObject payload = new JSONObject(envelope.getPayload().toString());

                            if (payload.has("message")) {
                                // Turn message into array
                                JSONObject chatMessage = payload.optJSONObject("message");
                                JSONArray messages = new JSONArray();
                                messages.put(chatMessage);
                                JSONParser.parsePostCommentsData(messages, postId, PostCommentsActivity.this);
                            }
                        } catch (JSONException e) {
                            Log.e("Quarafen - Chat", "Failed to parse message update", e);
                        }
                    }
                });

                // Deletion is by id; a comment not stored locally is skipped. Malformed payloads
                // are logged, and the Realm is closed in finally.
                channel.on("message:destroy", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        Realm realm = null;

                        try {
                            realm = Realm.getDefaultInstance();
                            JSONObject payload = new JSONObject(envelope.getPayload().toString());
                            JSONObject message = payload.getJSONObject("message");
                            final String messageId = message.getString("id");

                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    PostComment chatMessage = PostComment.findById(messageId, realm);
                                    if (chatMessage != null) {
                                        chatMessage.deleteFromRealm();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            Log.e("Quarafen - Chat", "Failed to parse deleted message", e);
                        } finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }
                    }
                });

                channel.on("message:read", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        Realm realm = null;

                        try {
                            realm = Realm.getDefaultInstance();
                            final JSONObject payload = new JSONObject(envelope.getPayload().toString());
                            final String userId = payload.getString("user_id");
                            // getLong throws when "timestamp" is missing, so such events fall into
                            // the ignoring catch before any transaction.
                            payload.getLong("timestamp");

                            // Make sure the event is a remote read event and not local one
                            if (userId != null && !userId.equals(AuthUtils.get(activity).getAuthUserId())) { // remote user id
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        setReadStatus();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Ignore malformed read events
                        } finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }
                    }
                });

                channel.on("message:typing", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        try {
                            new JSONObject(envelope.getPayload().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Replaces the whole map. {"u1":{"metas":[{"phx_ref":"a"},{"phx_ref":"b"}]}} gives
                // u1 → {a, b}; users with no metas are left out. A PresenceChanged event follows.
                channel.on("presence_state", new IMessageCallback() {
                    @Override
                    public void onMessage(Envelope envelope) {
                        try {
                            JSONObject states = new JSONObject(envelope.getPayload().toString());
                            if (presence != null) {
                                presence.clear();
                                Iterator keys = states.keys();
                                while (keys.hasNext()) {
                                    String userId = (String) keys.next();
                                    JSONObject userState = states.getJSONObject(userId);
                                    JSONArray metas = userState.getJSONArray("metas");
                                    Set<String> userPresence = new HashSet<>(metas.length());

                                    for (int i = 0; i < metas.length(); i++) {
                                        JSONObject meta = metas.getJSONObject(i);
                                        String phxRef = meta.getString("phx_ref");
                                        userPresence.add(phxRef);
                                    }

                                    if (userPresence.size() > 0) {
                                        presence.put(userId, userPresence);
                                    }
                                }

                                EventBus.getDefault().post(new PresenceChanged());
                            }
                        } catch (JSONException e) {
                            // Ignore malformed presence state
                        }
                    }
                });

                // Joins add refs and leaves remove them. With u1 → {a, b}, leaving "b" leaves {a},
                // and then leaving "a" removes u1. Leaves for unknown users are skipped. Joins are
                // applied before "leaves" is read, so a diff without "leaves" keeps its joins but
                // posts no PresenceChanged.
                channel.on("presence_diff", new IMessageCallback() {
                    @Override
                    public void onMessage(Envelope envelope) {
                        try {
                            JSONObject diff = new JSONObject(envelope.getPayload().toString());

                            if (presence != null) {
                                JSONObject joins = diff.getJSONObject("joins");
                                Iterator keys = joins.keys();

                                while (keys.hasNext()) {
                                    String userId = (String) keys.next();
                                    Set<String> userPresence = presence.get(userId);
                                    if (userPresence == null) {
                                        userPresence = new HashSet<>();
                                    }
                                    JSONObject join = joins.getJSONObject(userId);
                                    JSONArray metas = join.getJSONArray("metas");

                                    for (int i = 0; i < metas.length(); i++) {
                                        JSONObject meta = metas.getJSONObject(i);
                                        String phxRef = meta.getString("phx_ref");
                                        userPresence.add(phxRef);
                                    }

                                    presence.put(userId, userPresence);
                                }

                                JSONObject leaves = diff.getJSONObject("leaves");
                                keys = leaves.keys();

                                while (keys.hasNext()) {
                                    String userId = (String) keys.next();
                                    Set<String> userPresence = presence.get(userId);

                                    if (userPresence != null) {
                                        JSONObject leave = leaves.getJSONObject(userId);
                                        JSONArray metas = leave.getJSONArray("metas");

                                        for (int i = 0; i < metas.length(); i++) {
                                            JSONObject meta = metas.getJSONObject(i);
                                            String phxRef = meta.getString("phx_ref");
                                            userPresence.remove(phxRef);
                                        }

                                        if (userPresence.size() > 0) {
                                            presence.put(userId, userPresence);
                                        } else {
                                            presence.remove(userId);
                                        }
                                    }
                                }

                                EventBus.getDefault().post(new PresenceChanged());
                            }
                        } catch (JSONException e) {
                            // Ignore malformed presence diff
                        }
                    }
                });
            }
        }
    }

    /**
     * Pushes on a background thread the payload {"id": comment id, "type": "chat",
     * "message_parts": [...]}, with the parts from PostComment.toSerializerMessage. If the comment
     * is not in Realm, the code ends in the catch, where createMessageFailed finds nothing to
     * mark.
     */
    private void pushMessageOnChannel(final String messageId) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                try {
                    PostComment postComment = PostComment.findById(messageId, realm);

                    ObjectNode payload = objectMapper.createObjectNode();
                    payload.put("id", postComment.getId());
                    payload.put("type", "chat");

                    List objects = PostComment.toSerializerMessage(postComment, realm);

                    ArrayNode arrayNode = objectMapper.valueToTree(objects);
                    payload.putArray("message_parts").addAll(arrayNode);

                    // The ok reply sets STATUS_SENT (received). Error and timeout replies, and any
                    // exception while building or pushing the payload (for example a null
                    // channel), mark the comment failed through createMessageFailed.
                    channel.push("message:new", payload).receive("ok",
                            new IMessageCallback() {
                                @Override
                                public void onMessage(final Envelope envelope) {
                                    try {
                                        // The response has the new messageId sent from the server, but it is ignored
                                        new JSONObject(envelope.getPayload().get("response").toString());
                                        // The outer Realm is closed right after the push, so the
                                        // ok callback, which runs later on the socket's thread,
                                        // opens and closes its own.
                                        final Realm realm = Realm.getDefaultInstance();
                                        final PostComment messageComplete = PostComment.findById(messageId, realm);

                                        realm.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                // Mark as received by the server
                                                messageComplete.setStatus(PostComment.STATUS_SENT);
                                            }
                                        });
                                        realm.close();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            createMessageFailed(messageId);
                        }
                    }).timeout(new ITimeoutCallback() {
                        @Override
                        public void onTimeout() {
                            createMessageFailed(messageId);
                        }
                    });

                } catch (Exception e) {
                    // Any failure marks the message as failed
                    createMessageFailed(messageId);
                } finally {
                    realm.close();
                }
            }
        });
    }

    /**
     * Fire and forget: no reply is awaited, and the local reaction change made by the click
     * listener is not rolled back if the push fails.
     */
    private void createDeleteReactionForMessage(final String messageId, final String slug, final boolean shouldAdd) {
        // Add or delete reaction via sockets
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ObjectNode payload = objectMapper.createObjectNode();
                    payload.put("message_id", messageId);
                    payload.put("slug", slug);
                    // shouldAdd true sends "reaction:add", false sends "reaction:destroy".
                    String event = shouldAdd ? "reaction:add" : "reaction:destroy"; // add or delete reaction
                    channel.push(event, payload);
                } catch (Exception e) {
                    // Ignore
                }
            }
        });
    }

    /**
     * Hiding the banner also resets the 403 counter. The view change is posted to the UI thread
     * because socket callbacks call this.
     */
    private void showConnectionError(final boolean show) {
        if (!show) {
            failedConnectionCount = 0;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectionError.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

    }

    /**
     * Keeps mention spans whole while the user edits. beforeTextChanged works out which part of a
     * touched mention must go and stores it as a range, and afterTextChanged deletes that range
     * once the edit has been applied.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;
        private int shouldDeleteStart;
        private int shouldDeleteEnd = 0;

        private MyTextWatcher(View view) {
            super();
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The edit is reduced to a pure insert or a pure removal at an offset. Replacing 2
            // characters with 5 at 10 becomes 3 added at 12, and replacing 5 with 2 at 10 becomes
            // 3 removed at 12.
            int addedCount = after;
            int removedCount = count;

            if (removedCount < addedCount) {
                // Adding or adding and replacing
                start += removedCount;
                addedCount -= removedCount;
                removedCount = 0;
            } else if (removedCount > addedCount) {
                // Removing or replacing and removing
                start += addedCount;
                removedCount -= addedCount;
                addedCount = 0;
            }

            // The pending range is cleared on every change, so a range is used only for the edit
            // that produced it.
            shouldDeleteStart = 0;
            shouldDeleteEnd = 0;

            if (insertingOrEditingMention) {
                // Ignore the script
                insertingOrEditingMention = false;
                return;
            }

            // When updating a mention, make sure remove all the mentions
            MentionSpan[] mentions = editMessage.getText().getSpans(start, start + removedCount, MentionSpan.class);
            for (MentionSpan m : mentions) {
                int mentionStart = editMessage.getText().getSpanStart(m);
                int mentionEnd = editMessage.getText().getSpanEnd(m);
                if (start < mentionEnd) {
                    // Typing inside a mention, after its first character, turns it into plain text
                    // by removing the MentionSpan and its StyleSpans.
                    if (addedCount > 0 && start > mentionStart)
                    // We are ADDING a character in the middle of the username
                    {
                        editMessage.getText().removeSpan(m);
                        StyleSpan[] spans = editMessage.getText().getSpans(mentionStart, mentionEnd, StyleSpan.class);
                        for (StyleSpan span : spans) {
                            editMessage.getText().removeSpan(span);
                        }

                        return;
                    }

                    // Removing a character
                    if (removedCount > 0) {
                        // For example if we removing multiple chars
                        if (start <= mentionStart) {
                            editMessage.getText().removeSpan(m);
                            StyleSpan[] spans = editMessage.getText().getSpans(mentionStart, mentionEnd, StyleSpan.class);
                            for (StyleSpan span : spans) {
                                editMessage.getText().removeSpan(span);
                            }

                            return;
                        } else {
                            // Partial removal deletes whole words of the mention. For "@Ann Lee"
                            // at 0..8, a backspace at 7 gives name "Ann Lee", starting at 1, with
                            // deletion index 6. Word 0 ends at offset 4 and word 1 at 7, and the
                            // last word moves the start back to 3. The range becomes 4..7, so
                            // after the backspace "@Ann Le" becomes "@Ann".
                            String completeText = editMessage.getText().toString().substring(mentionStart, mentionEnd);
                            String mentionName;

                            // Make sure the "@" is not included
                            if (completeText.startsWith("@")) {
                                mentionName = completeText.substring(1);
                                mentionStart++;
                            } else {
                                mentionName = completeText;
                            }

                            // Word arrays
                            String words[] = mentionName.split(" ");
                            int startIndexOfDeletion = start - mentionStart;
                            int stopIndexOfDeletion = startIndexOfDeletion + removedCount;

                            int startDeleteIndex = 0;
                            int stopDeleteIndex = mentionName.length();
                            int touchedWords = 0;
                            int offset = 0;

                            for (int i = 0; i < words.length; i++) {
                                // The character is on the word dimension
                                offset = offset + words[i].length();
                                if (i < words.length - 1) {
                                    // The space is not the last part of the word
                                    offset++;
                                }

                                if (startIndexOfDeletion >= offset) {
                                    // Beyond the word
                                    startDeleteIndex = offset;
                                } else {
                                    // The character is on the word
                                    touchedWords++;

                                    // Last part of the mention
                                    if (i > 0 && i == words.length - 1) {
                                        // Add one more character to make sure we delete also the space between two parts of the mention
                                        startDeleteIndex--;
                                    }

                                    if (stopIndexOfDeletion <= offset) {
                                        // Stop deleting
                                        stopDeleteIndex = offset;
                                        break;
                                    }
                                }
                            }

                            // Every word of the mention is affected, so the mention is dropped
                            if (touchedWords == words.length) {
                                editMessage.getText().removeSpan(m);
                                StyleSpan[] spans = editMessage.getText().getSpans(mentionStart, mentionEnd, StyleSpan.class);
                                for (StyleSpan span : spans) {
                                    editMessage.getText().removeSpan(span);
                                }
                                shouldDeleteStart = 0;
                                shouldDeleteEnd = 0;
                            } else {
                                startDeleteIndex = startDeleteIndex + mentionStart;
                                // The end is moved by the removed and added counts, because the
                                // range is used after the edit has changed the text length.
                                int newLength = stopDeleteIndex - removedCount + addedCount;
                                stopDeleteIndex = mentionStart + newLength;

                                shouldDeleteStart = startDeleteIndex;
                                shouldDeleteEnd = stopDeleteIndex;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // When the textview is updated within this method it prevent focus problems on newline
            if (shouldDeleteStart >= 0 && shouldDeleteStart < shouldDeleteEnd) {
                insertingOrEditingMention = true;
                editMessage.getText().replace(shouldDeleteStart, shouldDeleteEnd, "");
            }

            // Update here all changes which don't generate UI text selection problems
            validateMessageField();
            // Every text change, including the watcher's own deletion, sends a typing notice.
            notifyUserTyping();

            // Show tooltip for mentions
            if (!hasTooltipMentionsShown) {
                hasTooltipMentionsShown = true;
                EventBus.getDefault().post(new ShowOrHideTooltipForMentions(true));
            }
        }
    }
}
