package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.quarafen.quarafen.io.api.requests.DirectMsgRequest;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.view.activity.CommunityActivity;
import io.realm.Realm;

import java.time.Duration;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The chat tools of a community page's drawer (notification setting, photos,
 * mentions) on the room the page has selected. Topics get no room from the server in this code,
 * so the selected room here is the community's direct chat.
 */
public abstract class CommunityRoomTools extends ChatScreens {

    protected OtherPhone bea;
    protected OtherPhone me;
    protected String communityId;
    protected JSONObject dm;

    /** Bea's community, which I joined, and her direct chat with me there, fetched by the app. */
    protected void inBeasCommunityChat() throws Exception {
        OtherPhone[] people = twoPeople();
        bea = people[0];
        me = people[1];
        communityId = UUID.randomUUID().toString();
        bea.call("PUT", "communities/" + communityId, new JSONObject().put("community", new JSONObject().put("name", "Choir")));
        me.call("POST", "communities/" + communityId + "/join", new JSONObject().put("join_request", new JSONObject()));
        JSONArray members = bea.call("POST", "graphql2", new JSONObject().put("query",
                "{communities(ids:[\"" + communityId + "\"]){community_members{id user_id}}}"))
                .getJSONObject("data").getJSONArray("communities").getJSONObject(0).getJSONArray("community_members");
        String mine = members.getJSONObject(0).getString("user_id").equals(me.userId) ? members.getJSONObject(0).getString("id")
                : members.getJSONObject(1).getString("id");
        dm = bea.call("POST", "graphql2", new JSONObject()
                .put("query", "mutation create_community_dm($community_id: UUID!, $community_member_ids: [UUID!], $message: Json!) "
                        + "{ create_community_dm_chat(community_dm_chat: {community_id: $community_id, community_member_ids: $community_member_ids, message: $message}) "
                        + "{ successful result { id channel } } }")
                .put("variables", new JSONObject().put("community_id", communityId).put("community_member_ids", new JSONArray().put(mine))
                        .put("message", "{\"type\":\"chat\",\"message_parts\":[{\"type\":\"text\",\"body\":\"Hello\"}]}")))
                .getJSONObject("data").getJSONObject("create_community_dm_chat").getJSONObject("result");
        String dmId = dm.getString("id");
        DirectMsgRequest.getChats(new JSONArray().put(dmId), RuntimeEnvironment.getApplication());
        Await.until("the chat stored", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                return ChatGroup.findById(dmId, realm) != null;
            }
        });
    }

    /** The community page with the chat selected; a tap on one of its drawer's items; the screen that opens. */
    protected <T extends Activity> T fromDrawer(int item, Class<T> screen) throws Exception {
        CommunityActivity page = open(CommunityActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)
                .putExtra("extra_community_id", communityId).putExtra("extra_topic_id", dm.getString("id")));
        page.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return open(screen, started);
    }
}
