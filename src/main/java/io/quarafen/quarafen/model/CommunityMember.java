/*
 * Stores one person's membership in one community as a Realm object and offers static finders over
 * the members held in a given Realm. Each public getter and setter routes through a matching
 * realmGet$ or realmSet$ accessor, which here reads or writes the private field. Every finder
 * first checks that the Realm is non-null and open and that its key strings pass
 * TextUtils.safeNullCheck. If a check fails it returns null, or 0 for the count, without querying.
 * Results belong to the Realm passed in, so callers use them while that Realm stays open.
 */
package io.quarafen.quarafen.model;

import io.quarafen.quarafen.utils.TextUtils;
import io.realm.CommunityMemberRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.Date;

public class CommunityMember extends RealmObject implements CommunityMemberRealmProxyInterface {

    private String id;
    private String userId;
    private String name;
    /**
     * Sort key for findAllForCommunity, which orders by this field and not by name.
     */
    private String nameForSort;

    private String firstName;
    private String lastName;

    private String title;
    private String bio;
    private String avatarUrl;
    /**
     * Compared by exact string against the ROLE_ constants below, both in queries and in
     * excludeMember, so a value spelled differently matches none of them.
     */
    private String role;
    /**
     * Filter key for every finder in this class except findById.
     */
    private String communityId;
    private Date joinedAt;

    /**
     * Link to a User object; findGhostMembersForCommunity tests this link for null, not the userId
     * string.
     */
    private User user;

    /**
     * Role values stored in role: ROLE_ADMIN drives the admin finders, and ROLE_PREVIOUS_MEMBER
     * and ROLE_BANNED drive excludeMember.
     */
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_MEMBER = "member";
    public static final String ROLE_INVITED = "invited";
    public static final String ROLE_PREVIOUS_MEMBER = "previous_member";
    public static final String ROLE_BANNED = "banned";
    public static final String ROLE_MODERATOR = "moderator";

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public String getUserId() {
        return realmGet$userId();
    }

    public void setUserId(String userId) {
        realmSet$userId(userId);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getNameForSort() {
        return realmGet$nameForSort();
    }

    public void setNameForSort(String nameForSort) {
        realmSet$nameForSort(nameForSort);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public String getBio() {
        return realmGet$bio();
    }

    public void setBio(String bio) {
        realmSet$bio(bio);
    }

    public String getAvatarUrl() {
        return realmGet$avatarUrl();
    }

    public void setAvatarUrl(String avatarUrl) {
        realmSet$avatarUrl(avatarUrl);
    }

    public String getRole() {
        return realmGet$role();
    }

    public void setRole(String role) {
        realmSet$role(role);
    }

    public String getCommunityId() {
        return realmGet$communityId();
    }

    public void setCommunityId(String communityId) {
        realmSet$communityId(communityId);
    }

    public Date getJoinedAt() {
        return realmGet$joinedAt();
    }

    public void setJoinedAt(Date joinedAt) {
        realmSet$joinedAt(joinedAt);
    }

    public User getUser() {
        return realmGet$user();
    }

    public void setUser(User user) {
        realmSet$user(user);
    }

    /**
     * Matches on the id field alone and returns the first hit, or null when the guard fails or
     * nothing matches.
     */
    public static CommunityMember findById(String memberId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(memberId)) return null;

        return realm.where(CommunityMember.class)
                .equalTo("id", memberId)
                .findFirst();
    }

    /**
     * Both userId and communityId must match, so the same user in two communities yields a
     * different member for each community id. Only userId goes through safeNullCheck.
     */
    public static CommunityMember findCommunityMemberByUserId(String communityId, String userId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(userId)) return null;

        return realm.where(CommunityMember.class)
                .equalTo("userId", userId)
                .equalTo("communityId", communityId)
                .findFirst();
    }

    /**
     * Unlike the finder above, this one checks both ids. The role must equal ROLE_ADMIN exactly,
     * so a member whose role is "moderator" gives null here, though findCommunityMemberByUserId
     * would return that member.
     */
    public static CommunityMember findAdminByUserId(String communityId, String userId, Realm realm) {
        if (realm == null || realm.isClosed() ||
                !TextUtils.safeNullCheck(communityId) ||
                !TextUtils.safeNullCheck(userId)) return null;

        return realm.where(CommunityMember.class)
                .equalTo("communityId", communityId)
                .equalTo("userId", userId)
                .equalTo("role", ROLE_ADMIN)
                .findFirst();
    }

    /**
     * Returns every admin row for the community in no set order, or null when the guard fails, so
     * callers need a null check as well as an empty check.
     */
    public static RealmResults<CommunityMember> findAdminsForCommunity(String communityId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(communityId)) return null;

        return realm.where(CommunityMember.class)
                .equalTo("communityId", communityId)
                .equalTo("role", ROLE_ADMIN)
                .findAll();
    }

    /**
     * Sorted ascending by nameForSort, the default direction of findAllSorted; for example,
     * nameForSort values "b", "a", "c" come back as "a", "b", "c".
     */
    public static RealmResults<CommunityMember> findAllForCommunity(String communityId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(communityId)) return null;

        return realm.where(CommunityMember.class)
                .equalTo("communityId", communityId)
                .findAllSorted("nameForSort");
    }

    /**
     * Counts the same rows that findAllForCommunity returns; the guard's 0 looks the same as a
     * community with no members.
     */
    public static long countAllForCommunity(String communityId, Realm realm) {
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(communityId)) return 0;

        return realm.where(CommunityMember.class)
                .equalTo("communityId", communityId)
                .count();
    }

    // Members of the community that have no linked user.
    public static RealmResults<CommunityMember> findGhostMembersForCommunity(String communityId, Realm realm) {
        // A ghost is a member whose user link is null; such a member can still carry a userId
        // string and be returned here.
        if (realm == null || realm.isClosed() || !TextUtils.safeNullCheck(communityId)) return null;

        return realm.where(CommunityMember.class)
                .equalTo("communityId", communityId)
                .isNull("user")
                .findAll();
    }

    @Override
    public String toString() {
        // Unset fields appear in the result as the text "null".
        return "{Name: " + getName() + ", userId: " + getUserId() + ", memberId: " + getId() + ", role:" + getRole() + "}";
    }

    public String getFirstName() {
        return realmGet$firstName();
    }

    public void setFirstName(String firstName) {
        realmSet$firstName(firstName);
    }

    public String getLastName() {
        return realmGet$lastName();
    }

    public void setLastName(String lastName) {
        realmSet$lastName(lastName);
    }

    // Members without a join date, former members and banned members are excluded.
    public static boolean excludeMember(String joinAt, String role) {
        // Takes the join date as a string, not the joinedAt Date field. A join date that fails
        // safeNullCheck excludes the member whatever the role.
        if(!TextUtils.safeNullCheck(joinAt)) return true;

        // Otherwise only the two leaving roles exclude: ("x", "banned") gives true, while ("x",
        // "admin") and ("x", null) give false.
        return TextUtils.safeNullCheck(role) && (ROLE_PREVIOUS_MEMBER.equals(role) || ROLE_BANNED.equals(role));
    }

    /**
     * The realmGet$ and realmSet$ methods below are the only places that read or write the fields;
     * the public accessors above call these methods and never touch the fields directly.
     */
    @Override
    public String realmGet$avatarUrl() {
        return avatarUrl;
    }

    @Override
    public String realmGet$bio() {
        return bio;
    }

    @Override
    public String realmGet$communityId() {
        return communityId;
    }

    @Override
    public String realmGet$firstName() {
        return firstName;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public Date realmGet$joinedAt() {
        return joinedAt;
    }

    @Override
    public String realmGet$lastName() {
        return lastName;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$nameForSort() {
        return nameForSort;
    }

    @Override
    public String realmGet$role() {
        return role;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public User realmGet$user() {
        return user;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$avatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public void realmSet$bio(String bio) {
        this.bio = bio;
    }

    @Override
    public void realmSet$communityId(String communityId) {
        this.communityId = communityId;
    }

    @Override
    public void realmSet$firstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$joinedAt(Date joinedAt) {
        this.joinedAt = joinedAt;
    }

    @Override
    public void realmSet$lastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$nameForSort(String nameForSort) {
        this.nameForSort = nameForSort;
    }

    @Override
    public void realmSet$role(String role) {
        this.role = role;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$user(User user) {
        this.user = user;
    }

    @Override
    public void realmSet$userId(String userId) {
        this.userId = userId;
    }
}
