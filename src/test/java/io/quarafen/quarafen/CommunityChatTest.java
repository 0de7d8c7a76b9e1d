/*
 * Checks chatting and featuring in a community topic through the app's screens. Al creates a
 * community with one topic of a known id, and Bea joins it, both over HTTP calls. The app opens
 * the home screen and then the community page, and Bea's side listens on the topic's room and on
 * the community channel. A message Al sends from the app reaches Bea. chooseFeature then features
 * it, which is checked in the local Realm, on the featured badge and in the server's featured
 * list. A second chooseFeature call unfeatures it.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;

import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.view.activity.CommunityActivity;
import io.quarafen.quarafen.view.activity.HomeActivity;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.phoenixframework.channels.Channel;
import org.robolectric.RuntimeEnvironment;

/** Chat in a community topic; the admin features and unfeatures a message. */
public class CommunityChatTest extends ChatScreens {

    /** The admin and a member talk in the topic; featured, the admin's message is in the featured list until unfeatured. */
    @Test
    public void chatInTopicAndFeature() throws Exception {
        OtherPhone[] people = twoPeople();
        OtherPhone bea = people[0];
        OtherPhone al = people[1];
        String communityId = UUID.randomUUID().toString();
        String topicId = UUID.randomUUID().toString();
        // The topic's id is chosen here rather than by the server, so the test can wait for a
        // local ChatGroup with exactly that id further down.
        al.call("PUT", "communities/" + communityId, new JSONObject().put("community", new JSONObject().put("name", "Knitters")
                .put("topics", new JSONArray().put(new JSONObject().put("id", topicId).put("name", "General")))));
        bea.call("POST", "communities/" + communityId + "/join", new JSONObject().put("join_request", new JSONObject()));

        // Opened from the app's start: the socket runs and lists the community over the user channel.
        HomeActivity home = open(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // The community page is opened only after the community is stored in the home screen's
        // Realm.
        Await.until("the community listed", () -> Community.findById(communityId, home.getRealm()) != null);
        CommunityActivity page = open(CommunityActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)
                .putExtra("extra_community_id", communityId));
        // Both the chat group and its room must exist before the chat tab is tapped; a group
        // stored without a room keeps the wait going.
        Await.until("the topic's chat", () -> ChatGroup.findById(topicId, page.getRealm()) != null
                && ChatGroup.findById(topicId, page.getRealm()).getRoom() != null);
        page.findViewById(R.id.tab_chat).performClick();
        // Only one topic was created, so index 0 is that topic; its "channel" field is the room
        // name both sides use.
        String room = bea.call("GET", "communities/" + communityId, null).getJSONObject("community")
                .getJSONArray("topics").getJSONObject(0).getString("channel");
        // Bea joins the room, and al's user id is passed along to joinWhenHere.
        Channel topicChat = joinWhenHere(bea, room, al.userId);
        String community = "community:" + communityId;
        // Subscribed before any featuring, so the feature and unfeature events sent on
        // "community:<id>" are there to be checked.
        Channel featured = bea.join(community, "message:feature", "message:unfeature");

        ((TextView) page.findViewById(R.id.send_message_edit_text)).setText("Cast on 40 stitches");
        page.findViewById(R.id.send_message_button).performClick();
        Await.until("Bea gets it", () -> !bea.events(room, "message:new").isEmpty());
        // The first new message Bea sees is the one just sent from the app; its server id is what
        // the featured checks compare against.
        String id = bea.events(room, "message:new").get(0).get("message").get("id").asText();

        RecyclerView list = page.findViewById(R.id.chat_recyclerview);
        // A reply from Bea with a fresh random id, so the chat list has a row of hers to wait for.
        say(topicChat, UUID.randomUUID().toString(), "Long-tail cast-on for me", null);
        // Waiting for Bea's row also means the list has been drawn, which chooseFeature needs in
        // order to find the sent message's row.
        Await.until("I get Bea's", () -> rowShows(list, "Long-tail cast-on for me"));
        chooseFeature(page, list);
        // Exactly one featured message for this community is expected in the page's Realm.
        Await.until("featured here", () -> ChatMessage.findAllFeatured(page.getRealm(), communityId).size() == 1);
        assertEquals(id, ChatMessage.findAllFeatured(page.getRealm(), communityId).first().getId());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tab_featured_mini_badge).getVisibility());
        Await.until("Bea told", () -> !bea.events(community, "message:feature").isEmpty());
        // Asks the community channel for its featured list; each entry wraps the message under
        // "message".
        JsonNode list1 = OtherPhone.push(featured, "featured_message:list", null).get("featured_messages");
        assertEquals(id, list1.get(0).get("message").get("id").asText());

        // The same action toggles: on a message that is already featured, this second call
        // unfeatures it.
        chooseFeature(page, list);
        Await.until("unfeatured here", () -> ChatMessage.findAllFeatured(page.getRealm(), communityId).isEmpty());
        // After unfeaturing, the server's featured list is empty as well as the local one.
        assertEquals(0, OtherPhone.push(featured, "featured_message:list", null).get("featured_messages").size());
    }

    /** Long-presses the sent message (once the server has it) and taps feature / unfeature. */
    private static void chooseFeature(CommunityActivity page, RecyclerView list) {
        // Waits until the sent message's row is drawn and no "chat_actions" sheet is open, so a
        // second call never taps a sheet left over from the first.
        Await.until("the last sheet closed", () -> rowShows(list, "Cast on 40 stitches") && dialog(page, "chat_actions") == null);
        // Each poll either sees the sheet, and is done once it has a Dialog, or long-presses the
        // matching row and returns false so polling continues until the sheet shows up.
        Await.until("the actions sheet", () -> {
            if (dialog(page, "chat_actions") != null) return dialog(page, "chat_actions").getDialog() != null;
            // Each poll collects the list's TextViews into a fresh list, and every one whose text
            // equals the sent message gets a long press.
            for (TextView text : find(list, TextView.class, new ArrayList<>())) {
                if (text.getText().toString().equals("Cast on 40 stitches")) text.performLongClick();
            }
            return false;
        });
        // The same action id serves for featuring and unfeaturing.
        dialog(page, "chat_actions").getDialog().findViewById(R.id.action_feature_message).performClick();
    }
}
