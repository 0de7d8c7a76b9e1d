package io.quarafen.quarafen.io;

import android.content.Context;
import android.util.Log;

import io.quarafen.quarafen.MyApplication;
import io.quarafen.quarafen.R;
import io.quarafen.quarafen.model.ChatImageUpload;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.model.Notif;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Parses a JSON representation of a notification.
     *
     * @param  json   the JSON representation of the notification.
     * @param  realm  the Realm instance to use for looking up or creating a Notif object.
     * @return        the parsed Notif object, or null if it was destroyed.
     * @throws        JSONException  if the id or destruction date of the notification is missing.
     */
    public static Notif parseNotification(Context context, JSONObject json, Realm realm) throws JSONException {
        if (json == null || realm == null) return null;

        String id = json.getString("id");
        // Find-or-create by id, so a repeated payload updates the same record. The caller must
        // hold an open write transaction for createObject and deleteFromRealm.
        Notif notif = realm.where(Notif.class).equalTo("id", id).findFirst();
        if (notif == null) notif = realm.createObject(Notif.class, id);

        // The destroyed_at key must be present or getString throws before anything is stored. A
        // non-null parsed date means the notification is removed and null is returned.
        Date destroyedAt = DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (destroyedAt != null) {
            try {
                notif.deleteFromRealm();
                // Clears the reference so the caller gets null for a destroyed notification.
                notif = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                notif.setRead("read".equals(json.getString("state")));
                notif.setCreatedAt(DateUtils.parseFormattedDate(json.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                notif.setUpdatedAt(DateUtils.parseFormattedDate(json.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                notif.setVerb(json.getString("verb"));

                notif.setObjectType(json.getJSONObject("object").getString("type"));
                switch (notif.getObjectType()) {
                    case "comment":
                    case "event_update":
                        notif.setObjectContent(json.getJSONObject("object").getJSONObject(notif.getObjectType()).getString("content"));
                        break;
                    case "invitation_reply_message":
                        notif.setObjectContent(json.getJSONObject("object").getJSONObject(notif.getObjectType()).getString("content"));
                        notif.setReplyContactMethod(json.getJSONObject("object").getJSONObject(notif.getObjectType()).getJSONObject("contact_method").getString("type"));
                        notif.setReplyContactHash(json.getJSONObject("object").getJSONObject(notif.getObjectType()).getJSONObject("contact_method").getString("hash"));
                        break;
                }

                notif.setActorType(json.getJSONObject("actor").getString("type"));
                switch (notif.getActorType()) {
                    case "user":
                        String firstName = json.getJSONObject("actor").getJSONObject(notif.getActorType()).getString("first_name");
                        String lastName = json.getJSONObject("actor").getJSONObject(notif.getActorType()).getString("last_name");
                        // Takes the name from the invitation if the actor isn't verified
                        if (!json.getJSONObject("actor").getJSONObject(notif.getActorType()).getBoolean("verified") && "invitation".equals(notif.getObjectType())) {
                            firstName = json.getJSONObject("object").getJSONObject(notif.getObjectType()).getString("first_name");
                            lastName = json.getJSONObject("object").getJSONObject(notif.getObjectType()).getString("last_name");
                        }
                        // First and last name joined by a single space.
                        notif.setActorName(firstName + " " + lastName);
                        notif.setActorId(json.getJSONObject("actor").getJSONObject(notif.getActorType()).getString("id"));
                        notif.setActorAvatarUrl(json.getJSONObject("actor").getJSONObject(notif.getActorType()).getJSONObject("avatar").getString("medium_url_2x"));
                        break;
                }

                notif.setTargetType(json.getJSONObject("target").getString("type"));
                switch (notif.getTargetType()) {
                    case "event":
                        notif.setTargetImageUrl(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getJSONObject("flier").getString("thumbnail_url_2x"));
                        notif.setTargetId(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getString("id"));

                        notif.setTargetName(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getString("name"));

                        String customHostName = json.getJSONObject("target").getJSONObject(notif.getTargetType()).getString("custom_host_name");
                        // The && binds tighter than ||, so the custom host name replaces the actor
                        // name for any event_update, or for an invitation whose verb is "sent".
                        if (TextUtils.safeNullCheck(customHostName) && ("event_update".equals(notif.getObjectType()) || "invitation".equals(notif.getObjectType()) && "sent".equals(notif.getVerb()))) {
                            notif.setActorName(customHostName);
                        }
                        break;
                    case "photo":
                        notif.setTargetImageUrl(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getJSONObject("file").getString("thumbnail_url_2x"));
                        notif.setTargetId(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getString("id"));
                        break;
                }

                String message = null;

                // Without a context no message is built, and the verb-specific changes below are
                // skipped as well: photo retargeting on likes, actor override on failed
                // invitations, and event ids.
                if (context != null) {
                    String verb = notif.getVerb();
                    switch (verb) {
                        case "accepted": {
                            if ("user".equals(notif.getActorType()) && "invitation".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                message = String.format(context.getString(R.string.notif_invitation_accepted), notif.getActorName(), notif.getTargetName());
                            }
                        }
                        break;
                        case "declined": {
                            if ("user".equals(notif.getActorType()) && "invitation".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                message = String.format(context.getString(R.string.notif_invitation_declined), notif.getActorName(), notif.getTargetName());
                            }
                        }
                        break;
                        case "failed": {
                            // For failed invitations the roles are reversed: actor type is
                            // "invitation" and object type is "user". The shown name and avatar
                            // are taken from the object's user.
                            if ("invitation".equals(notif.getActorType()) && "user".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                notif.setActorName(json.getJSONObject("object").getJSONObject(notif.getObjectType()).getString("first_name") + " " +
                                        json.getJSONObject("object").getJSONObject(notif.getObjectType()).getString("last_name"));
                                notif.setActorAvatarUrl(json.getJSONObject("object").getJSONObject(notif.getObjectType()).getJSONObject("avatar").getString("medium_url_2x"));
                                message = String.format(context.getString(R.string.notif_invitation_failed), notif.getActorName(), notif.getTargetName());
                            }
                        }
                        break;
                        case "created": {
                            if ("user".equals(notif.getActorType()) && "invitation_reply_message".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                message = String.format(context.getString(R.string.notif_invitation_reply_message), notif.getActorName(), notif.getObjectContent());
                            } else if ("user".equals(notif.getActorType()) && "comment".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                JSONObject metadata = json.getJSONObject("object").getJSONObject(notif.getObjectType()).optJSONObject("metadata");
                                String type = metadata != null ? metadata.optString("body_type") : null;
                                // type is null only when metadata is absent. So the "image" case
                                // below always has metadata, and a missing body_type gives "" and
                                // falls to the default branch.
                                if (type == null) type = "text";
                                switch (type) {
                                    case "image":
                                        message = String.format(context.getString(R.string.notif_event_comment_image), notif.getActorName(), notif.getTargetName());
                                        // Uses the comment's image as the target image if it has one
                                        String imageUrl = metadata.optString("thumb_url");
                                        // The comment's thumbnail replaces the event image only
                                        // when TextUtils.safeNullCheck accepts it.
                                        if (TextUtils.safeNullCheck(imageUrl)) notif.setTargetImageUrl(imageUrl);
                                        break;
                                    case "location":
                                        message = String.format(context.getString(R.string.notif_event_comment_location), notif.getActorName(), notif.getTargetName());
                                        break;
                                    default:
                                        message = String.format(context.getString(R.string.notif_event_comment), notif.getActorName(), notif.getTargetName(), notif.getObjectContent());
                                        break;
                                }
                            } else if ("user".equals(notif.getActorType()) && "comment".equals(notif.getObjectType()) && "photo".equals(notif.getTargetType())) {
                                notif.setEventId(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getString("mediumable_id"));
                                message = String.format(context.getString(R.string.notif_photo_comment), notif.getActorName(), notif.getObjectContent());
                            } else if ("user".equals(notif.getActorType()) && "event_update".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                message = String.format(context.getString(R.string.notif_event_update), notif.getActorName(), notif.getTargetName(), notif.getObjectContent());
                            }
                            break;
                        }
                        case "added":
                            if ("user".equals(notif.getActorType()) && "photo".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                message = String.format(context.getString(R.string.notif_photo_added), notif.getActorName(), notif.getTargetName());
                            }
                            break;
                        case "liked":
                            if ("user".equals(notif.getActorType()) && "photo".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                notif.setEventId(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getString("id"));
                                // Order matters here: the event id is read from target.event
                                // first, then the target type becomes "photo", so the following
                                // reads come from object.photo rather than target.event.
                                notif.setTargetType("photo");
                                notif.setTargetImageUrl(json.getJSONObject("object").getJSONObject(notif.getTargetType()).getJSONObject("file").getString("thumbnail_url_2x"));
                                notif.setTargetId(json.getJSONObject("object").getJSONObject(notif.getTargetType()).getString("id"));
                                // Uses the target name set earlier from the event, before the type
                                // switch.
                                message = String.format(context.getString(R.string.notif_photo_liked), notif.getActorName(), notif.getTargetName());
                            }
                            break;
                        case "sent":
                            if ("user".equals(notif.getActorType()) && "invitation".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                message = String.format(context.getString(R.string.notif_invitation_sent), notif.getActorName(), notif.getTargetName());
                            }
                            break;
                    }
                }

                notif.setMessage(message);
            } catch (JSONException e) {
                // A notification missing any field read above is removed rather than kept half
                // filled. The id and destroyed_at reads sit outside this try, so their failures
                // reach the caller.
                notif.deleteFromRealm();
                Log.e("Quarafen - Parser", "Could not parse notification: " + json);
            }
        }

        return notif;
    }

    /**
     * Parses a JSON paginated list of event comments.
     *
     * @param  json   the JSON representation of the paginator response.
     * @return        the URL of the next page, or null if there is none.
     * @throws        JSONException  if the comments array is missing or not a single comment could be parsed.
     */
    public static String parseEventCommentsPayload(JSONObject json) throws JSONException {
        if (json == null) return null;

        String nextPageUrl = null;

        // All comments are written in one transaction and committed together.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            // The null fallback leaves the result null when the key is absent.
            nextPageUrl = json.optString("next_page_url", null);
            JSONArray jsonArray = json.getJSONArray("comments");
            int n = 0;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                try {
                    parseEventComment(obj, realm);
                } catch (JSONException e) {
                    Log.e("Quarafen - Parser", "Error parsing event comment. " + e.getMessage() + " - Event comment: " + obj.toString());
                    // n counts failed comments. The exception is rethrown only when every comment
                    // failed, so an empty array returns normally.
                    if (++n == jsonArray.length()) {
                        Log.e("Quarafen - Parser", "Not a single event comment could be parsed. Throwing exception...");
                        throw e;
                    }
                }
            }
        } finally {
            // The commit runs in the finally block even when a comment throws, so comments parsed
            // before the failure are kept.
            realm.commitTransaction();
            realm.close();
        }

        return nextPageUrl;
    }

    /**
     * Parses a JSON payload holding an event comment.
     *
     * @param  json  the JSON payload holding the comment.
     * @return       the id of the parsed event comment.
     * @throws       JSONException  if the JSON response is missing expected fields.
     */
    public static String parseEventCommentPayload(JSONObject json) throws JSONException {
        if (json == null) return null;

        String commentId = null;

        // One transaction per comment payload. It is committed even if the comment fails to parse.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            JSONObject obj = json.getJSONObject("comment");
            ChatMessage cm = parseEventComment(obj, realm);
            if (cm != null) commentId = cm.getId();
        } finally {
            realm.commitTransaction();
            realm.close();
        }

        return commentId;
    }

    /**
     * Parses a JSON representation of an event comment.
     *
     * @param  json   the JSON representation of the comment.
     * @param  realm  the Realm instance to use for looking up or creating a ChatMessage object.
     * @return        the parsed ChatMessage object, or null if it was destroyed.
     * @throws        JSONException  if any of the fields in the JSON representation of the comment is missing.
     */
    public static ChatMessage parseEventComment(JSONObject json, Realm realm) throws JSONException {
        Log.d("Quarafen - Parser", "Parsing comment: " + json);

        if (json == null || realm == null) return null;

        String id = json.getString("id");
        // Find-or-create by id; the caller must hold an open write transaction.
        ChatMessage cm = realm.where(ChatMessage.class).equalTo("id", id).findFirst();
        if (cm == null) cm = realm.createObject(ChatMessage.class, id);


        Date destroyedAt = DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // A destroyed comment is removed and null is returned, which makes
        // parseEventCommentPayload return a null id.
        if (destroyedAt != null) {
            try {
                cm.deleteFromRealm();
                cm = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cm.setEventId(json.getString("commentable_id"));
            cm.setContent(json.getString("content"));

            Date timestamp = DateUtils.parseFormattedDate(json.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // A created_at that doesn't parse is stored as 0.
            cm.setTimestamp(timestamp != null ? timestamp.getTime() : 0L);

            cm.setUpdatedAt(DateUtils.parseFormattedDate(json.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

            cm.setAuthor(parseUser(json.getJSONObject("user"), realm));
            cm.setStatus(0);

            JSONObject metadata = json.optJSONObject("metadata");
            // Missing metadata or a missing body_type both mean a text comment. Other body types
            // are stored as given, with no extra fields.
            if (metadata != null && metadata.has("body_type")) {
                cm.setSubtype(metadata.getString("body_type"));
                if ("image".equals(cm.getSubtype())) {
                    // Image comments
                    cm.setImageThumbnailUrl(metadata.getString("thumb_url"));
                    cm.setImageLargeUrl(metadata.getString("large_url"));
                    cm.setImageWidth(metadata.getInt("width"));
                    cm.setImageHeight(metadata.getInt("height"));
                } else if ("location".equals(cm.getSubtype())) {
                    // Location comments
                    cm.setLatitude(metadata.getDouble("latitude"));
                    cm.setLongitude(metadata.getDouble("longitude"));
                }
            } else {
                cm.setSubtype("text");
            }
        }

        return cm;
    }

    public static String parseChatImageUploadPayload(JSONObject json, String localUploadId) throws JSONException {
        if (json == null) return null;

        String uploadId = null;

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            JSONObject obj = json.getJSONObject("upload");

            ChatImageUpload localUpload = realm.where(ChatImageUpload.class).equalTo("id", localUploadId != null ? localUploadId : "").findFirst();

            uploadId = obj.getString("id");
            // The local upload is reused only when the server id equals the local id. Otherwise a
            // new object is created under the server id.
            ChatImageUpload cuu = localUploadId != null && localUploadId.equals(uploadId) && localUpload != null ?
                    localUpload :
                    realm.createObject(ChatImageUpload.class, uploadId);
            // A new upload object takes over the local one and relinks its comment
            if (cuu != localUpload) {
                if (localUpload != null) {
                    cuu.copy(localUpload);
                    // The local record is removed after its fields are copied, so only the
                    // server-id record remains.
                    localUpload.deleteFromRealm();
                }

                if (TextUtils.safeNullCheck(cuu.getCommentId())) {
                    ChatMessage cm = ChatMessage.findById(realm, cuu.getCommentId());
                    if (cm != null) {
                        // Repoints the comment from the local upload id to the server id.
                        cm.setUploadId(uploadId);
                    }
                }
            }

            cuu.setState(obj.getString("state"));
            // "not_uploaded" uploads must carry upload and callback URLs; every other state must
            // carry image URLs instead.
            if ("not_uploaded".equals(cuu.getState())) {
                cuu.setUploadUrl(obj.getString("upload_url"));
                cuu.setCallbackUrl(obj.getString("callback_url"));
            } else {
                cuu.setImageThumbnailUrl(obj.getString("thumbnail_2x"));
                cuu.setImageLargeUrl(obj.getString("large"));
            }
        } finally {
            realm.commitTransaction();
            realm.close();
        }

        return uploadId;
    }

    /**
     * Parses a JSON representation of the active flyers payload.
     *
     * @param  json           the JSON representation of the flyers.
     * @param  partialUpdate  if false, all FlyerDesign objects in the database will be reset to disabled before applying the parsed data, and the designs get positions by their order in the payload.
     *
     * @return                true if a gallery other than "quarafen" holds at least one flyer design (False otherwise).
     * @throws                JSONException  if the expected keys "flyer_designs" and "active_galleries" are missing.
     */
    public static boolean parseActiveFlyersPayload(Context context, JSONObject json, boolean partialUpdate) throws JSONException {
        if (json == null) return false;
        Log.d("QUARAFEN", ">>> Parsing active flyers: " + json);

        boolean hasActiveFlyers = false;

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            // Resets all designs to disabled first if it isn't a partial update
            if (!partialUpdate) {
                for (FlyerDesign design : realm.where(FlyerDesign.class).findAll()) {
                    design.setStatus("disabled");
                }
            }

            JSONArray galleryArray = json.getJSONObject("flyer_designs").getJSONArray("active_galleries");
            for (int i = 0; i < galleryArray.length(); i++) {
                JSONObject gallery = galleryArray.getJSONObject(i);
                String slug = gallery.getString("slug");
                JSONArray flyerDesignArray = gallery.getJSONArray("flyer_designs");

                // Designs in the "quarafen" gallery never count towards the result.
                hasActiveFlyers = hasActiveFlyers || (flyerDesignArray.length() > 0 && !"quarafen".equals(slug));

                // Positions restart at 0 in each gallery and count only designs that parsed. For
                // example, a gallery holding A, an unsupported B and C gives A position 0 and C
                // position 1.
                int flyerDesignPosition = 0;

                for (int j = 0; j < flyerDesignArray.length(); j++) {
                    FlyerDesign design = null;
                    try {
                        design = parseFlyerDesign(flyerDesignArray.getJSONObject(j), partialUpdate, realm, context);
                        // Unsupported designs are skipped without taking a position.
                        if (design == null) {
                            continue;
                        }

                        if (!partialUpdate) {
                            design.setPosition(flyerDesignPosition);
                        }

                        // The gallery is set even on partial updates, while the position is only
                        // set on full updates.
                        design.setGallery(slug);
                        flyerDesignPosition++;
                    } catch (Exception e) {
                        // Designs that can't be parsed are skipped
                    }
                }
            }

            // Commits only when every gallery parsed. Otherwise the cancel rolls back everything,
            // including the reset to disabled above.
            realm.commitTransaction();
        } catch (Exception e) {
            realm.cancelTransaction();
            // Only JSONException reaches the caller; any other failure is absorbed after the
            // rollback.
            if (e instanceof JSONException) throw e;
        } finally {
            realm.close();
        }

        return hasActiveFlyers;
    }

    /**
     * Parses a JSON representation of a flyer design
     *
     * @param  json           the JSON representation of a flyer design.
     * @param  partialUpdate  if true, new designs are disabled in production builds.
     * @param  realm          the Realm instance to use for looking up or creating a FlyerDesign object.
     * @param  context        the context used to check whether the design is supported.
     * @return                the parsed FlyerDesign object, or null if the design isn't supported.
     */
    public static FlyerDesign parseFlyerDesign(JSONObject json, boolean partialUpdate, Realm realm, Context context) throws JSONException {
        if (json == null || realm == null) return null;

        int designNumber = json.getInt("design_number");

        // Unsupported designs never create or update a stored record.
        if (!Flyer.isSupported(context, designNumber)) {
            return null;
        }

        // Design records are keyed by design number.
        FlyerDesign design = FlyerDesign.findById(designNumber, realm);
        boolean newDesign = false;
        if (design == null) {
            design = realm.createObject(FlyerDesign.class, designNumber);
            newDesign = true;
        }

        design.setSlug(json.getString("design_slug"));
        // A missing status counts as active.
        design.setStatus(json.optString("status", "active"));

        // New designs arriving through a partial update in production start disabled, overriding
        // the status in the payload.
        if (MyApplication.isProduction() && partialUpdate && newDesign) {
            design.setStatus("disabled");
        }

        // Optional keys overwrite only when present; absent keys keep the stored values.
        if (json.has("default_type"))        design.setDefaultType(json.getString("default_type"));
        if (json.has("layout_slug"))         design.setLayoutSlug(json.getString("layout_slug"));
        if (json.has("image_bg_slug"))       design.setImageBgSlug(json.getString("image_bg_slug"));
        if (json.has("video_bg_slug"))       design.setVideoBgSlug(json.getString("video_bg_slug"));
        if (json.has("image_overlay_slug"))  design.setImageOverlaySlug(json.getString("image_overlay_slug"));
        if (json.has("video_overlay_slug"))  design.setVideoOverlaySlug(json.getString("video_overlay_slug"));
        if (json.has("video_overlay_shader"))design.setVideoOverlayShader(json.getString("video_overlay_shader"));
        if (json.has("filter_slug"))         design.setFilter(json.getString("filter_slug"));
        if (json.has("bg_crop_area")) {
            json.isNull("bg_crop_area");
        }
        if (json.has("layout_properties")) {
            json.isNull("layout_properties");
        }

        return design;
    }

    /**
     * Parses a JSON list of Quarafen accounts.
     *
     * @param  json   the JSON representation of the list of Quarafen accounts.
     * @throws        JSONException  if the contact methods array is missing or not a single Quarafen account could be parsed.
     */
    public static void parseQuarafenAccounts(JSONObject json) throws JSONException {
        if (json == null) return;

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            JSONArray ja = json.getJSONArray("contact_methods");
            // An empty array writes nothing.
            if (ja.length() > 0) {
                int n = 0;
                for (int i = 0; i < ja.length(); i++) {
                    try {
                        JSONObject obj = ja.getJSONObject(i);
                        parseContactMethod(obj, null, realm);
                    } catch (Exception e) {
                        Log.e("Quarafen - Parser", "Error parsing Quarafen accounts. " + e.getMessage());
                        // Any exception counts as a failed account, and it is rethrown only when
                        // every entry failed. Earlier successes are still committed by the finally
                        // block.
                        if (++n == ja.length()) {
                            Log.e("Quarafen - Parser", "Not a single Quarafen account could be parsed. Throwing exception...");
                            throw e;
                        }
                    }
                }
            }
        } finally {
            realm.commitTransaction();
            realm.close();
        }
    }
}
