/*
 * Shows one chat group's messages narrowed to a single kind, either images or messages mentioning
 * the user, chosen by an intent extra. The list is a live Realm query that a Phoenix websocket
 * channel keeps filled. onCreate reads the extras, loads the group, builds the adapter over the
 * query and only then opens the socket. Once the channel join succeeds, the filtered history is
 * pulled and written to Realm, and scrolling requests older pages the same way. Message updates
 * and presence events from the channel are stored too, with presence announced to the adapter
 * through an EventBus event. Adapter callbacks open threads, save images, delete messages and
 * toggle reactions, and onDestroy leaves the channel and disconnects off the main thread.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.quarafen.quarafen.MyApplication;
import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.PresenceChanged;
import io.quarafen.quarafen.events.ShouldDeleteMessageInCommunity;
import io.quarafen.quarafen.interfaces.EndlessRecyclerOnScrollListener;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.interfaces.ReactionClickListener;
import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.jobqueue.NetworkQueue;
import io.quarafen.quarafen.jobqueue.TaskQueue;
import io.quarafen.quarafen.jobqueue.jobs.ResetLastThreadReplyMessageJob;
import io.quarafen.quarafen.jobqueue.jobs.SaveImageToLibraryJob;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.ChatReaction;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.Emoji;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.PermissionUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.adapter.ChatSpecificTypeAdapter;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
 * Extends BaseActivity, whose getRealm() and realmIsValid() supply the UI-thread Realm used for
 * queries and local transactions here; callbacks running on socket or background threads open and
 * close their own default Realm instances instead.
 */
public class ChatSpecificTypeActivity extends BaseActivity {

    private RecyclerView recyclerview;
    private ChatSpecificTypeAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View connectionError;
    private View emptyView;
    private ImageView emptyViewImage;
    private TextView emptyViewTitle;
    private TextView emptyViewDescription;
    private ActionBar actionBar;

    private String groupId;
    private String communityId;
    private ChatGroup group;

    /**
     * Builds the ObjectNode payloads for the history, destroy and reaction pushes, and is shared
     * by the main thread, socket callbacks and AsyncTask runnables.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Stays null until the socket opens with a non-empty room topic. pullMessageHistory checks it
     * for null, while the delete and reaction pushes run inside catch-all blocks.
     */
    private Channel channel;
    private Socket socket;

    public static final String EXTRA_SPECIFIC_TYPE = "extra_specific_type";

    /**
     * The two accepted values of specificType. Each one picks the Realm query, the empty-view art
     * and text, the title and the server-side history filter.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_MENTIONING_ME = 1;

    /**
     * Falls back to TYPE_IMAGE when the extra is absent. An int matching neither constant leaves
     * messages null, because no switch case assigns it.
     */
    private int specificType = TYPE_IMAGE;
    /**
     * Remembers the image chosen while a permission request is outstanding, so
     * onRequestPermissionsResult can save it once access is granted.
     */
    private String imageToBeSaved;
    /**
     * Stays false until the first history response has been stored. Until then the change listener
     * leaves the empty view alone, so local rows shifting before the server answers cannot show or
     * hide it early.
     */
    private boolean historyIsLoaded = false;
    /**
     * Maps each presence key to its set of phx_ref connection references, and a key is kept only
     * while its set is non-empty. Socket callbacks write it and the main-thread subscriber reads
     * it, so every access synchronizes on the map itself.
     */
    private Map<String, Set<String>> presence = new HashMap<>();

    /**
     * Live query behind the adapter. Rows written by any Realm instance show up here and fire the
     * change listener added in setupRecyclerView.
     */
    private RealmResults<ChatMessage> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and setContentView, so the slide-in and slide-out from the
        // end edge are in place for this window. Any exception is swallowed and the screen then
        // opens without the slide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));
            } catch (Exception e) {
                // ignore if not available
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_specific_type);

        Toolbar toolbar = findViewById(R.id.toolbar);
        recyclerview = findViewById(R.id.recyclerview);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        connectionError = findViewById(R.id.connection_error);
        emptyView = findViewById(R.id.empty_view);
        emptyViewImage = findViewById(R.id.empty_view_image);
        emptyViewTitle = findViewById(R.id.empty_view_title);
        emptyViewDescription = findViewById(R.id.empty_view_description);

        // The toolbar becomes the action bar with an up arrow, and onOptionsItemSelected turns a
        // tap on it into a back press.
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        // The extra keys match those written by startUsing. communityId is null when the
        // three-argument overload was used.
        Intent intent = getIntent();
        groupId = intent.getStringExtra("extra_group_id");
        specificType = intent.getIntExtra(EXTRA_SPECIFIC_TYPE, TYPE_IMAGE);
        communityId = intent.getStringExtra("extra_community_id");

        // Only the empty-view art and text differ per type here. An unknown type keeps whatever
        // the layout declares.
        switch (specificType) {
            case TYPE_IMAGE: {
                emptyViewImage.setImageResource(R.drawable.ic_empty_photos_150dp);
                emptyViewTitle.setText(R.string.photo_chat_empty_title);
                emptyViewDescription.setText(R.string.photo_chat_empty_description);
                break;
            }
            case TYPE_MENTIONING_ME: {
                emptyViewImage.setImageResource(R.drawable.ic_empty_messages_150dp);
                emptyViewTitle.setText(R.string.mention_chat_empty_title);
                emptyViewDescription.setText(R.string.mention_chat_empty_description);
                break;
            }
        }

        // The group may be absent from Realm. fillInDetails and the channel setup below both
        // tolerate a null group.
        group = ChatGroup.findById(groupId, getRealm());
        // The title and the adapter with its query are set up before the socket opens, so both
        // exist by the time any history or update arrives.
        fillInDetails();
        setupRecyclerView();

        // The refresh gesture is disabled, so the layout serves only as a loading spinner.
        // setRefreshing is posted so it runs after the view is attached, and showLoading(false)
        // turns it off after a history response.
        swipeRefreshLayout.setColorSchemeResources(R.color.celadon, R.color.ice_cold);
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        // Without a stored group or room no socket is opened, so no history is ever pulled for
        // this screen.
        if (group != null && group.getRoom() != null) {
            setupChannel(group.getRoom().getChannel());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits PresenceChanged delivery to
        // while the screen is visible. Presence keeps being recorded in the map meanwhile, and the
        // next event after a restart pushes the full current key set.
        EventBus.getDefault().register(this);
        // The admin flag is refreshed on every start, but only when a community id was passed in.
        if (TextUtils.safeNullCheck(communityId)) {
            updateCommunityData();
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Detaching the query listeners here stops later Realm changes from calling
        // showOrHideEmptyView for a screen being torn down.
        if (messages != null) {
            messages.removeChangeListeners();
        }
        // Leaving the channel and disconnecting run on the AsyncTask pool instead of the main
        // thread. The runnable reads channel and socket when it runs.
        AsyncTask.execute(closeSocketInBackground);
        super.onDestroy();
    }

    /**
     * Runs on the main thread. A copy of the key set is taken under the lock, so the adapter gets
     * a snapshot that later socket-thread writes cannot change. A full refresh follows because any
     * row's presence may have changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final PresenceChanged event) {
        if (adapter != null) {
            synchronized (presence) {
                adapter.setPresence(new HashSet<>(presence.keySet()));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * isValid guards against a managed group that has been deleted or whose Realm is closed. The
     * title names the type and the subtitle is the group name.
     */
    private void fillInDetails() {
        if (group != null && group.isValid()) {
            if (actionBar != null) {
                actionBar.setTitle(specificType == TYPE_MENTIONING_ME ? R.string.mentions : R.string.photos);
                actionBar.setSubtitle(group.getName());
            }
        }
    }

    /**
     * Runs from onStart, after onCreate has built the adapter. A missing community leaves the
     * adapter's admin flag as it was.
     */
    private void updateCommunityData() {
        final Community community = Community.findById(communityId, getRealm());
        if (community != null && adapter != null) {
            adapter.setCommunityAdmin(community.isAdmin());
        }
    }

    /**
     * Picks the query for the type, attaches the empty-view listener, builds the adapter with its
     * four callbacks and wires endless scrolling to older history.
     */
    private void setupRecyclerView() {

        switch (specificType) {
            case TYPE_IMAGE: {
                messages = ChatMessage.findAllImages(getRealm(), groupId);
                break;
            }
            case TYPE_MENTIONING_ME: {
                messages = ChatMessage.findAllMentioningMe(getRealm(), groupId);
                break;
            }
        }
        if (messages != null) {
            // Fires whenever rows matching the query change, whichever thread's Realm wrote them.
            messages.addChangeListener(new RealmChangeListener<RealmResults<ChatMessage>>() {
                @Override
                public void onChange(RealmResults<ChatMessage> messages) {
                    // display the empty view if there are no stored messages
                    if (historyIsLoaded) {
                        showOrHideEmptyView();
                    }
                }
            });
        }

        // The four callbacks, in order, open a message's thread, save an image, delete a message
        // and toggle a reaction.
        adapter = new ChatSpecificTypeAdapter(this, messages, specificType, new IDClickListener() {
            @Override
            public void onClick(View view, String chatMessageId, final int position) {
                // A separate default Realm is opened for the lookup and always closed in finally,
                // whatever the result.
                Realm realm = Realm.getDefaultInstance();
                try {
                    ChatMessage message = ChatMessage.findById(realm, chatMessageId);
                    // Only messages with STATUS_SENT open a thread. A root message has no threadId
                    // and opens the thread under its own id.
                    if (message != null && message.getStatus() == ChatMessage.STATUS_SENT) {
                        // Example: a reply with threadId "t1" opens thread "t1", while a root
                        // message "m5" with no threadId opens thread "m5".
                        String threadId = (message.getThreadId() != null) ? message.getThreadId() : message.getId();
                        ChatActivity.startUsingThread(ChatSpecificTypeActivity.this, groupId, threadId);
                    }
                } finally {
                    realm.close();
                }
            }
        }, new IDClickListener() {
            @Override
            public void onClick(View view, String imageLocation, final int position) {
                saveImageToGallery(imageLocation);
            }
        }, new IDClickListener() {
            @Override
            public void onClick(View view, String chatMessageId, final int position) {
                try {
                    if (messages != null) {
                        // The position comes from the adapter and can be stale while the results
                        // update. An out-of-range get is caught below and only logged.
                        ChatMessage item = messages.get(position);
                        if (item != null) {
                            // threadId and the last-reply flag are read before the local delete,
                            // because the managed item cannot be read once its row is removed.
                            String threadId = item.getThreadId();
                            boolean isReplyLastMessage = item.isThreadLastMessage();
                            // The remote delete is requested first, then the local rows are
                            // removed without waiting for the server.
                            deleteMessage(item.getId());

                            if (realmIsValid()) {
                                // delete this message AND any replies
                                final String id = item.getId();
                                // A single transaction removes the message and every message whose
                                // threadId equals its id. Deleting root "m5" therefore also drops
                                // its replies with threadId "m5", while deleting a reply removes
                                // only that reply unless other rows point to it.
                                getRealm().beginTransaction();
                                getRealm()
                                        .where(ChatMessage.class)
                                        .beginGroup()
                                        .equalTo("id", id)
                                        .or()
                                        .equalTo("threadId", id)
                                        .endGroup()
                                        .findAll()
                                        .deleteAllFromRealm();
                                getRealm().commitTransaction();
                            }

                            // The reset job is queued only when the deleted message was a reply
                            // and also that thread's last one. It runs on the TaskQueue in the
                            // background.
                            if (TextUtils.safeNullCheck(threadId) && isReplyLastMessage) {
                                // if this was a reply being deleted, reset the original's lastReplyMessage
                                TaskQueue.getInstance(ChatSpecificTypeActivity.this).addJobInBackground(new ResetLastThreadReplyMessageJob(threadId));
                            }
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.e("Quarafen - Chat", "This item is not available anymore. Data set is probably updating...", e);
                }
            }
        }, new ReactionClickListener() {
            @Override
            public void onClick(View view, final String messageId, final String emojiName, final boolean shouldAdd) {
                // The local reaction row changes only if one for this emoji already exists. A
                // first-time add creates nothing locally and relies on the server push below.
                if (realmIsValid()) {
                    getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            ChatMessage message = ChatMessage.findById(realm, messageId);
                            if (message != null && message.getReactions() != null) {
                                // update the local reaction's data
                                ChatReaction reaction = message.getReactions().where().equalTo("emojiName", emojiName).findFirst();
                                if (reaction != null) {
                                    reaction.setMine(shouldAdd);
                                    if (shouldAdd) {
                                        // bump up the count
                                        reaction.setCount(reaction.getCount() + 1);
                                    } else {
                                        // Example: removing from a count of 3 leaves 2, while
                                        // removing from a count of 1 deletes the row so no
                                        // zero-count reaction remains.
                                        if (reaction.getCount() > 1) {
                                            // bump down the count without deleting the object
                                            reaction.setCount(reaction.getCount() - 1);
                                        } else {
                                            // remove this faded reaction from the database
                                            reaction.deleteFromRealm();
                                        }
                                    }
                                }
                            }
                            // Adds also mark the emoji as frequently used and raise its use count,
                            // inside the same transaction as the reaction change.
                            if (shouldAdd) {
                                // show the used emoji as recent by updating its count and frequently used state
                                Emoji emoji = Emoji.findByKey(emojiName, realm);
                                if (emoji != null) {
                                    emoji.setFrequentlyUsed(true);
                                    emoji.setUsedCount(emoji.getUsedCount() + 1);
                                }
                            }
                        }
                    });
                }
                // Sent even when the local Realm is unavailable, so the server state still
                // changes.
                createDeleteReactionForMessage(messageId, emojiName, shouldAdd);
            }
        });

        // A vertical list whose scroll listener asks for another page when the end is reached.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerview.setLayoutManager(layoutManager);
        recyclerview.setAdapter(adapter);
        recyclerview.setOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {

                // The spinner is shown on the main thread, then the history request with the
                // oldest-message cursor runs on the AsyncTask pool.
                swipeRefreshLayout.setRefreshing(true);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        pullMessageHistory(true);
                    }
                });
            }
        });
    }

    /**
     * The access token and client info are sent as query parameters of the websocket URL. The
     * open, close and error callbacks are chained before connect(), and any exception while
     * building or connecting is only logged.
     */
    private void setupChannel(final String roomChannel) {
        try {
            // setup and connect to our websocket
            socket = new Socket(SocketService.BASE_SOCKET_URL + "websocket?token=" + AuthUtils.get(this).getAccessToken() + "&client=" + MyApplication.getOldClientInfo());
            socket.onOpen(new ISocketOpenCallback() {
                @Override
                public void onOpen() {
                    Log.i("Quarafen - Chat Settings", "Socket is open!");

                    // With an empty or null topic the socket stays open but joins no channel.
                    if (TextUtils.safeNullCheck(roomChannel)) {
                        try {
                            // subscribe to the channel where this group lives
                            channel = socket.chan(roomChannel, null);
                            // History is first requested only from the join's "ok" reply, so the
                            // filtered push goes to a joined channel.
                            channel.join().receive("ok", new IMessageCallback() {
                                @Override
                                public void onMessage(final Envelope envelope) {
                                    // channel is ready, now fetch the messages history
                                    pullMessageHistory();
                                }
                            });
                            // Each update is parsed into Realm on a fresh default instance. The
                            // transaction is committed and the Realm closed on every path,
                            // including a parse failure, so whatever was written before a failure
                            // is kept.
                            channel.on("message:update", new IMessageCallback() {
                                @Override
                                public void onMessage(final Envelope envelope) {
                                    // the connection works, no error to show
                                    showConnectionError(false);

                                    Realm realm = Realm.getDefaultInstance();
                                    realm.beginTransaction();
                                    try {
                                        JSONObject eventJson = new JSONObject(envelope.getPayload().toString());
                                        JSONObject messageJson = eventJson.getJSONObject("message");
                                        ChatMessage.parseForGroup(messageJson, groupId, realm, ChatSpecificTypeActivity.this);
                                    } catch (JSONException e) {
                                        Log.e("Quarafen - Chat", "Failed to parse message update", e);
                                    } finally {
                                        realm.commitTransaction();
                                        realm.close();
                                    }
                                }
                            });
                            // A full snapshot that replaces the whole map. Example:
                            // {"u1":{"metas":[{"phx_ref":"a"},{"phx_ref":"b"}]}} leaves the map as
                            // u1 → {a, b}.
                            channel.on("presence_state", new IMessageCallback() {
                                @Override
                                public void onMessage(final Envelope envelope) {
                                    try {
                                        JSONObject eventJson = new JSONObject(envelope.getPayload().toString());

                                        if (presence != null) synchronized (presence) {
                                            JSONObject data;
                                            // clear any previous data
                                            presence.clear();
                                            Iterator<String> presenceIds = eventJson.keys();
                                            while (presenceIds.hasNext()) {
                                                String presenceId = presenceIds.next();
                                                data = eventJson.getJSONObject(presenceId);
                                                JSONArray metas = data.getJSONArray("metas");
                                                Set<String> set = new HashSet<>(metas.length());
                                                for (int i = 0; i < metas.length(); i++) {
                                                    set.add(metas.getJSONObject(i).getString("phx_ref"));
                                                }
                                                // Keys whose metas list is empty are left out, so
                                                // every stored set is non-empty.
                                                if (set.size() > 0) {
                                                    presence.put(presenceId, set);
                                                }
                                            }
                                            // Posted while the lock is still held. The subscriber
                                            // runs on the main thread and takes the lock again
                                            // there.
                                            EventBus.getDefault().post(new PresenceChanged());
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                }
                            });
                            // Joins are applied before leaves, so a ref that joins and leaves
                            // within the same diff ends up removed. Example: with u1 → {a}, joins
                            // u1 [b] and leaves u1 [a] give u1 → {b}.
                            channel.on("presence_diff", new IMessageCallback() {
                                @Override
                                public void onMessage(final Envelope envelope) {
                                    try {
                                        JSONObject eventJson = new JSONObject(envelope.getPayload().toString());
                                        JSONObject data;
                                        JSONArray metas;
                                        Set<String> set;

                                        if (presence != null) synchronized (presence) {
                                            // handle any joins first
                                            data = eventJson.getJSONObject("joins");
                                            Iterator<String> presenceIds = data.keys();
                                            while (presenceIds.hasNext()) {
                                                String presenceId = presenceIds.next();
                                                set = presence.get(presenceId);
                                                if (set == null) {
                                                    set = new HashSet<>();
                                                }
                                                metas = data.getJSONObject(presenceId).getJSONArray("metas");
                                                for (int i = 0; i < metas.length(); i++) {
                                                    set.add(metas.getJSONObject(i).getString("phx_ref"));
                                                }
                                                presence.put(presenceId, set);
                                            }

                                            // then handle any leaves
                                            data = eventJson.getJSONObject("leaves");
                                            presenceIds = data.keys();
                                            while (presenceIds.hasNext()) {
                                                String presenceId = presenceIds.next();
                                                set = presence.get(presenceId);
                                                // A leave for a key never seen is ignored instead of
                                                // creating an entry.
                                                if (set == null) {
                                                    continue;
                                                }
                                                metas = data.getJSONObject(presenceId).getJSONArray("metas");
                                                for (int i = 0; i < metas.length(); i++) {
                                                    set.remove(metas.getJSONObject(i).getString("phx_ref"));
                                                }
                                                // A key whose last ref has left is removed, which
                                                // keeps the rule that stored sets are never empty.
                                                if (set.size() > 0) {
                                                    presence.put(presenceId, set);
                                                } else {
                                                    presence.remove(presenceId);
                                                }
                                            }
                                            EventBus.getDefault().post(new PresenceChanged());
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Any failure while creating or joining the channel or registering
                            // handlers is only logged, and no history is pulled.
                            Log.e("Quarafen - Chat Settings", "Failed to join channel " + roomChannel, e);
                        }
                    }

                }
            }).onClose(new ISocketCloseCallback() {
                @Override
                public void onClose() {
                    Log.i("Quarafen - Chat Settings", "Socket is closed!");
                }
            }).onError(new IErrorCallback() {
                @Override
                public void onError(String reason) {
                    // Close and error callbacks only log and change no screen state.
                    Log.e("Quarafen - Chat Settings", "Error when connecting to user web socket: " + reason);
                }
            }).connect();
        } catch (Exception e) {
            Log.e("Quarafen - Chat Settings", "Failed to connect", e);
        }
    }

    /**
     * Initial load from the join reply, with no "before" cursor.
     */
    private void pullMessageHistory() {
        pullMessageHistory(false);
    }

    /**
     * Runs on a socket callback thread or the AsyncTask pool, never the main thread, so any Realm
     * it uses is a default instance it opens and closes itself.
     */
    private void pullMessageHistory(boolean loadOlder) {

        if (channel != null) {
            try {

                ObjectNode node = null;
                // The cursor is the oldest stored message's timestamp divided by 1000 with integer
                // division. For example, 90500 becomes 90.
                if (loadOlder) {
                    // fetch oldest message
                    Realm realmBg = Realm.getDefaultInstance();
                    ChatMessage firstMessage = ChatMessage.findFirstMessageInConversation(groupId, realmBg);
                    if (firstMessage != null) {
                        node = objectMapper.createObjectNode();
                        node.put("before", firstMessage.getTimestamp() / 1000L);
                    }
                    realmBg.close();
                }

                // When no older message exists, or on the first load, the payload carries only the
                // filter, so the server picks the range.
                if (node == null) {
                    node = objectMapper.createObjectNode();
                }

                // TYPE_IMAGE asks for chat messages of sub_type image, and TYPE_MENTIONING_ME sets
                // mentioning_me. An unknown type sends an empty filter object.
                ObjectNode filterNode = node.putObject("filter_parameters");
                switch (specificType) {
                    case TYPE_IMAGE: {
                        filterNode.put("type", "chat");
                        filterNode.put("sub_type", "image");
                        break;
                    }
                    case TYPE_MENTIONING_ME: {
                        filterNode.put("mentioning_me", true);
                        break;
                    }
                }

                // On "ok", every entry of response.messages is parsed into Realm in one
                // transaction, with a flag saying whether this is the mentions view. The spinner
                // is then stopped and the empty view re-evaluated.
                channel
                        .push("message:history", node)
                        .receive("ok", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {
                                // the connection works, no error to show
                                showConnectionError(false);

                                // put this data in the database
                                Realm realmBg = null;
                                try {
                                    realmBg = Realm.getDefaultInstance();
                                    realmBg.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realmBg) {
                                            try {
                                                // A parse failure is logged and the transaction
                                                // still commits whatever entries were parsed before
                                                // it.
                                                JSONObject payload = new JSONObject(envelope.getPayload().get("response").toString());
                                                JSONArray messages = payload.getJSONArray("messages");
                                                for (int i = 0; i < messages.length(); i++) {
                                                    payload = messages.getJSONObject(i);
                                                    ChatMessage.parseForGroup(payload, groupId,
                                                            (specificType == TYPE_MENTIONING_ME), realmBg,
                                                            ChatSpecificTypeActivity.this);
                                                }
                                            } catch (JSONException e) {
                                                Log.e("Quarafen - Chat", "Failed to parse message history", e);
                                            }
                                        }
                                    });
                                } finally {
                                    if (realmBg != null) {
                                        realmBg.close();
                                    }
                                    // In finally, so the spinner stops even if opening the Realm
                                    // or the transaction throws.
                                    showLoading(false);
                                }
                                // From here on the query's change listener also updates the empty
                                // view. The first evaluation is posted to the main thread because
                                // this callback runs on the socket thread.
                                historyIsLoaded = true;
                                ChatSpecificTypeActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showOrHideEmptyView();
                                    }
                                });
                            }
                        })
                        .timeout(new ITimeoutCallback() {
                            @Override
                            public void onTimeout() {
                                // A timeout only shows the connection-error banner.
                                Log.w("Quarafen - Chat", "Timed out when pulling message history...");
                                showConnectionError(true);
                            }
                        });
            } catch (IOException e) {
                // Thrown by the push call; the banner is shown in that case too.
                Log.e("Quarafen - Chat", "Failed to pull message history, room members or mention groups", e);
                showConnectionError(true);
            }
        }
    }

    /**
     * The empty view shows when there is no query, the results are invalid or nothing matches. A
     * missing view only logs.
     */
    private void showOrHideEmptyView() {
        try {
            if (messages != null && messages.isValid() && messages.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {
            Log.e("Quarafen - Home", "Layout views not available. " + e.getMessage());
        }
    }

    /**
     * Callers run on socket or background threads, so the change is posted to the UI thread.
     */
    private void showLoading(final boolean shouldShow) {
        ChatSpecificTypeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(shouldShow);
            }
        });
    }

    /**
     * Also called from socket threads, including on every successful update or history reply to
     * hide a stale banner.
     */
    private void showConnectionError(final boolean shouldShow) {
        ChatSpecificTypeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectionError.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Community admins only post an event, which an EventBus subscriber elsewhere handles. Other
     * users push message:destroy off the main thread, with any failure, such as an unjoined
     * channel, silently ignored.
     */
    private void deleteMessage(final String messageId) {

        Community community = Community.findById(communityId, getRealm());
        if (community != null && community.isAdmin()) {
            // post an event to delete this message as a community admin
            EventBus.getDefault().post(new ShouldDeleteMessageInCommunity(messageId));
        } else {
            // delete it from the group
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ObjectNode node = objectMapper.createObjectNode();
                        node.put("id", messageId);
                        channel.push("message:destroy", node);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * Sends "reaction:add" or "reaction:destroy" with the emoji name as slug, off the main thread,
     * and ignores any failure.
     */
    private void createDeleteReactionForMessage(final String messageId, final String emojiName, final boolean shouldAdd) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ObjectNode node = objectMapper.createObjectNode();
                    node.put("message_id", messageId);
                    node.put("slug", emojiName);
                    channel.push((shouldAdd) ? "reaction:add" : "reaction:destroy", node);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * The image is remembered only when a request dialog is shown. A disabled permission shows a
     * snackbar, and an existing grant queues the save job on the NetworkQueue right away.
     */
    private void saveImageToGallery(final String imageLocation) {

        PermissionUtils.checkImagesGalleryPermission(this, new PermissionUtils.PermissionCallback() {
            @Override
            public void onPermissionNeverAsked(PermissionUtils.Permission permission) {
                imageToBeSaved = imageLocation;
                PermissionUtils.requestPermission(ChatSpecificTypeActivity.this, permission);
            }

            @Override
            public void onPermissionPreviouslyDenied(PermissionUtils.Permission permission) {
                imageToBeSaved = imageLocation;
                PermissionUtils.requestPermission(ChatSpecificTypeActivity.this, permission);
            }

            @Override
            public void onPermissionDisabled() {
                PermissionUtils.showPermissionSnackbar(ChatSpecificTypeActivity.this, recyclerview, R.string.storage_save_image_permission_error);
            }

            @Override
            public void onPermissionGranted() {
                NetworkQueue.getInstance(ChatSpecificTypeActivity.this).addJobInBackground(new SaveImageToLibraryJob(imageLocation));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Treated as back so the return transition set in onCreate plays.
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes PERMISSION_REQUEST_STORAGE and PERMISSION_REQUEST_IMAGES are handled. The pending image is saved once
        // and then cleared, so a second grant result does nothing.
        if (requestCode == PermissionUtils.PERMISSION_REQUEST_STORAGE || requestCode == PermissionUtils.PERMISSION_REQUEST_IMAGES) {
            // Needs the first result to be granted and a pending image. Calling saveImageToGallery
            // again re-checks the permission, which now takes the granted path and queues the
            // save.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && TextUtils.safeNullCheck(imageToBeSaved)) {
                saveImageToGallery(imageToBeSaved);
                imageToBeSaved = null;
            }
        }
    }

    /**
     * Leave and disconnect each have their own try, so a failed leave still lets the socket
     * disconnect.
     */
    final Runnable closeSocketInBackground = new Runnable() {
        @Override
        public void run() {
            if (channel != null) {
                try {
                    //unsubscribe from the channel tied to this group
                    channel.leave();
                } catch (Exception e) {
                    Log.e("Quarafen - Chat Settings", "Failed to leave channel: " + channel.getTopic(), e);
                }
            }
            if (socket != null) {
                try {
                    socket.disconnect();
                } catch (Exception e) {
                    Log.e("Quarafen - Chat Settings", "Failed to close socket", e);
                }
            }
        }
    };

    /**
     * Opens the screen without a community id, so onStart skips the admin lookup.
     */
    public static void startUsing(final Activity activity, final String groupId, final int type) {
        startUsing(activity, groupId, type, null);
    }

    public static void startUsing(final Activity activity, final String groupId, final int type, String communityId) {
        // Scene-transition options from the calling activity let the slide transitions set in
        // onCreate play. The extra keys written here are the ones onCreate reads.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
        Intent intent = new Intent(activity, ChatSpecificTypeActivity.class);
        intent.putExtra("extra_group_id", groupId);
        intent.putExtra(ChatSpecificTypeActivity.EXTRA_SPECIFIC_TYPE, type);
        intent.putExtra("extra_community_id", communityId);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
