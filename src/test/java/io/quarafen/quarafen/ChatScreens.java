package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.quarafen.view.customview.ReactionView;
import io.quarafen.quarafen.view.fragment.GroupsFragment;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.phoenixframework.channels.Channel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** What the chat tests share: the server, two signed-up people, and hanging up after each test. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
// Tall enough for the lists below the plain layouts' other views.
@Config(qualifiers = "w360dp-h2000dp")
public abstract class ChatScreens extends WithStubServer {

    private static final AtomicInteger phones = new AtomicInteger(5550100);

    protected final List<ActivityController<?>> opened = new ArrayList<>();
    protected final List<OtherPhone> phonesInUse = new ArrayList<>();

    /** Closes the screens, sockets and phones a test opened: each open socket holds a connection slot. */
    @After
    public void hangUp() throws Exception {
        // Stopped, not destroyed: a chat screen leaves its room and closes its socket in onStop.
        // Each pause starts the app's 2-s background timer, which would stop the next test's socket.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop();
            ((MyApplication) RuntimeEnvironment.getApplication()).stopActivityTransitionTimer();
        }
        SocketService.getInstance().stopServer();
        for (OtherPhone phone : phonesInUse) phone.hangUp();
    }

    /** Two people signed up; the second stays signed in on this device. */
    protected OtherPhone[] twoPeople() throws Exception {
        OtherPhone bea = OtherPhone.signUp("1" + phones.incrementAndGet() + "000", "Bea", "Bell");
        OtherPhone al = OtherPhone.signInHere("1" + phones.incrementAndGet() + "000", "Al", "Ames");
        phonesInUse.add(bea);
        return new OtherPhone[]{bea, al};
    }

    protected static JSONObject newGroup(OtherPhone by, String type, String name, String... userIds) throws Exception {
        JSONArray members = new JSONArray();
        for (String id : userIds) members.put(new JSONObject().put("user_id", id));
        return by.call("POST", "groups", new JSONObject().put("group",
                new JSONObject().put("type", type).put("name", name).put("group_members_attributes", members))).getJSONObject("group");
    }

    /** "Picnic", which the host makes on their own phone inviting the phone number; its id. */
    protected static String picnicInviting(OtherPhone host, String phone) throws Exception {
        String eventId = java.util.UUID.randomUUID().toString();
        host.call("PUT", "events/" + eventId, new JSONObject().put("event", new JSONObject()
                .put("name", "Picnic").put("timezone", "UTC").put("starts_at", "2030-05-01T12:00:00Z")
                .put("invitations_attributes", new JSONArray().put(new JSONObject().put("id", java.util.UUID.randomUUID().toString())
                        .put("contact_method_attributes", new JSONObject().put("type", "PhoneNumberContactMethod").put("phone_number", phone))))));
        return eventId;
    }

    /** True when the view shows the text once the next frame is drawn. */
    protected static boolean drawnWith(View view, String text) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        return shows(view, text);
    }

    /** True when a row of the chat list shows the text: the plain item layouts are tall, so each row is brought on screen in turn. */
    protected static boolean rowShows(androidx.recyclerview.widget.RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            if (drawnWith(list, text)) return true;
        }
        return false;
    }

    protected static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The other phone joins the room and waits until it sees me there (presence). */
    protected static Channel joinWhenHere(OtherPhone phone, String topic, String me) throws Exception {
        Channel room = phone.join(topic, "message:new", "message:update", "message:destroy", "message:typing", "message:read", "presence_state", "presence_diff");
        Await.until("they see me here", () -> {
            for (JsonNode state : phone.events(topic, "presence_state")) if (state.has(me)) return true;
            for (JsonNode diff : phone.events(topic, "presence_diff")) if (diff.get("joins").has(me)) return true;
            return false;
        });
        return room;
    }

    protected static void say(Channel room, String id, String body, String threadId) throws Exception {
        OtherPhone.push(room, "message:new", new JSONObject().put("id", id).put("type", "chat").put("sub_type", "text")
                .put("body", body).put("thread_id", threadId == null ? "" : threadId).toString());
    }

    protected ChatActivity openChat(String groupId, String threadId) {
        return open(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_GROUP_ID, groupId).putExtra(ChatActivity.EXTRA_THREAD_ID, threadId));
    }

    protected static androidx.fragment.app.DialogFragment dialog(androidx.fragment.app.FragmentActivity activity, String tag) {
        return (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    protected static long messagesFrom(String userId, String groupId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(ChatMessage.class).equalTo("groupId", groupId).equalTo("authorId", userId).count();
        }
    }
}
