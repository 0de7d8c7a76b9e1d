/*
 * Holds one link attached to an event as a Realm object, with an optional short form, title and
 * image, and reads links back per event. getBestUrl picks the link to show, toJSON serializes it,
 * and the finders query by id or by event in display order.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLink extends RealmObject {
    /**
     * Not a primary key, so the class does not stop two rows from sharing an id; findById returns
     * the first match.
     */
    private String id;
    private String eventId;
    private String url;
    private String shortUrl;
    private String title;
    private String imageUrl;
    private int sortOrder;
    private Date updatedAt;

    public EventLink() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Prefers shortUrl when it passes safeNullCheck; otherwise returns url, which can itself be
     * null.
     */
    public String getBestUrl()
    {
        if(TextUtils.safeNullCheck(this.shortUrl))
            return this.shortUrl;
        return this.url;
    }

    /**
     * Returns null when url is null. Otherwise only id and url are written, leaving out the short
     * form, title, image and order.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        if(this.url == null)
            return null;

        json.put("id", this.id);
        json.put("url", this.url);

        return json;
    }

    public static EventLink findById(String id, Realm realm)
    {
        if(realm == null || realm.isClosed() || !TextUtils.safeNullCheck(id))
            return null;

        return realm.where(EventLink.class).equalTo("id", id).findFirst();
    }

    public static RealmResults<EventLink> findAllByEvent(String eventId, Realm realm)
    {
        if(realm == null || realm.isClosed() || !TextUtils.safeNullCheck(eventId))
            return null;

        // Orders by sortOrder and breaks ties by updatedAt, oldest first.
        String[] fields = new String[]{"sortOrder", "updatedAt"};
        Sort[] sortOrders = new Sort[]{Sort.ASCENDING, Sort.ASCENDING};
        return realm.where(EventLink.class).equalTo("eventId", eventId).findAllSorted(fields, sortOrders);
    }
}
