/*
 * Checks that a community room's drawer opens two separate lists: one of the messages that mention
 * the signed-in user, and one of the room's photos. Another member posts two text messages into
 * the room's channel, and only one of them holds a user mention. That member then uploads an image
 * through the upload API and announces it with a message:new carrying the upload's id. Each list
 * is then opened from the drawer, and the test waits until it holds exactly one row.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.view.activity.ChatSpecificTypeActivity;
import io.realm.Realm;

import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.phoenixframework.channels.Channel;

/** A room's photos and my mentions, from a community page's drawer. */
public class RoomPhotosAndMentionsTest extends CommunityRoomTools {

    /** The room's photos, and the messages that mention me, each on their own. */
    @Test
    public void photosAndMentionsOfTheRoom() throws Exception {
        inBeasCommunityChat();
        Channel room = bea.join(dm.getString("channel"));
        // This message has no mention markup, so it must stay out of the mentions list.
        say(room, UUID.randomUUID().toString(), "Lunch?", null);
        // The user:id|name markup names the signed-in user, which makes this the one message that
        // counts as a mention.
        say(room, UUID.randomUUID().toString(), "<user:" + me.userId + "|Al> the minutes, please", null);
        // The server answers with an upload id and a URL where the image's bytes are to be PUT.
        JSONObject upload = bea.call("POST", "messages/uploads", new JSONObject().put("upload",
                new JSONObject().put("mime_type", "image/jpeg").put("peer_id", dm.getString("id")))).getJSONObject("upload");
        new OkHttpClient().newCall(new Request.Builder().url(upload.getString("upload_url"))
                .put(RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3})).build()).execute().close();
        // The image message refers to the upload only by upload_id, so the upload must exist
        // before this push.
        OtherPhone.push(room, "message:new", new JSONObject().put("id", UUID.randomUUID().toString()).put("type", "chat")
                .put("sub_type", "image").put("metadata", new JSONObject().put("upload_id", upload.getString("id"))).toString());

        ChatSpecificTypeActivity mentions = fromDrawer(R.id.menu_mentions, ChatSpecificTypeActivity.class);
        RecyclerView mentioned = mentions.findViewById(R.id.recyclerview);
        // A count of exactly one shows that the plain "Lunch?" message was left out.
        Await.until("my mention listed", () -> mentioned.getAdapter().getItemCount() == 1);
        try (Realm realm = Realm.getDefaultInstance()) {
            // The stored mention must be the message about the minutes. Try-with-resources closes
            // the Realm instance after the query.
            assertTrue(ChatMessage.findAllMentioningMe(realm, dm.getString("id")).first().getContent().contains("the minutes"));
        }

        ChatSpecificTypeActivity photos = fromDrawer(R.id.menu_photos, ChatSpecificTypeActivity.class);
        RecyclerView images = photos.findViewById(R.id.recyclerview);
        // Only one message has sub_type image, so the photos list must show just that one row.
        Await.until("the photo listed", () -> images.getAdapter().getItemCount() == 1);
    }
}
