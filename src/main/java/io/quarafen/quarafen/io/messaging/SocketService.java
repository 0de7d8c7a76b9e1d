/*
 * Keeps one Phoenix channels socket for the signed-in user, joins a per-user channel and at most
 * one community channel on it, and turns pushed channel events into Realm writes, notifications
 * and EventBus posts. startServer registers the singleton on the EventBus and starts a background
 * HandlerThread whose first message calls connectSocket; the socket's onOpen callback then joins
 * the user channel and, when a community id is cached, the community channel. Each successful join
 * sends list requests whose replies are parsed into Realm, after which bus events tell screens to
 * refresh. The socket, the channels, the joined flags and communityId are shared fields written
 * from the handler thread, socket callbacks and AsyncTask workers without locks. stopServer, also
 * reached by posting CloseSocketService through close, quits the thread, unregisters from the bus
 * and disconnects.
 */
package io.quarafen.quarafen.io.messaging;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.quarafen.quarafen.MyApplication;
import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.CloseSocketService;
import io.quarafen.quarafen.events.CommunityUnreadMentionCountHasChanged;
import io.quarafen.quarafen.events.CreateOrDeleteReaction;
import io.quarafen.quarafen.events.FetchedCommunities;
import io.quarafen.quarafen.events.FetchedCommunity;
import io.quarafen.quarafen.events.FetchedCommunityFeaturedMessages;
import io.quarafen.quarafen.events.FetchedCommunityMembers;
import io.quarafen.quarafen.events.FetchedCommunityTopics;
import io.quarafen.quarafen.events.PresenceChanged;
import io.quarafen.quarafen.events.ShouldConnectToCommunity;
import io.quarafen.quarafen.events.ShouldDeleteMessageInCommunity;
import io.quarafen.quarafen.events.ShouldFeatureMessage;
import io.quarafen.quarafen.events.ShouldUpdateChatGroups;
import io.quarafen.quarafen.events.ShouldUpdateCommunities;
import io.quarafen.quarafen.events.UnreadMessagesCountChanged;
import io.quarafen.quarafen.events.UserTokenHasBeenRefreshed;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.push.GCMUtils;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.ChatRoom;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.realm.Realm;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.phoenixframework.channels.Channel;
import org.phoenixframework.channels.Envelope;
import org.phoenixframework.channels.IMessageCallback;
import org.phoenixframework.channels.Socket;

public class SocketService {

    private final static String STAGING_SOCKET_URL = "wss://messages.staging.chatapp.example/socket/";
    private final static String PRODUCTION_SOCKET_URL = "wss://messages.chatapp.example/socket/";
    /**
     * Chosen once, when the class loads, from MyApplication.isProduction(); connectSocket appends
     * the websocket path and the token and client query parameters to it.
     */
    public final static String BASE_SOCKET_URL = MyApplication.isProduction() ? PRODUCTION_SOCKET_URL : STAGING_SOCKET_URL;

    /**
     * Created lazily by getInstance; the constructor is public, so an instance built directly
     * would have its own separate connection fields.
     */
    private static SocketService instance;
    /**
     * Used as the Context for AuthUtils, the JSON parsers, string resources and notification
     * intents; it stays null until startServer stores it.
     */
    private Activity activity;
    /**
     * A HandlerThread cannot be started twice, which is why stopServer sets this to null and
     * startServer builds a new one whenever it is null.
     */
    private HandlerThread handlerThread;
    private SocketService.ServiceHandler mServiceHandler;
    /**
     * Replaced by a new instance on each rebuild in connectSocket; older instances are
     * disconnected there before being dropped.
     */
    private Socket socket;
    /**
     * Set when the user channel join is sent; retrieveAllChatRooms, retrieveCommunities and
     * retrieveUsedEmoji push on it and do nothing while it is null.
     */
    private Channel userChannel;
    private String userId;
    /**
     * True from just before socket.connect() until onOpen, onError or a thrown connect clears it.
     * connectSocket reads it only while userChannelIsJoined is true, so it never shields a socket
     * whose user channel is not joined.
     */
    private boolean isConnecting = false;
    /**
     * Set only by the "ok" reply to the user channel join, and cleared by onOpen and by a 403
     * error while authenticated; while false, every connectSocket call builds a new socket.
     */
    private boolean userChannelIsJoined = false;
    /**
     * The community the user wants to be connected to; it is mirrored into AuthUtils so onOpen can
     * rejoin the same community after a reconnect.
     */
    private String communityId;
    /**
     * The channel most recently created by connectCommunityChannel; the feature, delete, reaction
     * and list methods push on it and skip their work when it is null.
     */
    private Channel communityChannel;
    /**
     * Topic name for the community channel, read from the Realm Community record for communityId
     * by connectCommunityChannel.
     */
    private String communityChannelName;
    private boolean communityChannelIsJoined = false;
    /**
     * Raised on each 403 error and put back to 0 when a token refresh is started or a refreshed
     * token arrives, so it only stays above 0 while the user is not authenticated; for example,
     * two 403s while signed out leave it at 2.
     */
    private int failedConnectionCount = 0;

    /**
     * Lazily builds the single shared service; callers then use startServer and stopServer on it.
     */
    public static SocketService getInstance() {
        if (instance == null) {
            instance = new SocketService();
        }
        return instance;
    }

    public SocketService() {

    }

    /**
     * Restarts the service with a new Activity: tears down any running thread or socket, reads the
     * signed-in user id, starts the background looper, queues the first connect on it and
     * subscribes to the bus events handled below.
     */
    public void startServer(Activity activity) {
        // stopServer nulls handlerThread but leaves the socket field set, so the later
        // connectSocket call also disconnects that old instance before replacing it.
        if (handlerThread != null || socket != null) {
            stopServer();
        }
        this.activity = activity;
        AuthUtils authUtils = AuthUtils.get(activity);
        // Read once here and used by onOpen for the "user:" topic, so a different signed-in user
        // needs startServer to run again.
        userId = authUtils.getAuthUserId();
        if (handlerThread == null) {
            handlerThread = new HandlerThread("SocketServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        }
        // The thread is started before getLooper, since HandlerThread only has a looper once its
        // thread is running.
        handlerThread.start();
        Looper serviceLooper = handlerThread.getLooper();
        // The handler is bound to the background looper, so handleMessage and the connectSocket
        // call it makes run on SocketServiceThread.
        mServiceHandler = new ServiceHandler(serviceLooper);
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = handlerThread.getThreadId();
        // handleMessage connects whatever message it gets, so this one send starts the first
        // connection off the calling thread.
        mServiceHandler.sendMessage(msg);
        // Registration comes last, after userId, activity and the handler are in place, because
        // the listeners below use them.
        EventBus.getDefault().register(this);
    }

    /**
     * Shuts the service down: the looper quits, the bus listeners stop, and a connected socket is
     * disconnected. The channel fields, the joined flags and communityId keep their values.
     */
    public void stopServer() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        // After this, bus events such as ShouldConnectToCommunity no longer reach this instance
        // until startServer registers it again.
        EventBus.getDefault().unregister(this);
        // Only a connected socket is disconnected here; a socket still in its handshake is left as
        // it is.
        if (socket != null && socket.isConnected()) {
            try {
                socket.disconnect();
            } catch (Exception e) {
                Log.e("Chatapp - SocketService", "Failed to disconnect from user web socket!", e);
            }
        }
    }

    /**
     * Returns the Activity passed to startServer. It is null before startServer runs.
     */
    private Activity getActivity() {
        return activity;
    }

    /**
     * Event listener on UserTokenHasBeenRefreshed
     */
    @Subscribe
    public void onMessageEvent(UserTokenHasBeenRefreshed event) {
        // Under EventBus's default POSTING mode this runs on the poster's thread. connectSocket
        // reads the fresh access token when it builds the URL, and because a 403 cleared
        // userChannelIsJoined, the socket is rebuilt even if the old one still reports being
        // connected.
        connectSocket();
        failedConnectionCount = 0;
    }

    /**
     * Event listener on ShouldUpdateCommunities
     */
    @Subscribe
    public void onMessageEvent(ShouldUpdateCommunities event) {
        // AsyncTask.execute runs the Runnable on AsyncTask's serial executor, so this push is
        // queued behind any channel leave or join already queued there.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                retrieveCommunities();
            }
        });
    }

    /**
     * Event listener on ShouldFeatureMessage
     */
    @Subscribe
    public void onMessageEvent(final ShouldFeatureMessage busMessage) {
        // Events without a message id that passes TextUtils.safeNullCheck are dropped before any
        // push is made.
        if (TextUtils.safeNullCheck(busMessage.messageId)) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The feature flag picks the push event: true sends "message:feature", false
                    // sends "message:unfeature", each with the same {"id": messageId} payload.
                    if (busMessage.feature) {
                        featureMessage(busMessage.messageId);
                    } else {
                        unfeatureMessage(busMessage.messageId);
                    }
                }
            });
        }
    }

    /**
     * Event listener on ShouldDeleteMessageInCommunity
     */
    @Subscribe
    public void onMessageEvent(final ShouldDeleteMessageInCommunity busMessage) {
        if (TextUtils.safeNullCheck(busMessage.messageId)) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    deleteMessageInCommunity(busMessage.messageId);
                }
            });
        }
    }

    /**
     * Event listener on ShouldConnectToCommunity
     */
    @Subscribe
    public void onMessageEvent(ShouldConnectToCommunity busMessage) {
        // A connect request with a usable id joins that community unless it is the one already
        // joined; any other event, including a connect request with a missing id, leaves the
        // community channel and clears the cached id. For example, with "A" joined, an event for
        // "A" does nothing, while an event for "B" leaves A and joins B.
        if (busMessage.connect && TextUtils.safeNullCheck(busMessage.communityId)) {
            if (busMessage.communityId.equals(communityId) && communityChannelIsJoined) {
                // Already joined this community channel
            } else {
                // Join the new community channel
                communityId = busMessage.communityId;

                // Save current community id into cache
                AuthUtils authUtils = AuthUtils.get(getActivity());
                // The id is saved before joining so onOpen rejoins this community if the socket
                // reconnects.
                authUtils.setCurrentCommunityId(communityId);
                // The previous community channel object is replaced in the field; a leave is sent
                // for it here first.
                final Channel previousChannel = communityChannel;
                if (previousChannel != null) {
                    // Both this leave and the join queued by connectCommunityChannel go through
                    // AsyncTask's serial executor, so the old channel is left before the new one
                    // is joined.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Also left while the socket is down, so a reconnect does not
                                // join it again.
                                previousChannel.leave();
                            } catch (IOException e) {
                                Log.e("Chatapp - SocketService", "Failed to leave community channel", e);
                            }
                        }
                    });
                }
                // Reads the channel name for the new communityId from Realm; if the socket is not
                // connected, nothing is joined now and onOpen joins later from the cached id.
                connectCommunityChannel();
            }
        } else {
            // The field and the cached AuthUtils id are cleared at once; the channel leave itself
            // happens on a background task.
            disconnectCommunityChannel();
        }
    }

    /**
     * Event listener on CloseSocketService
     */
    @Subscribe
    public void onMessageEvent(CloseSocketService event) {
        // Posted by close(); under POSTING mode stopServer runs on the thread that posted the
        // event.
        stopServer();
    }

    /**
     * Event listener on CreateOrDeleteReaction
     */
    @Subscribe
    public void onMessageEvent(CreateOrDeleteReaction busMessage) {
        // Runs on the poster's thread, but createDeleteReactionForMessage only queues the push
        // onto an AsyncTask, so the poster is not kept waiting.
        createDeleteReactionForMessage(busMessage.messageId, busMessage.emojiName, busMessage.create);
    }

    /**
     * Handler that connects the socket on the service thread
     */
    private final class ServiceHandler extends Handler {
        /**
         * Binds the handler to the SocketServiceThread looper given by startServer.
         */
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // The message fields are not read; each message that is delivered leads to one
            // connectSocket call on the background thread.
            connectSocket();
        }
    }

    /**
     * A new socket is built in three cases: there is no socket; it is neither connected nor
     * connecting; or the user channel has not been joined. The last case holds even while
     * connected. For example, a connected socket whose join never answered "ok" is replaced here,
     * and the old instance is disconnected first by this method.
     */
    private void connectSocket() {
        // isConnecting only protects a socket that is not yet connected while userChannelIsJoined
        // is true; while the flag is false, a socket in the middle of its handshake is
        // disconnected and rebuilt.
        if (socket == null || (!socket.isConnected() && !isConnecting) || !userChannelIsJoined) {
            if (socket != null) {
                try {
                    socket.disconnect();
                } catch (Exception e) {
                    Log.e("Chatapp - SocketService", "Failed to disconnect from user web socket!", e);
                }
            }
            try {
                // The access token and client info are read at each rebuild, so a refreshed token
                // is used as soon as connectSocket runs again.
                socket = new Socket(BASE_SOCKET_URL
                        + "websocket?token="
                        + AuthUtils.get(getActivity()).getAccessToken()
                        + "&client="
                        + MyApplication.getOldClientInfo());
                // A new connection has no joined channels, so both joined flags are reset before
                // the user channel is joined and the cached community is joined again.
                socket.onOpen(() -> {
                    isConnecting = false;
                    userChannelIsJoined = false;
                    communityChannelIsJoined = false;

                    // Creating or re-creating the user channel
                    connectUserChannel(userId);

                    // Re-connect to the last visited community group in this session if there is one
                    communityId = AuthUtils.get(getActivity()).getCurrentCommunityId();
                    if (TextUtils.safeNullCheck(communityId)) {
                        connectCommunityChannel();
                    }
                }).onError((error) -> {
                    isConnecting = false;
                    if (error != null && error.contains("403")) {
                        // Prevent reconnecting socket
                        socket.reconectOnFailure(false);

                        failedConnectionCount++;

                        // Refresh user token
                        if (AuthUtils.get(activity).isAuthenticated()) {
                            Api.refreshToken(activity);
                            failedConnectionCount = 0;
                            userChannelIsJoined = false;
                        }
                    }
                    Log.e("Chatapp - SocketService", "Error when connecting to user web socket: " + error);
                });
            } catch (IOException e) {
                Log.e("Chatapp - SocketService", "Failed to connect to user web socket!", e);
            }

            try {
                // Set before connect() so the onOpen or onError callbacks can clear it; if
                // connect() throws, the catch below clears it.
                isConnecting = true;
                socket.connect();
            } catch (Exception e) {
                isConnecting = false;
                Log.e("Chatapp - SocketService", "Failed to connect to user web socket!", e);
            }
        }
    }

    /**
     * Joins the "user:<id>" topic on a connected socket. An "ok" reply marks the channel joined
     * and requests rooms, communities and used emoji, while the listeners below handle rooms and
     * messages pushed later. Nothing happens if the socket is down or the id is not usable.
     */
    private void connectUserChannel(final String userId) {
        if (socket != null && socket.isConnected() && TextUtils.safeNullCheck(userId)) {
            userChannel = socket.chan("user:" + userId, null);
            try {
                userChannel.join()
                        .receive("ok", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {
                                // Only an "ok" reply is handled, so after an error reply or no
                                // reply the flag stays false and the next connectSocket call
                                // rebuilds the socket.
                                userChannelIsJoined = true;
                                Log.i("Chatapp - SocketService", "You have joined 'user:" + userId + "'. Message: " + envelope.getPayload());
                                retrieveAllChatRooms();
                                retrieveCommunities();
                                retrieveUsedEmoji();
                            }
                        });
                // A new room's payload is stored through JSONParser, which also counts its unread
                // messages, and then the chat group lists are told to refresh.
                userChannel.on("room:new", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        try {
                            JSONObject responseObject = new JSONObject(envelope.getPayload().toString());
                            JSONParser.parseSocketRoomPayloadAndCountUnread(getActivity(), responseObject);
                            EventBus.getDefault().post(new ShouldUpdateChatGroups());
                        } catch (JSONException e) {
                            Log.e("CHATAPP", "Error parsing new room: " + e.getMessage(), e);
                        }
                    }
                }).on("message:new", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        // Payloads without a "message" object are ignored, and so are message
                        // types other than "chat" and "announcement", which also leave the unread
                        // badge unchanged.
                        JsonNode response = envelope.getPayload().get("message");
                        if (response != null) {
                            String type = response.get("type").asText();
                            if ("chat".equals(type) || "announcement".equals(type)) {
                                // One transaction covers the sender lookup, the notification
                                // bookkeeping and the ChatRoom update; the finally block commits
                                // whatever was written and closes the Realm even when a step
                                // throws.
                                Realm realm = Realm.getDefaultInstance();
                                realm.beginTransaction();
                                try {
                                    String subType = response.get("sub_type").asText();
                                    String userId = response.get("user_id").asText();
                                    String body = response.get("body").asText();
                                    String authUserId = AuthUtils.get(getActivity()).getAuthUserId();
                                    // Stays false when no user is signed in; otherwise it is true
                                    // only when the sender id matches the signed-in user id.
                                    boolean isMine = false;
                                    if (authUserId != null) {
                                        isMine = authUserId.equals(userId);
                                    }
                                    // Fetched synchronously inside the open transaction; when it
                                    // is null no notification is sent and the room's last-message
                                    // first name is set to null.
                                    User sender = Api.getUserSync(userId, realm, getActivity());
                                    if (sender != null) {
                                        String bodyPart;
                                        // bodyPart becomes the sub type, or "text" when subType is
                                        // null. The switch then turns "image" and "location" into
                                        // a phrase with the sender's short name and uses the raw
                                        // body for any other value.
                                        if (subType != null) bodyPart = subType;
                                        else bodyPart = "text";
                                        switch (bodyPart) {
                                            case "image":
                                                bodyPart = sender.getShortName() + " " + activity.getString(R.string.sent_an_image);
                                                break;
                                            case "location":
                                                bodyPart = sender.getShortName() + " " + activity.getString(R.string.shared_a_location);
                                                break;
                                            default:
                                                bodyPart = body;
                                                break;
                                        }
                                        // message keeps the visible text, while bodyPart is reused
                                        // below as the last argument to sendNotification.
                                        String message = bodyPart;
                                        // A notification needs a signed-in user and a
                                        // non-announcement message; of the user's own messages,
                                        // only those with sub type "invitation_reply_message" are
                                        // skipped. An own plain text message with sub type "text"
                                        // therefore still reaches sendNotification.
                                        if (authUserId != null && (!"announcement".equals(type) && (!"invitation_reply_message".equals(subType) || !isMine))) {
                                            // Stays empty unless the room maps to a ChatGroup, in
                                            // which case it becomes that group's id.
                                            bodyPart = "";
                                            String roomId = response.get("room_id").asText();
                                            String threadId = response.get("thread_id").asText();

                                            String title = sender.getFullname();
                                            // The room id links the incoming message to a stored
                                            // ChatGroup; with no match, the notification keeps the
                                            // sender's full name as its title and its intent
                                            // carries no group extras.
                                            ChatGroup match = ChatGroup.findByRoomId(roomId, realm);
                                            Intent notificationIntent = new Intent(getActivity(), HomeActivity.class);
                                            notificationIntent.putExtra("extra_action", "action_messages");

                                            // The group id, the thread id when one is present, and
                                            // for community topics the community and topic ids are
                                            // added as extras on the HomeActivity intent.
                                            if (match != null) {
                                                bodyPart = match.getId();
                                                notificationIntent.putExtra("extra_group_id", match.getId());
                                                if (TextUtils.safeNullCheck(threadId)) {
                                                    notificationIntent.putExtra("extra_thread_id", threadId);
                                                }
                                                // DM and MemberDefinedGroup notifications keep the
                                                // sender's full name as the title and the plain
                                                // text. Other group types take their title from the
                                                // community and topic or the group name, and prefix
                                                // the text with the sender's name.
                                                if (!"DM".equals(match.getType()) && !"MemberDefinedGroup".equals(match.getType())) {
                                                    if (TextUtils.safeNullCheck(match.getCommunityId())) {
                                                        notificationIntent.putExtra("extra_community_id", match.getCommunityId());
                                                        notificationIntent.putExtra("extra_topic_id", match.getId());

                                                        Community community = Community.findById(match.getCommunityId(), realm);
                                                        if (community != null) {
                                                            // For example, a community name shortened by
                                                            // TextUtils.ellipsize with a limit of 25, followed
                                                            // by " › " and the topic name. The topic is also
                                                            // marked as having unread messages.
                                                            title = TextUtils.ellipsize(community.getName(), 25) + " › " + match.getName();
                                                            match.setTopicUnreadMessages(true);
                                                            // When the text mentions the current user, the topic
                                                            // and community mention counters both go up by one,
                                                            // and the new community count is posted with
                                                            // CommunityUnreadMentionCountHasChanged.
                                                            if (TextUtils.isCurrentUserMentioned(message, getActivity())) {
                                                                match.incrementTopicUnreadMentionsCount();
                                                                int unreadMentionCount = community.incrementUnreadMentionCount();
                                                                EventBus.getDefault().post(new CommunityUnreadMentionCountHasChanged(match.getCommunityId(), unreadMentionCount));
                                                            }
                                                        } else {
                                                            title = match.getName();
                                                        }
                                                    } else if ("NamedGroup".equals(match.getType()) || "Event".equals(match.getType())) {
                                                        title = match.getName();
                                                    }
                                                    // Image and location texts already name the sender,
                                                    // so only other texts get the full-name prefix; for
                                                    // example "hello" from Ann Lee becomes "Ann Lee:
                                                    // hello".
                                                    message = "image".equals(subType) || "location".equals(subType) ? message : sender.getFullname() + ": " + message;
                                                }
                                            }
                                            GCMUtils.sendNotification(getActivity(),
                                                    title,
                                                    message,
                                                    null,
                                                    notificationIntent,
                                                    null,
                                                    "channel_chat",
                                                    bodyPart);
                                        }
                                    }

                                    // The room summary is updated whether or not a notification
                                    // was sent, including for the user's own messages, which also
                                    // raise the room's unread count by one.
                                    ChatRoom match = ChatRoom.findById(response.get("room_id").asText(), realm);
                                    if (match != null) {
                                        match.setLastMessageIsMine(isMine);
                                        match.setLastMessageUserId(userId);
                                        if (sender != null) {
                                            match.setLastMessageUserFirstname(sender.getShortName());
                                        } else {
                                            match.setLastMessageUserFirstname(null);
                                        }
                                        // The payload timestamp is in seconds and is stored in
                                        // milliseconds, so 1500 becomes 1500000.
                                        match.setLastMessageTimestamp(response.get("timestamp").asLong() * 1000L);
                                        match.setLastMessageType(subType);
                                        match.setLastMessageText(body);
                                        match.setUnreadCount(match.getUnreadCount() + 1);
                                        // The owning ChatGroup gets the same last-message time as
                                        // the room, when that group is stored.
                                        ChatGroup chatGroup = ChatGroup.findById(match.getGroupId(), realm);
                                        if (chatGroup != null) {
                                            chatGroup.setLastMessageTimestamp(match.getLastMessageTimestamp());
                                        }
                                    }
                                } finally {
                                    realm.commitTransaction();
                                    realm.close();
                                }

                                // Update unread messages count
                                int badgeCount = Global.incrementMessagesUnreadCount(null);
                                EventBus.getDefault().post(new UnreadMessagesCountChanged(badgeCount));
                            }
                        }
                    }
                });
            } catch (IOException e) {
                Log.e("Chatapp - SocketService", "Failed to join 'user:" + userId + "'", e);
            }
        }
    }

    /**
     * Socket action - Retrieve chat rooms
     */
    private void retrieveAllChatRooms() {
        // Asks the user channel for rooms of the NamedGroup, MemberDefinedGroup and Event types;
        // the "ok" reply is stored with unread counts, and a count-changed event with no value is
        // posted.
        if (userChannel != null) {
            try {
                ObjectNode payload = new ObjectMapper().createObjectNode();
                // Builds the payload {"filter_parameters": {"types": [...]}} that the "room:list"
                // request carries.
                ArrayNode types = payload.putObject("filter_parameters").putArray("types");
                types.add("NamedGroup");
                types.add("MemberDefinedGroup");
                types.add("Event");
                userChannel.push("room:list", payload).receive("ok", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        try {
                            JSONObject responseObject = new JSONObject(envelope.getPayload().get("response").toString());
                            JSONParser.parseSocketRoomsPayloadAndCountUnread(getActivity(), responseObject);
                            EventBus.getDefault().post(new UnreadMessagesCountChanged());
                        } catch (JSONException e) {
                            Log.e("Chatapp - SocketService", "Failed to parse room list", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("Chatapp - SocketService", "Failed to request room list", e);
            }
        }
    }

    /**
     * Socket action - Retrieve communities
     */
    private void retrieveCommunities() {
        // Sends "community:list" with no payload and stores the reply's "response" object through
        // JSONParser before posting FetchedCommunities; it is also reached through the
        // ShouldUpdateCommunities event.
        if (userChannel != null) {
            try {
                userChannel.push("community:list", null).receive("ok", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        try {
                            JSONObject responseObject = new JSONObject(envelope.getPayload().get("response").toString());
                            JSONParser.parseSocketCommunitiesPayload(responseObject, getActivity());
                            EventBus.getDefault().post(new FetchedCommunities());
                        } catch (JSONException e) {
                            Log.e("Chatapp - SocketService", "Failed to parse community list", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("Chatapp - SocketService", "Failed to request community list", e);
            }
        }
    }

    /**
     * Socket action - Retrieve used emoji
     */
    private void retrieveUsedEmoji() {
        // Requests "user:used_emoji" and stores the reply through
        // JSONParser.parseFrequentlyUsedEmoji; push and parse failures are caught without logging,
        // and no event is posted.
        if (userChannel != null) {
            try {
                userChannel.push("user:used_emoji", null).receive("ok", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        try {
                            JSONObject responseObject = new JSONObject(envelope.getPayload().get("response").toString());
                            JSONParser.parseFrequentlyUsedEmoji(responseObject);
                        } catch (JSONException e) {
                        }
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Connect communityChannel
     */
    private void connectCommunityChannel() {
        // When the id is not found in Realm, communityChannelName is cleared, so no channel is
        // joined.
        if (TextUtils.safeNullCheck(communityId)) {
            // Only the channel name is read from Realm, and the Realm is closed before the
            // background join, which uses the string field.
            Realm realm = Realm.getDefaultInstance();
            Community match = Community.findById(communityId, realm);
            if (match != null) {
                communityChannelName = match.getCommunityChannel();
            } else {
                communityChannelName = null;
            }
            realm.close();
        }
        // Requires a connected socket. When called from onOpen, the name is resolved again from
        // the cached id, so a reconnect rejoins the same topic.
        if (socket != null && socket.isConnected() && TextUtils.safeNullCheck(communityChannelName)) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The join runs on AsyncTask's serial executor, after any leave already queued
                    // by the ShouldConnectToCommunity listener.
                    communityChannel = socket.chan(communityChannelName, null);
                    try {
                        communityChannel.join()
                                .receive("ok", new IMessageCallback() {
                                    @Override
                                    public void onMessage(final Envelope envelope) {
                                        // Only an "ok" reply marks the channel joined. It then
                                        // starts three requests, and retrieveTopics chains
                                        // retrieveFeaturedMessages once topics are stored.
                                        communityChannelIsJoined = true;
                                        Log.i("Chatapp - SocketService", "You have joined a community channel. Message: " + envelope.getPayload());
                                        retrieveTopics();
                                        retrieveCommunityMembers();
                                        retrieveCommunityInfo();
                                    }
                                });
                        // Stores an updated featured message under the current communityId; unlike
                        // "message:feature", it posts no refresh event.
                        communityChannel.on("featured_message:update", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {
                                Realm realm2 = Realm.getDefaultInstance();
                                try {
                                    realm2.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            try {
                                                JSONObject featuredMessageObject = new JSONObject(envelope.getPayload().toString())
                                                        .getJSONObject("featured_message");
                                                // communityId is read when the event arrives, so the
                                                // record is stored under whichever community is
                                                // current at that moment.
                                                JSONParser.parseFeaturedMessage(featuredMessageObject, communityId, realm, getActivity());
                                            } catch (JSONException e) {
                                                Log.e("CHATAPP", "Error parsing featured message: " + e.getMessage(), e);
                                            }
                                        }
                                    });
                                } finally {
                                    realm2.close();
                                }
                            }
                        });
                        // Same storage path as "featured_message:update", followed by a
                        // FetchedCommunityFeaturedMessages post so views reload the list.
                        communityChannel.on("message:feature", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {
                                Realm realm2 = Realm.getDefaultInstance();
                                try {
                                    realm2.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            try {
                                                JSONObject featuredMessageObject = new JSONObject(envelope.getPayload().toString())
                                                        .getJSONObject("featured_message");
                                                JSONParser.parseFeaturedMessage(featuredMessageObject, communityId, realm, getActivity());
                                            } catch (JSONException e) {
                                                Log.e("CHATAPP", "Error parsing featured message: " + e.getMessage(), e);
                                            }
                                        }
                                    });
                                } finally {
                                    realm2.close();
                                }
                                EventBus.getDefault().post(new FetchedCommunityFeaturedMessages(communityId));
                            }
                        });
                        // Clears the featured flag on the stored message named by "message_id"; an
                        // id with no stored message is ignored, and no event is posted.
                        communityChannel.on("message:unfeature", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {
                                Realm realm2 = Realm.getDefaultInstance();
                                try {
                                    realm2.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            try {
                                                JSONObject featuredMessageObject = new JSONObject(envelope.getPayload().toString())
                                                        .getJSONObject("featured_message");
                                                ChatMessage chatMessage = ChatMessage.findById(realm, featuredMessageObject.getString("message_id"));
                                                if (chatMessage != null) {
                                                    chatMessage.setFeatured(false);
                                                }
                                            } catch (JSONException e) {
                                                Log.e("CHATAPP", "Error parsing unfeatured message: " + e.getMessage(), e);
                                            }
                                        }
                                    });
                                } finally {
                                    realm2.close();
                                }
                            }
                        });
                        // A joining member is stored, ghost members of the community are requested
                        // through Api, and the new stored member count is posted.
                        communityChannel.on("community_member:join", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {
                                Realm realm2 = Realm.getDefaultInstance();
                                try {
                                    JSONObject communityMemberObject = new JSONObject(envelope.getPayload().toString());
                                    realm2.beginTransaction();
                                    JSONParser.parseCommunityMember(communityMemberObject
                                            .getJSONObject("community_member"), communityId, realm2);
                                    realm2.commitTransaction();

                                    // Resolve any ghost records
                                    Api.getCommunityGhostMembers(communityId, getActivity());

                                    // Update views
                                    long count = CommunityMember.countAllForCommunity(communityId, realm2);
                                    EventBus.getDefault().post(new FetchedCommunityMembers(communityId, (int) count, null));
                                } catch (JSONException e) {
                                    Log.e("CHATAPP", "Error parsing community member: " + e.getMessage(), e);
                                } finally {
                                    realm2.close();
                                }
                            }
                        });
                        // A leaving member's record goes through the same parser as a join; the
                        // count is posted, but no ghost-member request is made.
                        communityChannel.on("community_member:leave", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {
                                Realm realm2 = Realm.getDefaultInstance();
                                try {
                                    JSONObject communityMemberObject = new JSONObject(envelope.getPayload().toString());
                                    realm2.beginTransaction();
                                    JSONParser.parseCommunityMember(communityMemberObject
                                            .getJSONObject("community_member"), communityId, realm2);
                                    realm2.commitTransaction();
                                    long count = CommunityMember.countAllForCommunity(communityId, realm2);
                                    EventBus.getDefault().post(new FetchedCommunityMembers(communityId, (int) count, null));
                                } catch (JSONException e) {
                                    Log.e("CHATAPP", "Error parsing community member: " + e.getMessage(), e);
                                } finally {
                                    realm2.close();
                                }
                            }
                        });
                        // A full presence snapshot replaces the map. Each key maps to the set of
                        // "phx_ref" values in its "metas"; for example
                        // {"u1":{"metas":[{"phx_ref":"a"},{"phx_ref":"b"}]}} gives u1 → {a, b},
                        // and keys with no metas are left out.
                        communityChannel.on("presence_state", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {
                                try {
                                    JSONObject presenceObject = new JSONObject(envelope.getPayload().toString());
                                    // A null map means the event is ignored. Updates hold the
                                    // map's own monitor, which other code synchronizing on the
                                    // same object also respects.
                                    if (CommunityPresence.getInstance().presence != null) synchronized (CommunityPresence.getInstance().presence) {
                                        CommunityPresence.getInstance().presence.clear();
                                        Set<String> stateSet;

                                        Iterator<String> keys = presenceObject.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            JSONObject object = presenceObject.getJSONObject(key);
                                            JSONArray metas = object.getJSONArray("metas");
                                            stateSet = new HashSet<>(metas.length());
                                            for (int i = 0; i < metas.length(); i++) {
                                                JSONObject meta = metas.getJSONObject(i);
                                                String phxRef = meta.getString("phx_ref");
                                                stateSet.add(phxRef);
                                            }
                                            if (stateSet.size() > 0) {
                                                CommunityPresence.getInstance().presence.put(key, stateSet);
                                            }
                                        }

                                        EventBus.getDefault().post(new PresenceChanged());
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        });
                        // A diff adds the refs under "joins" and then removes those under
                        // "leaves", dropping a key once its set is empty. For example, u1 → {a, b}
                        // with leaves [a] becomes {b}, and later leaves [b] removes u1.
                        communityChannel.on("presence_diff", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {
                                try {
                                    JSONObject presenceObject = new JSONObject(envelope.getPayload().toString());
                                    if (CommunityPresence.getInstance().presence != null) synchronized (CommunityPresence.getInstance().presence) {
                                        Set<String> stateSet;

                                        // Both "joins" and "leaves" must be present. A
                                        // JSONException is caught silently after any joins already
                                        // applied, and then no PresenceChanged is posted.
                                        JSONObject joinsObject = presenceObject.getJSONObject("joins");
                                        Iterator<String> keys = joinsObject.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            stateSet = CommunityPresence.getInstance().presence.get(key);
                                            if (stateSet == null) {
                                                stateSet = new HashSet<>();
                                            }
                                            JSONObject object = joinsObject.getJSONObject(key);
                                            JSONArray metas = object.getJSONArray("metas");
                                            for (int i = 0; i < metas.length(); i++) {
                                                JSONObject meta = metas.getJSONObject(i);
                                                String phxRef = meta.getString("phx_ref");
                                                stateSet.add(phxRef);
                                            }
                                            // The put is needed because a key seen for the first
                                            // time gets a new set that is not yet in the map.
                                            CommunityPresence.getInstance().presence.put(key, stateSet);
                                        }

                                        JSONObject leavesObject = presenceObject.getJSONObject("leaves");
                                        Iterator<String> keys2 = leavesObject.keys();
                                        while (keys2.hasNext()) {
                                            String key = keys2.next();
                                            stateSet = CommunityPresence.getInstance().presence.get(key);
                                            // Leaves for keys that are not in the map are ignored.
                                            if (stateSet != null) {
                                                JSONObject object = leavesObject.getJSONObject(key);
                                                JSONArray metas = object.getJSONArray("metas");
                                                for (int i = 0; i < metas.length(); i++) {
                                                    JSONObject meta = metas.getJSONObject(i);
                                                    String phxRef = meta.getString("phx_ref");
                                                    stateSet.remove(phxRef);
                                                }
                                                if (stateSet.size() > 0) {
                                                    CommunityPresence.getInstance().presence.put(key, stateSet);
                                                } else {
                                                    CommunityPresence.getInstance().presence.remove(key);
                                                }
                                            }
                                        }

                                        EventBus.getDefault().post(new PresenceChanged());
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        });
                    } catch (IOException e) {
                        // A failed join request is only logged, and communityChannelIsJoined stays
                        // as it was.
                        Log.e("Chatapp - SocketService", "Failed to join community channel: " + communityChannelName, e);
                    }
                }
            });
        }
    }

    /**
     * Socket action - Feature a message
     */
    private void featureMessage(String messageId) {
        // Sends {"id": messageId} as "message:feature" when a community channel exists; error
        // replies and thrown exceptions are both ignored, and nothing is stored locally here.
        if (communityChannel != null) {
            try {
                ObjectNode payload = new ObjectMapper().createObjectNode();
                payload.put("id", messageId);
                communityChannel.push("message:feature", payload).receive("error", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {

                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Socket action - Unfeature a message
     */
    private void unfeatureMessage(String messageId) {
        // Same as featureMessage, but with the "message:unfeature" event; local state changes only
        // when the server later pushes an unfeature event.
        if (communityChannel != null) {
            try {
                ObjectNode payload = new ObjectMapper().createObjectNode();
                payload.put("id", messageId);
                communityChannel.push("message:unfeature", payload).receive("error", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {

                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Socket action - Delete message in community
     */
    private void deleteMessageInCommunity(String messageId) {
        // Sends "message:destroy" with the message id on the community channel; error replies and
        // thrown exceptions are ignored.
        if (communityChannel != null) {
            try {
                ObjectNode payload = new ObjectMapper().createObjectNode();
                payload.put("id", messageId);
                communityChannel.push("message:destroy", payload).receive("error", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {

                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Disconnect communityChannel
     */
    private void disconnectCommunityChannel() {
        // Leaves the community: the id and its cached copy are cleared at once, while the channel
        // leave runs on a background task.
        communityId = null;

        // Remove id from cache
        AuthUtils authUtils = AuthUtils.get(getActivity());
        authUtils.setCurrentCommunityId(null);

        if (communityChannel != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The leave is only sent on a connected socket; with the socket down, the
                        // field is still cleared so later pushes skip it.
                        if (socket.isConnected()) {
                            communityChannel.leave();
                        }
                        // If leave() throws IOException these two lines are skipped, so the
                        // channel reference and the joined flag keep their values.
                        communityChannel = null;
                        communityChannelIsJoined = false;
                    } catch (IOException e) {
                    }
                }
            });
        }
    }

    /**
     * Socket action - Retrieve featured messages
     */
    private void retrieveFeaturedMessages() {
        // Reached only from the retrieveTopics reply, so featured messages are stored after the
        // topics. Every featured message in the reply is parsed in one transaction, and the
        // refresh event is posted even when parsing failed.
        if (communityChannel != null) {
            try {
                communityChannel.push("featured_message:list", null).receive("ok", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        Realm realm2 = Realm.getDefaultInstance();
                        try {
                            realm2.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    try {
                                        JSONObject responseObject = new JSONObject(envelope.getPayload().get("response").toString());
                                        JSONArray jsonArray = responseObject.getJSONArray("featured_messages");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject featuredMessageObject = jsonArray.getJSONObject(i);
                                            JSONParser.parseFeaturedMessage(featuredMessageObject, communityId, realm, getActivity());
                                        }
                                    } catch (JSONException e) {
                                        Log.e("Chatapp - Chat", "Failed to parse featured messages", e);
                                    }
                                }
                            });
                        } finally {
                            realm2.close();
                        }
                        EventBus.getDefault().post(new FetchedCommunityFeaturedMessages(communityId));
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Socket action - Retrieve topics
     */
    private void retrieveTopics() {
        // The community's default topic id is read within the same transaction and passed to each
        // parsed topic.
        if (communityChannel != null) {
            try {
                communityChannel.push("topic:list", null).receive("ok", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        Realm realm2 = Realm.getDefaultInstance();
                        try {
                            realm2.beginTransaction();

                            String defaultTopicId = null;
                            Community community = Community.findById(communityId, realm2);
                            if (community != null) {
                                defaultTopicId = community.getDefaultTopicId();
                            }
                            JSONObject responseObject = new JSONObject(envelope.getPayload().get("response").toString());
                            JSONArray jsonArray = responseObject.getJSONArray("topics");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject topicObject = jsonArray.getJSONObject(i);
                                JSONParser.parseCommunityTopic(topicObject, communityId, defaultTopicId, realm2);
                            }

                            realm2.commitTransaction();
                        } catch (Exception e) {
                            Log.e("Chatapp - Community", "Failed to parse topics!", e);
                            // Any failure cancels the transaction, so no topic from this reply
                            // stays in Realm, but the topics event and the featured-message
                            // request still follow.
                            realm2.cancelTransaction();
                        } finally {
                            realm2.close();
                        }
                        EventBus.getDefault().post(new FetchedCommunityTopics(communityId, null));

                        // Retrieve featured messages
                        retrieveFeaturedMessages();
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Socket action - Retrieve community members
     */
    private void retrieveCommunityMembers() {
        // Stores every member in one transaction, then counts the stored members for the
        // community.
        if (communityChannel != null) {
            try {
                communityChannel.push("community_member:list", null).receive("ok", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        int count = 0;
                        Realm realm2 = Realm.getDefaultInstance();
                        try {
                            realm2.beginTransaction();
                            JSONObject responseObject = new JSONObject(envelope.getPayload().get("response").toString());
                            JSONArray jsonArray = responseObject.getJSONArray("community_members");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject communityMemberObject = jsonArray.getJSONObject(i);
                                JSONParser.parseCommunityMember(communityMemberObject, communityId, realm2);
                            }
                            realm2.commitTransaction();

                            count = (int) CommunityMember.countAllForCommunity(communityId, realm2);
                        } catch (Exception e) {
                            Log.e("Chatapp - Community", "Failed to parse community members!", e);
                            // On failure the transaction is cancelled and count stays 0, so
                            // FetchedCommunityMembers is posted with a count of 0 after the
                            // ghost-member request.
                            realm2.cancelTransaction();
                        } finally {
                            realm2.close();
                        }

                        // Resolve any ghost records
                        Api.getCommunityGhostMembers(communityId, getActivity());

                        // Update views
                        EventBus.getDefault().post(new FetchedCommunityMembers(communityId, count, null));
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Socket action - Retrieve community
     */
    private void retrieveCommunityInfo() {
        // Stores the "community" object from the reply through JSONParser.parseCommunity and then
        // posts FetchedCommunity for the current id, even after a parse failure.
        if (communityChannel != null) {
            try {
                communityChannel.push("community:info", null).receive("ok", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        Realm realm2 = Realm.getDefaultInstance();
                        try {
                            realm2.beginTransaction();
                            JSONObject responseObject = new JSONObject(envelope.getPayload().get("response").toString());
                            JSONObject communityObject = responseObject.getJSONObject("community");
                            JSONParser.parseCommunity(communityObject, getActivity(), realm2);
                            realm2.commitTransaction();
                        } catch (Exception e) {
                            Log.e("Chatapp - Community", "Failed to parse community info!", e);
                            realm2.cancelTransaction();
                        } finally {
                            realm2.close();
                        }
                        EventBus.getDefault().post(new FetchedCommunity(communityId, null));
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Socket action - Add or remove a reaction to/from a message
     */
    private void createDeleteReactionForMessage(final String messageId, final String emojiName, final boolean create) {
        // Pushes "reaction:add" when create is true and "reaction:destroy" otherwise, with the
        // message id and emoji slug; without a community channel nothing is sent, and no reply is
        // awaited.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ObjectNode payload = new ObjectMapper().createObjectNode();
                    payload.put("message_id", messageId);
                    payload.put("slug", emojiName);
                    if (communityChannel != null) {
                        communityChannel.push(create ? "reaction:add" : "reaction:destroy", payload);
                    }
                } catch (Exception e) {
                    Log.e("Chatapp - SocketService", "Failed to push reaction for message: " + messageId, e);
                }
            }
        });
    }

    /**
     * Asks the running service, through the bus, to stop.
     */
    public static void close() {
        // Goes through the bus, so stopServer only runs on an instance that is currently
        // registered.
        EventBus.getDefault().post(new CloseSocketService());
    }

    /**
     * Leaves the channel, then removes the socket's channels and disconnects it, on a background
     * thread so the UI thread is not blocked. Screens pass the socket and channel they hold when
     * they stop, so the new ones that a quick restart opens are not touched.
     */
    public static void closeInBackground(final Socket socket, final Channel channel, final String logTag) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    try {
                        // Each step has its own catch, so a failed leave still lets the socket be
                        // closed.
                        channel.leave();
                    } catch (Exception e) {
                        Log.e(logTag, "Failed to leave channel: " + channel.getTopic(), e);
                    }
                }
                if (socket != null) {
                    try {
                        // The socket's channels are removed before it disconnects.
                        socket.removeAllChannels();
                        socket.disconnect();
                    } catch (Exception e) {
                        Log.e(logTag, "Failed to close socket", e);
                    }
                }
            }
        });
    }
}
