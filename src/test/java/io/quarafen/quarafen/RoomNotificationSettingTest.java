/*
 * Checks that a community room's notification setting first shows the value the server holds and
 * that a new choice reaches the server. The test opens the chat settings screen from the drawer
 * and waits for the all-messages radio to be checked. It then picks none and confirms the radio
 * follows. Finally it asks the room channel for room_member:info until notification_preference
 * reads none.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import io.quarafen.quarafen.view.activity.ChatSettingsActivity;

import org.junit.Test;
import org.phoenixframework.channels.Channel;

/** A room's notification setting, from a community page's drawer. */
public class RoomNotificationSettingTest extends CommunityRoomTools {

    /** The room's setting shows what the server has, and my choice is kept there. */
    @Test
    public void notificationSettingKeptPerRoom() throws Exception {
        inBeasCommunityChat();
        ChatSettingsActivity settings = fromDrawer(R.id.menu_settings, ChatSettingsActivity.class);
        // The server's value fills the radios after the screen opens, so the check waits instead
        // of reading the radio at once.
        Await.until("the server's setting shown", () -> ((RadioButton) settings.findViewById(R.id.radio_chat_notif_all)).isChecked());
        // The click goes to the chat_notif_none view, while the check reads the
        // radio_chat_notif_none radio.
        settings.findViewById(R.id.chat_notif_none).performClick();
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_chat_notif_none)).isChecked());

        Channel room = me.join(dm.getString("channel"));
        Await.until("kept on the server", () -> {
            try {
                return "none".equals(OtherPhone.push(room, "room_member:info", null)
                        .get("room_member_info").get("settings").get("notification_preference").asText());
            } catch (Exception e) {
                // A checked exception cannot leave the lambda, so it is rethrown as an
                // AssertionError that carries the cause and fails the test.
                throw new AssertionError(e);
            }
        });
    }
}
