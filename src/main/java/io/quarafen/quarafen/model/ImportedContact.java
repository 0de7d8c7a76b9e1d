/*
 * Stores an imported contact as a Realm object: a first and last name plus a type and value pair,
 * tagged with a random id and its creation time in milliseconds. The static finders query the
 * given Realm but return null without querying when the Realm is null or closed, so callers must
 * check the result.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.UUID;

public class ImportedContact extends RealmObject {
    private String id;
    private String firstname;
    private String lastname;
    private String type;
    private String value;
    private long timestamp;

    /**
     * Realm needs this no-argument constructor. Objects made through it have no id or timestamp
     * until these are set.
     */
    public ImportedContact() {
    }

    /**
     * Each call draws a fresh UUID, so importing the same contact twice gives two rows with
     * different ids.
     */
    public ImportedContact(String firstname, String lastname, String type, String value) {
        this.id = UUID.randomUUID().toString();
        this.firstname = firstname;
        this.lastname = lastname;
        this.type = type;
        this.value = value;
        this.timestamp = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns null when the Realm is null or closed, when the id fails safeNullCheck, or when no
     * stored contact has that id.
     */
    public static ImportedContact findById(String id, Realm realm) {
        ImportedContact contact = null;
        if (realm != null && !realm.isClosed()
                && TextUtils.safeNullCheck(id)) {
            contact = realm.where(ImportedContact.class)
                    .equalTo("id", id).findFirst();
        }
        return contact;
    }

    /**
     * Sorting by ascending timestamp puts the earliest imported contact of the given type first.
     * The type must match the stored string exactly.
     */
    public static RealmResults<ImportedContact> findAllByType(String type, Realm realm) {
        RealmResults<ImportedContact> result = null;
        if (realm != null && !realm.isClosed()) {
            result = realm.where(ImportedContact.class)
                    .equalTo("type", type)
                    .findAllSorted("timestamp", Sort.ASCENDING);
        }
        return result;
    }

    /**
     * Returns every imported contact of all types, oldest first, or null when the Realm is null or
     * closed.
     */
    public static RealmResults<ImportedContact> findAll(Realm realm) {
        RealmResults<ImportedContact> result = null;
        if (realm != null && !realm.isClosed()) {
            result = realm.where(ImportedContact.class)
                    .findAllSorted("timestamp", Sort.ASCENDING);
        }
        return result;
    }

}
