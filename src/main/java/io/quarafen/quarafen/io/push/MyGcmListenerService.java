/*
 * Turns each incoming push message into a local notification for the signed-in user. The bundle's
 * plain fields give the defaults, and an optional JSON "notification" string can override the
 * title and body. The JSON "custom_data" object picks a target, which fills the HomeActivity
 * intent with action extras and chooses a notification channel and group id. Messages for another
 * user, or whose message fails safeNullCheck, are dropped. When custom_data carries an image URL,
 * the image is downloaded first and the notification is sent from the download callback; otherwise
 * it is sent at once. Either way, a posted notification triggers a feed refresh event.
 */
package io.quarafen.quarafen.io.push;

import static io.quarafen.quarafen.utils.TextUtils.ellipsize;
import static io.quarafen.quarafen.utils.TextUtils.safeNullCheck;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.events.ShouldUpdateFeedItems;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.DownloadImageAsyncTask;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Values of the custom_data "target" that pick the intent extras and channel below; any other
     * value falls to the default branch.
     */
    private static final String TARGET_ACTIVITIES = "activities";
    private static final String TARGET_MESSAGES = "messages";
    private static final String TARGET_COMMENTS = "comments";
    private static final String TARGET_MEDIA = "media";
    private static final String TARGET_INVITATIONS = "invitations";
    private static final String TARGET_EVENT_UPDATE = "event-updates";
    private static final String TARGET_BROWSER_CHROMELESS = "chromeless_in_app_browser";
    private static final String TARGET_BROWSER = "in_app_browser";
    private static final String TARGET_EVENT = "event";
    private static final String TARGET_SUBSCRIPTIONS = "subscriptions";

    @Override
    public void onMessageReceived(String from, Bundle data) {

        String title = "";
        String message = "";
        String collapseKey = "";

        String slug = null;
        
        // Stays "channel_chat" for targets that never set a channel, such as comments.
        String channel = "channel_chat";
        String sound = "";
        String groupId = "";

        // A null bundle produces no notification at all.
        if (data != null) {

            // Logs every non-null entry, so the whole payload shows in logcat.
            for (String key : data.keySet()) {

                Object value = data.get(key);
                if (value != null) {

                    Log.i(TAG, String.format("%s -> %s", key, value.toString()));
                }
            }

            // The app name is the fallback title when the notification JSON gives none.
            title = getString(R.string.app_name);
            message = data.getString("message");
            String userId = data.getString("user_id");
            slug = data.getString("slug");
            collapseKey = data.getString("collapse_key");
            sound = data.getString("sound");

            // Any failure here, including a missing or malformed "notification" string, keeps the
            // bundle's own title and message.
            try {

                JSONObject notification = new JSONObject(data.getString("notification"));

                String _title = notification.optString("title");
                if (safeNullCheck(_title)) title = _title;

                String _message = notification.optString("body");
                if (safeNullCheck(_message)) message = _message;

                String _subtitle = notification.optString("subtitle");
                if (safeNullCheck(_subtitle)) {

                    // The title is shortened by ellipsize with a limit of 25 before the subtitle
                    // is joined with a "›" separator, as in "<title> › <subtitle>".
                    title = ellipsize(title, 25) + " " + "\u203a" + " " + _subtitle;
                }
            } catch (Exception e) {

                Log.e("Corvel - Push notif", "Error when parsing push notification: " + slug + " - " + message);
            }

            String target = null;
            // Chat slugs fix the target to messages; the custom_data lookup below only replaces a
            // target that fails safeNullCheck, so it leaves this one in place.
            if (slug != null) switch (slug) {

                case "user_sent_message":
                case "user_added_to_group":
                    target = TARGET_MESSAGES;
                    break;
            }
        
            // Drops the push unless its user_id equals the signed-in user's id; a missing user_id
            // is dropped as well.
            if (userId == null || !userId.equals(AuthUtils.get(this).getAuthUserId())) return;
            if (!safeNullCheck(message)) return;

            // Keeps an image URL already read if a later field fails to parse
            String imageUrl = null;
            Intent intent = new Intent(this, HomeActivity.class);
            
            try {

                // A missing custom_data key parses as an empty object instead of throwing.
                JSONObject customData = new JSONObject(data.getString("custom_data", "{}"));
                if (!safeNullCheck(target))
                    target = customData.optString("target", "");

                if (customData.has("image_url")) {

                    imageUrl = customData.getString("image_url");
                } else {

                    imageUrl = null;
                }

                if (target != null) switch (target) {

                    case TARGET_ACTIVITIES:
                        intent.putExtra("extra_action", "action_notif");
                        channel = "channel_product";
                        break;
                    case TARGET_MESSAGES:

                        String chatGroupId = customData.optString("group_id");
                        String eventId = customData.optString("event_id");
                        String communityId = customData.optString("community_id");
                        String roomId = customData.optString("room_id");
                        String threadId = customData.optString("message_thread_id");

                        intent.putExtra("extra_action", "action_messages");
                        intent.putExtra("extra_group_id", chatGroupId);
                        intent.putExtra("extra_event_id", eventId);
                        intent.putExtra("extra_community_id", communityId);
                        intent.putExtra("extra_thread_id", threadId);

                        // Realm is opened only to map the room id to a ChatGroup, and it is closed
                        // in finally even if the lookup throws.
                        Realm realm = Realm.getDefaultInstance();

                        String topicId = null;
                        try {

                            ChatGroup chatGroup = ChatGroup.findByRoomId(roomId, realm);
                            if (chatGroup != null) {
                                topicId = chatGroup.getId();
                                intent.putExtra("extra_topic_id", topicId);
                            }

                        } finally {

                            realm.close();
                        }

                        // Group id priority is topic, then event, then chat group: with the room
                        // matched to topic "t1" and event_id "e9", groupId becomes "t1"; with no
                        // matching room it becomes "e9".
                        if (safeNullCheck(topicId)) groupId = topicId;
                        else if (safeNullCheck(eventId)) groupId = eventId;
                        else if (safeNullCheck(chatGroupId)) groupId = chatGroupId;

                        channel = "channel_chat";
                        break;
                    case TARGET_EVENT_UPDATE:

                        // getString throws JSONException when event_id is missing, which sends
                        // control to the catch below.
                        String updateEventId = customData.getString("event_id");
                        intent.putExtra("extra_action", "action_event_update");
                        intent.putExtra("extra_event_id", updateEventId);
                        channel = "channel_event";
                        break;
                    case TARGET_INVITATIONS:

                        String invitationEventId = customData.getString("event_id");
                        intent.putExtra("extra_action", "action_guest_list");
                        intent.putExtra("extra_event_id", invitationEventId);
                        // Also hands the event and invitation ids to Api.getInvitation with the
                        // application context; a missing invitation_id throws before the channel
                        // is set.
                        Api.getInvitation(invitationEventId, customData.getString("invitation_id"), getApplicationContext());
                        channel = "channel_event";
                        break;
                    case TARGET_MEDIA:

                        String mediaEventId = customData.getString("event_id");
                        String mediumId = customData.getString("medium_id");
                        intent.putExtra("extra_action", "action_medium");
                        intent.putExtra("extra_event_id", mediaEventId);
                        intent.putExtra("extra_photo_id", mediumId);
                        channel = "channel_media";
                        break;
                    case TARGET_BROWSER_CHROMELESS:
                    case TARGET_BROWSER:

                        String url = customData.optString("url");
                        intent.putExtra("extra_action", "action_browser");
                        intent.putExtra("extra_url", url); //  only pass link for browser opening
                        channel = "channel_product";
                        break;
                    case TARGET_COMMENTS:

                        String commentsEventId = customData.getString("event_id");
                        intent.putExtra("extra_action", "action_chat");
                        intent.putExtra("extra_event_id", commentsEventId);
                        break;
                    case TARGET_SUBSCRIPTIONS:

                        String subscriptionId = customData.optString("play_store_product_id");
                        intent.putExtra("extra_action", "action_subscribe");
                        intent.putExtra("extra_subscription_id", subscriptionId);
                        channel = "channel_product";
                        break;
                    case TARGET_EVENT:
                    // If event_id passes safeNullCheck, the intent opens that event; otherwise it
                    // opens the notifications action, and any unknown target also lands here.
                    default: {

                        String targetEventId = customData.optString("event_id");
                        if (safeNullCheck(targetEventId)) {

                            intent.putExtra("extra_action", "action_event");
                            intent.putExtra("extra_event_id", targetEventId);
                            channel = "channel_event";
                        } else {

                            intent.putExtra("extra_action", "action_notif");
                            channel = "channel_product";
                        }

                        break;
                    }
                }
                else channel = "channel_product";
            } catch (JSONException je) {

                // After a parse failure the intent keeps whatever extras were added before the
                // throw, while the channel and group id are reset to product and empty.
                Log.e("Corvel - Push", "Failed to parse notification data!", je);
                channel = "channel_product";
                groupId = "";
            }

            if (safeNullCheck(imageUrl)) {

                // These effectively final copies are needed because the anonymous callback
                // captures them.
                String _message = message;

                String finalChannel = channel;
                String finalCollapseKey = collapseKey;

                String finalTitle = title;
                String finalGroupId = groupId;
                String finalSound = sound;
                // The notification is sent from the download callback whatever its exception
                // argument, with the bitmap result passed as the image.
                new DownloadImageAsyncTask(imageUrl, new ResultCallback<Bitmap, Exception>() {
                    @Override public void done(Bitmap result, Exception e) {

                        sendNotification(finalTitle, _message, finalCollapseKey, intent, result, finalChannel, finalGroupId, finalSound);
                    }
                }).execute();
            } else sendNotification(title, message, collapseKey, intent, null, channel, groupId, sound);
        }
    }

    /**
     * Posts ShouldUpdateFeedItems on the EventBus only when GCMUtils reports that the notification
     * was posted.
     */
    private void sendNotification(String title, String message, String collapseKey, Intent intent, Bitmap image, String channel, String groupId, String sound) {

        boolean notificationPosted = GCMUtils.sendNotification(getApplicationContext(), title, message, collapseKey, intent, image, channel, groupId, sound);
        if (notificationPosted) EventBus.getDefault().post(new ShouldUpdateFeedItems());
    }
}
