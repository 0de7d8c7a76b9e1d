/*
 * Fills one member from a fetched User through setUser, and turns a member with no user id into
 * the JSON the server takes to create it. It also finds a stored member by membership id;
 * everything else is accessors. Every accessor goes through realmGet$/realmSet$, so the same code
 * reads plain fields on an unmanaged copy and the database on a managed one.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.ChatGroupMemberRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One member of a chat group, stored in Realm inside ChatGroup.members. The user's name, avatar
 * and flags are copied in rather than linked, so a member without an app account (only a phone
 * number or hash) can be listed too. Accessors go through realmGet$/realmSet$.
 */
public class ChatGroupMember extends RealmObject implements ChatGroupMemberRealmProxyInterface {

    private String avatarUrl;
    private String firstname;
    private String lastname;
    /**
     * Left unset for a member known only by phone, which is the case toJSONForCreation serves.
     */
    private String userId;
    /**
     * Local flags for members picked to be added or removed; UpdateGroup sends them to the server.
     */
    private boolean toAdd;
    private boolean toDelete;
    /**
     * findByMemberId queries on the field name string "memberId", so renaming this field means
     * changing that query as well.
     */
    private String memberId;
    private Date updatedAt;
    private boolean appUser;
    private boolean verified;
    private String phoneHash;
    private long lastReadAtTimestamp;
    /**
     * toJSONForCreation sends this, with countryCode, only when it passes safeNullCheck.
     */
    private String phoneNumber;
    /**
     * 0 not asked, 1 request to join being sent, 2 asked, 3 ignored (may be asked again).
     */
    private int askToJoinStatus;
    private boolean me;
    /**
     * Read here only by toJSONForCreation, which sends it beside the phone number.
     */
    private String countryCode;

    /**
     * Realm needs a public no-argument constructor to build its proxies and copies.
     */
    public ChatGroupMember() {
    }

    /**
     * Writes the fields directly, which works because a newly constructed object is unmanaged. The
     * values reach the database when the object is copied into a Realm.
     */
    public ChatGroupMember(String userId, long lastReadAtTimestamp, boolean me) {
        this.userId = userId;
        this.lastReadAtTimestamp = lastReadAtTimestamp;
        this.me = me;
    }

    public String getAvatarUrl() {
        return realmGet$avatarUrl();
    }

    public void setAvatarUrl(String avatarUrl) {
        realmSet$avatarUrl(avatarUrl);
    }

    public String getFirstname() {
        return realmGet$firstname();
    }

    public void setFirstname(String firstname) {
        realmSet$firstname(firstname);
    }

    public String getLastname() {
        return realmGet$lastname();
    }

    public void setLastname(String lastname) {
        realmSet$lastname(lastname);
    }

    public String getUserId() {
        return realmGet$userId();
    }

    public void setUserId(String userId) {
        realmSet$userId(userId);
    }

    public boolean isToAdd() {
        return realmGet$toAdd();
    }

    public void setToAdd(boolean toAdd) {
        realmSet$toAdd(toAdd);
    }

    public boolean isToDelete() {
        return realmGet$toDelete();
    }

    public void setToDelete(boolean toDelete) {
        realmSet$toDelete(toDelete);
    }

    public String getMemberId() {
        return realmGet$memberId();
    }

    public void setMemberId(String memberId) {
        realmSet$memberId(memberId);
    }

    public void setUpdatedAt(Date updatedAt) {
        realmSet$updatedAt(updatedAt);
    }

    public boolean isAppUser() {
        return realmGet$appUser();
    }

    public void setAppUser(boolean appUser) {
        realmSet$appUser(appUser);
    }

    public boolean isVerified() {
        return realmGet$verified();
    }

    public void setVerified(boolean verified) {
        realmSet$verified(verified);
    }

    public String getPhoneHash() {
        return realmGet$phoneHash();
    }

    public void setPhoneHash(String phoneHash) {
        realmSet$phoneHash(phoneHash);
    }

    public long getLastReadAtTimestamp() {
        return realmGet$lastReadAtTimestamp();
    }

    public void setLastReadAtTimestamp(long lastReadAtTimestamp) {
        realmSet$lastReadAtTimestamp(lastReadAtTimestamp);
    }

    public String getPhoneNumber() {
        return realmGet$phoneNumber();
    }

    public void setPhoneNumber(String phoneNumber) {
        realmSet$phoneNumber(phoneNumber);
    }

    public int getAskToJoinStatus() {
        return realmGet$askToJoinStatus();
    }

    public void setAskToJoinStatus(int askToJoinStatus) {
        realmSet$askToJoinStatus(askToJoinStatus);
    }

    public boolean isMe() {
        return realmGet$me();
    }

    public void setMe(boolean me) {
        realmSet$me(me);
    }

    /**
     * Copies the name, avatar and flags of a fetched user into this member (a ghost member has no
     * name until then). The phone hash is kept; a null user changes nothing.
     */
    public void setUser(User user) {
        // On a managed member this must run inside a Realm write transaction, because each setter
        // below writes through realmSet$.
        if (user == null) return;
        // Each value is copied as it stands, so a null name on the user clears the member's name.
        // userId, memberId and the phone fields are left as they were.
        setFirstname(user.getFirstname());
        setLastname(user.getLastname());
        setAvatarUrl(user.getAvatarUrl());
        setAppUser(user.isAppUser());
        setVerified(user.isVerified());
    }

    public String getFullname() {
        return TextUtils.getFullname(realmGet$firstname(), realmGet$lastname());
    }

    /**
     * The first name, or the last name when there is no usable first name (then possibly null).
     */
    public String getShortName() {
        return TextUtils.safeNullCheck(realmGet$firstname()) ? realmGet$firstname() : realmGet$lastname();
    }

    /**
     * The user_attributes sent for a member who has no user id yet: the names that are set and the
     * phone number as a primary contact method.
     */
    public JSONObject toJSONForCreation() throws JSONException {
        JSONObject json = new JSONObject();

        // Each name is sent only when it passes safeNullCheck, so a member known by phone alone
        // goes out with just the contact method.
        if (TextUtils.safeNullCheck(realmGet$firstname())) {
            json.put("first_name", realmGet$firstname());
        }

        if (TextUtils.safeNullCheck(realmGet$lastname())) {
            json.put("last_name", realmGet$lastname());
        }

        JSONObject attrs = new JSONObject();
        // The type key is always set, so primary_contact_method_attributes is sent even when there
        // is no phone number.
        attrs.put("type", "PhoneNumberContactMethod");
        if (TextUtils.safeNullCheck(realmGet$phoneNumber())) {
            // org.json removes a key that is put with a null value, so a missing country code
            // leaves country_code out.
            attrs.put("country_code", realmGet$countryCode());
            attrs.put("phone_number", realmGet$phoneNumber());
        }
        json.put("primary_contact_method_attributes", attrs);

        return json;
    }

    /**
     * Returns null on a null or closed realm, on an id failing safeNullCheck, or when no member
     * has this membership id.
     */
    public static ChatGroupMember findByMemberId(String memberId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(memberId)) return null;

        // findFirst gives a managed object tied to this realm. It can only be used on the realm's
        // thread and stops being usable once the realm is closed.
        return realm.where(ChatGroupMember.class)
                .equalTo("memberId", memberId)
                .findFirst();
    }

    /**
     * These bodies run only on unmanaged objects; on a managed one the Realm proxy overrides them,
     * so a change here does not reach stored members.
     */
    @Override
    public String realmGet$avatarUrl() {
        return avatarUrl;
    }

    @Override
    public String realmGet$firstname() {
        return firstname;
    }

    @Override
    public String realmGet$lastname() {
        return lastname;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public boolean realmGet$toAdd() {
        return toAdd;
    }

    @Override
    public boolean realmGet$toDelete() {
        return toDelete;
    }

    @Override
    public String realmGet$memberId() {
        return memberId;
    }

    @Override
    public Date realmGet$updatedAt() {
        return updatedAt;
    }

    @Override
    public boolean realmGet$appUser() {
        return appUser;
    }

    @Override
    public boolean realmGet$verified() {
        return verified;
    }

    @Override
    public String realmGet$phoneHash() {
        return phoneHash;
    }

    @Override
    public long realmGet$lastReadAtTimestamp() {
        return lastReadAtTimestamp;
    }

    @Override
    public String realmGet$phoneNumber() {
        return phoneNumber;
    }

    @Override
    public int realmGet$askToJoinStatus() {
        return askToJoinStatus;
    }

    @Override
    public boolean realmGet$me() {
        return me;
    }

    @Override
    public String realmGet$countryCode() {
        return countryCode;
    }

    /**
     * Plain field writes for unmanaged objects. The proxy's versions write to the database instead
     * and need an open write transaction.
     */
    @Override
    public void realmSet$avatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public void realmSet$firstname(String firstname) {
        this.firstname = firstname;
    }

    @Override
    public void realmSet$lastname(String lastname) {
        this.lastname = lastname;
    }

    @Override
    public void realmSet$userId(String userId) {
        this.userId = userId;
    }

    @Override
    public void realmSet$toAdd(boolean toAdd) {
        this.toAdd = toAdd;
    }

    @Override
    public void realmSet$toDelete(boolean toDelete) {
        this.toDelete = toDelete;
    }

    @Override
    public void realmSet$memberId(String memberId) {
        this.memberId = memberId;
    }

    @Override
    public void realmSet$updatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public void realmSet$appUser(boolean appUser) {
        this.appUser = appUser;
    }

    @Override
    public void realmSet$verified(boolean verified) {
        this.verified = verified;
    }

    @Override
    public void realmSet$phoneHash(String phoneHash) {
        this.phoneHash = phoneHash;
    }

    @Override
    public void realmSet$lastReadAtTimestamp(long lastReadAtTimestamp) {
        this.lastReadAtTimestamp = lastReadAtTimestamp;
    }

    @Override
    public void realmSet$phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void realmSet$askToJoinStatus(int askToJoinStatus) {
        this.askToJoinStatus = askToJoinStatus;
    }

    @Override
    public void realmSet$me(boolean me) {
        this.me = me;
    }

    @Override
    public void realmSet$countryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
