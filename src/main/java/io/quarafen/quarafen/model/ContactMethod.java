/*
 * Stores one phone number or email address of a contact as a Realm object keyed by a hash. The
 * factories build these objects from a raw value, a known hash, a device contact, or a managed
 * row; fromContact normalizes the value before hashing so equal entries get equal keys.
 * getFormattedValue turns the stored value into display text according to its type, and findByHash
 * looks a stored row up by that key.
 */
package io.quarafen.quarafen.model;

import android.provider.ContactsContract;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class ContactMethod extends RealmObject {
    public static final String TYPE_PHONE = "PhoneNumberContactMethod";
    public static final String TYPE_EMAIL = "EmailContactMethod";
    public static final int DEFAULT_COUNTRY_CODE = 1;
    public static final String DEFAULT_COUNTRY_ISO = "US";

    /**
     * Primary key, so there is one row per hash; the factories set it from TextUtils.hash of the
     * value, or take it as given in fromHash.
     */
    @PrimaryKey
    private String hash;
    /**
     * Holds a region string rather than a dialing code; the factories here default it to
     * DEFAULT_COUNTRY_ISO.
     */
    private String countryCode;
    /**
     * Expected to be TYPE_PHONE or TYPE_EMAIL; getFormattedValue returns an empty string for any
     * other type.
     */
    private String type;
    private String value;
    private String userId;
    private String label;
    private boolean verified;
    private boolean appUser;
    private Date updatedAt;
    private String quarafenUsername;

    public ContactMethod() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isAppUser() {
        return appUser;
    }

    public void setAppUser(boolean appUser) {
        this.appUser = appUser;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getQuarafenUsername() {
        return quarafenUsername;
    }

    public void setQuarafenUsername(String quarafenUsername) {
        this.quarafenUsername = quarafenUsername;
    }

    public String getFormattedValue()
    {
        return getFormattedValue(false);
    }

    /**
     * A phone value longer than one character is passed to formatUsPhoneNumber with a single
     * leading '1' dropped, and gets a "+1 " prefix unless staySimple is set. For example, a '1'
     * followed by ten digits formats exactly like those ten digits alone. An email comes back
     * lowercased and trimmed. A null type or value, a phone value of zero or one character, or any
     * other type yields an empty string.
     */
    public String getFormattedValue(boolean staySimple)
    {
        if(this.type == null || this.value == null)
            return "";

        switch(this.type)
        {
            case TYPE_PHONE:
                if(this.value.length() > 1)
                {
                    if(this.value.charAt(0) == '1')
                        return (staySimple ? "" : "+1 ") + TextUtils.formatUsPhoneNumber(this.value.substring(1), staySimple);
                    else
                        return (staySimple ? "" : "+1 ") + TextUtils.formatUsPhoneNumber(this.value, staySimple);
                }
                break;

            case TYPE_EMAIL:
                return this.value.toLowerCase().trim();
        }

        return "";
    }

    /**
     * Email type codes differ from phone ones, so an email row's type is mapped onto the phone code
     * with the same meaning; home and custom already share theirs.
     */
    public static int phoneTypeOfEmailType(int emailType)
    {
        switch (emailType) {
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
            // Any code not listed above is returned unchanged.
            default:
                return emailType;
        }
    }

    /**
     * Returns null without querying when the Realm is missing or closed, or the hash fails
     * safeNullCheck.
     */
    public static ContactMethod findByHash(String hash, Realm realm)
    {
        if(realm == null || realm.isClosed() || !TextUtils.safeNullCheck(hash))
            return null;

        return realm.where(ContactMethod.class).equalTo("hash", hash).findFirst();
    }

    /**
     * Sets no value, so getFormattedValue on the result returns an empty string.
     */
    public static ContactMethod fromHash(String hash, String type)
    {
        ContactMethod contactMethod = new ContactMethod();
        contactMethod.setHash(hash);
        contactMethod.setType(type);
        contactMethod.setCountryCode(DEFAULT_COUNTRY_ISO);

        return contactMethod;
    }

    public static ContactMethod fromValue(String cmValue, String type)
    {
        return fromValue(cmValue, DEFAULT_COUNTRY_ISO, type);
    }

    /**
     * Hashes cmValue exactly as passed, without the trimming, lowercasing or phone formatting that
     * fromContact applies. Its hash matches one from fromContact only if the caller normalized the
     * value the same way.
     */
    public static ContactMethod fromValue(String cmValue, String countryCode, String type)
    {
        ContactMethod contactMethod = new ContactMethod();
        contactMethod.setHash(TextUtils.hash(cmValue));
        contactMethod.setValue(cmValue);
        contactMethod.setType(type);
        contactMethod.setCountryCode(countryCode);

        return contactMethod;
    }

    public static ContactMethod fromContact(Contact contact)
    {
        if(contact == null || !TextUtils.safeNullCheck(contact.getDataValue()) || !TextUtils.safeNullCheck(contact.getDataType()))
            return null;

        String dataValue = contact.getDataValue();
        String dataType = contact.getDataType();

        if(TYPE_PHONE.equals(dataType))
            dataValue = TextUtils.formatPhoneNumberForServer(contact.getDataValue());
        else {
            dataValue = dataValue.trim().toLowerCase();
        }
        ContactMethod cm = new ContactMethod();
        cm.setHash(TextUtils.hash(dataValue));
        cm.setValue(dataValue);
        cm.setType(dataType);
        cm.setCountryCode(DEFAULT_COUNTRY_ISO);
        cm.setLabel(contact.getDataLabel());

        return cm;
    }

    /**
     * Copies all ten persisted fields into a new object that no Realm manages, so the copy can be
     * read or set outside a transaction and after the Realm closes without touching the stored
     * row.
     */
    public ContactMethod unmanage()
    {
        ContactMethod cm = new ContactMethod();
        cm.setHash(this.hash);
        cm.setType(this.type);
        cm.setValue(this.value);
        cm.setCountryCode(this.countryCode);
        cm.setLabel(this.label);
        cm.setUserId(this.userId);
        cm.setVerified(this.verified);
        cm.setAppUser(this.appUser);
        cm.setQuarafenUsername(this.quarafenUsername);
        cm.setUpdatedAt(this.updatedAt);

        return cm;
    }

    @Override
    public String toString()
    {
        // Leaves out countryCode, label and updatedAt.
        return "{hash: " + this.hash + ", type: " + this.type + ", value: " + this.value + ", userId: " + this.userId + ", verified: " + this.verified + ", appUser: " + this.appUser + ", quarafenUsername: " + this.quarafenUsername + "}";
    }
}
