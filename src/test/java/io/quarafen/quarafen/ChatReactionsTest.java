/*
 * The other phone posts a message and then adds a "thumbsup" reaction to it through raw channel
 * pushes. The test waits until the emoji table is filled and the row shows the text, the emoji and
 * two ReactionViews, then taps the second one. It passes when a message:update event's first
 * reaction lists two user ids, the second of which is mine.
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

/** Emoji reactions reach both phones. */
public class ChatReactionsTest extends ChatScreens {

    /** Someone reacts to their message (shown as its emoji); I add the same reaction by tapping it. */
    @Test
    public void reactionsReachBothPhones() throws Exception {
        OtherPhone[] people = twoPeople();
        OtherPhone bea = people[0];
        String me = people[1].userId;
        JSONObject group = newGroup(bea, "MemberDefinedGroup", null, me);
        String topic = group.getString("channel");

        ChatActivity chat = openChat(group.getString("id"), null);
        // Returns only after presence shows me in the room, so the pushes below reach an open
        // chat.
        Channel room = joinWhenHere(bea, topic, me);
        // The chat screen fills the emoji table from the bundled emoji.json.
        Await.until("emoji loaded", () -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                // Realm is polled for the reaction's key, so the reaction can be shown as its
                // emoji when it arrives.
                return io.quarafen.quarafen.model.Emoji.findByKey("thumbsup", realm) != null;
            }
        });
        say(room, "lunch-" + bea.userId, "Lunch?", null);
        // The payload's message_id is the id given to say above, tying the reaction to "Lunch?".
        OtherPhone.push(room, "reaction:add", "{\"message_id\":\"lunch-" + bea.userId + "\",\"slug\":\"thumbsup\"}");

        androidx.recyclerview.widget.RecyclerView list = chat.findViewById(R.id.chat_recyclerview);
        Await.until("their reaction shown", () -> {
            // The plain item layouts are tall: each row is brought on screen in turn.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                // Exactly two ReactionViews must be present before index 1 is tapped below.
                if (drawnWith(list, "Lunch?") && shows(list, "\uD83D\uDC4D") && find(list, ReactionView.class, new ArrayList<>()).size() == 2) return true;
            }
            return false;
        });
        // Clicks the container inside the second ReactionView found in the list.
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
