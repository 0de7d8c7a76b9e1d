package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;

import io.quarafen.quarafen.view.activity.ChatActivity;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.phoenixframework.channels.Channel;

/** What a long press on a message offers. */
public class ChatActionsTest extends ChatScreens {

    /** A long press on my message copies its text; another deletes it, once confirmed, for the other person too, even if their message came in while confirming. */
    @Test
    public void copyAndDeleteMyMessage() throws Exception {
        // people[0] is the other phone and people[1] is the person signed in on this device.
        OtherPhone[] people = twoPeople();
        OtherPhone bea = people[0];
        JSONObject group = newGroup(bea, "MemberDefinedGroup", null, people[1].userId);
        String topic = group.getString("channel");
        String groupId = group.getString("id");
        ChatActivity chat = openChat(groupId, null);
        // Joined after the chat screen opens; joinWhenHere returns only once presence shows me in
        // the room.
        Channel room = joinWhenHere(bea, topic, people[1].userId);
        ((TextView) chat.findViewById(R.id.send_message_edit_text)).setText("Gate code 4321");
        chat.findViewById(R.id.send_message_button).performClick();
        Await.until("they get my message", () -> !bea.events(topic, "message:new").isEmpty());
        // The server's id for my message, taken from the first message:new event, is later matched
        // against the destroy events.
        String id = bea.events(topic, "message:new").get(0).get("message").get("id").asText();

        RecyclerView list = chat.findViewById(R.id.chat_recyclerview);
        chooseAction(chat, list, R.id.action_copy_text);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Gate code 4321", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        chooseAction(chat, list, R.id.action_delete);
        // The fragment exists before its Dialog is built, so both must be present before the
        // button can be clicked.
        Await.until("the confirmation", () -> dialog(chat, "DeleteConfirmDialog") != null && dialog(chat, "DeleteConfirmDialog").getDialog() != null);
        say(room, "late-" + bea.userId, "On my way", null);
        // The count comes from Realm by group and author, so their message is stored on this phone
        // before the delete is confirmed.
        Await.until("I get their message", () -> messagesFrom(bea.userId, groupId) == 1);
        ((AlertDialog) dialog(chat, "DeleteConfirmDialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the confirmation closed", () -> dialog(chat, "DeleteConfirmDialog") == null);
        // Still one message from them: the delete removed only my message.
        assertEquals("their message stays", 1, messagesFrom(bea.userId, groupId));
        // Any destroy event counts only if its message id equals the id of my message.
        Await.until("they see it deleted", () -> {
            for (JsonNode destroyed : bea.events(topic, "message:destroy")) {
                if (destroyed.get("message").get("id").asText().equals(id)) return true;
            }
            return false;
        });
    }

    /** Long-presses the sent message (once the server has it) and taps an action of the sheet. */
    private static void chooseAction(ChatActivity chat, RecyclerView list, int action) {
        // Waits until the row shows the text and no sheet is open; without this, a second call
        // could find the sheet from the first call.
        Await.until("the last sheet closed", () -> rowShows(list, "Gate code 4321") && dialog(chat, "chat_actions") == null);
        // The long press is repeated on each poll until the sheet's fragment appears, and the wait
        // returns only once its Dialog exists.
        Await.until("the actions sheet", () -> {
            if (dialog(chat, "chat_actions") != null) return dialog(chat, "chat_actions").getDialog() != null;
            for (TextView text : find(list, TextView.class, new ArrayList<>())) {
                if (text.getText().toString().equals("Gate code 4321")) text.performLongClick();
            }
            return false;
        });
        dialog(chat, "chat_actions").getDialog().findViewById(action).performClick();
    }
}
