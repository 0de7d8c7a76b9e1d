/*
 * Runs one chat conversation: a group chat, a thread under one root message, or a direct chat,
 * optionally embedded in a community bottom sheet. onCreate reads the ids from the arguments, and
 * onStart finds or requests the ChatGroup in Realm. setupScreenForGroup then binds a live Realm
 * query to ChatAdapter and connects a Phoenix socket; joinChannel registers handlers that write
 * incoming messages, read receipts, typing and presence into Realm or fields. Outgoing messages
 * are stored in Realm first with a pending status and pushed by pushMessageOnChannel, while images
 * and locations wait for EventBus events before their push. The socket, channel, presence map and
 * typing map are touched from socket, timer and main threads, and EventBus registration spans
 * onStart to onStop.
 */
package io.quarafen.quarafen.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.snackbar.Snackbar;

import io.quarafen.quarafen.MyApplication;
import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.ChatImageFinishedUpload;
import io.quarafen.quarafen.events.ChatImageUploadInitiated;
import io.quarafen.quarafen.events.CommunityUnreadMentionCountHasChanged;
import io.quarafen.quarafen.events.FetchedChatGroup;
import io.quarafen.quarafen.events.FetchedChatGroupMembers;
import io.quarafen.quarafen.events.FetchedCommunity;
import io.quarafen.quarafen.events.FetchedEvent;
import io.quarafen.quarafen.events.FetchedInvitation;
import io.quarafen.quarafen.events.FoundAuthorForMessage;
import io.quarafen.quarafen.events.GroupMembersHaveBeenRequestedToJoin;
import io.quarafen.quarafen.events.ImageHasBeenSaved;
import io.quarafen.quarafen.events.LocationHasBeenUpdated;
import io.quarafen.quarafen.events.MembersShouldJoin;
import io.quarafen.quarafen.events.PresenceChanged;
import io.quarafen.quarafen.events.ShouldDeleteMessageInCommunity;
import io.quarafen.quarafen.events.ShowOrHideTooltipForMentions;
import io.quarafen.quarafen.events.UserTokenHasBeenRefreshed;
import io.quarafen.quarafen.interfaces.Chattable;
import io.quarafen.quarafen.interfaces.GifClickListener;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.interfaces.ReactionClickListener;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.interfaces.VisibilityListener;
import io.quarafen.quarafen.io.analytics.Mixpanel;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.messaging.CommunityPresence;
import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.jobqueue.NetworkQueue;
import io.quarafen.quarafen.jobqueue.TaskQueue;
import io.quarafen.quarafen.jobqueue.jobs.CheckIfGroupMembersShouldJoinJob;
import io.quarafen.quarafen.jobqueue.jobs.ClearPushNotificationsJob;
import io.quarafen.quarafen.jobqueue.jobs.MarkGroupMembersAsRequestedToJoinJob;
import io.quarafen.quarafen.jobqueue.jobs.ResetLastThreadReplyMessageJob;
import io.quarafen.quarafen.jobqueue.jobs.SaveImageToLibraryJob;
import io.quarafen.quarafen.jobqueue.jobs.SetGroupReadStatusJob;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.ChatImageUpload;
import io.quarafen.quarafen.model.ChatMentionGroup;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.ChatReaction;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.Emoji;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.ImageUtils;
import io.quarafen.quarafen.utils.LayoutUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.RequestCodes;
import io.quarafen.quarafen.utils.SocialUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.BaseActivity;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.adapter.ChatAdapter;
import io.quarafen.quarafen.view.adapter.MentionAdapter;
import io.quarafen.quarafen.view.customview.EditTextSelectable;
import io.quarafen.quarafen.view.customview.MaterialLoading;
import io.quarafen.quarafen.view.customview.MentionSpan;
import io.quarafen.quarafen.view.customview.TypingIndicatorView;
import io.quarafen.quarafen.view.customview.bottomsheet.CustomBottomSheetBehavior;
import io.quarafen.quarafen.view.customview.dialog.ListDialog;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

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
 * Acts as the click handler for the five composer buttons, dispatched by view id in onClick. It
 * also implements VisibilityListener, so a host can join or leave the room channel as the fragment
 * is shown or hidden.
 */
public class ChatFragment extends BaseFragment implements View.OnClickListener, VisibilityListener {

    // region constants

    public static final String TAG = ChatFragment.class.getSimpleName();

    // endregion

    // region fields

    private static final String QUARAFEN_DEBUG_TAG = "Quarafen - Chat";

    /**
     * Assigned in onAttach from the host context. Most background callbacks check it for null
     * before posting work to the UI thread.
     */
    private BaseActivity activity;
    /**
     * The Phoenix socket for this fragment. connectChat creates a new one whenever the current one
     * is missing or not connected, and onStop nulls it after handing it to SocketService for
     * closing.
     */
    private Socket socket;
    /**
     * The room channel currently joined. joinChannel replaces it, and onStop and
     * visibilityHasChanged clear it. Runnables on background threads read it when they run, not
     * when they are posted, so they see whatever channel is current at that moment.
     */
    private Channel channel;
    /**
     * Id of the ChatGroup shown. It comes from the arguments, can be filled in onStart from a
     * direct-chat lookup, and can be switched by setGroupId; every Realm query and server call
     * here is keyed on it.
     */
    private String groupId;
    /**
     * Id of the thread's root message when the fragment shows a thread. isThread is derived from
     * it, and new messages carry it as their thread id.
     */
    private String threadId;
    /**
     * The other user of a direct chat. onStart only uses it when no group id was given, to find or
     * create the group.
     */
    private String userId;
    private String communityId;
    /**
     * Kept only in fields, not in the arguments Bundle, so a fragment re-created from its
     * arguments has both as null. checkIfAutoCreateMessage reads them after the first successful
     * join and then clears them.
     */
    private String autoCreateMessageType;
    private String autoCreateMessageText;
    /**
     * The host activity seen as Chattable. It receives the toolbar title and subtitle, and the
     * notice that a location message is waiting for coordinates.
     */
    private Chattable chattableEntity;
    /**
     * Live Realm results that the adapter shows, ordered as ChatMessage.findByGroup or
     * findByThread returns them. The delete listener indexes into this list with adapter
     * positions, so both must stay in the same order.
     */
    private RealmResults<ChatMessage> messages;
    private FrameLayout.LayoutParams mainLayoutParams;
    private String photoPath = null;
    /**
     * Content Uri of the picked or captured image, stored as the message's thumbnail and large
     * image until the upload completes. It is null for keyboard GIFs.
     */
    private Uri photoUri = null;
    /**
     * Set when the picture dialog could not be shown because of an IllegalStateException.
     * onActivityPostResume sees it and shows the dialog again.
     */
    private boolean showPicturesOptionsRequested = false;
    /**
     * Jackson mapper used only to build ObjectNode payloads for channel pushes. Each push creates
     * its own node from it.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Stays false until the first history reply. Until then, Realm change events do not toggle the
     * empty view, so an empty local cache does not show the empty state before the server has
     * answered.
     */
    private boolean historyIsLoaded = false;
    /**
     * Maps a typer's short name to the TimerTask that will hide that name. It is changed only
     * inside the synchronized showMemberTyping and hideMemberTyping, and its size decides the
     * wording of the typing text.
     */
    private Map<String, TimerTask> membersTyping = new HashMap<>();
    /**
     * Created lazily for the first typer. Cancelled and set to null when the last typer goes away,
     * which also ends its background thread.
     */
    private Timer typingTimer;
    /**
     * Pending task that shows the connection error. startConnectionTimer schedules it and
     * stopConnectionTimer cancels it once a join succeeds.
     */
    private TimerTask connectionTimerTask;
    private Timer connectionTimer;
    private String myUserId;
    /**
     * Whether the slide-in action panel is open. Toggled by the left button, and set to false
     * before any action runs.
     */
    private boolean actionsAreVisible = false;
    /**
     * One-shot flag set just before a programmatic edit of the message field. The next
     * beforeTextChanged clears it and skips all mention-span handling, so the code's own
     * replacements are not treated as user edits of a mention.
     */
    private boolean insertingOrEditingMention = false;
    /**
     * Maps each presence key to its set of phx_ref values. Socket callbacks write it inside
     * synchronized blocks on the map, and presentKeys copies its keys under the same lock. A key
     * stays present while at least one ref remains.
     */
    private Map<String, Set<String>> presence = new HashMap<>();
    /**
     * True when a thread id was given. It flips the list layout, the scroll target, the history
     * filter and the push payload.
     */
    private boolean isThread = false;
    /**
     * Guard for load-more. onScrolled sets it before requesting an older page. A non-empty page or
     * a timeout clears it; after an empty page it stays set and no further pages are requested.
     */
    private boolean loadingMore = false;
    /**
     * Counts socket errors whose reason contains "403". It is reset when the socket opens,
     * whenever the connection error is hidden, and on the tenth such error.
     */
    private int failedConnectionCount = 0;
    /**
     * Image path remembered while the storage permission is requested. onRequestPermissionsResult
     * uses it to finish that save instead of opening the picture dialog.
     */
    private String imageToBeSaved;
    /**
     * Loaded from AuthUtils in onCreate. The first text change after that sets it and posts the
     * mentions tooltip event, which happens at most once per fragment instance.
     */
    private boolean hasTooltipMentionsShown = false;
    /**
     * Loaded in onCreateView. The slide-out animations for bottom, top and left carry listeners
     * that set their views to GONE when they end, so hiding waits for the animation.
     */
    private Animation slideInBottom;
    private Animation slideOutBottom;
    private Animation slideInTop;
    private Animation slideOutTop;
    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation rotateForward;
    private Animation rotateBack;
    // true when the chat belongs to a community
    private boolean isFromCommunity = false;
    /**
     * Set in onStart for community chats. It supplies the toolbar subtitle and is looked up again
     * where the admin status matters.
     */
    private Community community;
    /**
     * ChatGroup shown, reloaded from Realm on each setupScreenForGroup call. The selection
     * listener checks its type and the mention logic reads its settings.
     */
    private ChatGroup group;
    /**
     * View holding a CoordinatorLayout behaviour that is told about this list. It is only set
     * through newInstanceForCommunity or setBottomSheetView.
     */
    private View bottomSheetView;

    /**
     * View references assigned in onCreateView. They are used from the main thread and also from
     * runnables posted by socket and timer threads.
     */
    private EditTextSelectable editMessage;
    private View leftButton;
    private View mentionButton;
    private View sendImageButton;
    private View sendMessageButton;
    private View sendLocationButton;
    private View actionsView;
    private View actionsBackground;
    private View emptyView;
    private View emptyViewCommunity;
    private TextView emptyViewCommunityTitle;
    private TextView emptyViewCommunityDescription;
    private TextView chatDisabledMessage;
    private RecyclerView recyclerView;
    private RecyclerView mentionsRecyclerview;
    private MaterialLoading loading;
    private View defaultFocusView;
    private View connectionError;
    private TextView emptyDescription;
    private TextView typingNotificationText;
    private View typingNotification;
    private TypingIndicatorView typingIndicator;
    /**
     * Banner asking missing group members to join. MembersShouldJoin fills and shows it, and the
     * disabled-button views switch between message, loading and sent states.
     */
    private View joinBanner;
    private TextView joinBannerMessageText;
    private TextView joinBannerActionButton;
    private View joinBannerActionButtonDisabled;
    private TextView joinBannerActionButtonDisabledMessage;
    private View joinBannerActionButtonDisabledLoading;
    private View joinBannerActionButtonDisabledSent;
    private View includeProfileView;
    private View includeSpaceView;
    /**
     * Adapter for the message list, built once in setupMainRecyclerView. Its MapViews receive the
     * fragment's lifecycle calls.
     */
    private ChatAdapter mainAdapter;
    private MentionAdapter mentionAdapter;

    /**
     * On every intercept check it points the bottom sheet's nested scrolling child at the touched
     * list. It returns false so the list still receives the touch itself.
     */
    RecyclerView.OnItemTouchListener onItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            setScrollableBottomSheet(bottomSheetView, rv);
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    // endregion

    // region constructor

    public ChatFragment() {
    }

    /**
     * Group, thread, user and community ids go into the arguments and are read back in onCreate,
     * and any of them may be null. For example, opening a direct chat with only a user id leaves
     * onStart to find the group or create it.
     */
    public static ChatFragment newInstance(String groupId, String threadId, String userId, String communityId, String autoCreateMessageType, String autoCreateMessageText) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("extra_group_id", groupId);
        args.putString("extra_thread_id", threadId);
        args.putString("extra_user_id", userId);
        args.putString("extra_community_id", communityId);
        fragment.setArguments(args);
        fragment.autoCreateMessageType = autoCreateMessageType;
        fragment.autoCreateMessageText = autoCreateMessageText;
        return fragment;
    }

    /**
     * The topic id is stored under the group-id key, so the rest of the fragment treats the topic
     * as an ordinary group. The community flag is set here and is also re-derived in onCreate from
     * the community id.
     */
    public static ChatFragment newInstanceForCommunity(String communityId, String communityTopicId, View bottomSheetView) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("extra_community_id", communityId);
        args.putString("extra_group_id", communityTopicId);
        fragment.setArguments(args);
        fragment.setBottomSheetView(bottomSheetView);
        fragment.isFromCommunity = true;
        return fragment;
    }

    public void setBottomSheetView(View bottomSheetView) {
        this.bottomSheetView = bottomSheetView;
    }

    /**
     * Switches to another group without a new fragment: shows the loader, drops the old query and
     * empties the adapter, then rebuilds the screen for the new id. Image messages of the new
     * group that are ready to send are pushed at the end.
     */
    public void setGroupId(String groupId) {
        showLoading(true);
        this.groupId = groupId;
        this.messages = null;
        if (this.mainAdapter != null) {
            this.mainAdapter.updateData(null);
        }
        setupScreenForGroup(false);
        checkIfImageMessagesNeedToBePushed();

    }

    // endregion

    // region lifecycle

    @Override
    public void onAttach(Context context) {
        // The host must be both a BaseActivity and a Chattable. A host that is neither fails here
        // with a ClassCastException that carries a clearer message.
        super.onAttach(context);
        try {
            this.activity = (BaseActivity) context;
            this.chattableEntity = (Chattable) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Fragment must be attached to a Chattable activity.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // photoPath is restored before the arguments are read, so a camera result arriving after
        // re-creation still finds the path.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("state_photo_path");
        }
        Bundle args = getArguments();
        if(args != null) {
            this.groupId = args.getString("extra_group_id", null);
            this.threadId = args.getString("extra_thread_id", null);
            this.userId = args.getString("extra_user_id", null);
            this.communityId = args.getString("extra_community_id", null);

            // A non-empty community id alone switches on community mode, so a fragment re-created
            // from its arguments keeps that mode even though the field set by
            // newInstanceForCommunity is lost.
            if (TextUtils.safeNullCheck(communityId)) {
                this.isFromCommunity = true;
            }
        }
        this.isThread = TextUtils.safeNullCheck(this.threadId);
        // activity is already set at this point because onAttach runs before onCreate.
        this.hasTooltipMentionsShown = AuthUtils.get(activity).hasTooltipMentionsShown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view and the list adapters, and wires every listener. No connection is made
        // here; that starts in onStart.
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        editMessage = view.findViewById(R.id.send_message_edit_text);
        leftButton = view.findViewById(R.id.left_button);
        mentionButton = view.findViewById(R.id.mention_button);
        sendImageButton = view.findViewById(R.id.send_image_button);
        sendMessageButton = view.findViewById(R.id.send_message_button);
        sendLocationButton = view.findViewById(R.id.send_location_button);
        actionsView = view.findViewById(R.id.actions);
        actionsBackground = view.findViewById(R.id.actions_background);
        emptyView = view.findViewById(R.id.empty_view);
        emptyViewCommunity = view.findViewById(R.id.empty_view_community);
        emptyViewCommunityTitle = view.findViewById(R.id.empty_view_community_title);
        emptyViewCommunityDescription = view.findViewById(R.id.empty_view_community_description);
        chatDisabledMessage = view.findViewById(R.id.chat_disabled_message);
        recyclerView = view.findViewById(R.id.chat_recyclerview);
        mentionsRecyclerview = view.findViewById(R.id.mentions_recyclerview);
        loading = view.findViewById(R.id.loading);
        defaultFocusView = view.findViewById(R.id.default_focus_view);
        connectionError = view.findViewById(R.id.connection_error);
        emptyDescription = view.findViewById(R.id.empty_view_description);
        typingNotificationText = view.findViewById(R.id.typing_notification_text);
        typingNotification = view.findViewById(R.id.typing_notification);
        typingIndicator = view.findViewById(R.id.typing_indicator);
        joinBanner = view.findViewById(R.id.join_banner);
        joinBannerMessageText = view.findViewById(R.id.join_banner_message);
        joinBannerActionButton = view.findViewById(R.id.join_banner_action_button);
        joinBannerActionButtonDisabled = view.findViewById(R.id.join_banner_action_button_disabled);
        joinBannerActionButtonDisabledMessage = view.findViewById(R.id.join_banner_action_button_disabled_message);
        joinBannerActionButtonDisabledLoading = view.findViewById(R.id.join_banner_action_button_disabled_loading);
        joinBannerActionButtonDisabledSent = view.findViewById(R.id.join_banner_action_button_disabled_sent);

        mainLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        slideInBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
        slideOutBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
        // The typing notification is set to GONE only once its slide-out has finished, so the
        // animation stays visible while it runs.
        slideOutBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                typingNotification.setVisibility(View.GONE);
            }
        });
        slideInTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        slideOutTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
        // Same pattern for the join banner: it slides out first, then leaves the layout.
        slideOutTop.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                joinBanner.setVisibility(View.GONE);
            }
        });
        rotateForward = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_135_forward);
        rotateBack = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_135_back);
        slideInLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left_overshoot);
        slideOutLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left_overshoot);
        // Once the action panel's slide-out ends, both the panel and its background are removed
        // from the layout.
        slideOutLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionsView.setVisibility(View.GONE);
                actionsBackground.setVisibility(View.GONE);
            }
        });

        // The composer starts disabled, and enableActions(true) runs only after the channel join
        // answers "ok". Nothing can be typed or sent before the room is joined.
        emptyView.setVisibility(View.GONE);
        enableActions(false);

        // The watcher keeps mention spans consistent, updates the send button and pushes typing
        // notices on every change.
        editMessage.addTextChangedListener(new MyTextWatcher(editMessage));
        editMessage.addOnSelectionChangedListener(new EditTextSelectable.onSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int selStart, int selEnd) {
                // mentions are not offered in direct messages
                if (group != null && !"DM".equals(group.getType())) {
                    checkIfTypingMentions();
                }
            }
        });
        // When the field gains focus while empty, the list scrolls to the newest message after 500
        // ms. That is the last position in a thread, which uses a normal layout, and position 0
        // elsewhere, where the layout is reversed.
        editMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && editMessage.getText().length() == 0) {
                    if (recyclerView != null && mainAdapter != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(isThread ? mainAdapter.getItemCount() - 1 : 0);
                            }
                        }, 500);
                    }
                }
            }
        });
        // Both adapters must exist before onStart, because setupScreenForGroup and the event
        // handlers call into them.
        setupMainRecyclerView();
        setupMentionsRecyclerView();

        // The signed-in user's id, used to leave the current user out of mention suggestions.
        myUserId = AuthUtils.get(activity).getAuthUserId();

        // All five composer buttons share this fragment's onClick, which switches on the view id.
        sendMessageButton.setOnClickListener(this);
        mentionButton.setOnClickListener(this);
        sendImageButton.setOnClickListener(this);
        sendLocationButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);

        // Closing the banner slides it out and queues the mark-as-requested job with its second
        // argument true. The SMS path in the MembersShouldJoin handler queues the same job without
        // that argument.
        view.findViewById(R.id.join_banner_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinBanner.startAnimation(slideOutTop);
                TaskQueue.getInstance(activity).addJobInBackground(new MarkGroupMembersAsRequestedToJoinJob(
                        groupId, true
                ));
            }
        });

        editMessage.setGifListener(new GifClickListener() {
            @Override
            public void onClick(View v, String path) {
                // A keyboard GIF is sent through the image path with a fixed MIME type; no
                // photoUri is set for it, so an earlier photo's is cleared.
                photoPath = path;
                photoUri = null;
                LayoutUtils.dismissKeyboard(activity);
                createImageMessage("image/gif");
            }
        });
        return view;
    }


    /**
     * Does nothing unless the sheet sits in a CoordinatorLayout and uses
     * CustomBottomSheetBehavior. In that case the behaviour is given this list as its nested
     * scrolling child.
     */
    private void setScrollableBottomSheet(View bottomSheetView, RecyclerView recyclerView) {
        if (bottomSheetView != null) {
            ViewGroup.LayoutParams lp = bottomSheetView.getLayoutParams();
            if (lp instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) lp;
                CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
                if (behavior != null && behavior instanceof CustomBottomSheetBehavior) {
                    ((CustomBottomSheetBehavior) behavior).setNestedScrollingChildRef(recyclerView);
                }
            }
        }
    }

    /**
     * Posted to the UI thread because it is called from socket callbacks as well as the main
     * thread. The send button is enabled only when enable is true and the field has non-blank
     * text; for example, enable(true) with "  " typed leaves send disabled.
     */
    private void enableActions(final boolean enable) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editMessage.setEnabled(enable);
                    editMessage.setFocusable(enable);
                    editMessage.setFocusableInTouchMode(enable);
                    editMessage.setAlpha(enable ? 1f : 0.3f);
                    sendImageButton.setClickable(enable);
                    sendImageButton.setEnabled(enable);
                    sendImageButton.setAlpha(enable ? 1f : 0.3f);
                    mentionButton.setClickable(enable);
                    mentionButton.setEnabled(enable);
                    mentionButton.setAlpha(enable ? 1f : 0.3f);
                    sendLocationButton.setClickable(enable);
                    sendLocationButton.setEnabled(enable);
                    sendLocationButton.setAlpha(enable ? 1f : 0.3f);
                    enableSendMessageButton(enable && validateMessageField());
                }
            });
        }
    }

    /**
     * Keeps the clickable state, the enabled state and the 0.3 dimming of the send button in step.
     */
    private void enableSendMessageButton(boolean enable) {
        sendMessageButton.setClickable(enable);
        sendMessageButton.setEnabled(enable);
        sendMessageButton.setAlpha(enable ? 1f : 0.3f);
    }

    /**
     * Showing makes both views visible before sliding in. Hiding only starts the slide-out, and
     * that animation's listener sets them GONE when it ends. The left button rotates forward or
     * back to match.
     */
    private void showActions (boolean visible) {
        actionsAreVisible = visible;
        if (visible) {
            actionsBackground.setVisibility(View.VISIBLE);
            actionsView.setVisibility(View.VISIBLE);
        }
        actionsView.startAnimation(actionsAreVisible ? slideInLeft : slideOutLeft);
        leftButton.startAnimation(actionsAreVisible ? rotateForward : rotateBack);
    }

    /**
     * EventBus is registered first so that replies to the Api requests made below reach this
     * fragment. The branch depends on which ids are set: community plus group, group alone, or a
     * user for a direct chat.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        showLoading(true);
        if (isFromCommunity) {
            // Loaded before setup so updateScreenTitleAndEmptyMessage can show the community name
            // as the subtitle.
            community = Community.findById(communityId, getRealm());
        }
        if (TextUtils.safeNullCheck(communityId) && TextUtils.safeNullCheck(groupId)) {
            updateCommunityData();
            setupScreenForGroup(false);
        } else if (TextUtils.safeNullCheck(groupId)) {
            setupScreenForGroup(false);
        } else if (TextUtils.safeNullCheck(userId)) {
            // Example: a user id with a stored direct chat that already has a room channel is set
            // up at once. A stored chat without a channel is fetched, and FetchedChatGroup then
            // forces the setup. With no stored chat, a "MemberDefinedGroup" with just that user is
            // created.
            ChatGroup group = ChatGroup.findDirectChatByUserId(userId, getRealm());
            if (group != null) {
                groupId = group.getId();
                if (group.getRoom() != null && TextUtils.safeNullCheck(group.getRoom().getChannel())) {
                    setupScreenForGroup(false);
                } else {
                    Api.getChatGroup(groupId, activity);
                }
            } else {
                List<User> members = new ArrayList<>();
                members.add(new User(userId));
                Api.createGroup("MemberDefinedGroup", members, activity);
            }
        }
        // Pushes image messages that were left ready to send, for example after the fragment was
        // stopped in the middle of an upload.
        checkIfImageMessagesNeedToBePushed();
        // The join-check job is queued only outside communities, which matches the early return in
        // the MembersShouldJoin handler.
        if (!isFromCommunity) {
            TaskQueue.getInstance(activity).addJobInBackground(new CheckIfGroupMembersShouldJoinJob(groupId));
        }

    }

    /**
     * The community's admin flag decides the empty-state texts and lets the adapter know about
     * admin rights. Nothing changes when the community is not stored yet; FetchedCommunity calls
     * this again once it arrives.
     */
    private void updateCommunityData() {
        Community community = Community.findById(communityId, getRealm());
        if (community != null) {
            if (mainAdapter != null) {
                mainAdapter.setCommunityAdmin(community.isAdmin());
            }
            if (community.isAdmin()) {
                emptyViewCommunityTitle.setText(R.string.community_chat_empty_title_admin);
                emptyViewCommunityDescription.setText(R.string.community_chat_empty_description_admin);
            } else {
                emptyViewCommunityTitle.setText(R.string.community_chat_empty_title_member);
                emptyViewCommunityDescription.setText(R.string.community_chat_empty_description_member);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mainAdapter != null) {
            // Each MapView the adapter created for location messages gets the host's lifecycle
            // calls forwarded. onResume, onLowMemory, onPause, onSaveInstanceState and onDestroy
            // each loop over the adapter's maps.
            for (MapView mapView : mainAdapter.getMaps()) {
                mapView.onResume();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mainAdapter != null) {
            for (MapView mapView : mainAdapter.getMaps()) {
                mapView.onLowMemory();
            }
        }
    }

    @Override
    public void onPause() {
        if (mainAdapter != null) {
            for (MapView mapView : mainAdapter.getMaps()) {
                mapView.onPause();
            }
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mainAdapter != null) {
            for (MapView mapView : mainAdapter.getMaps()) {
                // Every map writes into the same outState Bundle that also carries the photo path.
                mapView.onSaveInstanceState(outState);
            }
        }
        // Keeps the camera target path across re-creation; onCreate reads it back.
        outState.putString("state_photo_path", photoPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Removes the Realm listeners so stored changes no longer trigger empty-view updates while
        // the fragment is stopped.
        if (messages != null) {
            messages.removeChangeListeners();
        }
        // Pairs with the register call in onStart, so events are handled only between start and
        // stop.
        EventBus.getDefault().unregister(this);
        // Leaving and disconnecting run on a background thread; onStop does not wait for them.
        // They work on this socket and channel, which a quick restart replaces.
        SocketService.closeInBackground(socket, channel, QUARAFEN_DEBUG_TAG);
        // Clearing both makes the next onStart or visibility change open a fresh socket in
        // connectChat and join again in joinChannel.
        socket = null;
        channel = null;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mainAdapter != null) {
            for (MapView mapView : mainAdapter.getMaps()) {
                mapView.onDestroy();
            }
        }
        super.onDestroy();
    }



    // endregion

    // region auto create messages

    private void checkIfAutoCreateMessage() {
        // Runs after each successful join, so any message requested through newInstance can be
        // pushed. "image" asks for the gallery permission and opens the picture dialog once it is
        // granted, "location" creates a pending location message, and "text" sends the given text
        // when it is not empty. Other types do nothing.
        if (autoCreateMessageType != null) {
            switch (autoCreateMessageType) {
                case "image":
                    LayoutUtils.dismissKeyboard(activity);
                    PermissionUtils.checkImagesGalleryPermission(activity, new PermissionUtils.PermissionCallback() {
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
                        }

                        @Override
                        public void onPermissionGranted() {
                            showPictureOptions();
                        }
                    });
                    break;
                case "location":
                    createLocationMessage();
                    break;
                case "text":
                    if (TextUtils.safeNullCheck(autoCreateMessageText)) {
                        createTextMessage(autoCreateMessageText);
                    }
                    break;
            }
            // Cleared after the switch so a later rejoin does not send the same message again. For
            // example, newInstance(..., "text", "hi") sends "hi" only on the first join.
            autoCreateMessageType = null;
            autoCreateMessageText = null;
        }
    }

    // endregion

    // region connection/sockets

    /**
     * Start a timer that will show an error message if the server takes too long to respond.
     * It will timeout at 7 seconds.
     */
    public void startConnectionTimer() {
        // Creates a new Timer on each call. The error appears after 7000 ms unless
        // stopConnectionTimer cancels the task first.
        connectionTimer = new Timer();
        connectionTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread; showConnectionError moves the change to the UI
                // thread.
                showConnectionError(true);
            }
        };

        connectionTimer.schedule(connectionTimerTask, 7000);
    }

    /**
     * Since the connection attempt has succeeded, we can cancel the timer that shows an error message
     * after a delay.
     */
    public void stopConnectionTimer() {
        // Cancelling the Timer also discards its tasks and lets its thread end.
        if (connectionTimerTask != null) {
            connectionTimerTask.cancel();
        }
        if (connectionTimer != null) {
            connectionTimer.cancel();
        }
    }

    // endregion

    // region UI

    private void updateScreenTitleAndEmptyMessage () {

        // Does nothing until the group is in Realm. Outside threads the title is the group name,
        // with the community name as subtitle when there is one.
        if (group == null) {
            return;
        }

        if (!isThread) {
            chattableEntity.setToolbarTitle(group.getName());

            if (isFromCommunity && community != null) {
                chattableEntity.setToolbarSubtitle(community.getName());
            }
        }

        StringBuilder hint = new StringBuilder();
        // In a thread the title is left as it is, the group name becomes the subtitle and the hint
        // is the thread reply text. Event and topic chats show the members overview as subtitle
        // unless their guest list is disabled.
        if (isThread) {
            chattableEntity.setToolbarSubtitle(this.group.getName());
            hint.append(activity.getString(R.string.thread_reply_hint));
        } else if ("NamedGroup".equals(this.group.getType())) {
            chattableEntity.setToolbarSubtitle(this.group.getMembersOverview());
            hint.append(activity.getString(R.string.message)).append(" ").append(this.group.getName());
        } else if ("Event".equals(group.getType()) || ("Topic".equals(group.getType()))) {
            chattableEntity.setToolbarSubtitle(!group.isGuestListDisabled() ? group.getMembersOverview() : "");
            hint.append(activity.getString(R.string.message)).append("...");
        } else {
            chattableEntity.setToolbarSubtitle("");
            // A DM hint is the message string, a space and the other user's short name. When that
            // short name is empty it falls back to the members overview, as other chat types do.
            if ("DM".equals(group.getType()) && TextUtils.safeNullCheck(group.getDirectMessageUserShortName())) {
                hint.append(activity.getString(R.string.message)).append(" ").append(group.getDirectMessageUserShortName());
            } else {
                hint.append(activity.getString(R.string.message)).append(" ").append(group.getMembersOverview());
            }
        }
        editMessage.setHint(hint);


        // show the empty view only for non-thread conversation
        if (!isThread) {
            // The group name is formatted into the empty-state description. Threads hide the empty
            // view instead.
            emptyDescription.setText(String.format(activity.getString(R.string.chat_empty_description), group.getName()));
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Called on start, on group switches, and with forceSetup true from the fetch handlers.
     * Without forceSetup, a group whose room has no channel gets no screen setup. Instead an Event
     * is requested as an event, a non-Topic group as a chat group, and a Topic is not fetched. The
     * replies come back as FetchedEvent or FetchedChatGroup, which call this again with forceSetup
     * true.
     */
    private void setupScreenForGroup(boolean forceSetup) {

        // Returns early when the fragment is not attached or the fragment's Realm is no longer
        // valid.
        if (activity == null || !realmIsValid()) {
            return;
        }

        // group is refreshed from Realm on every call, so later steps see the data most recently
        // fetched.
        this.group = ChatGroup.findById(this.groupId, getRealm());

        if (this.group != null) {

            if (forceSetup || (group.getRoom() != null && TextUtils.safeNullCheck(group.getRoom().getChannel()))) {
                updateScreenTitleAndEmptyMessage();

                // The mention button is hidden when the group disables mentions;
                // checkIfTypingMentions checks the same flag.
                mentionButton.setVisibility(group.isMentionsDisabled() ? View.GONE : View.VISIBLE);

                // sometimes it happens that we don't have some of the users from the group in our local storage, so we just pull them from server just to make sure
                for (ChatGroupMember member : group.getMembers()) {
                    // Members whose user record is missing locally are fetched one by one, so
                    // names and avatars can be filled in when the profiles arrive.
                    if (User.findById(member.getUserId(), getRealm()) == null) {
                        Api.getUserProfile(member.getUserId(), activity);
                    }
                }

                //region chat disabled
                if (group.isChatDisabled() || group.isDraftEvent()) {
                    // Disabled and draft-event chats return before the message query and the
                    // socket connection, so such groups never join a channel. The text says
                    // preview for a draft event and disabled otherwise.
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    enableActions(false);

                    chatDisabledMessage.setText(group.isDraftEvent() ? R.string.chat_preview_message : R.string.chat_disabled_message);
                    chatDisabledMessage.setVisibility(View.VISIBLE);
                    return;
                } else {
                    chatDisabledMessage.setVisibility(View.GONE);
                }
                //endregion

                if (isThread) {
                    // A thread shows only its replies from Realm. The root message is handed to
                    // the adapter separately as the thread's root.
                    this.messages = ChatMessage.findByThread(getRealm(), threadId);
                    // always attach the root message of the thread to the adapter
                    if (mainAdapter != null) {
                        mainAdapter.setThreadRootMessage(
                                ChatMessage.findById(getRealm(), threadId)
                        );
                    }
                } else {
                    this.messages = ChatMessage.findByGroup(getRealm(), this.groupId);
                }

                if (this.messages != null) {
                    // Each new results object gets its own listener. The empty view follows the
                    // number of stored messages only once history has loaded.
                    this.messages.addChangeListener(new RealmChangeListener<RealmResults<ChatMessage>>() {
                        @Override
                        public void onChange(RealmResults<ChatMessage> element) {
                            if (historyIsLoaded) {
                                showOrHideEmptyView();
                            }
                        }
                    });
                }

                if (mainAdapter != null) {
                    // With no query, the adapter is given null and shows nothing.
                    mainAdapter.updateData(this.messages);
                }

                if (this.group.getRoom() != null) {
                    // With forceSetup the room channel may be empty. joinChannel then skips the
                    // join and only hides the loader.
                    connectChat(this.group.getRoom().getChannel());
                }
            } else if ("Event".equals(group.getType())) {
                // Events are fetched as events; the FetchedEvent handler then forces the setup.
                Api.getEvent(this.groupId, activity);
            } else if (!"Topic".equals(this.group.getType())) {
                Api.getChatGroup(this.groupId, activity);
            }

            if (mainAdapter != null) {
                // The host flag is passed on whether or not the screen was set up.
                mainAdapter.setEventHost(this.group.isHost());
            }

            // clear push notifications for the current group
            TaskQueue.getInstance(activity).addJobInBackground(new ClearPushNotificationsJob(this.groupId));
        } else if (TextUtils.safeNullCheck(this.groupId)) {
            Api.getEvent(this.groupId, activity);
            Api.getChatGroup(this.groupId, activity);
        } else {
            showOrHideEmptyView();
            showLoading(false);
        }
    }

    /**
     * Picking a member inserts a "user" mention with the member's full name and user id. Picking a
     * mention group uses that group's own type, name and id. Either pick then hides the suggestion
     * list.
     */
    private void setupMentionsRecyclerView () {
        mentionAdapter = new MentionAdapter(activity, null, new ResultCallback<ChatGroupMember, Exception>() {
            @Override
            public void done(ChatGroupMember data, Exception exception) {
                if (exception == null && data != null) {
                    insertMentionInMessage("user", data.getFullname(), data.getUserId());
                    showMentions(false);
                }
            }
        }, new ResultCallback<ChatMentionGroup, Exception>() {
            @Override
            public void done(ChatMentionGroup data, Exception exception) {
                if (exception == null && data != null) {
                    insertMentionInMessage(data.getType(), data.getName(), data.getId());
                    showMentions(false);
                }
            }
        });

        // The suggestion list is laid out vertically in the normal top-to-bottom order.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        mentionsRecyclerview.setLayoutManager(layoutManager);
        mentionsRecyclerview.setAdapter(mentionAdapter);

        // keep the parent from intercepting touches while the list of mentions is being touched
        mentionsRecyclerview.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                int action = e.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mentionsRecyclerview.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        mentionsRecyclerview.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
    }

    /**
     * The adapter gets four listeners in this order: a message tap that retries or opens a thread,
     * an image save, a delete by position, and a reaction toggle.
     */
    private void setupMainRecyclerView() {
        mainAdapter = new ChatAdapter(activity, null, isThread, !isThread, false, new IDClickListener() {
            @Override
            public void onClick(View view, String messageId, int pos) {
                // The tap listener opens its own Realm and closes it in finally, so no managed
                // object from this block is used after it returns.
                Realm realm = Realm.getDefaultInstance();
                try {
                    final ChatMessage message = ChatMessage.findById(realm, messageId);
                    if (message != null){
                        // STATUS_NOT_SENT is what createMessageFailed writes, so these messages are
                        // resent. Text is pushed again; images restart from upload initiation.
                        if (message.getStatus() == ChatMessage.STATUS_NOT_SENT) {
                            // Retrying a text message pushes it again. Retrying an image resets
                            // the message to pending, resets the upload state to "not_uploaded"
                            // and restarts from initiation. If the upload record is gone, the tap
                            // does nothing.
                            switch (message.getSubtype()) {
                                case "text":
                                    sendTextMessage(message.getId(), realm);
                                    break;
                                case "image":
                                    final ChatImageUpload imageUpload = ChatImageUpload.findById(message.getUploadId(), realm);
                                    if (imageUpload != null) {
                                        realm.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                message.setStatus(ChatMessage.STATUS_PENDING_IMAGE);
                                                message.setTimestamp(System.currentTimeMillis());
                                                imageUpload.setState("not_uploaded");
                                            }
                                        });
                                        // The reply arrives as ChatImageUploadInitiated, whose
                                        // handler starts the actual upload.
                                        Api.initiateChatImageUpload(groupId, message.getId(), imageUpload.getId(), activity);
                                    }
                                    break;
                            }
                        } else if (message.getStatus() == ChatMessage.STATUS_SENT && !isThread) {
                            // Tapping a sent message outside a thread opens its thread: the
                            // message's own thread id when it is a reply, otherwise its own id as
                            // the root. For example, tapping root message "m1" opens thread "m1".
                            String messageThreadId = message.getThreadId() != null ? message.getThreadId() : message.getId();
                            ChatActivity.startUsingThread(activity, groupId, messageThreadId);
                        }
                    }
                } finally {
                    realm.close();
                }
            }
        }, new IDClickListener() {
            @Override
            public void onClick(View view, String filePath, int pos) {
                saveImageToGallery(filePath);
            }
        }, new IDClickListener() {
            // The message is looked up by adapter position in the fragment's results. A position
            // that is no longer valid while the results update is caught below.
            @Override
            public void onClick(View view, String messageId, int pos) {
                try {
                    if (messages != null) {
                        final ChatMessage msg = messages.get(pos);
                        if (msg != null) {

                            // The thread id and last-reply flag are read before any deletion,
                            // because a Realm object can no longer be read once it has been
                            // deleted.
                            final String threadId = msg.getThreadId();
                            boolean isLastMsg = msg.isThreadLastMessage();

                            // The server-side delete is requested first. The local copy is removed
                            // right after, without waiting for an answer.
                            deleteMessage(msg.getId());

                            if (realmIsValid()) {
                                final String msgId = msg.getId();
                                // Deletes the message and every stored reply whose thread id is
                                // this message's id. Deleting a thread root therefore also clears
                                // its replies locally.
                                getRealm().beginTransaction();
                                getRealm().where(ChatMessage.class)
                                        .beginGroup()
                                        .equalTo("id", msgId)
                                        .or()
                                        .equalTo("threadId", msgId)
                                        .endGroup()
                                        .findAll()
                                        .deleteAllFromRealm();
                                getRealm().commitTransaction();
                            }

                            // When the deleted message was the last reply of its thread, a job
                            // resets that thread's last-reply data.
                            if (TextUtils.safeNullCheck(threadId) && isLastMsg) {
                                TaskQueue.getInstance(activity).addJobInBackground(new ResetLastThreadReplyMessageJob(threadId));
                            }
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // prevent app from crashing if data set is updating
                    Log.e(QUARAFEN_DEBUG_TAG, "This item is not available anymore. Data set is probably updating...", e);
                }
            }
        }, new ReactionClickListener() {
            @Override
            public void onClick(View view, final String messageId, final String emojiName, final boolean add) {
                // Updates the reaction in Realm first, then pushes the change. Only a reaction
                // already on the message changes locally. For example, removing one with count 3
                // leaves 2, and removing one with count 1 deletes it. Adding an emoji not yet on
                // the message changes only the emoji usage stats and the push.
                if (realmIsValid()) {
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            ChatMessage message = ChatMessage.findById(realm, messageId);
                            if (message != null && message.getReactions() != null) {
                                ChatReaction reaction = message.getReactions().where().equalTo("emojiName", emojiName).findFirst();
                                if (reaction != null) {
                                    reaction.setMine(add);
                                    if (add) {
                                        reaction.setCount(reaction.getCount() + 1);
                                    } else {
                                        if (reaction.getCount() > 1) {
                                            reaction.setCount(reaction.getCount() - 1);
                                        } else {
                                            reaction.deleteFromRealm();
                                        }
                                    }
                                }
                            }
                            // Adding a reaction marks the emoji as frequently used and raises its
                            // use count.
                            if (add) {
                                Emoji emoji = Emoji.findByKey(emojiName, realm);
                                if (emoji != null) {
                                    emoji.setFrequentlyUsed(true);
                                    emoji.setUsedCount(emoji.getUsedCount() + 1);
                                }
                            }
                        }
                    });
                }
                // The push runs whether or not the Realm update ran.
                createDeleteReactionForMessage(messageId, emojiName, add);
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // Group chats use a reversed layout, so position 0 is the newest message at the bottom.
        // Threads keep the normal order, which is why every scroll to the newest message uses
        // position 0 or the last position depending on isThread.
        layoutManager.setReverseLayout(!isThread);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(mainAdapter);
        // lets the bottom sheet scroll together with the recycler view
        recyclerView.addOnItemTouchListener(onItemTouchListener);

        // A tap is detected when the finger moves less than 5 pixels on both axes between down and
        // up, for example down at (100, 200) and up at (103, 198). It clears the field's focus and
        // the keyboard. Returning false lets the list handle the touch as usual.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            private float startX;
            private float startY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float endX = event.getX();
                        float endY = event.getY();

                        if (Math.abs(startX - endX) < 5 && Math.abs(startY - endY) < 5) {
                            clearTextFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // only pull history as the user hits the bottom of the recycler view
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A fling that settles also dismisses the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    ChatFragment.this.clearTextFocus();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Adding 1 to the last visible index and comparing it with the item count tests
                // whether the last adapter item is on screen. With 50 items and index 49 visible,
                // 50 equals 50 and a page is requested. In the reversed group layout that last
                // item is the oldest message, at the top.
                int lastCompletelyVisibleItemPosition = layoutManager.findLastVisibleItemPosition()+1;

                if (!loadingMore && mainAdapter != null && lastCompletelyVisibleItemPosition == mainAdapter.getItemCount()) {
                    loadingMore = true;
                    showLoading(true);
                    // The history push is sent from a background thread. loadingMore blocks
                    // repeated requests while scrolling continues.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            pullMessageHistory(true);
                        }
                    });
                }
            }
        });
        // A recycled location holder has its map cleared and its map type set to none, so a reused
        // row does not show the previous message's map.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (holder != null && holder instanceof ChatAdapter.ViewHolderForLocation) {
                    ChatAdapter.ViewHolderForLocation mapHolder = (ChatAdapter.ViewHolderForLocation) holder;
                    if (mapHolder.map != null) {
                        mapHolder.map.clear();
                        mapHolder.map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    }
                }
            }
        });
    }

    /**
     * The path is stored before the permission request so onRequestPermissionsResult can finish
     * the save. A permission disabled for good shows a snackbar instead. Once granted, the save
     * runs as a network queue job and ImageHasBeenSaved reports the result.
     */
    private void saveImageToGallery(final String filePath) {
        PermissionUtils.checkImagesGalleryPermission(activity, new PermissionUtils.PermissionCallback() {
            @Override
            public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                imageToBeSaved = filePath;
                PermissionUtils.requestPermission(activity, permission);
            }

            @Override
            public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                imageToBeSaved = filePath;
                PermissionUtils.requestPermission(activity, permission);
            }

            @Override
            public void onPermissionDisabled() {
                PermissionUtils.showPermissionSnackbar(activity, recyclerView, R.string.storage_save_image_permission_error);
            }

            @Override
            public void onPermissionGranted() {
                NetworkQueue.getInstance(activity).addJobInBackground(new SaveImageToLibraryJob(filePath));
            }
        });
    }

    /**
     * A connected socket is reused and only the join runs, off the main thread. Otherwise a new
     * socket is built with the access token and client info in the URL query, and its onOpen
     * callback joins the room.
     */
    private void connectChat(final String roomChannel) {

        // reuse the socket if it is already connected, otherwise open a new one
        if (this.socket != null && this.socket.isConnected()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    joinChannel(roomChannel);
                }
            });
        } else {

            try {
                // The token is read at connect time, so the reconnect after
                // UserTokenHasBeenRefreshed uses the new token.
                this.socket = new Socket(SocketService.BASE_SOCKET_URL + "websocket?token=" + AuthUtils.get(activity).getAccessToken() + "&client=" + MyApplication.getOldClientInfo());
                this.socket
                        .onOpen(new ISocketOpenCallback() {
                            @Override
                            public void onOpen() {
                                Log.i(QUARAFEN_DEBUG_TAG, "Socket is open!");
                                // A successful open clears the 403 counter before joining.
                                failedConnectionCount = 0;
                                joinChannel(roomChannel);
                            }
                        })
                        .onClose(new ISocketCloseCallback() {
                            @Override
                            public void onClose() {
                                Log.i(QUARAFEN_DEBUG_TAG, "Socket is closed!");
                            }
                        })
                        .onError(new IErrorCallback() {
                            @Override
                            public void onError(String reason) {
                                Log.e(QUARAFEN_DEBUG_TAG, "Error when connecting to room web socket: " + reason);
                                showConnectionError(true);
                                // On a reason containing "403", automatic reconnects are switched
                                // off, and a token refresh is requested while the user is still
                                // authenticated. Because the counter is raised first, refreshes go
                                // out for failures 1 to 9. The tenth failure resets the counter to
                                // 0 without refreshing, so the next failure starts again.
                                if (reason != null && reason.contains("403")) {
                                    failedConnectionCount++;
                                    Log.e(QUARAFEN_DEBUG_TAG, "403 detected! Stop reconnecting..." + reason);
                                    socket.reconectOnFailure(false);

                                    if (AuthUtils.get(activity).isAuthenticated()) {

                                        if (failedConnectionCount < 10) {
                                            Api.refreshToken(activity);
                                        } else {
                                            failedConnectionCount = 0;
                                        }
                                    }
                                }
                            }
                        })
                        .connect();
            } catch (IOException e) {
                Log.e(QUARAFEN_DEBUG_TAG, "Failed to connect to socket!", e);
                showConnectionError(true);
            }
        }
    }

    private void joinChannel(final String roomChannel) {
        // this should never happen
        if (this.socket == null || !this.socket.isConnected()) {
            // With no usable socket, connectChat is started, and this call then goes on with
            // whatever socket the field holds.
            connectChat(roomChannel);
        }

        // check if this mobile can already join the channel
        if (TextUtils.safeNullCheck(roomChannel) && (this.channel == null || !this.channel.isMember(roomChannel))) {
            // Nothing is joined when the channel name is empty or this channel already belongs to
            // that topic; in that case only the loader is hidden. Otherwise the timeout timer
            // starts and the composer is disabled until the join answers.
            startConnectionTimer();
            enableActions(false);

            if (this.channel != null) {
                try {
                    this.channel.leave();
                } catch (IOException e) {
                    Log.e(QUARAFEN_DEBUG_TAG, "Failed to leave current channel!", e);
                }
            }

            // The socket forgets earlier channels before the new one is created, so handlers of a
            // previous room stop receiving its events.
            socket.removeAllChannels();

            this.channel = this.socket.chan(roomChannel, null);
            // A new message is parsed into Realm in one transaction, the author's typing entry is
            // removed, and the room's last-message fields are updated. The commit runs in finally,
            // also after a parse failure. Read status and read marks follow, so the incoming
            // message counts as seen.
            this.channel.on("message:new", new IMessageCallback() {
                @Override
                public void onMessage(final Envelope envelope) {
                    showConnectionError(false);
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    try {
                        JSONObject jsonMsg = new JSONObject(envelope.getPayload().toString());
                        JSONObject msgData = new JSONObject(jsonMsg.getJSONObject("message").toString());
                        ChatMessage message = ChatMessage.parseForGroup(msgData, groupId, realm, activity);

                        User user = User.findById(message.getAuthorId(), realm);
                        if (user != null) {
                            hideMemberTyping(user.getShortName());
                        }
                        ChatGroup chatGroup = ChatGroup.findById(groupId, realm);
                        if (chatGroup != null && chatGroup.getRoom() != null) {
                            // The sender of an incoming message is recorded as not being the
                            // current user.
                            chatGroup.getRoom().setLastMessageIsMine(false);
                            chatGroup.getRoom().setLastMessageUserId(message.getAuthorId());
                            if (user != null) {
                                chatGroup.getRoom().setLastMessageUserFirstname(user.getShortName());
                            }

                            chatGroup.getRoom().setLastMessageTimestamp(message.getTimestamp());
                            chatGroup.getRoom().setLastMessageType(message.getSubtype());

                            chatGroup.getRoom().setLastMessageText(message.getContent());

                            chatGroup.setLastMessageTimestamp(message.getTimestamp());
                            chatGroup.setLastActivityTimestamp(message.getTimestamp());
                        }
                    } catch (JSONException e) {
                        Log.e(QUARAFEN_DEBUG_TAG, "Failed to parse new message", e);
                    } finally {
                        realm.commitTransaction();
                        realm.close();
                        showLoading(false);
                    }
                    setReadStatus();
                    markMessagesAsRead();
                }
            });

            // An update reuses the same parser, so the stored message is overwritten with the new
            // server data.
            this.channel.on("message:update", new IMessageCallback() {
                @Override
                public void onMessage(final Envelope envelope) {
                    showConnectionError(false);
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    try {
                        JSONObject jsonMsg = new JSONObject(envelope.getPayload().toString());
                        JSONObject msgData = new JSONObject(jsonMsg.getJSONObject("message").toString());
                        ChatMessage.parseForGroup(msgData, groupId, realm, activity);
                    } catch (JSONException e) {
                        Log.e(QUARAFEN_DEBUG_TAG, "Failed to parse message update", e);
                    } finally {
                        realm.commitTransaction();
                        realm.close();
                    }
                }
            });

            // A delete removes the stored message with that id. An id not found locally changes
            // nothing.
            this.channel.on("message:destroy", new IMessageCallback() {
                @Override
                public void onMessage(final Envelope envelope) {
                    Realm realm = null;
                    try {
                        realm = Realm.getDefaultInstance();
                        JSONObject jsonMessage = new JSONObject(envelope.getPayload().toString());
                        JSONObject jsonData = new JSONObject(jsonMessage.getJSONObject("message").toString());
                        final String messageId = jsonData.getString("id");

                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                ChatMessage message = ChatMessage.findById(realm, messageId);
                                if (message != null) {
                                    message.deleteFromRealm();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Log.e(QUARAFEN_DEBUG_TAG, "Failed to parse deleted message", e);
                    } finally {
                        if (realm != null) {
                            realm.close();
                        }
                    }
                }
            });
            this.channel.on("message:read", new IMessageCallback() {
                @Override
                public void onMessage(final Envelope envelope) {
                    Realm realm = null;
                    try {
                        realm = Realm.getDefaultInstance();
                        JSONObject jsonMessage = new JSONObject(envelope.getPayload().toString());
                        final String userId = jsonMessage.getString("user_id");
                        // The server sends seconds and Realm stores milliseconds; for example, 12
                        // becomes 12000.
                        final long lastReadAt = jsonMessage.getLong("timestamp") * 1000;

                        // read receipts of the current user are skipped
                        if (userId != null && !userId.equals(AuthUtils.get(activity).getAuthUserId())) {
                            // Read receipts from users not yet in the member list add a member
                            // row. Unlike pullRoomMembers, this sets the group's last read time
                            // without comparing it with the stored one.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    ChatGroup chatGroup = realm.where(ChatGroup.class).equalTo("id", groupId).findFirst();
                                    if (chatGroup != null) {
                                        if (chatGroup.getMembers() == null) {
                                            chatGroup.setMembers(new RealmList<ChatGroupMember>());
                                        }
                                        ChatGroupMember member = chatGroup.getMembers().where().equalTo("userId", userId).findFirst();
                                        if (member == null) {
                                            member = realm.createObject(ChatGroupMember.class);
                                            member.setUserId(userId);
                                            member.setLastReadAtTimestamp(lastReadAt);
                                            member.setMe(false);
                                            chatGroup.getMembers().add(member);
                                        } else {
                                            member.setLastReadAtTimestamp(lastReadAt);
                                        }

                                        chatGroup.setLastReadTimestamp(lastReadAt);
                                        setReadStatus();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        /* no-op */
                    } finally {
                        if (realm != null) {
                            realm.close();
                        }
                    }
                }
            });
            this.channel.on("message:typing", new IMessageCallback() {
                @Override
                public void onMessage(final Envelope envelope) {
                    Realm realm = null;
                    try {
                        realm = Realm.getDefaultInstance();
                        JSONObject jsonMessage = new JSONObject(envelope.getPayload().toString());
                        String userId = jsonMessage.getString("user_id");
                        // Typing notices are ignored inside threads and for the signed-in user.
                        if (!isThread && userId != null && !userId.equals(AuthUtils.get(activity).getAuthUserId())) {
                            showMemberTyping(userId);
                        }
                    } catch (Exception e) {
                        /* no-op */
                    } finally {
                        if (realm != null) {
                            realm.close();
                        }
                    }
                }
            });
            this.channel.on("presence_state", new IMessageCallback() {
                @Override
                public void onMessage(final Envelope envelope) {
                    try {
                        JSONObject jsonMessage = new JSONObject(envelope.getPayload().toString());
                        // since we use state, we can clear whatever we have in presence
                        if (presence != null) synchronized (presence) {
                            // A state message is a full snapshot and replaces the map. For
                            // example, {"u1":{"metas":[{"phx_ref":"a"},{"phx_ref":"b"}]}} maps u1
                            // to {a, b}. A key whose metas list is empty is not stored.
                            presence.clear();
                            Iterator<String> keys = jsonMessage.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                JSONObject jsonValue = jsonMessage.getJSONObject(key);
                                JSONArray jsonValueMetas = jsonValue.getJSONArray("metas");
                                Set<String> values = new HashSet<>(jsonValueMetas.length());
                                for (int j = 0; j < jsonValueMetas.length(); j++) {
                                    // Only the phx_ref of each meta is kept; the other meta fields
                                    // are dropped.
                                    values.add(jsonValueMetas.getJSONObject(j).getString("phx_ref"));
                                }
                                if (values.size() > 0) {
                                    presence.put(key, values);
                                }
                            }
                            EventBus.getDefault().post(new PresenceChanged());
                        }
                    } catch (JSONException e) {
                        /* no-op */
                    }
                }
            });
            this.channel.on("presence_diff", new IMessageCallback() {
                @Override
                public void onMessage(final Envelope envelope) {
                    try {
                        JSONObject jsonMessage = new JSONObject(envelope.getPayload().toString());
                        // Joins add refs to a key and leaves remove them. A key is dropped only
                        // when its last ref leaves. For example, u1 with {a, b} leaving a keeps
                        // {b}, and then leaving b removes u1. Leaves for keys not in the map are
                        // ignored.
                        if (presence != null) synchronized (presence) {
                            //region joins
                            JSONObject jsonMessageJoins = jsonMessage.getJSONObject("joins");
                            Iterator<String> keys = jsonMessageJoins.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // add values
                                Set<String> values = presence.get(key);
                                if (values == null) {
                                    values = new HashSet<>();
                                }
                                JSONArray jsonValueMetas = jsonMessageJoins.getJSONObject(key).getJSONArray("metas");
                                for (int j = 0; j < jsonValueMetas.length(); j++) {
                                    values.add(jsonValueMetas.getJSONObject(j).getString("phx_ref"));
                                }
                                presence.put(key, values);
                            }
                            //endregion

                            //region leaves
                            JSONObject jsonMessageLeaves = jsonMessage.getJSONObject("leaves");
                            Iterator<String> keysLeaves = jsonMessageLeaves.keys();
                            while (keysLeaves.hasNext()) {
                                String key = keysLeaves.next();
                                // remove values
                                Set<String> values = presence.get(key);
                                if (values != null) {
                                    JSONArray jsonValueMetas = jsonMessageLeaves.getJSONObject(key).getJSONArray("metas");
                                    for (int j = 0; j < jsonValueMetas.length(); j++) {
                                        values.remove(jsonValueMetas.getJSONObject(j).getString("phx_ref"));
                                    }
                                    if (values.size() > 0) {
                                        presence.put(key, values);
                                    } else {
                                        presence.remove(key);
                                    }
                                }
                            }
                            //endregion

                            EventBus.getDefault().post(new PresenceChanged());
                        }
                    } catch (JSONException e) {
                        /* no-op */
                    }
                }
            });
            // On "ok", the timer stops, the composer opens, and history, members and mention
            // groups are requested in that order. Any pending auto-created message is sent last,
            // once the channel can accept pushes.
            try {
                this.channel.join()
                        .receive("ok", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {
                                stopConnectionTimer();
                                enableActions(true);
                                showConnectionError(false);
                                pullMessageHistory();
                                pullRoomMembers();
                                pullMentionGroups();
                                checkIfAutoCreateMessage();
                            }
                        })
                        .receive("error", new IMessageCallback() {
                            @Override
                            public void onMessage(Envelope envelope) {
                                // A refused join and an exception while joining both show the
                                // error and hide the loader. The composer stays disabled.
                                Log.e(QUARAFEN_DEBUG_TAG, "Failed to join channel " + roomChannel);
                                showConnectionError(true);
                                showLoading(false);
                            }
                        });
            } catch (Exception e) {
                Log.e(QUARAFEN_DEBUG_TAG, "Failed to join channel " + roomChannel, e);
                showConnectionError(true);
                showLoading(false);
            }
        } else {
            showLoading(false);
        }
    }



    /**
     * Builds the typing line with bold names. One typer gives "Ann" plus the is-typing text. Two
     * give "Ann and Bob", three give "Ann, Bob and Cid", and four give "Ann, Bob + 2 more", each
     * followed by the are-typing text. The names come in HashMap key order, which is not the order
     * in which people started typing.
     */
    private void updateTypingText () {
        if (membersTyping.size() > 0) {

            final SpannableStringBuilder sb = new SpannableStringBuilder();

            int index = 1;
            for (String key : membersTyping.keySet()) {

                // Empty names are skipped without advancing the index. The size-based wording
                // still counts them.
                if (!TextUtils.safeNullCheck(key)) {
                    continue;
                }

                if (index == 2) {
                    if (membersTyping.size() == 2) {
                        sb.append(" and ");
                    } else {
                        sb.append(", ");
                    }
                } else if (index == 3) {
                    if (membersTyping.size() != 3) {
                        sb.append(" + ").append(String.valueOf(membersTyping.size() - 2)).append(" more");
                        break;
                    } else {
                        sb.append(" and ");
                    }
                }
                int start = sb.length();
                sb.append(key);
                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                sb.setSpan(styleSpan, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                index++;
            }
            if (membersTyping.size() == 1) {
                sb.append(" ").append(activity.getString(R.string.is_typing));
            } else {
                sb.append(" ").append(activity.getString(R.string.are_typing));
            }

            if (activity != null) {
                // The text is built on the caller's thread and only set on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        typingNotificationText.setText(sb);
                    }
                });
            }
        }
    }

    /**
     * Synchronized together with hideMemberTyping on this fragment, because socket callbacks and
     * timer tasks both call them. Typers without a stored user or short name are ignored.
     */
    private synchronized void showMemberTyping(String userId) {
        Realm realm = Realm.getDefaultInstance();
        User user = User.findById(userId, realm);
        if (user != null && TextUtils.safeNullCheck(user.getShortName())) {
            final String shortName = user.getShortName();
            realm.close();
            boolean isFirstTyper = membersTyping.size() == 0;
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    hideMemberTyping(shortName);
                }
            };
            // Each new notice cancels the previous countdown for that name and schedules a fresh
            // 3000 ms one. For example, notices at 0 s and 2 s hide the name at 5 s.
            if (membersTyping.containsKey(shortName)) {
                membersTyping.get(shortName).cancel();
            }
            membersTyping.put(shortName, task);
            if (typingTimer == null) {
                typingTimer = new Timer();
            }
            typingTimer.schedule(membersTyping.get(shortName), 3000);
            updateTypingText();
            // The notification slides in only when the first typer appears; later typers only
            // change the text.
            if (isFirstTyper) {
                animateTypingNotification(true);
            }
        } else {
            realm.close();
        }
    }

    /**
     * Called when a countdown ends and when that user's message arrives. When the last name is
     * removed, the timer is cancelled and discarded and the notification slides out; otherwise the
     * text is rebuilt.
     */
    private synchronized void hideMemberTyping(String shortName) {
        if (membersTyping.containsKey(shortName)) {
            membersTyping.get(shortName).cancel();
            membersTyping.remove(shortName);
        }
        if (membersTyping.size() == 0) {
            // just stop timer
            if (typingTimer != null) {
                typingTimer.cancel();
                typingTimer = null;
            }
            animateTypingNotification(false);
        } else {
            updateTypingText();
        }
    }

    private void animateTypingNotification(final boolean show) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        typingNotification.startAnimation(slideInBottom);
                        typingNotification.setVisibility(View.VISIBLE);
                        typingIndicator.startAnimation();
                    } else {
                        // Hiding starts the slide-out only. The animation's listener sets the
                        // notification to GONE when it ends.
                        typingNotification.startAnimation(slideOutBottom);
                        typingIndicator.stopAnimation();
                    }
                }
            });
        }
    }

    // endregion

    // region pull information from socket

    private void pullMessageHistory() {
        // The first page is requested without a cursor.
        pullMessageHistory(false);
    }

    /**
     * Pull the message history of the current room; when loading more, only messages
     * older than the first stored one are requested.
     */
    private void pullMessageHistory(final boolean isLoadMore) {
        // Nothing is requested while there is no channel.
        if (this.channel != null) {

            try {
                ObjectNode payload = null;

                if (isLoadMore) {
                    Realm realm = Realm.getDefaultInstance();
                    // For load-more, the cursor is the oldest stored message's timestamp in
                    // seconds; 1234567 ms gives a "before" of 1234. If no message is stored, no
                    // cursor is sent, so the request equals a first page.
                    ChatMessage message = ChatMessage.findFirstMessageInConversation(groupId, realm);
                    if (message != null) {
                        payload = objectMapper.createObjectNode();
                        payload.put("before", message.getTimestamp() / 1000);
                    }
                    realm.close();
                }

                // Threads always add a thread_id filter, creating the payload if the cursor step
                // did not.
                if (isThread) {
                    if (payload == null) {
                        payload = objectMapper.createObjectNode();
                    }
                    ObjectNode filterParams = payload.putObject("filter_parameters");
                    filterParams.put("thread_id", threadId);
                }

                // Get message history
                channel.push("message:history", payload)
                        .receive("ok", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {
                                showConnectionError(false);
                                Realm realm = null;

                                try {
                                    realm = Realm.getDefaultInstance();
                                    // Messages, group timestamps and unread-mention counts are all
                                    // updated in one transaction. A JSON error is caught inside
                                    // it, so the group updates still commit.
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            int unreadMentionsCount = 0;

                                            try {
                                                JSONObject response = new JSONObject(envelope.getPayload().get("response").toString());
                                                JSONArray messagesData = new JSONArray(response.getJSONArray("messages").toString());

                                                // update messages
                                                for (int i = 0; i < messagesData.length(); i++) {
                                                    JSONObject msgData = new JSONObject(messagesData.getJSONObject(i).toString());
                                                    ChatMessage.parseForGroup(msgData, groupId, realm, activity);
                                                }

                                                // loadingMore is cleared when a page brings
                                                // messages or the request times out. After an empty
                                                // page it stays true and onScrolled requests no more.
                                                if (messagesData.length() > 0) {
                                                    loadingMore = false;
                                                }
                                            } catch (JSONException e) {
                                                Log.e(QUARAFEN_DEBUG_TAG, "Failed to parse message history", e);
                                            }

                                            // set the chat group as seen
                                            ChatMessage lastMessage = ChatMessage.findLastMessageInConversation(groupId, realm);
                                            // The group's last message and activity times are
                                            // taken from the newest stored message, and its topic
                                            // unread flags are cleared.
                                            ChatGroup chatGroup = ChatGroup.findById(groupId, realm);
                                            if (lastMessage != null && chatGroup != null) {
                                                chatGroup.setLastMessageTimestamp(lastMessage.getTimestamp());
                                                chatGroup.setLastActivityTimestamp(lastMessage.getTimestamp());
                                                unreadMentionsCount = chatGroup.getTopicUnreadMentionsCount();
                                                chatGroup.setTopicUnreadMentionsCount(0);
                                                chatGroup.setTopicUnreadMessages(false);
                                            }

                                            // Unread topic mentions are subtracted from the
                                            // community's count, and the new count is posted. For
                                            // example, a topic with 3 unread mentions lowers the
                                            // community count by 3; a topic with 0 leaves it
                                            // alone.
                                            if (unreadMentionsCount > 0) {
                                                Community community = Community.findById(communityId, realm);
                                                if (community != null) {
                                                    int countUpdated = community.decrementUnreadMentionCount(unreadMentionsCount);
                                                    EventBus.getDefault().post(new CommunityUnreadMentionCountHasChanged(communityId, countUpdated));
                                                }
                                            }
                                        }
                                    });
                                } finally {
                                    if (realm != null) {
                                        realm.close();
                                    }
                                    showLoading(false);
                                }


                                // After history is stored, the server is told the conversation has
                                // been read up to the latest message.
                                markMessagesAsRead();

                                // From here on, the Realm change listener also updates the empty
                                // view. The first update is posted to the UI thread right away.
                                historyIsLoaded = true;
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showOrHideEmptyView();
                                        }
                                    });
                                }
                            }
                        })
                        .timeout(new ITimeoutCallback() {
                            @Override
                            public void onTimeout() {
                                Log.w(QUARAFEN_DEBUG_TAG, "Timed out when pulling message history...");
                                showConnectionError(true);
                                // A timeout clears loadingMore, so the next scroll to the end
                                // tries again.
                                loadingMore = false;
                                showLoading(false);
                            }
                        });

            } catch (IOException e) {
                Log.e(QUARAFEN_DEBUG_TAG, "Failed to pull message history, room members or mention groups", e);
                showConnectionError(true);
            }
        }
    }

    private void pullRoomMembers() {

        if (this.channel != null)
            try {
                // The whole member list is applied in one manual transaction. If any exception
                // occurs, the transaction is cancelled, so none of the member changes are kept.
                channel.push("room:members", null)
                        .receive("ok", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {
                                Realm realm = Realm.getDefaultInstance();
                                try {
                                    // this will change the values we have on the ChatMembers Realm table
                                    realm.beginTransaction();
                                    ChatGroup chatGroup = ChatGroup.findById(groupId, realm);
                                    if (chatGroup != null) {
                                        if (chatGroup.getMembers() == null) {
                                            chatGroup.setMembers(new RealmList<ChatGroupMember>());
                                        }
                                        JSONObject response = new JSONObject(envelope.getPayload().get("response").toString());
                                        JSONArray members = new JSONArray(response.getJSONArray("room_members").toString());
                                        for (int i = 0; i < members.length(); i++) {
                                            JSONObject memberData = members.getJSONObject(i);
                                            // Members whose destroyed_at parses as a date have
                                            // left and are deleted; all other members are inserted
                                            // or updated with last_read_at converted to
                                            // milliseconds.
                                            String memberUserId = memberData.getString("user_id");
                                            ChatGroupMember member = chatGroup.getMembers().where().equalTo("userId", memberUserId).findFirst();
                                            // members that left the room have a destroyed_at date, so they are removed from the list
                                            if (DateUtils.parseFormattedDate(memberData.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSSSSS") != null) {
                                                if (member != null) {
                                                    member.deleteFromRealm();
                                                }
                                            } else {
                                                // update last seen at (multiply by 1000 because we have seconds, but we need milliseconds)
                                                long lastReadAt = memberData.getLong("last_read_at") * 1000;
                                                // isMe compares with the signed-in user's id so the
                                                // member row can be marked as the current user.
                                                boolean isMe = memberUserId.equals(AuthUtils.get(activity).getAuthUserId());

                                                if (member == null) {
                                                    member = realm.createObject(ChatGroupMember.class);
                                                    member.setUserId(memberUserId);
                                                    member.setLastReadAtTimestamp(lastReadAt);
                                                    member.setMe(isMe);
                                                    chatGroup.getMembers().add(member);
                                                } else {
                                                    member.setLastReadAtTimestamp(lastReadAt);
                                                }

                                                // we don't update if it's me and if it's not bigger than the last time I've seen messages
                                                if (!isMe && lastReadAt > chatGroup.getLastReadTimestamp()) {
                                                    // Only another member's later read raises the
                                                    // group's last read time. For example, with 5000
                                                    // stored, a member who read at 7 s sets it to 7000,
                                                    // while the user's own reads never change it.
                                                    chatGroup.setLastReadTimestamp(lastReadAt);
                                                }
                                            }
                                        }
                                        setReadStatus();
                                    }
                                    realm.commitTransaction();
                                    // see if we have ghost members
                                    if (chatGroup != null && chatGroup.hasGhostMembers(realm)) {
                                        // Ghost members are checked after the commit, so the check
                                        // sees the new member list; if any are found, they are
                                        // fetched from the server.
                                        Api.getGroupGhostMembers(groupId, activity);
                                    }
                                } catch (Exception e) {
                                    Log.e(QUARAFEN_DEBUG_TAG, "Failed to parse room members", e);
                                    if (realm.isInTransaction()) {
                                        realm.cancelTransaction();
                                    }
                                } finally {
                                    if (realm != null) {
                                        realm.close();
                                    }
                                }
                            }
                        });
            } catch (IOException e) {
                Log.e(QUARAFEN_DEBUG_TAG, "Failed to pull room members", e);
                showConnectionError(true);
            }
    }

    private void pullMentionGroups() {

        if (this.channel != null)
            try {
                // The stored mention groups of this group are deleted and rebuilt in one
                // transaction, so groups the server no longer returns disappear. A JSON error
                // mid-parse is caught inside the transaction, so the deletions and the groups
                // parsed so far are committed.
                channel.push("room:mention_groups", null)
                        .receive("ok", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {
                                Realm realm = Realm.getDefaultInstance();
                                try {
                                    // first we delete all mentions for the current group, so we won't duplicate
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // delete all groups for now
                                            ChatMentionGroup.deleteAllForGroup(groupId, realm);

                                            try {
                                                JSONObject response = new JSONObject(envelope.getPayload().get("response").toString());
                                                JSONArray implicitMentions = new JSONArray(response.getJSONArray("implicit_groups").toString());

                                                for (int i = 0; i < implicitMentions.length(); i++) {
                                                    JSONObject implicitMention = implicitMentions.getJSONObject(i);
                                                    int count = implicitMention.getInt("count");

                                                    // Groups with a count of 0 are not stored, so they
                                                    // are never offered as mentions.
                                                    if (count > 0) {
                                                        ChatMentionGroup mentionGroup = realm.createObject(ChatMentionGroup.class);
                                                        // The type "implicit_group" or "user_group" becomes
                                                        // the mention type when picked. Since neither is
                                                        // "user", insertMentionInMessage styles these
                                                        // mentions in bold primary colour.
                                                        mentionGroup.setType("implicit_group");
                                                        mentionGroup.setGroupId(groupId);
                                                        mentionGroup.setId(implicitMention.getString("id"));
                                                        mentionGroup.setName(implicitMention.getString("name"));
                                                        mentionGroup.setInfoText(implicitMention.getString("info_text"));
                                                        mentionGroup.setCount(count);
                                                    }
                                                }

                                                JSONArray userMentions = new JSONArray(response.getJSONArray("user_groups").toString());
                                                for (int i = 0; i < userMentions.length(); i++) {
                                                    JSONObject userMention = userMentions.getJSONObject(i);
                                                    int count = userMention.getInt("count");
                                                    if (count > 0) {
                                                        ChatMentionGroup mentionGroup = realm.createObject(ChatMentionGroup.class);
                                                        mentionGroup.setType("user_group");
                                                        mentionGroup.setGroupId(groupId);
                                                        mentionGroup.setId(userMention.getString("id"));
                                                        mentionGroup.setName(userMention.getString("name"));
                                                        mentionGroup.setInfoText(userMention.getString("info_text"));
                                                        mentionGroup.setCount(count);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                Log.e(QUARAFEN_DEBUG_TAG, "Failed to parse mention groups", e);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e(QUARAFEN_DEBUG_TAG, "Failed to parse mention groups", e);
                                } finally {
                                    if (realm != null) {
                                        realm.close();
                                    }
                                }
                            }
                        });
            } catch (IOException e) {
                Log.e(QUARAFEN_DEBUG_TAG, "Failed to pull mention groups", e);
                showConnectionError(true);
            }
    }

    // endregion

    // region push information to socket

    private void setReadStatus() {
        // The read status is worked out by a queued job rather than here.
        TaskQueue.getInstance(activity).addJobInBackground(new SetGroupReadStatusJob(groupId));
    }

    private void markMessagesAsRead() {
        // the push runs off the main thread
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                // The group's last message time is sent in seconds. When the server answers "ok",
                // the room's unread count goes to 0 and its old value is subtracted from the
                // global unread count; a room with 4 unread lowers the global count by 4. A
                // missing group sends nothing, and push failures are swallowed.
                ChatGroup chatGroup = ChatGroup.findById(groupId, realm);
                if (chatGroup != null) {
                    try {
                        final long timestamp = chatGroup.getLastMessageTimestamp() / 1000;
                        ObjectNode payload = objectMapper.createObjectNode();
                        payload.put("timestamp", timestamp);

                        channel.push("message:read", payload)
                                .receive("ok", new IMessageCallback() {
                                    @Override
                                    public void onMessage(Envelope envelope) {

                                        // update the unread count if we have that information set
                                        Realm realm = Realm.getDefaultInstance();

                                        // The callback runs on another thread, so it opens its own
                                        // Realm and looks the group up again rather than reusing
                                        // the outer object.
                                        final ChatGroup freshChatGroup = realm.where(ChatGroup.class).equalTo("id", groupId).findFirst();
                                        if (freshChatGroup != null && freshChatGroup.getRoom() != null) {
                                            final int unreadCount = freshChatGroup.getRoom().getUnreadCount();
                                            realm.executeTransaction(new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {
                                                    freshChatGroup.getRoom().setUnreadCount(0);
                                                }
                                            });
                                            Global.subtractMessagesUnreadCount(unreadCount, realm);
                                        }

                                        realm.close();
                                    }
                                });
                    } catch (Exception e) {
                        /* no-op */
                    }
                }
                realm.close();
            }
        });
    }


    private void deleteMessage(final String messageId) {
        Community community = Community.findById(communityId, getRealm());
        // Community admins delete through an EventBus event that is handled elsewhere. Everyone
        // else pushes message:destroy from a background thread without waiting for an answer. The
        // caller deletes the local copy in both cases.
        if (community != null && community.isAdmin()) {
            EventBus.getDefault().post(new ShouldDeleteMessageInCommunity(messageId));
        } else {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ObjectNode payload = objectMapper.createObjectNode();
                        payload.put("id", messageId);
                        channel.push("message:destroy", payload);
                    } catch (Exception e) {
                        /* no-op */
                    }
                }
            });
        }
    }

    private void createDeleteReactionForMessage(final String messageId, final String emojiName, final boolean add) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ObjectNode payload = objectMapper.createObjectNode();
                    payload.put("message_id", messageId);
                    payload.put("slug", emojiName);

                    // Pushes "reaction:add" or "reaction:destroy" with the message id and the
                    // emoji name as slug. The answer is not handled, because the local state has
                    // already been changed.
                    channel.push(add? "reaction:add" : "reaction:destroy", payload);

                } catch (Exception e) {
                    /* no-op */
                }
            }
        });
    }

    private void notifyUserTyping() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sent on every change to the field, including the change made when the field
                    // is cleared after sending.
                    channel.push("message:typing", null);
                } catch (Exception e) {
                    /* no-op */
                }
            }
        });
    }

    // endregion

    // region UI

    private void showConnectionError(final boolean show) {
        // Hiding the error also resets the 403 counter, so every new message or history reply
        // clears earlier failures. Posted to the UI thread because socket and timer threads call
        // it.
        if (!show) {
            failedConnectionCount = 0;
        }
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectionError.setVisibility(show? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Called from socket threads too, so the visibility change and the loader's start or stop run
     * on the UI thread.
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

    private void showOrHideEmptyView () {

        // Threads and conversations with stored messages show only the list. An empty community
        // topic shows the community empty view and hides the list. Any other empty chat shows the
        // general empty view above a visible list. A NullPointerException from views not yet
        // inflated is logged.
        try {
            // threads never show the empty view
            if (isThread || (messages != null && messages.isValid() && messages.size() > 0)) {
                emptyView.setVisibility(View.GONE);
                emptyViewCommunity.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                if (TextUtils.safeNullCheck(communityId)) {
                    emptyView.setVisibility(View.GONE);
                    emptyViewCommunity.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyViewCommunity.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        } catch (NullPointerException e) {
            Log.e("Quarafen - Home", "Layout views not available. " + e.getMessage());
        }
    }

    /**
     * Focus moves to a placeholder view so the field loses it, then the keyboard is dismissed.
     */
    private void clearTextFocus() {
        defaultFocusView.requestFocus();
        LayoutUtils.dismissKeyboard(activity);
    }

    // endregion

    // region message creation and sending

    private void createTextMessage() {
        // Mention spans are turned into the server's text form by TextUtils before the field is
        // cleared; the text is not sent as displayed.
        String content = TextUtils.parseTextAndGenerateMentionsForServer(editMessage);
        editMessage.setText("");
        createTextMessage(content);
    }

    private void createTextMessage(String content) {

        // Content rejected by TextUtils.safeNullCheck stores nothing. Otherwise an unmanaged
        // message is copied into Realm, and sendTextMessage looks up the managed copy by id.
        if (TextUtils.safeNullCheck(content)) {
            Realm realm = Realm.getDefaultInstance();
            try {
                final ChatMessage message = ChatMessage.newInstanceForGroup(groupId, content);
                message.setSubtype("text");
                message.setAuthor(AuthUtils.get(activity).getAuthUser(realm));
                message.setStatus(ChatMessage.STATUS_SENDING);
                message.setTimestamp(System.currentTimeMillis());

                // A reply in a thread stores the thread id and a thread timestamp equal to its
                // creation time.
                if (TextUtils.safeNullCheck(threadId)) {
                    message.setThreadId(threadId);
                    message.setThreadRealTimestamp(message.getTimestamp());
                }

                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.copyToRealmOrUpdate(message);
                    }
                });
                sendTextMessage(message.getId(), realm);
            } finally {
                realm.close();
            }

            try {
                // new Handler() binds to the calling thread's Looper and throws on a thread
                // without one, for example an auto-created message sent from a socket callback.
                // The catch absorbs that, and the scroll is skipped.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(isThread ? mainAdapter.getItemCount() - 1 : 0);
                    }
                }, 500);
            } catch (Exception e) {
                /* no-op */
            }
        }
    }

    /**
     * Shared by new sends and retries. The status goes back to sending with the current time, the
     * room's last message is marked as the user's own, and the push follows.
     */
    private void sendTextMessage(String messageId, Realm realm) {
        // we need an object that's stored in Realm
        final ChatMessage message = ChatMessage.findById(realm, messageId);
        if (message != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    message.setStatus(ChatMessage.STATUS_SENDING);
                    message.setTimestamp(System.currentTimeMillis());
                    ChatGroup chatGroup = ChatGroup.findById(groupId, realm);
                    if (chatGroup != null && chatGroup.getRoom() != null) {
                        chatGroup.getRoom().setLastMessageIsMine(true);
                    }
                }
            });
            // Only the id is passed on; the push runs on another thread and reads the message from
            // its own Realm.
            pushMessageOnChannel(message.getId());
        }
    }

    /**
     * Location messages are stored with STATUS_PENDING_LOCATION and wait for LocationHasBeenUpdated to fill in
     * coordinates before they are pushed.
     */
    private void createLocationMessage() {
        // The message starts without content or coordinates. Its pending status makes the
        // LocationHasBeenUpdated handler pick it up.
        ChatMessage message = ChatMessage.newInstanceForGroup(groupId, null);
        message.setSubtype("location");

        Realm realm = Realm.getDefaultInstance();
        message.setAuthor(AuthUtils.get(activity).getAuthUser(realm));
        message.setStatus(ChatMessage.STATUS_PENDING_LOCATION);
        message.setTimestamp(System.currentTimeMillis());

        if (TextUtils.safeNullCheck(threadId)) {
            message.setThreadId(threadId);
            message.setThreadRealTimestamp(message.getTimestamp());
        }

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(message);
                ChatGroup chatGroup = ChatGroup.findById(groupId, realm);
                if (chatGroup != null && chatGroup.getRoom() != null) {
                    chatGroup.getRoom().setLastMessageIsMine(true);
                }
            }
        });
        realm.close();

        // The host is told that a location message is waiting.
        if (chattableEntity != null) {
            chattableEntity.notifyPendingLocation();
        }

        // Uses the main Looper explicitly, so the delayed scroll also works when this runs from a
        // socket callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(isThread ? mainAdapter.getItemCount() - 1 : 0);
            }
        }, 500);
    }

    /**
     * Fills every STATUS_PENDING_LOCATION message of this group with the reported location and pushes it. Without
     * a location or permission those messages are deleted instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final LocationHasBeenUpdated event) {
        // Every pending location message of the group is taken, including those created in other
        // threads of the same group.
        final RealmResults<ChatMessage> realmPendingMessages = getRealm().where(ChatMessage.class)
                .equalTo("groupId", groupId)
                .equalTo("status", ChatMessage.STATUS_PENDING_LOCATION)
                .findAll();

        if (event.isLocationGranted) {
            if (event.lastKnownLocation != null) {

                // The text content is formatted from latitude and longitude. pushMessageOnChannel
                // sends location messages with coordinates in the metadata only, not with a body.
                final String content = String.format(activity.getString(R.string.share_location_text),
                        String.valueOf(event.lastKnownLocation.getLatitude()),
                        String.valueOf(event.lastKnownLocation.getLongitude())
                );

                // The location shared in the chat is also the user's last known one.
                if (realmPendingMessages.size() > 0) {
                    // The location is reported to the server once per event, and only when at
                    // least one message is waiting for it.
                    Api.sendLocation(event.lastKnownLocation, activity);
                }
                for (final ChatMessage pendingMessage : realmPendingMessages) {
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            pendingMessage.setContent(content);
                            pendingMessage.setLatitude(event.lastKnownLocation.getLatitude());
                            pendingMessage.setLongitude(event.lastKnownLocation.getLongitude());
                            // Status moves to STATUS_SENDING before the push, so the next event will not pick
                            // the message up again.
                            pendingMessage.setStatus(ChatMessage.STATUS_SENDING);
                        }
                    });
                    pushMessageOnChannel(pendingMessage.getId());
                }
            } else {
                // With the permission granted but no location known, pending messages are deleted.
                // The snackbar appears only when the event asks for an error.
                getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realmPendingMessages.deleteAllFromRealm();
                    }
                });
                if (event.showError) {
                    PermissionUtils.showPermissionSnackbar(activity, sendLocationButton, R.string.share_location_error);
                }
            }
        } else {
            // Without the permission, pending messages are always deleted and a snackbar always
            // explains why.
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realmPendingMessages.deleteAllFromRealm();
                }
            });
            PermissionUtils.showPermissionSnackbar(activity, sendLocationButton, R.string.share_location_no_permission);
        }
    }

    /**
     * The MIME type is taken from photoUri. GIFs from the keyboard skip this and pass "image/gif"
     * directly.
     */
    private void createImageMessage() {
        String pictureMimeType = ImageUtils.getMimeType(activity, photoUri);
        createImageMessage(pictureMimeType);
    }

    private void createImageMessage(String pictureMimeType) {

        // Only JPEG, PNG and GIF are accepted. Other types, or a missing path, show a snackbar and
        // clear both photo fields, and nothing is stored.
        if (

            "image/jpeg".equals(pictureMimeType) ||
            "image/png".equals(pictureMimeType) ||
            "image/gif".equals(pictureMimeType)

        ) {
            if (TextUtils.safeNullCheck(photoPath)) {
                ChatMessage message = ChatMessage.newInstanceForGroup(groupId, null);
                message.setSubtype("image");

                Realm realm = Realm.getDefaultInstance();
                message.setAuthor(AuthUtils.get(activity).getAuthUser(realm));
                // The image message is stored with STATUS_PENDING_IMAGE before any upload, and it points at
                // the local Uri so it can be shown right away.
                message.setStatus(ChatMessage.STATUS_PENDING_IMAGE);
                message.setTimestamp(System.currentTimeMillis());

                if (TextUtils.safeNullCheck(threadId)) {
                    message.setThreadId(threadId);
                    message.setThreadRealTimestamp(message.getTimestamp());
                }

                // The local Uri serves as both thumbnail and large image until the server copy
                // replaces them.
                message.setImageThumbnailUrl(photoUri != null ? photoUri.toString() : null);
                message.setImageLargeUrl(photoUri != null ? photoUri.toString() : null);

                // The upload record keeps the message id, the file path and the MIME type, and the
                // message keeps the upload id; retries and initiation events find one from the
                // other.
                final ChatImageUpload chatImageUpload = new ChatImageUpload(message.getId(), photoPath, pictureMimeType);
                message.setUploadId(chatImageUpload.getId());

                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.copyToRealmOrUpdate(message);
                        realm.copyToRealmOrUpdate(chatImageUpload);
                        ChatGroup chatGroup = ChatGroup.findById(groupId, realm);
                        if (chatGroup != null && chatGroup.getRoom() != null) {
                            chatGroup.getRoom().setLastMessageIsMine(true);
                        }
                    }
                });
                realm.close();

                // Only ids are kept for the callback, which opens its own Realm and looks the
                // records up again.
                final String uploadId = chatImageUpload.getId();
                final String messageId = message.getId();

                // After resizing, the record's path is swapped for the resized file and upload
                // initiation starts. ChatImageUploadInitiated then uploads, and
                // ChatImageFinishedUpload pushes messages that have reached
                // STATUS_PENDING_IMAGE_PROCESSED. A resize failure marks the message as not sent.
                ImageUtils.resizeImageInBackground(activity, photoPath, 1, new ResultCallback<String, Exception>() {
                    @Override
                    public void done(final String data, Exception exception) {
                        if (exception == null) {
                            Realm realm = Realm.getDefaultInstance();
                            final ChatImageUpload chatUpload = ChatImageUpload.findById(uploadId, realm);

                            // if the upload was cleared in the meantime, it's not worth initiating another upload
                            if (chatUpload != null) {
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        chatUpload.setFilePath(data);
                                    }
                                });
                                Api.initiateChatImageUpload(groupId, messageId, uploadId, activity);
                            }
                            realm.close();
                        } else {
                            Log.e(TAG, "Failed to resize image", exception);
                            createMessageFailed(messageId);
                        }
                    }
                });

            } else {
                Snackbar.make(sendImageButton, R.string.share_image_path_error, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                photoUri = null;
                photoPath = null;
                return;
            }
        } else {
            Snackbar.make(sendImageButton, R.string.share_image_unsupported, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            photoUri = null;
            photoPath = null;
            return;
        }

        // Reached only when a message was stored, because both error branches return first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(isThread ? mainAdapter.getItemCount() - 1 : 0);
            }
        }, 500);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final FetchedChatGroup busMessage) {
        // Only replies for this group count. Success forces the setup even if the room channel is
        // still empty.
        if (busMessage != null && busMessage.groupId != null && busMessage.groupId.equals(groupId)) {
            if (busMessage.exception == null) {
                setupScreenForGroup(true);
            } else {
                Log.e(TAG, "Failed to retrieve chat group from server", busMessage.exception);
            }
        }
    }

    /**
     * The author of a message shown without one has been fetched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FoundAuthorForMessage busMessage) {
        // The whole list is redrawn so rows whose author was missing can show them.
        if (mainAdapter != null) {
            mainAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ChatImageFinishedUpload busMessage) {
        // Each finished upload re-checks the whole group for messages that are ready, not only the
        // one just uploaded.
        checkIfImageMessagesNeedToBePushed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final FetchedInvitation busMessage) {
        if (mainAdapter != null) {
            mainAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final PresenceChanged busMessage) {
        if (mainAdapter != null) {
            // Community chats read presence from the shared CommunityPresence; other chats use
            // this fragment's channel map. Both adapters get a snapshot set of the keys and are
            // redrawn.
            if (TextUtils.safeNullCheck(communityId)) {
                mainAdapter.setPresence(presentKeys(CommunityPresence.getInstance().presence));
            } else {
                mainAdapter.setPresence(presentKeys(this.presence));
            }
            mainAdapter.notifyDataSetChanged();
        }
        if (mentionAdapter != null) {
            if (TextUtils.safeNullCheck(communityId)) {
                mentionAdapter.setPresence(presentKeys(CommunityPresence.getInstance().presence));
            } else {
                mentionAdapter.setPresence(presentKeys(this.presence));
            }
            mentionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A copy of the keys, taken under the map's lock, as the socket thread changes the map.
     */
    private static Set<String> presentKeys(Map<String, Set<String>> presence) {
        // Locks on the map object itself, the same lock the channel presence handlers take while
        // changing it.
        synchronized (presence) {
            return new HashSet<>(presence.keySet());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FetchedCommunity busMessage) {
        // Only a successful reply for this community refreshes the admin-dependent texts.
        if (busMessage != null && TextUtils.safeNullCheck(busMessage.communityId) && busMessage.communityId.equals(communityId)) {
            if (busMessage.exception == null) {
                updateCommunityData();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final FetchedEvent busMessage) {
        // we are only interested in the event that we've first requested
        if (busMessage != null && busMessage.requestedEventId != null && busMessage.requestedEventId.equals(groupId)) {
            // After a successful event fetch, any ghost members are requested and the setup is
            // forced. The list redraw below runs for every FetchedEvent, including those for other
            // ids.
            if (busMessage.exception == null) {
                ChatGroup chatGroup = ChatGroup.findById(groupId, getRealm());
                if (chatGroup != null && chatGroup.hasGhostMembers(getRealm())) {
                    Api.getGroupGhostMembers(groupId, activity);
                }

                setupScreenForGroup(true);
            }
        }
        if (mainAdapter != null) {
            mainAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final FetchedChatGroupMembers busMessage) {
        // we are only interested in the event that we've first requested
        if (busMessage != null && busMessage.groupId != null && busMessage.groupId.equals(groupId)) {
            // A successful member fetch refreshes the subtitle and hint built from members, queues
            // a read-status job and redraws the list.
            if (busMessage.exception == null) {
                // if we display participants overview we need to know when all participants are loaded
                updateScreenTitleAndEmptyMessage();
                // get last read timestamp of other members
                setReadStatus();
                if (mainAdapter != null) {
                    mainAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserTokenHasBeenRefreshed busMessage) {
        // A refreshed token reconnects the current room; the socket stopped reconnecting by itself
        // after the 403.
        if (realmIsValid()) {
            ChatGroup chatGroup = ChatGroup.findById(groupId, getRealm());
            if (chatGroup != null && chatGroup.getRoom() != null) {
                connectChat(chatGroup.getRoom().getChannel());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ImageHasBeenSaved busMessage) {
        // Every save result shows a toast, whatever image it was for.
        if (busMessage.exception == null) {
            Toast.makeText(activity, R.string.image_saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.failed_to_save_image, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MembersShouldJoin busMessage) {

        // the join banner is not shown in community chats
        if (isFromCommunity) {
            return;
        }

        // Only a notice for this group fills the banner. Its texts and the button action come from
        // the event, and the click listener is replaced on each event.
        if (busMessage != null && busMessage.groupId != null && busMessage.groupId.equals(groupId)) {
            joinBannerMessageText.setText(busMessage.messageText);
            joinBannerActionButton.setText(busMessage.buttonText);
            joinBannerActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Action type SMS_JOIN sends an SMS invite from the device; any other type asks the
                    // server after a confirmation dialog.
                    if (busMessage.actionType == MembersShouldJoin.SMS_JOIN) {
                        // The SMS path closes the banner, queues the mark-as-requested job and
                        // opens an SMS to the given ids.
                        joinBanner.startAnimation(slideOutTop);
                        TaskQueue.getInstance(activity).addJobInBackground(new MarkGroupMembersAsRequestedToJoinJob(groupId));
                        String messageText = activity.getString(R.string.sms_join_text);
                        ChatGroup chatGroup = ChatGroup.findById(groupId, getRealm());
                        // Named groups with more than two members get the group text, with the
                        // member count minus one and the group name. For example, 5 members gives
                        // 4.
                        if (chatGroup != null && "NamedGroup".equals(chatGroup.getType()) && chatGroup.getMembers() != null && chatGroup.getMembers().size() > 2) {
                            messageText = String.format(activity.getString(R.string.sms_join_group_text), chatGroup.getMembers().size() - 1, chatGroup.getName());
                        }
                        SocialUtils.sendSmsTo(activity, busMessage.ids, messageText);
                    } else {
                        // Any other action type first asks for confirmation, then shows the
                        // banner's loader and asks the server; GroupMembersHaveBeenRequestedToJoin
                        // reports the result.
                        LayoutUtils.showRequestToJoinWarningDialog(activity, busMessage.confirmSubject, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showJoinBannerLoading(true);
                                Api.requestGroupMembersToJoin(groupId, busMessage.ids, activity.getApplicationContext());
                            }
                        });
                    }
                }
            });
            joinBanner.startAnimation(slideInTop);
            joinBanner.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final GroupMembersHaveBeenRequestedToJoin busMessage) {
        if (busMessage != null && busMessage.groupId != null && busMessage.groupId.equals(groupId)) {
            // A failure restores the action button and shows a toast. Success shows the sent state
            // for 1500 ms, then the message for another 1500 ms, then slides the banner out.
            if (busMessage.exception != null) {
                showJoinBannerLoading(false);
                Toast.makeText(activity, R.string.request_to_join_error, Toast.LENGTH_LONG).show();
            } else {
                joinBannerActionButtonDisabledLoading.setVisibility(View.GONE);
                joinBannerActionButtonDisabledMessage.setVisibility(View.GONE);
                joinBannerActionButtonDisabledSent.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        joinBannerActionButtonDisabledSent.setVisibility(View.GONE);
                        joinBannerActionButtonDisabledMessage.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                joinBanner.startAnimation(slideOutTop);
                            }
                        }, 1500);
                    }
                }, 1500);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatImageUploadInitiated busMessage) {
        // A missing upload id counts as a failure, like an exception, and marks the message as not
        // sent.
        if (busMessage.exception == null && TextUtils.safeNullCheck(busMessage.uploadId)) {
            Realm realm = Realm.getDefaultInstance();
            // The empty write transaction moves this Realm instance to the latest data, so the
            // upload record written on another thread is found.
            realm.beginTransaction();
            realm.commitTransaction();
            ChatImageUpload chatImageUpload = ChatImageUpload.findById(busMessage.uploadId, realm);
            if (chatImageUpload != null) {
                Api.uploadChatImage(chatImageUpload, activity.getApplicationContext());
            }
            realm.close();
        } else {
            Log.e(TAG, "Failed to initiate chat image upload", busMessage.exception);
            createMessageFailed(busMessage.messageId);
        }
    }

    /**
     * The loader replaces the action button while the request runs. Hiding it brings the button
     * back and removes the whole disabled block.
     */
    private void showJoinBannerLoading(boolean show) {
        if (show) {
            joinBannerActionButtonDisabledMessage.setVisibility(View.GONE);
            joinBannerActionButtonDisabledSent.setVisibility(View.GONE);
            joinBannerActionButtonDisabledLoading.setVisibility(View.VISIBLE);
            joinBannerActionButtonDisabled.setVisibility(View.VISIBLE);
            joinBannerActionButton.setVisibility(View.INVISIBLE);
        } else {
            joinBannerActionButton.setVisibility(View.VISIBLE);
            joinBannerActionButtonDisabled.setVisibility(View.GONE);
        }
    }

    /**
     * After the image is uploaded, the app needs to send it as a message over web socket
     */
    private void checkIfImageMessagesNeedToBePushed() {
        // Pushes every message of this group stored with STATUS_PENDING_IMAGE_PROCESSED. It runs on group setup and
        // after each finished image upload.
        Realm realm = Realm.getDefaultInstance();
        try {
            // Same empty transaction as in the upload handler, so messages updated on other
            // threads are seen by the query.
            realm.beginTransaction();
            realm.commitTransaction();
            // Each matching message is pushed on its own background runnable.
            RealmResults<ChatMessage> messages = realm.where(ChatMessage.class)
                    .equalTo("groupId", groupId)
                    .equalTo("status", ChatMessage.STATUS_PENDING_IMAGE_PROCESSED)
                    .findAll();
            for (ChatMessage message : messages) {
                pushMessageOnChannel(message.getId());
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Runs on a background thread with its own Realm. A missing message throws on the first read,
     * and the catch hands it to createMessageFailed, which then finds nothing to change.
     */
    private void pushMessageOnChannel(final String messageId) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                try {
                    final ChatMessage message = ChatMessage.findById(realm, messageId);

                    // For example, a text reply in a thread sends id, type "chat", sub_type
                    // "text", thread_id, an empty metadata object and body. Locations put latitude
                    // and longitude into metadata and images put the upload id there; neither
                    // sends a body.
                    ObjectNode payload = objectMapper.createObjectNode();
                    payload.put("id", message.getId());
                    payload.put("type", "chat");
                    payload.put("sub_type", message.getSubtype());

                    if (isThread) {
                        payload.put("thread_id", threadId);
                    }

                    ObjectNode metadata = payload.putObject("metadata");

                    // we need to adapt the payload based on the subtype
                    switch (message.getSubtype()) {
                        case "location":
                            metadata.put("latitude", message.getLatitude());
                            metadata.put("longitude", message.getLongitude());
                            break;
                        case "image":
                            metadata.put("upload_id", message.getUploadId());
                            break;
                        default:
                            payload.put("body", message.getContent());
                            break;
                    }

                    // An "ok" only records analytics. An error, a timeout or an exception while
                    // building or pushing marks the message as not sent.
                    channel.push("message:new", payload)
                            .receive("ok", new IMessageCallback() {
                                @Override
                                public void onMessage(final Envelope envelope) {
                                    // The reply comes on a socket thread, so the analytics lookup
                                    // opens its own short-lived Realm.
                                    Realm readRealm = Realm.getDefaultInstance();
                                    ChatMessage message = ChatMessage.findById(readRealm, messageId);
                                    if (message != null) {
                                        ChatGroup chatGroup = ChatGroup.findById(groupId, readRealm);
                                        if (chatGroup != null) {
                                            Mixpanel.getInstance(activity)
                                                    .trackMessageSent(
                                                            message.getSubtype(),
                                                            chatGroup.getType()
                                                    );
                                        }
                                    }
                                    readRealm.close();
                                }
                            })
                            .receive("error", new IMessageCallback() {
                                @Override
                                public void onMessage(Envelope envelope) {
                                    createMessageFailed(messageId);
                                }
                            })
                            .timeout(new ITimeoutCallback() {
                                @Override
                                public void onTimeout() {
                                    createMessageFailed(messageId);
                                }
                            });
                } catch (Exception e) {
                    createMessageFailed(messageId);
                } finally {
                    realm.close();
                }
            }
        });
    }

    /**
     * Writes STATUS_NOT_SENT, the value the retry handler looks for. A message already at STATUS_SENT keeps
     * it, so a late failure callback cannot overwrite it.
     */
    private void createMessageFailed(String messageId) {
        // Opens a Realm on whatever thread reports the failure. An id that is no longer stored is
        // ignored.
        Realm realm = Realm.getDefaultInstance();
        final ChatMessage message = ChatMessage.findById(realm, messageId);
        if (message != null) {
            if (message.getStatus() != ChatMessage.STATUS_SENT) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        message.setStatus(ChatMessage.STATUS_NOT_SENT);
                    }
                });
            }
        }
        realm.close();
    }

    /**
     * Item 0 starts the camera and keeps the returned file path for onActivityResult. Item 1 opens
     * the gallery, whose Uri arrives in onActivityResult. Showing the dialog after the state is
     * saved throws IllegalStateException, which sets the retry flag.
     */
    private void showPictureOptions() {
        try {
            if (activity != null) {
                ListDialog listDialog = ListDialog.newInstance(R.array.choose_picture, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                photoPath = LayoutUtils.startTakingPicture(activity, sendImageButton);
                                break;
                            case 1:
                                LayoutUtils.startChoosingImage(activity, sendImageButton);
                                break;
                        }
                    }
                });
                listDialog.show(activity.getSupportFragmentManager(), "listDialog");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            showPicturesOptionsRequested = true;
        }
    }

    /**
     * Public so the host activity can call it after it resumes and retry a picture dialog that
     * could not be shown.
     */
    public void onActivityPostResume() {
        if (showPicturesOptionsRequested) {
            showPicturesOptionsRequested = false;
            showPictureOptions();
        }
    }

    // endregion

    // region click listeners

    @Override
    public void onClick(View view) {
        // Every action except sending a text first closes the action panel.
        switch (view.getId()) {
            case R.id.left_button:
                showActions(!actionsAreVisible);
                break;
            case R.id.send_image_button:
                showActions(false);
                LayoutUtils.dismissKeyboard(activity);
                PermissionUtils.checkImagesGalleryPermission(activity, new PermissionUtils.PermissionCallback() {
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
                        PermissionUtils.showPermissionSnackbar(activity, recyclerView, R.string.storage_upload_photo_permission_error);
                    }

                    @Override
                    public void onPermissionGranted() {
                        showPictureOptions();
                    }
                });
                break;
            case R.id.send_message_button:
                createTextMessage();
                break;
            case R.id.mention_button:
                showActions(false);
                // An "@" is appended at the end and the keyboard opens. The selection listener
                // then sees the cursor after the "@" and shows all suggestions for an empty
                // keyword.
                appendTextToMessage("@");
                LayoutUtils.showKeyboard(activity, editMessage);
                break;
            case R.id.send_location_button:
                showActions(false);
                createLocationMessage();
                break;
        }
    }

    //endregion

    //region mentions

    private void appendTextToMessage(String textToAppend) {

        // The new text is set as a plain string and the cursor goes to its end.
        if (editMessage != null && TextUtils.safeNullCheck(textToAppend)) {

            StringBuilder sb = new StringBuilder();
            sb.append(editMessage.getText().toString());
            sb.append(textToAppend);
            editMessage.setText(sb);
            editMessage.setSelection(sb.length());
        }
    }

    private void insertMentionInMessage (String type, String label, String id) {
        if (editMessage != null && TextUtils.safeNullCheck(label)) {
            String currentMessage = editMessage.getText().toString();
            int selectionStart = editMessage.getSelectionStart();

            String textBefore = currentMessage.substring(0, selectionStart);
            String textAfter = currentMessage.substring(selectionStart, editMessage.length());

            int startIndex = textBefore.lastIndexOf("@");
            int endIndex = textAfter.indexOf(" ");
            endIndex = endIndex >= 0 ? endIndex + textBefore.length() : textBefore.length() + textAfter.length();

            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append("@").append(label);
            // User mentions get the accent colour. Group mentions get the primary colour and bold.
            if ("user".equals(type)) {
                sb.setSpan(new MentionSpan(ContextCompat.getColor(getContext(), R.color.textColorAccent), type, id), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                sb.setSpan(new MentionSpan(ContextCompat.getColor(getContext(), R.color.textColorPrimary), type,  id), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            sb.append(" ");

            int cursorPosition = startIndex + sb.length();
            // Set so the watcher skips span handling for this replacement.
            insertingOrEditingMention = true;
            editMessage.getText().replace(startIndex, endIndex, sb);
            editMessage.setSelection(cursorPosition);
        }
    }

    private void showMentions(boolean visibility) {
        showMentions(visibility, "");
    }

    /**
     * Showing reloads the suggestions for the keyword each time: members other than the current
     * user, plus this group's mention groups. It also hides the mentions tooltip.
     */
    private void showMentions(boolean visibility, String keyword) {
        if (visibility) {
            if (group == null) {
                group = ChatGroup.findById(groupId, getRealm());
            }
            mentionAdapter.updateData(group.findMembersByNameExceptMe(keyword, myUserId, getRealm()));
            mentionAdapter.updateMentionGroups(ChatMentionGroup.findByNameForGroup(groupId, keyword, getRealm()));
            mentionAdapter.setKeyword(keyword);
            // we hide the tooltip when we show mentions
            EventBus.getDefault().post(new ShowOrHideTooltipForMentions(false));
        }
        mentionsRecyclerview.setVisibility(visibility? View.VISIBLE : View.GONE);
    }

    private void checkIfTypingMentions() {
        // check if the group has mentions enabled
        if (editMessage != null && !group.isMentionsDisabled()) {

            // Reads the keyword between the last "@" before the cursor and the cursor. "hi @de"
            // gives "de". "hi @de s" contains a space and hides the list. Text without "@" makes
            // startIndex 0 and hides it too.
            int selectionStart = editMessage.getSelectionStart();
            int selectionEnd = editMessage.getSelectionEnd();

            // A cursor inside an existing mention span never opens suggestions.
            MentionSpan[] spansNow = editMessage.getText().getSpans(selectionStart, selectionEnd, MentionSpan.class);
            // check if we are not modifying an existing mention
            if (spansNow.length == 0) {
                String textBefore = editMessage.getText().toString().substring(0, selectionStart);
                int startIndex = textBefore.lastIndexOf("@") + 1;
                if (startIndex > 0 && selectionStart >= startIndex) {
                    String keyword = textBefore.substring(startIndex, selectionStart);
                    if (!keyword.contains(" ")) {
                        showMentions(true, keyword);
                        return;
                    }
                }
            }
        }

        showMentions(false);
    }

    /**
     * Protects mention spans in the field. Typing inside a mention turns it into plain text,
     * deleting from its start removes its styling, and deleting within a multi-word mention
     * removes whole words. The range is found in beforeTextChanged and deleted in
     * afterTextChanged, where Android allows edits to the Editable.
     */
    private class MyTextWatcher implements  TextWatcher {
        private View view;
        private int shouldDeleteStart;
        private int shouldDeleteEnd = 0;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            //region fix shifting
            if (count < after) {
                // Reduces a replacement to a pure insert or a pure delete of the part that
                // differs. For example, replacing 3 chars with 5 at 10 becomes an insert of 2 at
                // 13, and replacing 5 with 3 at 10 becomes a delete of 2 at 13.
                start = start + count;
                after = after - count;
                count = 0;
            } else if (count > after) {
                start = start + after;
                count = count - after;
                after = 0;
            }
            //endregion

            this.shouldDeleteStart = 0;
            // Both bounds are reset before the flag check. The nested call caused by the replace
            // in afterTextChanged therefore zeroes the range, and the same deletion is not applied
            // twice.
            this.shouldDeleteEnd = 0;

            // if we're already editing a mention avoid checking for another one
            if (insertingOrEditingMention) {
                insertingOrEditingMention = false;
                return;
            }

            // Only mentions that overlap the changed range are examined.
            MentionSpan[] spansNow = editMessage.getText().getSpans(start, start+ count, MentionSpan.class);

            for (MentionSpan mention : spansNow) {

                int mentionStart = editMessage.getText().getSpanStart(mention);
                int mentionEnd = editMessage.getText().getSpanEnd(mention);

                // if we are in a span we should always delete the entire text, if it has spaces inside
                if (start < mentionEnd) {
                    // this should delete the entire text
                    if (after > 0 && start > mentionStart) {
                        // Inserting text inside a mention, past its first character, removes the
                        // span and its bold, so the whole text stays as plain words.
                        editMessage.getText().removeSpan(mention);
                        StyleSpan[] boldSpan = editMessage.getText().getSpans(mentionStart, mentionEnd, StyleSpan.class);
                        for (StyleSpan span : boldSpan) {
                            editMessage.getText().removeSpan(span);
                        }
                        return;
                    }

                    else if (count > 0) {

                        // A deletion that starts at or before the mention's start removes only its
                        // styling.
                        if (start <= mentionStart) {
                            editMessage.getText().removeSpan(mention);
                            StyleSpan[] boldSpan = editMessage.getText().getSpans(mentionStart, mentionEnd, StyleSpan.class);
                            for (StyleSpan span : boldSpan) {
                                editMessage.getText().removeSpan(span);
                            }
                            return;
                        }
                        //region Detect which words of a multi-word mention should be deleted, word by word.

                        String spannedText = editMessage.getText().toString().substring(mentionStart, mentionEnd);

                        // Word positions are counted without the leading "@", so mentionStart is
                        // moved past it.
                        if (spannedText.startsWith("@")) {
                            spannedText = spannedText.substring(1);
                            mentionStart++;
                        }

                        String[] components = spannedText.split(" ");
                        // Example: "@Design Team" spans 3 to 15, and the "m" at 14 is deleted.
                        // relativeStart is 10 and end is 11. The first word sets the start to 7.
                        // The last word is hit, so the start drops to 6, the space before it, and
                        // the end becomes 11.
                        int relativeStart = start - mentionStart;

                        int deleted = 0;
                        int end = relativeStart + count;

                        int fullIndex = 0;

                        shouldDeleteStart = 0;
                        shouldDeleteEnd = spannedText.length();

                        for (int i = 0; i < components.length; i++) {
                            fullIndex += components[i].length();
                            if (i < components.length - 1) {
                                fullIndex += 1;
                            }
                            if (relativeStart >= fullIndex) {
                                shouldDeleteStart = fullIndex;
                            } else {
                                deleted++;
                                // When a later word is hit, the start moves back one so the space
                                // before that word goes too.
                                if (i > 0 && i == components.length - 1) {
                                    shouldDeleteStart--;
                                }
                                if (end > fullIndex) {
                                    continue;
                                }
                                shouldDeleteEnd = fullIndex;
                                break;
                            }
                        }

                        // If the deletion touched every word, the mention only loses its styling
                        // and nothing more is removed.
                        if (deleted == components.length) {
                            editMessage.getText().removeSpan(mention);
                            StyleSpan[] boldSpan = editMessage.getText().getSpans(mentionStart, mentionEnd, StyleSpan.class);
                            for (StyleSpan span : boldSpan) {
                                editMessage.getText().removeSpan(span);
                            }
                            this.shouldDeleteStart = 0;
                            this.shouldDeleteEnd = 0;
                        } else {
                            this.shouldDeleteStart = mentionStart + this.shouldDeleteStart;
                            // Offsets are made absolute and the end is shifted by count minus
                            // after, since afterTextChanged sees the shortened text. In the
                            // example, 4+6 gives 10 and 4+11-1 gives 14, and deleting 10 to 14
                            // leaves "@Design".
                            this.shouldDeleteEnd = mentionStart + this.shouldDeleteEnd - count + after;
                        }
                        //endregion
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The extra deletion is applied only for a non-empty range, and the flag stops the
            // nested callback from treating it as a user edit.
            if (shouldDeleteStart >= 0 && shouldDeleteStart < shouldDeleteEnd) {
                insertingOrEditingMention = true;
                editMessage.getText().replace(shouldDeleteStart, shouldDeleteEnd, "");
            }

            // The send button follows the field's content, a typing notice goes out, and the
            // mentions tooltip is posted once.
            validateMessageField();
            notifyUserTyping();

            if (!hasTooltipMentionsShown) {
                hasTooltipMentionsShown = true;
                EventBus.getDefault().post(new ShowOrHideTooltipForMentions(true));
            }
        }
    }

    @Override
    public void visibilityHasChanged(boolean isVisible) {
        // connect to the chat only while the fragment is visible
        if (isVisible) {
            // Becoming visible connects to the group's room. Being hidden leaves the channel on a
            // background thread and clears the field, so the next connect joins again.
            ChatGroup chatGroup = ChatGroup.findById(groupId, getRealm());
            if (chatGroup != null && chatGroup.getRoom() != null) {
                connectChat(chatGroup.getRoom().getChannel());
            }
        } else {
            if (channel!= null) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            channel.leave();
                            channel = null;
                        } catch (Exception e1) {
                            Log.e(QUARAFEN_DEBUG_TAG, "Failed to leave channel: " + channel.getTopic(), e1);
                        }
                    }
                });
            }
        }

    }

    /**
     * Whitespace-only text counts as empty. The result both sets the send button and is returned
     * to enableActions.
     */
    private boolean validateMessageField() {
        if (editMessage.getText().toString().trim().isEmpty()) {
            enableSendMessageButton(false);
            return false;
        } else {
            enableSendMessageButton(true);
            return true;
        }
    }

    // endregion

    //region activity results

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A gallery result gives a Uri, and the file path is derived from it. A camera result uses
        // the path kept when the camera started, restored after re-creation, and derives the Uri
        // from it. Any other or cancelled result clears both fields.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RequestCodes.REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            photoUri = data.getData();
            photoPath = DiskUtils.getPathFromUri(activity, photoUri);
            createImageMessage();
        } else if (requestCode == RequestCodes.REQUEST_TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
            if (photoPath != null) {
                photoUri = DiskUtils.getUriFromPath(activity, photoPath);
                createImageMessage();
            } else {
                photoUri = null;
                photoPath = null;
            }
        } else {
            photoUri = null;
            photoPath = null;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The storage and image permission requests share this handling. If the first result is
        // granted, a pending image save is finished, or else the picture dialog opens. A denial or
        // an empty result does nothing.
        switch (requestCode) {
            case PermissionUtils.PERMISSION_REQUEST_STORAGE:
            case PermissionUtils.PERMISSION_REQUEST_IMAGES:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (TextUtils.safeNullCheck(imageToBeSaved)) {
                        saveImageToGallery(imageToBeSaved);
                        imageToBeSaved = null;
                    } else {
                        showPictureOptions();
                    }

                }
                return;
        }
    }

    //endregion

}
