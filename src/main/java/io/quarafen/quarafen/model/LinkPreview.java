/*
 * Stores a link preview as a Realm object, with a title, a service link, a description, an image
 * address and a sort order. findById looks a preview up by id in an open Realm, and
 * toSerializerLink turns a preview into a map keyed by the field names.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmObject;

import java.util.HashMap;
import java.util.Map;

public class LinkPreview extends RealmObject {

    private String id;
    private String title_link;
    private String service_link;
    private String description;
    private String image_url;
    private int sort_order;

    /**
     * Realm needs this no-argument constructor. The full constructor copies every argument into
     * its field without checks.
     */
    public LinkPreview(){}

    public LinkPreview(String id, String title_link, String service_link,
                 String description, String image_url, int sort_order) {
        this.id = id;
        this.title_link = title_link;
        this.service_link = service_link;
        this.description = description;
        this.image_url = image_url;
        this.sort_order = sort_order;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSort_order() {
        return sort_order;
    }

    public void setSort_order(int sort_order) {
        this.sort_order = sort_order;
    }

    public String getTitle_link() {
        return title_link;
    }

    public void setTitle_link(String title_link) {
        this.title_link = title_link;
    }

    public String getService_link() {
        return service_link;
    }

    public void setService_link(String service_link) {
        this.service_link = service_link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    /**
     * id has no primary key annotation, so this runs a query and returns the first match. It
     * returns null for a null or closed Realm, for an id failing safeNullCheck, or when nothing
     * matches.
     */
    public static LinkPreview findById(String linkPreviewId, Realm realm) {
        LinkPreview object = null;
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(linkPreviewId)) {
            object = realm.where(LinkPreview.class).equalTo("id", linkPreviewId).findFirst();
        }
        return object;
    }

    /**
     * A null preview gives an empty map rather than null. Otherwise the map has five entries, one
     * for each string field, and sort_order is not included. Field values that are null are stored
     * as null entries, which HashMap allows.
     */
    public static Map<String, Object> toSerializerLink(LinkPreview object) {
        Map<String, Object> linkPreviewMap = new HashMap<>();
        if (object != null) {
            linkPreviewMap.put("id", object.getId());
            linkPreviewMap.put("title_link", object.getTitle_link());
            linkPreviewMap.put("service_link", object.getService_link());
            linkPreviewMap.put("description", object.getDescription());
            linkPreviewMap.put("image_url", object.getImage_url());
        }
        return linkPreviewMap;
    }
}
