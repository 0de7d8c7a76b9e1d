/*
 * With the home screen open and this device's socket joined to its own user channel, the other
 * phone posts in a new group. The test then checks the single notification's title, text, channel
 * and tap intent extras, and finally the messages tab's badge.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.phoenixframework.channels.Channel;
import org.robolectric.RuntimeEnvironment;

/** A message while the app is connected shows a notification and the messages tab's badge. */
public class ChatNotificationTest extends ChatScreens {

    @Test
    public void messageWhileConnectedNotifiesAndBadgesTheTab() throws Exception {
        OtherPhone[] people = twoPeople();
        OtherPhone bea = people[0];
        String me = people[1].userId;
        JSONObject group = newGroup(bea, "MemberDefinedGroup", null, me);

        Context app = RuntimeEnvironment.getApplication();
        HomeActivity home = open(HomeActivity.class, new Intent(app, HomeActivity.class));
        // Waits for the stub server to see the "user:" channel join, so the message is sent only
        // once this device is listening.
        Await.until("my socket's own channel", () -> StubServer.hasJoined("user:" + me));
        // Joined for message:new only, with no presence wait, because no chat screen is open here.
        Channel room = bea.join(group.getString("channel"), "message:new");
        say(room, "hi-" + bea.userId, "Hi Al", null);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected; a second one would keep the wait going until it
        // times out.
        Await.until("the notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bea Bell", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi Al", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("channel_chat", notification.getChannelId());
        // The shadow gives the Intent wrapped inside the PendingIntent that fires when the
        // notification is tapped.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("action_messages", tap.getStringExtra("extra_action"));
        assertEquals(group.getString("id"), tap.getStringExtra("extra_group_id"));

        TextView badge = home.findViewById(R.id.tab_messages_badge);
        // isShown also requires every ancestor to be visible, so a badge with the right text
        // inside a hidden tab does not pass.
        Await.until("the messages tab's badge", () -> "1".equals(badge.getText().toString()) && badge.isShown());
    }
}
