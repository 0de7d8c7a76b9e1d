package io.quarafen.quarafen.io;

import android.content.Context;
import android.util.Log;
import io.quarafen.quarafen.R;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.FeedChat;
import io.quarafen.quarafen.model.FeedItem;
import io.quarafen.quarafen.model.FeedUser;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;
import java.util.Date;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Builds or updates a FeedItem from one feed activity JSON. It uses realm.createObject, so it
     * must run inside a Realm write transaction. It returns null when the JSON or Realm is null,
     * when "object" is absent or JSON null, when the slug is unknown, or when no
     * verb/actor/object/target combination below matches. Any missing required field throws
     * JSONException, and Realm objects created before the throw stay in the open transaction.
     */
    public static FeedItem parseFeedItem(Context context, JSONObject jsonObject, Realm realm) throws JSONException {
        if (jsonObject == null || realm == null) {
            return null;
        }

        FeedItem feedItem = null;

        // A missing slug gives "", which falls to the default branch, so the method returns null
        // without throwing.
        String slug = jsonObject.optString("slug", "");
        switch (slug) {
            case "user_created_photo_comment":
            case "user_cohost_invitation":
            case "user_invitation_declined":
            case "user_invitation_delivered":
            case "user_group_added":
            case "cohost_invited_guest":
            case "referred_via_link":
            case "user_invitation_delivery_failed":
            case "user_liked_photo":
            case "referred_user_via_link":
            case "user_created_event_comment":
            case "user_referred_new_user":
            case "user_added_event_photo":
            case "user_created_invitation_reply_message":
            case "host_invited_guest":
            case "user_invitation_accepted":
            case "user_created_event_update":
                // Stays 0 when created_at cannot be parsed with the pattern below.
                long timestamp = 0L;
                String createdAt = jsonObject.getString("created_at");
                Date createdDate = DateUtils.parseFormattedDate(createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                if (createdDate != null) {
                    timestamp = createdDate.getTime();
                }
                // Only the exact state "read" counts as read. Any other value is unread.
                boolean read = "read".equals(jsonObject.getString("state"));

                String verb = jsonObject.getString("verb");
                // This is checked before "object" is read below. "actor" and "target" have no such
                // check and throw if missing.
                if (!jsonObject.has("object") || jsonObject.isNull("object")) {
                    return null;
                }
                String actorType = jsonObject.getJSONObject("actor").getString("type");
                String objectType = jsonObject.getJSONObject("object").getString("type");
                String targetType = jsonObject.getJSONObject("target").getString("type");
                // Used only to decide whether the event belongs to the signed-in user.
                String authUserId = AuthUtils.get(context).getAuthUserId();

                if ("sent".equals(verb) && "user".equals(actorType) && "invitation".equals(objectType) && "event".equals(targetType)) {
                    // A random UUID key means parsing the same activity twice creates two items in
                    // this branch.
                    feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                    feedItem.setType(2);
                    feedItem.setTimestamp(timestamp);
                    feedItem.setRead(read);

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    feedItem.setUserId(userJson.getString("id"));
                    feedItem.setUserFullname(userJson.getString("first_name") + " " + userJson.getString("last_name"));
                    feedItem.setUserPhoto(userJson.getJSONObject("avatar").optString("medium_url_2x"));
                    // This branch always marks the user active and does not read app_user.
                    feedItem.setActiveUser(true);

                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    feedItem.setEventId(eventJson.getString("id"));
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerUrl(eventJson.getJSONObject("flyer").optString("url_2x"));

                    // A non-empty custom host name replaces the actor's name on the item.
                    String customHostName = eventJson.optString("custom_host_name");
                    if (TextUtils.safeNullCheck(customHostName)) {
                        feedItem.setUserFullname(customHostName);
                    }

                    String eventOwnerId = eventJson.optString("user_id");
                    // The flag is true only when the event's user_id equals the signed-in user's
                    // id. A missing user_id gives "" from optString, so the flag is false.
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if ("cohost".equals(verb) && "user".equals(actorType) && "invitation".equals(objectType) && "event".equals(targetType)) {
                    feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                    feedItem.setType(12);
                    feedItem.setTimestamp(timestamp);
                    feedItem.setRead(read);

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    feedItem.setUserId(userJson.getString("id"));
                    feedItem.setUserFullname(userJson.getString("first_name") + " " + userJson.getString("last_name"));
                    feedItem.setUserPhoto(userJson.getJSONObject("avatar").optString("medium_url_2x"));
                    feedItem.setActiveUser(true);

                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    feedItem.setEventId(eventJson.getString("id"));
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerUrl(eventJson.getJSONObject("flyer").optString("url_2x"));

                    String customHostName = eventJson.optString("custom_host_name");
                    if (TextUtils.safeNullCheck(customHostName)) {
                        feedItem.setUserFullname(customHostName);
                    }

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if ("created".equals(verb) && "user".equals(actorType) && "event_update".equals(objectType) && "event".equals(targetType)) {
                    feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                    feedItem.setType(3);
                    feedItem.setTimestamp(timestamp);
                    feedItem.setRead(read);

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    feedItem.setUserFullname(userJson.getString("first_name") + " " + userJson.getString("last_name"));

                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    feedItem.setEventId(eventJson.getString("id"));
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String customHostName = eventJson.optString("custom_host_name");
                    if (TextUtils.safeNullCheck(customHostName)) {
                        feedItem.setUserFullname(customHostName);
                    }

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                    // The update text is required. A missing event_update or content throws.
                    JSONObject updateJson = jsonObject.getJSONObject("object").getJSONObject("event_update");
                    feedItem.setMessage(updateJson.getString("content"));

                } else if ("failed".equals(verb) && "invitation".equals(actorType) && "user".equals(objectType) && "event".equals(targetType)) {
                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    String eventId = eventJson.getString("id");

                    // look for a matching feed item less than two minutes old by looking at event ID
                    long timeframe = System.currentTimeMillis() - 120000L;
                    // Grouping rule: a failed invitation joins an existing type-4 item for the
                    // same event whose "createdAt" is later than now minus 120000 ms (two minutes
                    // by the local clock). Otherwise a new item is started. The grouped item is
                    // returned, not a new one.
                    feedItem = realm.where(FeedItem.class)
                            .equalTo("type", 4)
                            .equalTo("eventId", eventId)
                            .greaterThan("createdAt", timeframe)
                            .findFirst();

                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        feedItem.setType(4);
                    }

                    // The timestamp only moves forward, so a grouped item shows its latest
                    // activity. An unparseable date (0) never overwrites it.
                    if (timestamp > feedItem.getTimestamp()) {
                        feedItem.setTimestamp(timestamp);
                    }
                    // A grouped item stays read only if it was already read and this activity is
                    // read too. One unread activity makes the whole item unread.
                    feedItem.setRead(read && feedItem.isRead());

                    JSONObject userJson = jsonObject.getJSONObject("object").getJSONObject("user");
                    // Here a FeedUser is always appended without checking for an existing one with
                    // the same id, unlike the accepted/declined branch.
                    FeedUser feedUser = realm.createObject(FeedUser.class);
                    feedUser.setId(userJson.getString("id"));
                    feedUser.setFirstname(userJson.getString("first_name"));
                    feedUser.setLastname(userJson.getString("last_name"));
                    feedUser.setAppUser(userJson.optBoolean("app_user", false));
                    feedUser.setAvatarUrl(userJson.getJSONObject("avatar").optString("medium_url_2x"));
                    feedUser.setActivityTimestamp(timestamp);
                    feedItem.getUsers().add(feedUser);

                    // For unverified users the invitation's names replace the profile names. When
                    // neither name passes safeNullCheck, display_name goes into the first name.
                    if (!userJson.optBoolean("verified", false)) {
                        JSONObject invitationJson = jsonObject.getJSONObject("actor").getJSONObject("invitation");

                        feedUser.setFirstname(invitationJson.getString("first_name"));
                        feedUser.setLastname(invitationJson.getString("last_name"));

                        if (!TextUtils.safeNullCheck(feedUser.getFirstname()) && !TextUtils.safeNullCheck(feedUser.getLastname())) {
                            feedUser.setFirstname(invitationJson.optString("display_name"));
                        }
                    }

                    feedItem.setEventId(eventId);
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                    // now compute the message string
                    RealmResults<FeedUser> users = feedItem.getUsers().where().findAllSorted("activityTimestamp", Sort.DESCENDING);
                    if (users.size() > 0) {
                        switch (users.size()) {
                            case 1:
                                feedItem.setMessage(
                                        String.format(
                                                context.getString(R.string.invitation_failed_text_for_1),
                                                users.first().getFullname()
                                        ));
                                break;
                            case 2:
                                feedItem.setMessage(
                                        String.format(
                                                context.getString(R.string.invitation_failed_text_for_2),
                                                users.get(0).getFirstname(),
                                                users.get(1).getFirstname()
                                        ));
                                break;
                            default:
                                feedItem.setMessage(
                                        String.format(
                                                context.getString(R.string.invitation_failed_text_for_more),
                                                users.get(0).getFirstname(),
                                                String.valueOf(users.size() - 1)
                                        ));
                                break;
                        }
                    }

                } else if (("accepted".equals(verb) || "declined".equals(verb)) && "user".equals(actorType) && "invitation".equals(objectType) && "event".equals(targetType)) {
                    // Accepted and declined activities are grouped separately because the type is
                    // part of the lookup.
                    int type = "accepted".equals(verb) ? 5 : 6;
                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    String eventId = eventJson.getString("id");

                    // look for a matching feed item less than two minutes old by looking at event ID
                    long timeframe = System.currentTimeMillis() - 120000L;
                    feedItem = realm.where(FeedItem.class)
                            .equalTo("type", type)
                            .equalTo("eventId", eventId)
                            .greaterThan("createdAt", timeframe)
                            .findFirst();

                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        feedItem.setType(type);
                    }

                    long feedItemTimestamp = feedItem.getTimestamp();
                    if (timestamp > feedItemTimestamp) {
                        feedItem.setTimestamp(timestamp);
                    }
                    feedItem.setRead(read && feedItem.isRead());

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    String userId = userJson.getString("id");

                    // Reuse the FeedUser if it is already attached to the feed item
                    FeedUser feedUser = feedItem.getUsers().where().equalTo("id", userId).findFirst();
                    if (feedUser == null) {
                        feedUser = realm.createObject(FeedUser.class);
                        feedUser.setId(userId);
                        feedUser.setFirstname(userJson.getString("first_name"));
                        feedUser.setLastname(userJson.getString("last_name"));
                        feedUser.setAppUser(userJson.optBoolean("app_user", false));
                        feedUser.setAvatarUrl(userJson.getJSONObject("avatar").optString("medium_url_2x"));
                        feedUser.setActivityTimestamp(timestamp);
                        feedItem.getUsers().add(feedUser);
                    }

                    if (!userJson.optBoolean("verified", false)) {
                        JSONObject invitationJson = jsonObject.getJSONObject("object").getJSONObject("invitation");

                        feedUser.setFirstname(invitationJson.getString("first_name"));
                        feedUser.setLastname(invitationJson.getString("last_name"));

                        if (!TextUtils.safeNullCheck(feedUser.getFirstname()) && !TextUtils.safeNullCheck(feedUser.getLastname())) {
                            feedUser.setFirstname(invitationJson.optString("display_name"));
                        }
                    }

                    feedItem.setEventId(eventId);
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if (("host_invited".equals(verb) || "cohost_invited".equals(verb)) && "user".equals(actorType) && "invitation".equals(objectType) && "event".equals(targetType)) {
                    // These items are grouped per event and per inviting user (userId is in the
                    // query), not per event alone.
                    int type = "host_invited".equals(verb) ? 10 : 11;
                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    String eventId = eventJson.getString("id");

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    String userId = userJson.getString("id");

                    // look for a matching feed item less than two minutes old by looking at event ID
                    long timeframe = System.currentTimeMillis() - 120000L;
                    feedItem = realm.where(FeedItem.class)
                            .equalTo("type", type)
                            .equalTo("eventId", eventId)
                            .equalTo("userId", userId)
                            .greaterThan("createdAt", timeframe)
                            .findFirst();

                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        feedItem.setType(type);
                    }

                    long feedItemTimestamp = feedItem.getTimestamp();
                    if (timestamp > feedItemTimestamp) {
                        feedItem.setTimestamp(timestamp);
                    }
                    feedItem.setRead(read && feedItem.isRead());

                    // The inviter fields are overwritten on every merge with the latest actor
                    // data. The actor is the same user because userId is part of the lookup.
                    feedItem.setUserFullname(TextUtils.getFullname(userJson.getString("first_name"), userJson.getString("last_name")));
                    feedItem.setActiveUser(userJson.optBoolean("app_user", false));
                    feedItem.setUserPhoto(userJson.getJSONObject("avatar").optString("medium_url_2x"));

                    // look for the FeedUser object in the feed item. If found, don't do anything else.
                    JSONObject invitationJson = jsonObject.getJSONObject("object").getJSONObject("invitation");
                    String invitationId = invitationJson.getString("id");

                    // Invitees are keyed by the invitation id, not a user id. Repeating the same
                    // invitation inside the window adds no second entry.
                    FeedUser feedUser = feedItem.getUsers().where().equalTo("id", invitationId).findFirst();
                    if (feedUser == null) {
                        feedUser = realm.createObject(FeedUser.class);
                        feedUser.setId(invitationId);
                        feedUser.setFirstname(invitationJson.getString("first_name"));
                        feedUser.setLastname(invitationJson.getString("last_name"));
                        // An avatar is set only when the invitation carries a "guest" object.
                        // Otherwise it is left unset.
                        if (invitationJson.has("guest")) {
                            feedUser.setAvatarUrl(invitationJson.getJSONObject("guest").getJSONObject("avatar").optString("medium_url_2x"));
                        }
                        feedUser.setActivityTimestamp(timestamp);
                        feedItem.getUsers().add(feedUser);
                    }

                    feedItem.setEventId(eventId);
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if ("created".equals(verb) && "user".equals(actorType) && "comment".equals(objectType) && "event".equals(targetType)) {
                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    String eventId = eventJson.getString("id");

                    // look for a matching feed item less than two minutes old by looking at event ID
                    long timeframe = System.currentTimeMillis() - 120000L;
                    feedItem = realm.where(FeedItem.class)
                            .equalTo("type", 7)
                            .equalTo("eventId", eventId)
                            .greaterThan("createdAt", timeframe)
                            .findFirst();

                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        feedItem.setType(7);
                    }
                    if (timestamp > feedItem.getTimestamp()) {
                        feedItem.setTimestamp(timestamp);
                    }
                    feedItem.setRead(read && feedItem.isRead());

                    // now parse the types of location, text, image
                    JSONObject commentObj = jsonObject.getJSONObject("object").getJSONObject("comment");
                    JSONObject metadata = commentObj.optJSONObject("metadata");

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    String firstname = userJson.getString("first_name");
                    String lastname = userJson.getString("last_name");

                    // Without metadata the comment is treated as text. If metadata has no
                    // body_type, optString gives "", which also reaches the text branch.
                    String type = (metadata != null) ? metadata.optString("body_type") : "text";

                    FeedChat feedChat = realm.createObject(FeedChat.class);
                    feedChat.setType(type);
                    feedChat.setAuthorFullname(firstname + " " + lastname);
                    feedChat.setActivityTimestamp(timestamp);

                    // "image" can only come from metadata, so metadata is non-null in that case.
                    // For "location", a missing latitude or longitude throws.
                    switch (type) {
                        case "image":
                            feedChat.setImageUrl(metadata.optString("large_url"));
                            break;
                        case "location":
                            feedChat.setLatitude(metadata.getDouble("latitude"));
                            feedChat.setLongitude(metadata.getDouble("longitude"));
                            break;
                        default:
                            feedChat.setText(commentObj.getString("content"));
                            break;
                    }
                    // Each comment is appended as its own FeedChat, so a grouped item collects all
                    // comments made on the event within the window.
                    feedItem.getChatMessages().add(feedChat);

                    feedItem.setEventId(eventId);
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if ("added".equals(verb) && "user".equals(actorType) && "photo".equals(objectType) && "event".equals(targetType)) {
                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    String eventId = eventJson.getString("id");

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    String userId = userJson.getString("id");

                    // look for a matching feed item less than two minutes old by looking at event ID
                    long timeframe = System.currentTimeMillis() - 120000L;
                    // Photo additions are grouped per event and per uploading user.
                    feedItem = realm.where(FeedItem.class)
                            .equalTo("type", 8)
                            .equalTo("eventId", eventId)
                            .equalTo("userId", userId)
                            .greaterThan("createdAt", timeframe)
                            .findFirst();

                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        feedItem.setType(8);
                        // Only a new item gets a fresh photo list. A reused item keeps its list
                        // and the new photo is appended to it.
                        feedItem.setPhotos(new RealmList<Medium>());
                    }

                    if (timestamp > feedItem.getTimestamp()) {
                        feedItem.setTimestamp(timestamp);
                    }
                    feedItem.setRead(read && feedItem.isRead());

                    feedItem.setUserId(userId);

                    User user = parseUser(userJson, realm);
                    if (user != null) {
                        feedItem.setUserFullname(user.getFullname());
                        feedItem.setActiveUser(user.isAppUser());
                        feedItem.setUserPhoto(user.getAvatarUrl());
                    }

                    JSONObject photoJson = jsonObject.getJSONObject("object").getJSONObject("photo");
                    Medium medium = parseMedium(photoJson, realm);
                    if (medium != null) {
                        // An author set by parseMedium is kept. Only a missing one falls back to
                        // the actor, which may itself be null.
                        if (medium.getAuthor() == null) {
                            medium.setAuthor(user);
                        }
                        medium.setActivityTimestamp(timestamp);
                        // Links the medium back to the item that holds it. For a reused item this
                        // is the existing item's id.
                        medium.setFeedItemId(feedItem.getId());
                        feedItem.getPhotos().add(medium);
                    }

                    feedItem.setEventId(eventId);
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if ("liked".equals(verb) && "user".equals(actorType) && "photo".equals(objectType) && "event".equals(targetType)) {
                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    String eventId = eventJson.getString("id");

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    String userId = userJson.getString("id");

                    // Likes are never grouped. Each like creates its own type-15 item with a new
                    // random id.
                    feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                    feedItem.setType(15);
                    feedItem.setPhotos(new RealmList<Medium>());
                    feedItem.setTimestamp(timestamp);
                    feedItem.setRead(read);

                    feedItem.setUserId(userId);

                    User user = parseUser(userJson, realm);
                    if (user != null) {
                        feedItem.setUserFullname(user.getFullname());
                        feedItem.setActiveUser(user.isAppUser());
                        feedItem.setUserPhoto(user.getAvatarUrl());
                    }

                    JSONObject photoJson = jsonObject.getJSONObject("object").getJSONObject("photo");
                    Medium medium = parseMedium(photoJson, realm);
                    if (medium != null) {
                        feedItem.setMediumId(medium.getId());
                        feedItem.setMediumUrl(medium.getFileUrl());
                        feedItem.getPhotos().add(medium);
                    }

                    feedItem.setEventId(eventId);
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if ("created".equals(verb) && "user".equals(actorType) && "comment".equals(objectType) && "photo".equals(targetType)) {
                    JSONObject photoJson = jsonObject.getJSONObject("target").getJSONObject("photo");
                    // The event id comes from the photo's mediumable_id, because the target here
                    // is the photo, not the event.
                    String eventId = photoJson.getString("mediumable_id");

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    userJson.getString("id");

                    // look for a matching feed item less than two minutes old by looking at event ID
                    long timeframe = System.currentTimeMillis() - 120000L;
                    // Photo comments are grouped by event, not by photo. MediumId and mediumUrl
                    // end up pointing to the photo of the latest comment.
                    feedItem = realm.where(FeedItem.class)
                            .equalTo("type", 16)
                            .equalTo("eventId", eventId)
                            .greaterThan("createdAt", timeframe)
                            .findFirst();
                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        feedItem.setType(16);
                        feedItem.setPhotos(new RealmList<Medium>());
                    }

                    if (timestamp > feedItem.getTimestamp()) {
                        feedItem.setTimestamp(timestamp);
                    }
                    feedItem.setRead(read && feedItem.isRead());

                    User user = parseUser(userJson, realm);
                    Medium medium = parseMedium(photoJson, realm);
                    if (medium != null) {
                        feedItem.setMediumId(medium.getId());
                        feedItem.setMediumUrl(medium.getFileUrl());
                        feedItem.getPhotos().add(medium);
                    }

                    feedItem.setEventId(eventId);

                    // Event name and flyer come from the local Event only when it and its flyer
                    // exist.
                    Event event = Event.findById(eventId, realm);
                    if (event != null && event.getFlyer() != null) {
                        feedItem.setEventName(event.getName());
                        feedItem.setFlyerThumbnailUrl(event.getFlyer().getFinalFlyerThumbnailUrl());

                    } else {
                        // event not known locally yet: mark the item incomplete and fetch the event
                        feedItem.setIncompleteEventData(true);
                        Api.getEvent(eventId, true, context);
                    }

                    JSONObject commentJson = jsonObject.getJSONObject("object").getJSONObject("comment");
                    FeedChat feedChat = realm.createObject(FeedChat.class);
                    // assume text
                    feedChat.setType("text");
                    // If parseUser returns null, the author name is an empty string.
                    feedChat.setAuthorFullname(user != null ? user.getFullname() : "");
                    feedChat.setActivityTimestamp(timestamp);
                    feedChat.setText(commentJson.getString("content"));
                    feedItem.getChatMessages().add(feedChat);

                } else if ("added".equals(verb) && "user".equals(actorType) && "group_member".equals(objectType) && "named_group".equals(targetType)) {
                    // Group additions are never merged. Each one creates a new item.
                    feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                    feedItem.setType(9);
                    feedItem.setTimestamp(timestamp);
                    feedItem.setRead(read);

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    feedItem.setUserId(userJson.getString("id"));
                    feedItem.setUserFullname(userJson.getString("first_name") + " " + userJson.getString("last_name"));
                    feedItem.setUserPhoto(userJson.getJSONObject("avatar").optString("medium_url_2x"));
                    feedItem.setActiveUser(true);

                    JSONObject groupJson = jsonObject.getJSONObject("target").getJSONObject("named_group");
                    feedItem.setGroupId(groupJson.getString("id"));
                    feedItem.setGroupName(groupJson.getString("name"));
                    feedItem.setGroupThumbnailUrl(groupJson.getJSONObject("avatar").optString("medium_url_2x"));
                    // A missing or non-integer group_members_count throws JSONException.
                    feedItem.setGroupMembersCount(groupJson.getInt("group_members_count"));

                } else if ("referred".equals(verb) && "user".equals(actorType) && ("invitation".equals(objectType) || "referral_link".equals(objectType)) && "credit_log".equals(targetType)) {
                    JSONObject creditJson;

                    // Referrals via link are never merged. Other referrals merge with any type-13
                    // item from the last two minutes, whatever the event or user. feedItem is
                    // still null when this block is skipped.
                    if (!slug.equals("referred_via_link")) {
                        // look for a matching feed item less than two minutes old
                        long timeframe = System.currentTimeMillis() - 120000L;
                        feedItem = realm.where(FeedItem.class)
                                .equalTo("type", 13)
                                .greaterThan("createdAt", timeframe)
                                .findFirst();
                    }

                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        // Slug referred_via_link gives type 14. Every other referral gives type
                        // 13.
                        feedItem.setType(slug.equals("referred_via_link") ? 14 : 13);
                    }
                    if (timestamp > feedItem.getTimestamp()) {
                        feedItem.setTimestamp(timestamp);
                    }
                    feedItem.setRead(read && feedItem.isRead());

                    creditJson = jsonObject.getJSONObject("target").getJSONObject("credit_log");
                    // Credits add up across merged referrals, e.g. an item holding 10 plus an
                    // amount of 5 becomes 15.
                    feedItem.setCredits(feedItem.getCredits() + creditJson.getInt("amount"));
                    // groupMembersCount serves as the referral count here and grows by one per
                    // merged activity.
                    feedItem.setGroupMembersCount(feedItem.getGroupMembersCount() + 1);

                }
                // A known slug whose verb and types match no branch reaches here with feedItem
                // still null.
                break;

            default:
                // Unknown slugs are logged with the full JSON and produce null.
                Log.w("Quarafen - Parser", "Ignoring unknown feed item: " + jsonObject);
                break;
        }

        // This can be an existing grouped item rather than a new one, so callers must not assume
        // it was just created.
        return feedItem;
    }
}
