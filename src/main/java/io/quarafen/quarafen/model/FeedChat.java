/*
 * Holds one chat message stored in Realm and listed in a FeedItem's chatMessages: its type, the
 * author's full name, text, an image URL, a latitude and longitude pair and an activity timestamp.
 * Only plain getters and setters are defined.
 */
package io.quarafen.quarafen.model;

import io.realm.RealmObject;

/**
 * Declares no primary key, unlike FeedItem and FeedUser, so Realm has no id to look a single
 * message up by.
 */
public class FeedChat extends RealmObject {
    private String type;
    private String authorFullname;
    private String text;
    private String imageUrl;
    /**
     * Latitude and longitude are plain doubles, so an unset position reads as 0.0, 0.0 rather than
     * null.
     */
    private double latitude;
    private double longitude;
    private long activityTimestamp;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAuthorFullname() {
        return authorFullname;
    }

    public void setAuthorFullname(String authorFullname) {
        this.authorFullname = authorFullname;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getActivityTimestamp() {
        return activityTimestamp;
    }

    public void setActivityTimestamp(long activityTimestamp) {
        this.activityTimestamp = activityTimestamp;
    }
}
