/*
 * Persists one contact entry in Realm: a display name, split first and last names, a photo URI and
 * one piece of contact data described by value, type and label. Most setters return this, so an
 * entry can be built in one chained expression; setDataType, setVerified and setUserId return void
 * and end a chain. splitDisplayName derives the first and last name from the display name, and
 * getFormattedDataValue normalizes the data value according to its type.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.ContactRealmProxyInterface;
import io.realm.RealmObject;

public class Contact extends RealmObject implements ContactRealmProxyInterface {

    private String id;
    private String displayName;
    private String firstname;
    private String lastname;
    /**
     * Raw value as entered; getFormattedDataValue returns a normalized copy and does not write it
     * back here.
     */
    private String dataValue;
    /**
     * Compared against "PhoneNumberContactMethod" and "EmailContactMethod" in
     * getFormattedDataValue; any other value leaves the data unformatted.
     */
    private String dataType;
    private String dataLabel;
    private String photoUri;
    /**
     * Read through realmGet$isVerified and exposed as isVerified(); a new object starts as false.
     */
    private boolean isVerified;
    private String userId;

    /**
     * Label strings for dataLabel; setDataLabel accepts any string, not only these.
     */
    public static final String DATA_LABEL_HOME = "Home";
    public static final String DATA_LABEL_MOBILE = "Mobile";
    public static final String DATA_LABEL_WORK = "Work";
    public static final String DATA_LABEL_OTHER = "Other";

    public String getId() {
        return realmGet$id();
    }

    public Contact setId(String id) {
        realmSet$id(id);
        return this;
    }

    public String getDisplayName() {
        return realmGet$displayName();
    }

    public Contact setDisplayName(String displayName) {
        realmSet$displayName(displayName);
        return this;
    }

    public String getFirstname() {
        return realmGet$firstname();
    }

    public Contact setFirstname(String firstname) {
        realmSet$firstname(firstname);
        return this;
    }

    public String getLastname() {
        return realmGet$lastname();
    }

    public Contact setLastname(String lastname) {
        realmSet$lastname(lastname);
        return this;
    }

    public String getPhotoUri() {
        return realmGet$photoUri();
    }

    public Contact setPhotoUri(String photoUri) {
        realmSet$photoUri(photoUri);
        return this;
    }

    public String getDataType() {
        return realmGet$dataType();
    }

    public void setDataType(String dataType) {
        realmSet$dataType(dataType);
    }

    public String getDataValue() {
        return realmGet$dataValue();
    }

    public Contact setDataValue(String dataValue) {
        realmSet$dataValue(dataValue);
        return this;
    }

    public String getDataLabel() {
        return realmGet$dataLabel();
    }

    public Contact setDataLabel(String dataLabel) {
        realmSet$dataLabel(dataLabel);
        return this;
    }

    public boolean isVerified() {
        return realmGet$isVerified();
    }

    public void setVerified(boolean isVerified) {
        realmSet$isVerified(isVerified);
    }

    public String getUserId() {
        return realmGet$userId();
    }

    public void setUserId(String userId) {
        realmSet$userId(userId);
    }
    /**
     * Splits at the first space only. "Ann Lee Moss" gives firstname "Ann" and lastname "Lee
     * Moss", and "Cher" gives "Cher" and null. A leading space, as in " Cher", gives "" and
     * "Cher". With no display name both names stay as they were.
     */
    public void splitDisplayName() {
        if (realmGet$displayName() != null) {
            String[] list = realmGet$displayName().split(" ", 2);
            realmSet$firstname(list.length > 0 ? list[0] : null);
            // A single word leaves lastname null rather than empty.
            realmSet$lastname(list.length > 1 ? list[1] : null);
        }
    }
    /**
     * Returns the stored value unchanged when the type or the value is null, or when the type is
     * neither of the two known kinds.
     */
    public String getFormattedDataValue() {
        String value = realmGet$dataValue();
        if (realmGet$dataType() != null && realmGet$dataValue() != null) {
            switch (realmGet$dataType()) {
                case "PhoneNumberContactMethod":
                    value = TextUtils.formatPhoneNumberForServer(realmGet$dataValue());
                    break;
                case "EmailContactMethod":
                    // Emails are trimmed and lowercased, so " AbC " becomes "abc" and the same
                    // address typed two ways ends up equal.
                    value = value.trim().toLowerCase();
                    break;
            }
        }
        return value;
    }

    @Override
    public String realmGet$dataLabel() {
        return dataLabel;
    }

    @Override
    public String realmGet$dataType() {
        return dataType;
    }

    @Override
    public String realmGet$dataValue() {
        return dataValue;
    }

    @Override
    public String realmGet$displayName() {
        return displayName;
    }

    @Override
    public String realmGet$firstname() {
        return firstname;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public boolean realmGet$isVerified() {
        return isVerified;
    }

    @Override
    public String realmGet$lastname() {
        return lastname;
    }

    @Override
    public String realmGet$photoUri() {
        return photoUri;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$dataLabel(String dataLabel) {
        this.dataLabel = dataLabel;
    }

    @Override
    public void realmSet$dataType(String dataType) {
        this.dataType = dataType;
    }

    @Override
    public void realmSet$dataValue(String dataValue) {
        this.dataValue = dataValue;
    }

    @Override
    public void realmSet$displayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public void realmSet$firstname(String firstname) {
        this.firstname = firstname;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$isVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    @Override
    public void realmSet$lastname(String lastname) {
        this.lastname = lastname;
    }

    @Override
    public void realmSet$photoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    @Override
    public void realmSet$userId(String userId) {
        this.userId = userId;
    }
}
