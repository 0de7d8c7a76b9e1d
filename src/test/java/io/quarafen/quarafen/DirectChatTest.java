/*
 * Runs chats between this device and a second simulated phone. The test opens ChatActivity here,
 * and the other person, an OtherPhone, joins the group's channel topic; typing, new-message and
 * read events are then checked from each side. The socket and API work runs asynchronously, so
 * each check is an Await.until poll. Polls that read Realm open a fresh instance in
 * try-with-resources, so each one sees the latest stored data. The helpers that build people,
 * groups and screens are inherited from ChatScreens.
 */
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
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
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
import java.util.UUID;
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

/** A direct chat between this phone and another, in real time; an event's chat. */
public class DirectChatTest extends ChatScreens {

    /**
     * I open a chat with someone; they see me typing and my message, I see theirs
     * and they get my read receipt; my socket counts their messages while I'm elsewhere.
     */
    @Test
    public void directChatBetweenTwoPhones() throws Exception {
        // The first element is the other person; the second element's userId is taken as the user
        // signed in on this device.
        OtherPhone[] people = twoPeople();
        OtherPhone bea = people[0];
        String me = people[1].userId;

        // The chat is opened by the other user's id alone, with no group id, so the screen has to
        // find or make the direct chat itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("extra_user_id", bea.userId);
        ChatActivity chat = open(ChatActivity.class, intent);
        // A one-slot array, because the lambda can only capture effectively final locals but must
        // hand the found id out.
        String[] groupId = {null};
        // The group is stored asynchronously after the screen opens. Wait until its room also has
        // a channel, because Bea needs that topic to join.
        Await.until("the direct chat made", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                ChatGroup group = ChatGroup.findDirectChatByUserId(bea.userId, realm);
                groupId[0] = group == null ? null : group.getId();
                return group != null && group.getRoom() != null && group.getRoom().getChannel() != null;
            }
        });
        // Bea reads the group back through her own API session to learn the channel topic she must
        // join.
        JSONObject group = bea.call("GET", "groups/" + groupId[0], null).getJSONObject("group");
        String topic = group.getString("channel");
        Channel room = joinWhenHere(bea, topic, me);
        TextView edit = chat.findViewById(R.id.send_message_edit_text);
        // Setting the text alone, with no send, must emit a typing event carrying my user id.
        edit.setText("Hi Bea");
        Await.until("they see me typing", () -> !bea.events(topic, "message:typing").isEmpty());
        assertEquals(me, bea.events(topic, "message:typing").get(0).get("user_id").asText());
        chat.findViewById(R.id.send_message_button).performClick();
        Await.until("they get my message", () -> !bea.events(topic, "message:new").isEmpty());
        assertEquals("Hi Bea", bea.events(topic, "message:new").get(0).get("message").get("body").asText());

        // A typing push with no payload; my screen must name Bea in its typing line.
        OtherPhone.push(room, "message:typing", null);
        Await.until("I see them typing", () -> ((TextView) chat.findViewById(R.id.typing_notification_text)).getText().toString().contains("Bea"));
        // The message id is derived from Bea's user id, so it differs on each run. messagesFrom
        // must then count exactly one stored message from her in the group.
        OtherPhone.push(room, "message:new", "{\"id\":\"m-" + bea.userId + "\",\"type\":\"chat\",\"sub_type\":\"text\",\"body\":\"Hello Al\"}");
        Await.until("I get their message", () -> messagesFrom(bea.userId, groupId[0]) == 1);
        // Bea may receive several read events, so the loop passes only when one comes from my user
        // id.
        Await.until("they get my read receipt", () -> {
            for (JsonNode read : bea.events(topic, "message:read")) {
                if (read.get("user_id").asText().equals(me)) return true;
            }
            return false;
        });
    }

    /** Bea has read my messages in two groups; opening the second group's chat keeps the first one's "read by Bea" mark. */
    @Test
    public void readMarksStayInOtherChats() throws Exception {
        OtherPhone[] people = twoPeople();
        OtherPhone bea = people[0];
        OtherPhone me = people[1];
        // My second connection is added to phonesInUse like the other OtherPhones, since this test
        // also sends from it.
        phonesInUse.add(me);
        String[] groupIds = new String[2];
        String[] names = {"Hikers", "Cooks"};
        // Two groups made by Bea with me as a member, so that read marks can be compared across
        // chats.
        for (int i = 0; i < 2; i++) {
            JSONObject group = newGroup(bea, "NamedGroup", names[i], me.userId);
            groupIds[i] = group.getString("id");
            String topic = group.getString("channel");
            // Written earlier from my other phone, then read by Bea.
            say(me.join(topic), UUID.randomUUID().toString(), "Hi " + names[i], null);
            // Bea's read timestamp is later than any real message's, so my message counts as read
            // by her.
            OtherPhone.push(bea.join(topic), "message:read", "{\"timestamp\":" + Long.MAX_VALUE / 1000 + "}");
            // Each group is fetched into this device's Realm before its chat screen is opened.
            Api.getChatGroup(groupIds[i], RuntimeEnvironment.getApplication());
        }
        Await.until("both groups stored", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return ChatGroup.findById(groupIds[0], realm) != null && ChatGroup.findById(groupIds[1], realm) != null;
            }
        });

        // The first chat shows Bea's read mark. Opening the second chat must not clear it, which
        // the last assert checks.
        openChat(groupIds[0], null);
        Await.until("Hikers: read by Bea", () -> readBy(groupIds[0], me.userId, bea.userId));
        openChat(groupIds[1], null);
        Await.until("Cooks: read by Bea", () -> readBy(groupIds[1], me.userId, bea.userId));
        // A plain assert rather than a wait: the first chat's mark must still hold right after the
        // second chat has updated.
        assertTrue("Hikers still read by Bea", readBy(groupIds[0], me.userId, bea.userId));
    }

    /** In an event: I'm invited; what I send in the event's chat (its card's chat button opens it by the event's id) reaches the host. */
    @Test
    public void eventChatReachesTheHost() throws Exception {
        // Bea hosts; her phone is kept in phonesInUse like the others.
        OtherPhone bea = OtherPhone.signUp(OtherPhone.phone(), "Bea", "Bell");
        phonesInUse.add(bea);
        String myPhone = OtherPhone.phone();
        OtherPhone me = OtherPhone.signInHere(myPhone, "Al", "Ames");
        // Bea creates an event inviting my number and returns its id.
        String eventId = picnicInviting(bea, myPhone);
        // The activation reply carries the event's messages_channel, the topic Bea listens on.
        String topic = bea.call("POST", "events/" + eventId + "/activate", new JSONObject()).getJSONObject("event").getString("messages_channel");

        // The event's chat is opened by the event id itself, as the event card's chat button does.
        ChatActivity chat = openChat(eventId, null);
        joinWhenHere(bea, topic, me.userId);
        ((TextView) chat.findViewById(R.id.send_message_edit_text)).setText("See you there");
        chat.findViewById(R.id.send_message_button).performClick();
        Await.until("the host gets it", () -> !bea.events(topic, "message:new").isEmpty());
        assertEquals("See you there", bea.events(topic, "message:new").get(0).get("message").get("body").asText());
    }

    /** True when my message in the group is marked read, with the reader among those who read it. */
    private static boolean readBy(String groupId, String myId, String readerId) {
        // Each call opens and closes its own Realm, so it can run inside a poll or after one.
        try (Realm realm = Realm.getDefaultInstance()) {
            for (ChatMessage message : realm.where(ChatMessage.class).equalTo("groupId", groupId).equalTo("authorId", myId).findAll()) {
                // Messages not yet read, or with no reader list, are skipped rather than ending
                // the search.
                if (message.getReadStatus() != ChatMessage.STATUS_READ || message.getMembersWhoRead() == null) continue;
                for (ChatGroupMember reader : message.getMembersWhoRead()) {
                    if (readerId.equals(reader.getUserId())) return true;
                }
            }
            return false;
        }
    }
}
