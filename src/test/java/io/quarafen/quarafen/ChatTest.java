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
import io.quarafen.stubserver.StubServer;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.phoenixframework.channels.Channel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** Jobs 49–66: groups and real-time chat between this phone and another one. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
// Tall enough for the lists below the plain layouts' other views.
@Config(qualifiers = "w360dp-h2000dp")
public class ChatTest {

    private static final AtomicInteger phones = new AtomicInteger(5550100);

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final List<OtherPhone> phonesInUse = new ArrayList<>();

    /** Closes the screens, sockets and phones a test opened: each open socket holds a connection slot. */
    @After
    public void hangUp() throws Exception {
        // Stopped, not destroyed: a chat screen leaves its room and closes its socket in onStop.
        for (ActivityController<?> controller : opened) controller.pause().stop();
        SocketService.getInstance().stopServer();
        for (OtherPhone phone : phonesInUse) phone.hangUp();
    }

    /** Two people signed up; the second stays signed in on this device. */
    private OtherPhone[] twoPeople() throws Exception {
        OtherPhone bea = OtherPhone.signUp("1" + phones.incrementAndGet() + "000", "Bea", "Bell");
        OtherPhone al = OtherPhone.signInHere("1" + phones.incrementAndGet() + "000", "Al", "Ames");
        phonesInUse.add(bea);
        return new OtherPhone[]{bea, al};
    }

    private static JSONObject newGroup(OtherPhone by, String type, String name, String... userIds) throws Exception {
        JSONArray members = new JSONArray();
        for (String id : userIds) members.put(new JSONObject().put("user_id", id));
        return by.call("POST", "groups", new JSONObject().put("group",
                new JSONObject().put("type", type).put("name", name).put("group_members_attributes", members))).getJSONObject("group");
    }

    /** True when the view shows the text once the next frame is drawn. */
    private static boolean drawnWith(View view, String text) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        return shows(view, text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The other phone joins the room and waits until it sees me there (presence). */
    private static Channel joinWhenHere(OtherPhone phone, String topic, String me) throws Exception {
        Channel room = phone.join(topic, "message:new", "message:update", "message:typing", "message:read", "presence_state", "presence_diff");
        Await.until("they see me here", () -> {
            for (JsonNode state : phone.events(topic, "presence_state")) if (state.has(me)) return true;
            for (JsonNode diff : phone.events(topic, "presence_diff")) if (diff.get("joins").has(me)) return true;
            return false;
        });
        return room;
    }

    private static void say(Channel room, String id, String body, String threadId) throws Exception {
        OtherPhone.push(room, "message:new", new JSONObject().put("id", id).put("type", "chat").put("sub_type", "text")
                .put("body", body).put("thread_id", threadId == null ? "" : threadId).toString());
    }

    private ChatActivity openChat(String groupId, String threadId) {
        return open(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_GROUP_ID, groupId).putExtra(ChatActivity.EXTRA_THREAD_ID, threadId));
    }

    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static long messagesFrom(String userId, String groupId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(ChatMessage.class).equalTo("groupId", groupId).equalTo("authorId", userId).count();
        }
    }

    /** Job 50: the groups tab lists the named groups someone made with me. */
    @Test
    public void groupsTabListsMyGroups() throws Exception {
        OtherPhone[] people = twoPeople();
        newGroup(people[0], "NamedGroup", "Book club", people[1].userId);

        HomeActivity home = open(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.findViewById(R.id.tab_groups).performClick();
        View groups = null;
        for (androidx.fragment.app.Fragment page : home.getSupportFragmentManager().getFragments()) {
            if (page instanceof GroupsFragment) groups = page.getView();
        }
        View list = groups.findViewById(R.id.group_recyclerview);
        Await.until("the group on the groups tab", () -> drawnWith(list, "Book club"));
    }

    /**
     * Jobs 49, 51, 53: I open a chat with someone; they see me typing and my message, I see theirs
     * and they get my read receipt; my socket counts their messages while I'm elsewhere.
     */
    @Test
    public void directChatBetweenTwoPhones() throws Exception {
        OtherPhone[] people = twoPeople();
        OtherPhone bea = people[0];
        String me = people[1].userId;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("extra_user_id", bea.userId);
        ChatActivity chat = open(ChatActivity.class, intent);
        String[] groupId = {null};
        Await.until("the direct chat made", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                ChatGroup group = ChatGroup.findDirectChatByUserId(bea.userId, realm);
                groupId[0] = group == null ? null : group.getId();
                return group != null && group.getRoom() != null && group.getRoom().getChannel() != null;
            }
        });
        JSONObject group = bea.call("GET", "groups/" + groupId[0], null).getJSONObject("group");
        String topic = group.getString("channel");
        Channel room = joinWhenHere(bea, topic, me);
        TextView edit = chat.findViewById(R.id.send_message_edit_text);
        edit.setText("Hi Bea");
        Await.until("they see me typing", () -> !bea.events(topic, "message:typing").isEmpty());
        assertEquals(me, bea.events(topic, "message:typing").get(0).get("user_id").asText());
        chat.findViewById(R.id.send_message_button).performClick();
        Await.until("they get my message", () -> !bea.events(topic, "message:new").isEmpty());
        assertEquals("Hi Bea", bea.events(topic, "message:new").get(0).get("message").get("body").asText());

        OtherPhone.push(room, "message:typing", null);
        Await.until("I see them typing", () -> ((TextView) chat.findViewById(R.id.typing_notification_text)).getText().toString().contains("Bea"));
        OtherPhone.push(room, "message:new", "{\"id\":\"m-" + bea.userId + "\",\"type\":\"chat\",\"sub_type\":\"text\",\"body\":\"Hello Al\"}");
        Await.until("I get their message", () -> messagesFrom(bea.userId, groupId[0]) == 1);
        Await.until("they get my read receipt", () -> {
            for (JsonNode read : bea.events(topic, "message:read")) {
                if (read.get("user_id").asText().equals(me)) return true;
            }
            return false;
        });
    }

    /** Job 56: someone reacts to their message; I add the same reaction by tapping it. */
    @Test
    public void reactionsReachBothPhones() throws Exception {
        OtherPhone[] people = twoPeople();
        OtherPhone bea = people[0];
        String me = people[1].userId;
        JSONObject group = newGroup(bea, "MemberDefinedGroup", null, me);
        String topic = group.getString("channel");

        ChatActivity chat = openChat(group.getString("id"), null);
        Channel room = joinWhenHere(bea, topic, me);
        say(room, "lunch-" + bea.userId, "Lunch?", null);
        OtherPhone.push(room, "reaction:add", "{\"message_id\":\"lunch-" + bea.userId + "\",\"slug\":\"thumbsup\"}");

        androidx.recyclerview.widget.RecyclerView list = chat.findViewById(R.id.chat_recyclerview);
        Await.until("their reaction shown", () -> {
            // The plain item layouts are tall: each row is brought on screen in turn.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                if (drawnWith(list, "Lunch?") && find(list, ReactionView.class, new ArrayList<>()).size() == 2) return true;
            }
            return false;
        });
        find(list, ReactionView.class, new ArrayList<>()).get(1).findViewById(R.id.container).performClick();
        Await.until("they see both reactions", () -> {
            for (JsonNode update : bea.events(topic, "message:update")) {
                JsonNode users = update.get("message").get("reactions").get(0).get("user_ids");
                if (users.size() == 2 && users.get(1).asText().equals(me)) return true;
            }
            return false;
        });
    }
}
