/*
 * The other phone joins the group's channel and posts a root message plus a reply carrying the
 * root's id as thread_id before this device opens the chat. Tapping the root's text records a
 * ChatActivity start with the thread extra. The test stops the first screen, opens the recorded
 * Intent itself, waits for the earlier reply, and sends one. It then checks that the other phone
 * got my message with the root as its thread.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;

import io.quarafen.quarafen.view.activity.ChatActivity;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.phoenixframework.channels.Channel;

/** Replies in a thread. */
public class ChatThreadTest extends ChatScreens {

    /** A tap on a message opens its thread with the replies so far; my reply goes to that thread. */
    @Test
    public void replyInAThread() throws Exception {
        OtherPhone[] people = twoPeople();
        OtherPhone bea = people[0];
        String me = people[1].userId;
        JSONObject group = newGroup(bea, "MemberDefinedGroup", null, me);
        String topic = group.getString("channel");
        // Joined for message:new only, with no presence wait, because both messages are posted
        // before the chat opens.
        Channel room = bea.join(topic, "message:new");
        String root = "trip-" + bea.userId;
        say(room, root, "Trip to the lake?", null);
        // Passing the root's id as threadId makes this message a reply in that thread.
        say(room, "sat-" + bea.userId, "Saturday works", root);

        ChatActivity chat = openChat(group.getString("id"), null);
        RecyclerView list = chat.findViewById(R.id.chat_recyclerview);
        Await.until("the thread's first message", () -> rowShows(list, "Trip to the lake?"));
        // Only an exact match of the text is clicked, so other rows are never tapped.
        for (TextView text : find(list, TextView.class, new ArrayList<>())) {
            if (text.getText().toString().equals("Trip to the lake?")) text.performClick();
        }
        // Robolectric records the started activity without launching it, so the thread screen is
        // opened by hand below.
        Intent thread = shadowOf(chat).getNextStartedActivity();
        assertEquals(root, thread.getStringExtra(ChatActivity.EXTRA_THREAD_ID));
        // Removed from the list and stopped here, so hangUp does not stop it a second time; a chat
        // screen closes its socket in onStop.
        opened.remove(0).pause().stop();

        ChatActivity replies = open(ChatActivity.class, thread);
        RecyclerView replyList = replies.findViewById(R.id.chat_recyclerview);
        Await.until("the replies so far", () -> rowShows(replyList, "Saturday works"));
        ((TextView) replies.findViewById(R.id.send_message_edit_text)).setText("Count me in");
        replies.findViewById(R.id.send_message_button).performClick();
        // Only my first message decides the wait: if its thread_id is not the root, each poll
        // returns false and the wait times out.
        Await.until("they get my reply in the thread", () -> {
            for (JsonNode update : bea.events(topic, "message:new")) {
                JsonNode message = update.get("message");
                if (message.get("user_id").asText().equals(me)) return message.get("thread_id").asText().equals(root);
            }
            return false;
        });
    }
}
