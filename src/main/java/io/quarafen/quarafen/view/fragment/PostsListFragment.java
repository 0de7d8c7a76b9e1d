/*
 * Shows a community's featured posts from Realm, filtered by the selected topic, and keeps the
 * empty view in step through a Realm change listener. onStart queries Realm, asks the server for
 * posts with Api.getPostsList and opens a Phoenix socket to the community channel. The answer
 * comes back as a GetPostsListSuccess event on the EventBus, which clears isLoading, stores paging
 * values and requests gallery data for the gallery parts of the shown posts. onStop undoes what
 * onStart set up: the bus registration, the Realm listeners and the socket. The MapViews held by
 * the adapter get each fragment lifecycle call forwarded to them.
 */
package io.quarafen.quarafen.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.MapView;

import io.quarafen.quarafen.MyApplication;
import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.GetPostsListSuccess;
import io.quarafen.quarafen.interfaces.IDClickListener;
import io.quarafen.quarafen.interfaces.VisibilityListener;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.requests.TopicRequest;
import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.Post;
import io.quarafen.quarafen.model.PostMessagePart;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.BaseActivity;
import io.quarafen.quarafen.view.activity.PostCommentsActivity;
import io.quarafen.quarafen.view.activity.PostCreateActivity;
import io.quarafen.quarafen.view.adapter.MyNoAlphaItemAnimator;
import io.quarafen.quarafen.view.adapter.PostsListAdapter;
import io.quarafen.quarafen.view.adapter.SpaceTopicAdapter;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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
import org.phoenixframework.channels.Socket;

public class PostsListFragment extends BaseFragment implements View.OnClickListener, VisibilityListener {

    public static final String TAG = ChatFragment.class.getSimpleName();


    private View emptyView;
    private View connectionError;
    private BaseActivity activity;
    private RecyclerView recyclerView;
    private RecyclerView topicRecyclerView;

    private PostsListAdapter postsAdapter;
    private SpaceTopicAdapter spaceTopicAdapter;
    private RealmResults<Post> posts;

    private SwipeRefreshLayout swipeRefreshLayout;

    private HudAlert hudAlert;
    private String communityId;
    private String selectTopicId;
    /**
     * Counts socket errors whose reason contains "403"; it goes back to 0 when a channel message
     * arrives or after the tenth such error.
     */
    private int failedConnectionCount = 0;

    private Socket socket;

    private Channel channel;

    /**
     * True while a post-list request is in flight; loadPostList drops new calls until
     * onMessageEvent or onStop clears it.
     */
    private boolean isLoading;
    private String end_cursor = "";
    private boolean loadMore = true;


    /**
     * The arguments go in a Bundle so they survive when the system recreates the fragment;
     * onCreate reads communityId back.
     */
    public static PostsListFragment newInstance(String communityId, String communityTopicId,  View bottomSheetView) {
        PostsListFragment fragment = new PostsListFragment();
        Bundle args = new Bundle();
        args.putString("communityId", communityId);
        args.putString("communityTopicId", communityTopicId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (BaseActivity)context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Fragment must be attached to a Posts activity.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            communityId = args.getString("communityId");
        }
        getTopicsFromServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_posts, container, false);
        emptyView = rootView.findViewById(R.id.empty_view);
        connectionError = rootView.findViewById(R.id.connection_error);
        recyclerView = rootView.findViewById(R.id.posts_recyclerview);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        topicRecyclerView = rootView.findViewById(R.id.post_topic_recyclerview);
        hudAlert = rootView.findViewById(R.id.hud);

        setupRecyclerView();
        setupTopicRecyclerView();

        rootView.findViewById(R.id.clear_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every Post in Realm, not only this community's. The change listener on
                // posts then fires and shows the empty view.
                getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.delete(Post.class);
                    }
                });
            }
        });

        rootView.findViewById(R.id.fab_add_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(activity);
                Intent intent = new Intent(activity, PostCreateActivity.class);
                intent.putExtra("communityId", communityId);
                intent.putExtra("topicId", selectTopicId);
                // The result goes to the host activity under request code 1002, because the call
                // is started on the activity rather than on the fragment.
                ActivityCompat.startActivityForResult(activity, intent, 1002,
                        options.toBundle());
            }
        });

        return rootView;
    }



    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);

        // The query is rebuilt on each start, because onStop removed the previous listeners. The
        // adapter already exists from onCreateView, so it is rebound to the new results.
        posts = Post.findAllFeatured(communityId, selectTopicId, getRealm());
        if(postsAdapter != null) {
            postsAdapter.updateData(posts);
            postsAdapter.notifyDataSetChanged();
        }

        posts.addChangeListener(new RealmChangeListener<RealmResults<Post>>() {
            @Override
            public void onChange(RealmResults<Post> element) {

                showOrHideEmptyView();

            }
        });

        loadMore = true;
        // The initial load passes false; only the swipe gesture passes true. If a request is still
        // in flight, the call is dropped.
        loadPostList(false);
        // Requests galleries for what Realm already holds; onMessageEvent repeats this once fresh
        // posts arrive.
        getPostGallery();

        swipeRefreshLayout.setColorSchemeResources(R.color.celadon, R.color.ice_cold);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPostList(true);
            }
        });

        Community community = Community.findById(communityId, getRealm());
        setupToolbarProfileIcon(getView(), community, getResources().getString(R.string.posts));

        // Live link to the community's channel; onStop closes it.
        connectChat(community.getCommunityChannel());

        // The topic strip is refilled from the community on every start, so topics stored since
        // the last start appear.
        if(spaceTopicAdapter != null) {
            spaceTopicAdapter.updateData(community.getTopics());
            spaceTopicAdapter.notifyDataSetChanged();
        }

    }



    @Override
    public void onResume() {
        super.onResume();
        showOrHideEmptyView();

        if (postsAdapter != null) {
            // MapView needs each host lifecycle call forwarded. This method and the ones that
            // follow pass resume, low memory, pause, save and destroy to every map the adapter
            // holds.
            for (MapView mapView: postsAdapter.getMaps()) {
                mapView.onResume();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (postsAdapter != null) {
            for (MapView mapView: postsAdapter.getMaps()) {
                mapView.onLowMemory();
            }
        }
    }

    @Override
    public void onPause() {
        if (postsAdapter != null) {
            for (MapView mapView: postsAdapter.getMaps()) {
                mapView.onPause();
            }
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (postsAdapter != null) {
            // Every map writes into the same outState Bundle before the fragment saves its own
            // state.
            for (MapView mapView: postsAdapter.getMaps()) {
                mapView.onSaveInstanceState(outState);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {

        // Pairs with the register call in onStart; registering again while still registered would
        // make EventBus throw.
        EventBus.getDefault().unregister(this);
        isLoading = false;
        if (posts != null) {
            posts.removeChangeListeners();
        }

        // The socket is closed off the main thread. The fields are nulled so the next onStart sees
        // no socket and builds a fresh one in connectChat.
        SocketService.closeInBackground(socket, channel, "Quarafen - Chat");
        socket = null;
        channel = null;


        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (postsAdapter != null) {
            for (MapView mapView: postsAdapter.getMaps()) {
                mapView.onDestroy();
            }
        }

        if (recyclerView != null) {
            // Drops the scroll listener, which holds activity for its Glide calls.
            recyclerView.clearOnScrollListeners();
        }
        super.onDestroy();
    }

    private void getTopicsFromServer() {
        TopicRequest.getTopics(communityId, activity, (response, error) -> {
        });
    }


    private void setupRecyclerView() {

        // The first listener opens the comments screen for the tapped post id. The second reloads
        // the list with loadFirst false and is subject to the isLoading guard.
        postsAdapter = new PostsListAdapter(activity, this,  null, new IDClickListener() {
            @Override
            public void onClick(View view, String objectId, int position) {
                Intent i = new Intent(activity, PostCommentsActivity.class);
                i.putExtra("extra_post_id", objectId);
                startActivity(i);
            }
        }, new IDClickListener() {
            @Override
            public void onClick(View view, String objectId, int position) {
                loadPostList(false);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        recyclerView.setItemAnimator(new MyNoAlphaItemAnimator());
        recyclerView.setAdapter(postsAdapter);
        // Glide requests are paused while the list is dragged or settling and resumed when it
        // comes to rest. Exceptions from Glide.with are only printed, so scrolling still works.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        try {
                            Glide.with(activity).resumeRequests();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        try {
                            Glide.with(activity).pauseRequests();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    private void setupTopicRecyclerView() {
        // The topic listener is kept even when selectTopicId changes; only the posts query it
        // builds is swapped.
        spaceTopicAdapter = new SpaceTopicAdapter(activity, false,  null, new IDClickListener() {
            @Override
            public void onClick(View view, String objectId, int position) {
                // Changing the topic re-queries Realm, moves the change listener and rebinds the
                // adapter; no request goes to the server here.
                selectTopicId = objectId;
                if (posts != null) {
                    posts.removeChangeListeners();
                }
                posts = Post.findAllFeatured(communityId, selectTopicId, getRealm());
                posts.addChangeListener(new RealmChangeListener<RealmResults<Post>>() {
                    @Override
                    public void onChange(RealmResults<Post> element) {
                        showOrHideEmptyView();
                    }
                });

                if(postsAdapter != null) {
                    postsAdapter.updateData(posts);
                    postsAdapter.notifyDataSetChanged();
                    // Called directly because a Realm change listener fires only on later changes,
                    // not when it is added, so the new topic's empty state would not show
                    // otherwise.
                    showOrHideEmptyView();
                }
             }
        });

        LinearLayoutManager topicLayoutManager = new LinearLayoutManager(activity);
        // Topics scroll sideways in one row.
        topicLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        topicRecyclerView.setLayoutManager(topicLayoutManager);
        topicRecyclerView.setItemAnimator(new MyNoAlphaItemAnimator());
        topicRecyclerView.setAdapter(spaceTopicAdapter);
    }


    /**
     * With a socket already connected, only the channel join runs, on AsyncTask's background
     * executor. Otherwise a new socket is built with the access token and client info in the URL
     * query, and the join waits for onOpen.
     */
    private void connectChat(final String roomChannel) {
        if (socket != null && socket.isConnected()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    PostsListFragment.this.joinChannel(roomChannel);
                }
            });
        }else {
            try {
                socket = new Socket(  SocketService.BASE_SOCKET_URL +"websocket?token="
                        + AuthUtils.get(activity).getAccessToken()
                        + "&client=" + MyApplication.getClientInfo() );

                socket
                        .onOpen(new ISocketOpenCallback() {
                            @Override
                            public void onOpen() {
                                Log.i("Quarafen - Chat", "Socket is open!");
                                PostsListFragment.this.joinChannel(roomChannel);
                            }
                        })
                        .onClose(new ISocketCloseCallback() {
                            @Override
                            public void onClose() {
                                Log.i("Quarafen - Chat", "Socket is closed!");
                            }
                        })
                        .onError(new IErrorCallback() {
                            // Socket callbacks do not run on the main thread, so
                            // showConnectionError posts its view change to the UI thread.
                            @Override
                            public void onError(String reason) {
                                Log.e("Quarafen - Chat", "Error when connecting to room web socket: " + reason);
                                PostsListFragment.this.showConnectionError(true);
                                if (reason != null && reason.contains("403")) {
                                    // The counter is raised before the check. Errors 1 through 9
                                    // each stop automatic reconnects and, for an authenticated
                                    // user, trigger Api.refreshToken. The tenth resets the count
                                    // to 0 without a refresh, so the cycle starts over.
                                    failedConnectionCount ++;
                                    Log.e("Quarafen - Chat", "403 detected! Stop reconnecting..." + reason);
                                    socket.reconectOnFailure(false);
                                    if (AuthUtils.get(activity).isAuthenticated()) {
                                        if (failedConnectionCount < 10) {
                                            Api.refreshToken(activity);
                                        } else {
                                            failedConnectionCount = 0; // Reset.
                                        }
                                    }
                                }
                            }
                        });

                socket.connect();

            } catch (IOException e) {
                Log.e("Quarafen - Chat", "Failed to connect to socket!", e);
                // An IOException from building or connecting the socket shows the error banner; no
                // retry is scheduled here.
                showConnectionError(true);
            }
        }
    }

    private void joinChannel(final String roomChannel) {
        // A disconnected socket is first handed to connectChat, which builds a new one and
        // connects it; the join below then runs on that socket.
        if (socket == null || !socket.isConnected()) {
            connectChat(roomChannel);
        }

        if (TextUtils.safeNullCheck(roomChannel)) {
            // A rejoin happens only when there is no channel or it is not a member of roomChannel.
            // The old channel is left and all channels removed, so the socket carries just this
            // one.
            if (channel == null || !channel.isMember(roomChannel)) {
                if (channel != null) {
                    try {
                        channel.leave();
                    } catch (IOException e) {
                        Log.e("Quarafen - Chat", "Failed to leave current channel!", e);
                    }
                }
                socket.removeAllChannels();
                channel = socket.chan(roomChannel, null);
                channel.on("message:new", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        // Any incoming "message:new" counts as proof the link works: it hides the
                        // banner and resets failedConnectionCount.
                        PostsListFragment.this.showConnectionError(false);
                    }

                });
                try {
                    channel.join();
                } catch (IOException e) {
                    Log.e("Quarafen - Chat", "Failed to join channel: " + roomChannel, e);
                }
            }
        }
    }

    private void showConnectionError(final boolean visible) {
        // Hiding the banner also resets the 403 counter, so the refresh cycle starts again after a
        // working connection.
        if (visible == false) {
            failedConnectionCount = 0;
        }
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectionError.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GetPostsListSuccess busMessage) {
        // isLoading is cleared on both success and failure. onStop also clears it, since this
        // event is not delivered while unregistered.
        isLoading = false;
        if (swipeRefreshLayout != null ) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (busMessage == null || busMessage.exception != null) {
            AlertUtils.showHud(hudAlert, HudAlert.ERROR, getString(R.string.post_list_get_error), false, null);
        } else {
            // Paging values are stored before galleries are requested and the adapter is redrawn,
            // so the next request can use them.
            this.end_cursor = busMessage.end_cursor;
            this.loadMore = busMessage.loadMore;
            getPostGallery();
            postsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * loadFirst is passed straight to Api.getPostsList; the result comes back only through
     * onMessageEvent.
     */
    private void loadPostList(boolean loadFirst) {
        if (isLoading) {
            // A duplicate call just stops the swipe spinner it may have started, since no second
            // response will arrive to stop it.
            if (swipeRefreshLayout != null ) {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }
        isLoading = true;


        Api.getPostsList(communityId, selectTopicId, loadFirst, activity);
    }

    private void getPostGallery() {
        if (posts == null) {
            return;
        }

        // Gallery ids are gathered from TYPE_GALLERY parts whose metadata parses as JSON; parts
        // with null or malformed metadata are skipped. The map keys each gallery id to its part
        // id. If two parts name gallery g1, the array holds g1 twice while the map keeps only the
        // second part's id. Api.getGallery is called even when nothing was found.
        JSONArray galleryIdArray = new JSONArray();
        Map<String, Object> dataMap = new HashMap<>();

        for (Post post: posts) {
            if (post.getPostMessage().getPostMessagePart() !=  null) {
                for (PostMessagePart postMessagePart: post.getPostMessage().getPostMessagePart()) {
                    if (PostMessagePart.TYPE_GALLERY.equals(postMessagePart.getType())) {
                        JSONObject jsonObject = null;
                        try {
                            if (postMessagePart.getMetadata() != null) {
                                jsonObject = new JSONObject(postMessagePart.getMetadata());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (jsonObject == null) {
                            continue;
                        }
                        String galleryId = jsonObject.optString("gallery_id");
                        dataMap.put(galleryId, postMessagePart.getId());
                        galleryIdArray.put(galleryId);
                    }

                }
            }
        }
        Api.getGallery(dataMap, galleryIdArray, activity);
    }

    @Override
    public void visibilityHasChanged(boolean show) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showOrHideEmptyView() {
        try {
            // A null query counts as empty. The first catch covers results whose Realm is no
            // longer usable; the second covers views that are not inflated.
            if (posts == null || posts.size() == 0) {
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
}
