/*
 * Holds one message posted on an event by an author, with its time, and compares updates by id
 * alone.
 */
package io.quarafen.quarafen.model;

import io.realm.RealmObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventUpdate extends RealmObject {
    private String id;
    private String message;
    private String eventId;
    private User author;
    private Date updatedAt;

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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getFormattedDate() {
        if(this.updatedAt == null)
            return "";

        // Gives the abbreviated month and day with no year, in English whatever the device
        // language, e.g. "Mar 5", using the default time zone of SimpleDateFormat.
        DateFormat df = new SimpleDateFormat("MMM d", Locale.US);
        return df.format(this.updatedAt);
    }

    @Override
    public boolean equals(Object otherObject)
    {
        if(otherObject == null)
            return false;
        // Accepts subclasses, so a Realm-managed proxy and an unmanaged copy with the same id
        // compare equal.
        if(!EventUpdate.class.isAssignableFrom(otherObject.getClass()))
            return false;

        final EventUpdate other = (EventUpdate) otherObject;

        // An update with a null id never equals another update.
        return this.id != null && other.getId() != null && this.id.equals(other.getId());
    }

    @Override
    public int hashCode()
    {
        // Hashes only the id, to match equals; a null id hashes to 0.
        final String currentId = getId();
        return currentId == null ? 0 : currentId.hashCode();
    }
}
