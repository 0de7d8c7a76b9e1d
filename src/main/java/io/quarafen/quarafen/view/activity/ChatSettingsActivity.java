/*
 * Shows a chat group's notification preference and lets the user change it to "all", "mentions" or
 * "none" through three radio rows. onCreate loads the group from Realm by the id extra and shows
 * its stored value. If the group has a room, it then opens a Phoenix socket, joins the room
 * channel and, once the join is accepted, asks the server for the member's current preference.
 * That reply is written to Realm and announced with a ChatSettingsHasBeenUpdated event, which
 * redraws the radios on the main thread. A click redraws at once, saves to Realm and pushes the
 * new value on the channel from a background task. The chatNotifPref field is the state shared by
 * the display path and both write paths.
 */
package io.quarafen.quarafen.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.quarafen.quarafen.MyApplication;
import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.ChatSettingsHasBeenUpdated;
import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.utils.AlertUtils;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.realm.Realm;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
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

public class ChatSettingsActivity extends BaseActivity implements View.OnClickListener {

    private ActionBar actionBar;
    private HudAlert hudView;

    private String groupId;
    private ChatGroup group;
    /**
     * Starts as "mentions". fillInDetails replaces it with the stored value, the server reply
     * replaces it after the join, and clicks replace it.
     */
    private String chatNotifPref = "mentions";

    private RadioButton radioChatNotifAll;
    private RadioButton radioChatNotifMentions;
    private RadioButton radioChatNotifNone;

    /**
     * Stays null when the group has no room or the Socket constructor throws.
     */
    private Socket socket;
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Assigned on the socket's callback thread inside onOpen, so it is null until the socket has
     * opened.
     */
    private Channel channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window transitions are set only on API 21 and later, and any exception is swallowed so
        // the screen still opens without them.
        if(Build.VERSION.SDK_INT>=21) {
            try {
                // Slides in from and back out to the end edge, paired with the scene-transition
                // options built in startUsing.
                getWindow().setEnterTransition(new Slide(Gravity.END));
                getWindow().setReturnTransition(new Slide(Gravity.END));
            }
            catch(Exception ex) {}
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        hudView = findViewById(R.id.hud);

        radioChatNotifAll = findViewById(R.id.radio_chat_notif_all);
        radioChatNotifMentions = findViewById(R.id.radio_chat_notif_mentions);
        radioChatNotifNone = findViewById(R.id.radio_chat_notif_none);

        // Both the radio buttons and their enclosing rows route to onClick, so a tap on either
        // selects the option.
        radioChatNotifAll.setOnClickListener(this);
        radioChatNotifMentions.setOnClickListener(this);
        radioChatNotifNone.setOnClickListener(this);

        findViewById(R.id.chat_notif_all).setOnClickListener(this);
        findViewById(R.id.chat_notif_mentions).setOnClickListener(this);
        findViewById(R.id.chat_notif_none).setOnClickListener(this);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        // The key matches the extra written by startUsing.
        groupId = getIntent().getStringExtra("extra_group_id");
        // This may return null; fillInDetails and the room check below both guard against that.
        group = ChatGroup.findById(groupId, getRealm());

        // Shows the locally stored preference right away, before any server reply arrives.
        fillInDetails();

        // Without a room no socket is opened, so changes are only saved to Realm.
        if(group != null && group.getRoom() != null) {
            setupChannel(group.getRoom().getChannel());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered from onStart to onStop only, so an update posted while the screen is stopped
        // does not redraw the radios.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Leaving and disconnecting are network calls, so they run on a background thread.
        AsyncTask.execute(closeSocketInBackground);
        super.onDestroy();
    }

    final Runnable closeSocketInBackground = new Runnable() {
        public void run() {

            // The channel is left before the socket is disconnected, because the leave message
            // needs the socket to still be open.
            if(channel != null) {
                try {
                    channel.leave();
                }
                catch (Exception ex) {
                    Log.e("Quarafen - Chat Settings", "Failed to leave channel: " + channel.getTopic(), ex);
                }
            }

            if(socket != null) {
                try {
                    socket.disconnect();
                }
                catch (Exception ex) {
                    Log.e("Quarafen - Chat Settings", "Failed to close socket", ex);
                }
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatSettingsHasBeenUpdated busMessage) {
        // The reply handler has already set chatNotifPref, so this only redraws from the field and
        // does not re-read Realm.
        showPref();
    }

    private void fillInDetails() {

        // Requires a live Realm object; a deleted or invalidated group leaves the defaults in
        // place.
        if(group != null && group.isValid()) {

            if(actionBar != null) {
                actionBar.setSubtitle(group.getName());
            }

            // When the stored value fails safeNullCheck, the "mentions" default is kept.
            if(TextUtils.safeNullCheck(group.getNotifPref())) {
                chatNotifPref = group.getNotifPref();
            }

            showPref();
        }
    }

    private void showPref() {

        // Falls back to "mentions" before the switch. Any other unknown string matches no case and
        // leaves the radios as they were.
        if(!TextUtils.safeNullCheck(chatNotifPref)) {
            chatNotifPref = "mentions";
        }

        switch (chatNotifPref) {
            case "all":
                radioChatNotifAll.setChecked(true);
                radioChatNotifMentions.setChecked(false);
                radioChatNotifNone.setChecked(false);
                break;
            case "mentions":
                radioChatNotifAll.setChecked(false);
                radioChatNotifMentions.setChecked(true);
                radioChatNotifNone.setChecked(false);
                break;
            case "none":
                radioChatNotifAll.setChecked(false);
                radioChatNotifMentions.setChecked(false);
                radioChatNotifNone.setChecked(true);
                break;
        }
    }

    private void setupChannel(final String roomChannel) {

        try {
            // Builds the socket URL from the base URL plus the access token and client info as
            // query parameters. The callbacks below run on the socket's thread, not the main
            // thread.
            socket = new Socket(SocketService.BASE_SOCKET_URL + "websocket?token=" + AuthUtils.get(this).getAccessToken() + "&client=" + MyApplication.getOldClientInfo());
            socket.onOpen(new ISocketOpenCallback() {
                public void onOpen() {
                    Log.i("Quarafen - Chat Settings", "Socket is open!");

                    if(TextUtils.safeNullCheck(roomChannel)) {
                        try {
                            // Joins with a null payload. Only an "ok" reply to the join starts the
                            // preference pull.
                            channel = socket.chan(roomChannel, null);
                            channel.join().receive("ok", new IMessageCallback() {
                                public void onMessage(final Envelope envelope) {
                                    getNotificationPreference();
                                }
                            });
                        }
                        catch (Exception ex) {
                            Log.e("Quarafen - Chat Settings", "Failed to join channel " + roomChannel, ex);
                        }
                    }
                }
            }).onClose(new ISocketCloseCallback() {
                public void onClose() {
                    Log.i("Quarafen - Chat Settings", "Socket is closed!");
                }
            }).onError(new IErrorCallback() {
                public void onError(String reason) {
                    Log.e("Quarafen - Chat Settings", "Error when connecting to user web socket: " + reason);
                }
            }).connect();
        }
        catch (Exception ex) {
            Log.e("Quarafen - Chat Settings", "Failed to connect", ex);
        }
    }

    /**
     * Pushes "room_member:info" and reads
     * response.room_member_info.settings.notification_preference. For example, a payload of
     * {"response":{"room_member_info":{"settings":{"notification_preference":"none"}}}} sets
     * chatNotifPref to "none", stores it and posts the event, and the radios then show None. The
     * reply arrives off the main thread, so the handler opens its own Realm and posts an event
     * instead of touching views.
     */
    private void getNotificationPreference() {

        if(channel != null) {
            try {
                channel.push("room_member:info", null)
                        .receive("ok", new IMessageCallback() {
                            @Override
                            public void onMessage(final Envelope envelope) {

                                Realm realm = null;

                                try {
                                    JSONObject json = new JSONObject(envelope.getPayload().get("response").toString());
                                    chatNotifPref = json.getJSONObject("room_member_info").getJSONObject("settings").getString("notification_preference");
                                    // A Realm instance belongs to the thread that opens it, so
                                    // this thread gets its own, which the finally block closes.
                                    realm = Realm.getDefaultInstance();
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // The group is looked up again by id in this thread's
                                            // Realm, because the activity's group field belongs to
                                            // the main-thread instance.
                                            ChatGroup group = ChatGroup.findById(groupId, realm);
                                            if (group != null) {
                                                group.setNotifPref(chatNotifPref);
                                            }
                                        }
                                    });

                                    // Posted only after the write commits. A JSON failure skips
                                    // both the write and the event.
                                    EventBus.getDefault().post(new ChatSettingsHasBeenUpdated());
                                }
                                catch(JSONException ex) {
                                    Log.e("Quarafen - Chat Settings", "Failed to parse notification settings", ex);
                                }
                                finally {
                                    if(realm != null) {
                                        realm.close();
                                    }
                                }
                            }
                        })
                        .timeout(new ITimeoutCallback() {
                            @Override
                            public void onTimeout() {
                                Log.w("Quarafen - Chat Settings", "Timed out when pulling notification settings...");
                            }
                        });
            }
            catch (IOException ex) {
                Log.e("Quarafen - Chat Settings", "Failed to pull notification settings", ex);
            }
        }
    }

    /**
     * Writes the new value to Realm synchronously on the calling thread, then sends it to the
     * server from a background task. No reply callback is registered on the push, so the server's
     * acceptance is not awaited.
     */
    private void setNotificationPreference() {

        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    ChatGroup group = ChatGroup.findById(groupId, realm);
                    if(group != null) {
                        group.setNotifPref(chatNotifPref);
                    }
                }
            });
        }
        finally {
            if(realm != null) {
                realm.close();
            }
        }

        if(TextUtils.safeNullCheck(chatNotifPref)) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Produces a payload such as
                        // {"settings":{"notification_preference":"all"}}.
                        ObjectNode payloadNode = objectMapper.createObjectNode();
                        ObjectNode settingsNode = payloadNode.putObject("settings");
                        settingsNode.put("notification_preference", chatNotifPref);
                        channel.push("room_member_settings:update", payloadNode);
                    }
                    catch (Exception ex) {
                        Log.e("Quarafen - Chat Settings", "Failed to update settings to: " + chatNotifPref, ex);
                        showError();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar's up arrow behaves the same as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showError() {
        AlertUtils.showHud(hudView, HudAlert.ERROR, getString(R.string.error_updating_settings), false, null);
    }

    @Override
    public void onClick(View v) {

        // Each radio id and its row id share one case. The order is: set the field, redraw
        // immediately, then persist and send.
        switch (v.getId()) {
            case R.id.radio_chat_notif_all:
            case R.id.chat_notif_all:
                chatNotifPref = "all";
                showPref();
                setNotificationPreference();
                break;
            case R.id.radio_chat_notif_mentions:
            case R.id.chat_notif_mentions:
                chatNotifPref = "mentions";
                showPref();
                setNotificationPreference();
                break;
            case R.id.radio_chat_notif_none:
            case R.id.chat_notif_none:
                chatNotifPref = "none";
                showPref();
                setNotificationPreference();
                break;
        }
    }

    public static void startUsing(Activity callingActivity, String groupId) {
        // These scene-transition options let the Slide transitions set in onCreate play.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(callingActivity);
        Intent intent = new Intent(callingActivity, ChatSettingsActivity.class);
        intent.putExtra("extra_group_id", groupId);
        ActivityCompat.startActivity(callingActivity, intent, options.toBundle());
    }
}
