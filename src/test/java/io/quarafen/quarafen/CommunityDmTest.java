/*
 * Covers direct messages inside a community, in three tests. The first drives the app from the
 * home drawer to the community's messages page and its new-message button. There it picks Bea and
 * writes to her, then checks the chat through Bea's GraphQL query, in the app's own list, and
 * through the community sheet's message-admin action. The second has Bea create a chat through
 * GraphQL once the app's socket has joined its user channel, and expects one notification carrying
 * her first message. The third uses only server calls with three fresh accounts to check who may
 * create a chat and that repeating the same member ids returns the same chat.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.CommunityActivity;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.quarafen.view.adapter.ChatConversationAdapter;
import io.quarafen.quarafen.view.fragment.HomeFeedFragment;
import io.quarafen.stubserver.StubServer;
import io.realm.Realm;

import java.time.Duration;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Direct messages between members of a community. */
public class CommunityDmTest extends ChatScreens {

    /**
     * From the community's messages page I start a chat with its admin; she has it with my first
     * message, and it is listed on my page. The community's sheet also messages the admin.
     */
    @Test
    public void memberStartsADirectMessageWithTheAdmin() throws Exception {
        OtherPhone[] people = twoPeople();
        OtherPhone bea = people[0];
        OtherPhone me = people[1];
        String communityId = UUID.randomUUID().toString();
        // Four characters of the random id keep the name unique to this run, so the drawer search
        // below matches this community and not a leftover one.
        String name = "Book Club " + communityId.substring(0, 4);
        bea.call("PUT", "communities/" + communityId, new JSONObject().put("community", new JSONObject().put("name", name)));
        me.call("POST", "communities/" + communityId + "/join", new JSONObject().put("join_request", new JSONObject()));
        // The app fetches the community itself; the wait opens a new Realm on each poll, closed by
        // try-with-resources, until the record exists and is marked joined.
        Api.getCommunity(communityId, RuntimeEnvironment.getApplication());
        Await.until("the community stored", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                Community community = Community.findById(communityId, realm);
                return community != null && community.isJoined();
            }
        });

        // The drawer's messages tab of the community, then its new-message button.
        HomeActivity home = open(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // The first HomeFeedFragment's toolbar menu icon opens the drawer; get() throws if no such
        // fragment is attached.
        home.getSupportFragmentManager().getFragments().stream().filter(HomeFeedFragment.class::isInstance).findFirst().get()
                .getView().findViewById(R.id.toolbar_icon_menu).performClick();
        // 50 ms on the main looper lets the drawer's opening run before its rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView menu = home.findViewById(R.id.main_menu);
        // Rows are scanned upward from position 3 until one shows the community's name.
        int row = 3;
        while (!shows(menu.findViewHolderForAdapterPosition(row).itemView, name)) row++;
        // The first tap on the row opens it, and after the looper runs, its messages tab inside
        // the same row is tapped.
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        menu.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.group_message_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment now in community_container is the community's messages page; it is reused
        // later to check the chat list.
        Fragment messages = home.getSupportFragmentManager().findFragmentById(R.id.community_container);
        messages.getView().findViewById(R.id.fab_add_message).performClick();
        // The activity the new-message button asked to start is the one opened as the chat screen.
        ChatActivity chat = open(ChatActivity.class, shadowOf(home).getNextStartedActivity());

        // The members to pick from are fetched; I pick Bea and write to her.
        RecyclerView members = chat.findViewById(R.id.contact_recyclerview);
        // Members are fetched from the server, so the test waits until a row showing "Bea" is
        // drawn; she is then picked at position 0.
        Await.until("the members listed", () -> drawnWith(members, "Bea"));
        members.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        ((TextView) chat.findViewById(R.id.send_message_edit_text)).setText("Hi Bea");
        chat.findViewById(R.id.send_message_button).performClick();
        // A one-element array lets the wait's lambda hand the new chat's id out, since a lambda
        // can only use effectively final locals.
        String[] dmId = {null};
        Await.until("the chat made", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                // The first direct chat stored for this community is the one just made; the wait
                // ends once it exists.
                java.util.List<ChatGroup> dms = ChatGroup.findAllDirectInCommunity(communityId, realm);
                ChatGroup dm = dms.isEmpty() ? null : dms.get(0);
                dmId[0] = dm == null ? null : dm.getId();
                return dm != null;
            }
        });

        // Bea has it, named after me, with my message.
        JSONObject query = new JSONObject().put("query", "query dmChats($ids: [UUID!]) { community_dm_chats(ids: $ids) { id name last_message { message_parts { body } } } }")
                .put("variables", new JSONObject().put("ids", new JSONArray().put(dmId[0])));
        // Bea asks for this chat by id; the first and only result is read.
        JSONObject hers = bea.call("POST", "graphql2", query).getJSONObject("data").getJSONArray("community_dm_chats").getJSONObject(0);
        // Bea sees the chat under the other person's name, here "Al", with the app user's first
        // message as its last one.
        assertEquals("Al", hers.getString("name"));
        assertEquals("Hi Bea", hers.getJSONObject("last_message").getJSONArray("message_parts").getJSONObject(0).getString("body"));

        // Back on my page, the chat is listed.
        RecyclerView list = messages.getView().findViewById(R.id.group_recyclerview);
        // My page must list exactly one chat, named after Bea.
        Await.until("my page lists it", () -> list.getAdapter().getItemCount() == 1
                && "Bea".equals(((ChatConversationAdapter) list.getAdapter()).getItem(0).getName()));

        // The community's sheet messages its admin.
        CommunityActivity page = open(CommunityActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)
                .putExtra("extra_community_id", communityId));
        // The "more" button opens the community's action sheet, tagged "community_actions", once
        // the looper has run.
        page.findViewById(R.id.more_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page.getSupportFragmentManager().findFragmentByTag("community_actions").getView().findViewById(R.id.action_message_admin).performClick();
        // Bea created the community, so the message-admin action must start a screen for her user
        // id.
        assertEquals(bea.userId, shadowOf(page).getNextStartedActivity().getStringExtra("extra_user_id"));
    }

    /** Bea starts a chat with me: its first message reaches me as the later ones do, with a notification. */
    @Test
    public void firstMessageOfANewChatNotifies() throws Exception {
        OtherPhone[] people = twoPeople();
        OtherPhone bea = people[0];
        String communityId = UUID.randomUUID().toString();
        bea.call("PUT", "communities/" + communityId, new JSONObject().put("community", new JSONObject().put("name", "Choir")));
        people[1].call("POST", "communities/" + communityId + "/join", new JSONObject().put("join_request", new JSONObject()));
        JSONArray members = bea.call("POST", "graphql2", new JSONObject().put("query",
                "{communities(ids:[\"" + communityId + "\"]){community_members{id user_id}}}"))
                .getJSONObject("data").getJSONArray("communities").getJSONObject(0).getJSONArray("community_members");
        // With two members, whichever one is not Bea is me: if member 0's user id is Bea's, index
        // 1 is taken, otherwise index 0.
        String mine = members.getJSONObject(members.getJSONObject(0).getString("user_id").equals(bea.userId) ? 1 : 0).getString("id");
        open(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // Bea creates the chat only after the app has joined "user:<my id>" on the stub server, so
        // the new chat's first message comes while the app is listening.
        Await.until("my socket's own channel", () -> StubServer.hasJoined("user:" + people[1].userId));

        // The message is sent as a JSON string, since the mutation takes it as a Json! value.
        bea.call("POST", "graphql2", new JSONObject()
                .put("query", "mutation m($c: UUID!, $ids: [UUID!], $m: Json!) { create_community_dm_chat(community_dm_chat: "
                        + "{community_id: $c, community_member_ids: $ids, message: $m}) { successful } }")
                .put("variables", new JSONObject().put("c", communityId).put("ids", new JSONArray().put(mine))
                        .put("m", "{\"type\":\"chat\",\"message_parts\":[{\"type\":\"text\",\"body\":\"Hello\"}]}")));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Exactly one notification is expected, and its text is the chat's first message.
        Await.until("the notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        assertEquals("Hello", shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The rules direct messages in a community rest on: only members take part, and the same people have one chat. */
    @Test
    public void onlyMembersAndOneChatForTheSamePeople() throws Exception {
        OtherPhone[] people = new OtherPhone[3];
        for (int i = 0; i < 3; i++) {
            // Each phone number is "1646" plus seven digits from the microsecond clock offset by
            // i; for example, a clock of 123456789012 µs and i = 1 gives 123456789013 % 10000000 =
            // 6789013, so "16466789013".
            people[i] = OtherPhone.signUp(String.format("1646%07d", (System.nanoTime() / 1000 + i) % 10_000_000), "P" + i, "Tester");
        }
        String communityId = UUID.randomUUID().toString();
        people[0].call("PUT", "communities/" + communityId, new JSONObject().put("community", new JSONObject().put("name", "Chess")));
        // Only people[1] joins; people[2] never does and stays outside the community.
        people[1].call("POST", "communities/" + communityId + "/join", new JSONObject());
        // The member ids here are everyone in the community, so the same list goes into every
        // create call.
        JSONArray members = people[0].call("POST", "graphql2", new JSONObject().put("query",
                "{communities(ids:[\"" + communityId + "\"]){community_members{id}}}"))
                .getJSONObject("data").getJSONArray("communities").getJSONObject(0).getJSONArray("community_members");
        String[] made = new String[3];
        for (int i = 0; i < 3; i++) {
            // The admin twice, then someone who is not a member.
            JSONObject reply = people[i == 2 ? 2 : 0].call("POST", "graphql2", new JSONObject()
                    .put("query", "mutation m($c: UUID!, $ids: [UUID!], $m: Json!) { create_community_dm_chat(community_dm_chat: "
                            + "{community_id: $c, community_member_ids: $ids, message: $m}) { successful result { id } } }")
                    .put("variables", new JSONObject().put("c", communityId).put("ids", members).put("m", "{}")))
                    .getJSONObject("data").getJSONObject("create_community_dm_chat");
            // A reply that is not successful is recorded as null.
            made[i] = reply.getBoolean("successful") ? reply.getJSONObject("result").getString("id") : null;
        }
        // Two creates by the same person for the same members return the same chat id.
        assertEquals(made[0], made[1]);
        // The non-member's attempt is expected to fail.
        assertNull(made[2]);
    }
}
