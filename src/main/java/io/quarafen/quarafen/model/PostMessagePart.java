/*
 * Defines one stored piece of a message's content, linked to its message by messageId. A part
 * carries a type, a body, a metadata JSON string, a galleries string, a sort position and link
 * previews. Parts come from newInstance or the constructors, and findById reads one back.
 * toSerializerMessagePart flattens a part into a map with nested link-preview maps and parsed
 * metadata; PostComment uses it to serialize a whole comment.
 */
package io.quarafen.quarafen.model;

import com.alibaba.fastjson.JSONObject;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PostMessagePart extends RealmObject {

    public PostMessagePart() {
    }

    /**
     * Candidate values for the type field; the gif value is the string "giphy".
     */
    public static String TYPE_TEXT = "text";
    public static String TYPE_IMAGE = "image";
    public static String TYPE_LINK = "link";
    public static String TYPE_GIF = "giphy";
    public static String TYPE_LOCATION = "location";
    public static String TYPE_GALLERY = "gallery";

    public PostMessagePart(String id, String messageId, String body, String type) {
        this.messageId = messageId;
        this.id = id;
        this.body = body;
        this.type = type;
    }

    /**
     * Sets only a random UUID id and the owning message id. Type, body and metadata stay null, and
     * sort_order stays 0, until the caller fills them in.
     */
    public static PostMessagePart newInstance(String messageId) {
        PostMessagePart messagePart = new PostMessagePart();
        messagePart.setId(UUID.randomUUID().toString());
        messagePart.setMessageId(messageId);
        return messagePart;
    }

    private String id;
    private String type;
    private String messageId;
    private String metadata;
    private String galleries;
    private String body;
    private int sort_order;
    private RealmList<LinkPreview> linkPreviews;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public RealmList<LinkPreview> getLinkPreviews() {
        return linkPreviews;
    }

    public void setLinkPreviews(RealmList<LinkPreview> linkPreviews) {
        this.linkPreviews = linkPreviews;
    }

    public int getSort_order() {
        return sort_order;
    }

    public void setSort_order(int sort_order) {
        this.sort_order = sort_order;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    /**
     * Returns the first stored part with this id. It returns null for a null or closed realm, an
     * id that TextUtils.safeNullCheck rejects, or no match.
     */
    public static PostMessagePart findById(
            final String id,
            final Realm realm) {
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(id)) {
            RealmQuery<PostMessagePart> query = realm.where(PostMessagePart.class);
            // Add query conditions:
            query.equalTo("id", id);
            return query.findFirst();
        }
        return null;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getGalleries() {
        return galleries;
    }

    public void setGalleries(String galleries) {
        this.galleries = galleries;
    }

    /**
     * Returns an empty map for a null part. Otherwise the map always gets id, type and body,
     * possibly as null values. It gets linkPreviews only when that list is non-null, each entry
     * built by LinkPreview.toSerializerLink. Metadata is always included. For example, a text part
     * with body "hi" and no metadata gives id, type "text", body "hi" and metadata {}. The
     * galleries and sort_order fields are left out.
     */
    public static Map<String, Object> toSerializerMessagePart(PostMessagePart postMessagePart) {
        Map<String, Object> map = new HashMap<>();
        if (postMessagePart != null) {
            map.put("id", postMessagePart.getId());
            map.put("type", postMessagePart.getType());
            map.put("body", postMessagePart.getBody());

            if (postMessagePart.getLinkPreviews() != null) {
                List<Object> linkList = new ArrayList<>();
                for (LinkPreview linkPreview : postMessagePart.getLinkPreviews()) {
                    linkList.add(LinkPreview.toSerializerLink(linkPreview));
                }
                map.put("linkPreviews", linkList);
            }
            // Metadata is parsed only when TextUtils.safeNullCheck accepts it; otherwise an empty
            // JSONObject stands in. Metadata that fastjson cannot parse as a JSON object makes
            // parseObject throw, and nothing here catches it, so the exception reaches the caller.
            map.put("metadata", TextUtils.safeNullCheck(postMessagePart.getMetadata()) ? JSONObject.parseObject(postMessagePart.getMetadata()) : new JSONObject());
        }
        return map;
    }
}
