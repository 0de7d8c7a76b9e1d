/*
 * Defines a user record stored through Realm: profile names, a primary contact method, avatar
 * data, notification switches, sharing counts, linked galleries and subscription and invite
 * counters. Display helpers build names and a phone string from those fields. Two builders turn
 * the record into JSON bodies, one for updates and one for creation, and they differ in which keys
 * they write and how contact data is nested. Static finders query an open Realm by user id or by
 * the contact method's hash, and return null instead of querying when the Realm or the key fails
 * the guard.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends RealmObject {

    public static final String EXTRA_USER_ID = "extra_user_id";
    public static final String EXTRA_USER_EMAIL = "extra_user_email";
    public static final String EXTRA_USER_PHONE = "extra_user_phone";

    private String id;
    private String firstname;
    private String lastname;
    /**
     * Phone helpers, both JSON builders and findByHash read this object, and they only use phone
     * data when its type equals "PhoneNumberContactMethod".
     */
    private ContactMethod primaryContactMethod;
    private String avatarUrl;
    private String newAvatarUri;
    private UploadData avatarUploadData;
    private Date createdAt;
    private Date updatedAt;
    private Date joinedAt;
    private boolean mediaAddedNotifEnabled;
    private boolean mediaLikedNotifEnabled;
    private boolean mediaCommentedNotifEnabled;
    private boolean textNotifEnabled;
    private boolean verified;
    private boolean appUser;
    private int sharedEventsCount;
    private int sharedMediaCount;
    private int sharedConnectionsCount;
    private int invitedToEventsCount;
    private RealmList<Partner> galleries;
    private String subscriptionSku;
    private int featureLevel;
    private int subscriptionInvitesPerMonth;
    private int subscriptionInvitesRemaining;
    private Date subscriptionInvitesRenewalAt;
    /**
     * Explicit false defaults; Java would give false anyway, but they show these two flags start
     * off for every constructor.
     */
    private boolean subscriptionFromOtherStore = false;
    private boolean usedPlayStoreFreeTrial = false;

    /**
     * Realm needs a public no-argument constructor to build instances; this one skips init, so all
     * four notification flags stay false here.
     */
    public User() {
    }

    public User(String id) {
        // Runs before the id is set so a user built from an id starts with all four notification
        // flags on.
        init ();

        this.id = id;
    }

    public User(String id, String firstname, String lastname,
                ContactMethod primaryContactMethod, String avatarUrl, Date updatedAt,
                boolean appUser) {
        // Same defaults as the id-only constructor; the arguments then fill the profile, leaving
        // counts, dates other than updatedAt and subscription fields at Java defaults.
        init ();

        this.id = id;
        this.firstname = firstname;
        this.lastname = lastname;
        this.primaryContactMethod = primaryContactMethod;
        this.avatarUrl = avatarUrl;
        this.updatedAt = updatedAt;
        this.appUser = appUser;
    }

    /**
     * Public and not tied to construction, so calling it on an existing user turns all four
     * notification flags back on and overwrites any choices the user made.
     */
    public void init() {
        this.mediaAddedNotifEnabled = true;
        this.mediaLikedNotifEnabled = true;
        this.mediaCommentedNotifEnabled = true;
        this.textNotifEnabled = true;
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

    public ContactMethod getPrimaryContactMethod() {
        return primaryContactMethod;
    }

    public void setPrimaryContactMethod(ContactMethod primaryContactMethod) {
        this.primaryContactMethod = primaryContactMethod;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getNewAvatarUri() {
        return newAvatarUri;
    }

    public void setNewAvatarUri(String newAvatarUri) {
        this.newAvatarUri = newAvatarUri;
    }

    public UploadData getAvatarUploadData() {
        return avatarUploadData;
    }

    public void setAvatarUploadData(UploadData avatarUploadData) {
        this.avatarUploadData = avatarUploadData;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getJoinedAt() {
        return joinedAt;
    }

    public void setJoinedAt(Date joinedAt) {
        this.joinedAt = joinedAt;
    }

    public boolean isMediaAddedNotifEnabled() {
        return mediaAddedNotifEnabled;
    }

    public void setMediaAddedNotifEnabled(boolean mediaAddedNotifEnabled) {
        this.mediaAddedNotifEnabled = mediaAddedNotifEnabled;
    }

    public boolean isMediaLikedNotifEnabled() {
        return mediaLikedNotifEnabled;
    }

    public void setMediaLikedNotifEnabled(boolean mediaLikedNotifEnabled) {
        this.mediaLikedNotifEnabled = mediaLikedNotifEnabled;
    }

    public boolean isMediaCommentedNotifEnabled() {
        return mediaCommentedNotifEnabled;
    }

    public void setMediaCommentedNotifEnabled(boolean mediaCommentedNotifEnabled) {
        this.mediaCommentedNotifEnabled = mediaCommentedNotifEnabled;
    }

    public boolean isTextNotifEnabled() {
        return textNotifEnabled;
    }

    public void setTextNotifEnabled(boolean textNotifEnabled) {
        this.textNotifEnabled = textNotifEnabled;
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

    public int getSharedEventsCount() {
        return sharedEventsCount;
    }

    public void setSharedEventsCount(int sharedEventsCount) {
        this.sharedEventsCount = sharedEventsCount;
    }

    public int getSharedMediaCount() {
        return sharedMediaCount;
    }

    public void setSharedMediaCount(int sharedMediaCount) {
        this.sharedMediaCount = sharedMediaCount;
    }

    public int getSharedConnectionsCount() {
        return sharedConnectionsCount;
    }

    public void setSharedConnectionsCount(int sharedConnectionsCount) {
        this.sharedConnectionsCount = sharedConnectionsCount;
    }

    public int getInvitedToEventsCount() {
        return invitedToEventsCount;
    }

    public void setInvitedToEventsCount(int invitedToEventsCount) {
        this.invitedToEventsCount = invitedToEventsCount;
    }

    public RealmList<Partner> getGalleries() {
        return galleries;
    }

    public void setGalleries(RealmList<Partner> galleries) {
        this.galleries = galleries;
    }

    public String getSubscriptionSku() {
        return subscriptionSku;
    }

    public void setSubscriptionSku(String subscriptionSku) {
        this.subscriptionSku = subscriptionSku;
    }

    public int getFeatureLevel() {
        return featureLevel;
    }

    public void setFeatureLevel(int featureLevel) {
        this.featureLevel = featureLevel;
    }

    public int getSubscriptionInvitesPerMonth() {
        return subscriptionInvitesPerMonth;
    }

    public void setSubscriptionInvitesPerMonth(int subscriptionInvitesPerMonth) {
        this.subscriptionInvitesPerMonth = subscriptionInvitesPerMonth;
    }

    public int getSubscriptionInvitesRemaining() {
        return subscriptionInvitesRemaining;
    }

    public void setSubscriptionInvitesRemaining(int subscriptionInvitesRemaining) {
        this.subscriptionInvitesRemaining = subscriptionInvitesRemaining;
    }

    public Date getSubscriptionInvitesRenewalAt() {
        return subscriptionInvitesRenewalAt;
    }

    public void setSubscriptionInvitesRenewalAt(Date subscriptionInvitesRenewalAt) {
        this.subscriptionInvitesRenewalAt = subscriptionInvitesRenewalAt;
    }

    public boolean isSubscriptionFromOtherStore() {
        return subscriptionFromOtherStore;
    }

    public void setSubscriptionFromOtherStore(boolean subscriptionFromOtherStore) {
        this.subscriptionFromOtherStore = subscriptionFromOtherStore;
    }

    public boolean hasUsedPlayStoreFreeTrial() {
        return usedPlayStoreFreeTrial;
    }

    public void setUsedPlayStoreFreeTrial(boolean usedPlayStoreFreeTrial) {
        this.usedPlayStoreFreeTrial = usedPlayStoreFreeTrial;
    }

    public String getInitials() {
        return TextUtils.getInitials(firstname, lastname);
    }

    public String getFullname() {
        return TextUtils.getFullname(firstname, lastname);
    }

    public String getShortName() {
        // Returns firstname when it passes TextUtils.safeNullCheck, otherwise lastname, which is
        // returned unchecked and may be null or empty.
        return TextUtils.safeNullCheck(firstname) ? firstname : lastname;
    }

    public String getFormattedPhoneNumber() {
        // Gives an empty string, never null, when there is no contact method or it is not a phone
        // one; for example an email contact yields "".
        if (primaryContactMethod != null &&
                "PhoneNumberContactMethod".equals(primaryContactMethod.getType())) {
            return primaryContactMethod.getFormattedValue();
        } else {
            return "";
        }
    }

    /**
     * Builds the update body: names, phone and date are added only when present, while three
     * notification flags are always written; textNotifEnabled is not part of this body.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        if (TextUtils.safeNullCheck(firstname)) {
            json.put("first_name", firstname);
        }

        if (TextUtils.safeNullCheck(lastname)) {
            json.put("last_name", lastname);
        }

        // Phone keys need all three checks; a phone contact whose value fails safeNullCheck adds
        // neither phone_number nor country_code.
        if (primaryContactMethod != null &&
                "PhoneNumberContactMethod".equals(primaryContactMethod.getType()) &&
                TextUtils.safeNullCheck(primaryContactMethod.getValue())) {
            json.put("phone_number", primaryContactMethod.getValue());
            // The country code is written whenever the phone number is, without a check of its
            // own.
            json.put("country_code", primaryContactMethod.getCountryCode());
        }

        if (updatedAt != null) {
            // The date goes out in the server format from DateUtils rather than as a Date object.
            json.put("last_updated_at", DateUtils.formatDateForServer(updatedAt));
        }

        json.put("media_added_notifications_enabled", mediaAddedNotifEnabled);
        json.put("media_liked_notifications_enabled", mediaLikedNotifEnabled);
        json.put("media_commented_notifications_enabled", mediaCommentedNotifEnabled);

        return json;
    }

    /**
     * Creation body: names stay at the top level, while contact data is nested in its own object
     * under primary_contact_method_attributes.
     */
    public JSONObject toJSONForCreation() throws JSONException {
        JSONObject json = new JSONObject();

        JSONObject attrs = new JSONObject();

        if (TextUtils.safeNullCheck(firstname)) {
            json.put("first_name", firstname);
        }

        if (TextUtils.safeNullCheck(lastname)) {
            json.put("last_name", lastname);
        }

        // Set before the phone check, so the nested object is always sent; a user with no phone
        // contact sends only {"type":"PhoneNumberContactMethod"} there.
        attrs.put("type", "PhoneNumberContactMethod");
        if (primaryContactMethod != null &&
                "PhoneNumberContactMethod".equals(primaryContactMethod.getType()) &&
                TextUtils.safeNullCheck(primaryContactMethod.getValue())) {
            // Same guard as in toJSON, but both keys land in the nested object instead of the top
            // level.
            attrs.put("country_code", primaryContactMethod.getCountryCode());
            attrs.put("phone_number", primaryContactMethod.getValue());
        }
        json.put("primary_contact_method_attributes", attrs);

        return json;
    }

    /**
     * Returns null without querying when the Realm is null or closed or the id fails
     * safeNullCheck; otherwise the first match on the id field, so callers must handle a null
     * result.
     */
    public static User findById(String userId, Realm realm) {
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(userId)) {
            return realm.where(User.class).equalTo("id", userId).findFirst();
        } else {
            return null;
        }
    }

    public static User findByHash(String hash, Realm realm) {
        if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(hash)) {
            // Queries through the link into the primary contact method and matches its hash field,
            // under the same null, closed and key guards as findById.
            return realm.where(User.class).equalTo("primaryContactMethod.hash", hash).findFirst();
        }
        return null;
    }

    @Override
    public String toString() {
        // String concatenation prints "null" for any missing part, so a user with only an id shows
        // "name: null null".
        return "{" +
                "id: " + id +
                ", name: " + firstname + " " + lastname +
                ", primaryContactMethod: " + primaryContactMethod +
                "}";
    }
}
