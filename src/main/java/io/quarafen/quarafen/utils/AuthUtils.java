/*
 * Persists the signed-in user's tokens and profile fields, plus many app flags, counters and
 * timestamps, in one private SharedPreferences file reached through a lazily created shared
 * instance. Callers obtain the instance with get(), which binds to the application context on the
 * first call. setAuthUser copies a Realm User's profile into preferences, and getAuthUser uses
 * those values to recreate that User and its phone ContactMethod in Realm when the record is
 * missing. deleteAuthData clears the auth-related subset of keys, and logoutUser adds a Realm
 * wipe, a restart at onboarding and a socket server shutdown. Most other methods are getter/setter
 * pairs over a single key, each with its own default.
 */
package io.quarafen.quarafen.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.view.activity.OnboardingActivity;
import io.realm.Realm;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Singleton class to manage the authentication data i.e. access token, refresh token, authenticated
 * user.
 */
public class AuthUtils {

    /**
     * Name of the preferences file that every key below is read from and written to.
     */
    private static final String SHARED_PREFS_NAME = "auth_prefs";

    /**
     * Lazily created by get() and reused for the life of the process.
     */
    private static AuthUtils mInstance;
    /**
     * Holds the application context passed in by get(), which logoutUser uses to start the
     * onboarding activity.
     */
    private static Context mCtx;
    /**
     * Opened once in the constructor, so every accessor shares the same SharedPreferences object
     * and sees the others' writes in memory right away.
     */
    private SharedPreferences mPrefs;

    /**
     * Key strings under which values are stored; changing one leaves data saved under the old
     * string unread, so the getter returns its default.
     */
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String AUTH_USER_ID = "auth_user_id";
    private static final String CLIENT_TOKEN = "client_token";
    private static final String AUTH_USER_FIRSTNAME = "auth_user_firstname";
    private static final String AUTH_USER_LASTNAME = "auth_user_lastname";
    private static final String AUTH_USER_PHONE = "auth_user_phone";
    private static final String AUTH_USER_PHOTO_URL = "auth_user_photo_url";
    private static final String AUTH_USER_SUBSCRIPTION = "auth_user_subscription";
    private static final String AUTH_USER_LEVEL = "auth_user_level";
    private static final String AUTH_USER_UPDATED_AT = "auth_user_updated_at";
    private static final String AUTH_USER_REFERRAL_LINK = "auth_user_referral_link";
    private static final String REFERRAL_TOKEN = "referral_token";
    private static final String STORE_SUBSCRIPTION = "store_subscription";
    private static final String USED_PLAYSTORE_FREE_TRIAL = "used_playstore_free_trial";
    private static final String SUBSCRIPTION_FROM_OTHER_STORE = "subscription_from_other_store";
    private static final String LAUNCHED_APP_BEFORE = "launched_app_before";
    private static final String BEEN_THROUGH_ONBOARDING = "been_through_onboarding";
    private static final String SHOULD_ASK_FEEDBACK = "should_ask_feedback";
    private static final String FEEDBACK_ASKED_COUNT = "feedback_asked_count";
    private static final String FEEDBACK_ASKED_TIMESTAMP = "feedback_asked_timestamp";
    private static final String FEEDBACK_SENT = "feedback_sent";
    private static final String SHOULD_SHOW_IM_COHOST_OVERLAY = "should_show_im_cohost_overlay";
    private static final String EVENTS_FULL_UPDATE_TIMESTAMP = "events_full_update_timestamp";
    private static final String FEED_UPDATE_HEAD_TIMESTAMP = "feed_update_head_timestamp";
    private static final String FEED_UPDATE_TAIL_TIMESTAMP = "feed_update_tail_timestamp";
    private static final String FEED_UPDATE_HAS_MORE = "feed_update_has_more";
    private static final String SCREEN_HEIGHT_DP = "screen_height_dp";
    private static final String SCREEN_HEIGHT_PX = "screen_height_px";
    private static final String LAST_TOKEN_REFRESH_TIMESTAMP = "last_token_refresh_timestamp";
    private static final String ALREADY_ASKED_LOCATION_PERMISSION = "already_asked_location_permission";
    private static final String LAST_LOCATION_REFRESH_TIMESTAMP = "last_location_refresh_timestamp";
    private static final String CACHE_DELETED_TIMESTAMP = "cache_deleted_timestamp";
    private static final String CURRENT_COMMUNITY_ID = "current_community_id";
    private static final String GALLERIES_TO_UNLOCK = "galleries_to_unlock";
    private static final String TOOLTIP_DESCRIPTION_SHOWN = "tooltip_description_shown";
    private static final String TOOLTIP_GUEST_LIST_SHOWN = "tooltip_guest_list_shown";
    private static final String TOOLTIP_MENTIONS_SHOWN = "tooltip_mentions_shown";
    private static final String DIALOG_FREE_TO_INVITE_SHOWN = "dialog_free_to_invite_shown";
    private static final String DIALOG_STELLA_FREE_SHOWN = "dialog_stella_free_shown";
    private static final String DIALOG_KEEP_FREE_SHOWN = "dialog_keep_free_shown";
    private static final String DIALOG_EVER_FREE_SHOWN = "dialog_ever_free_shown";
    /**
     * Public so callers can pass these keys to getUserPreference and setUserPreference.
     */
    public static final String PREF_UPLOAD_VIA_WIFI_ONLY = "pref_upload_via_wifi_only";
    public static final String PREF_CREATE_TICKET_ENABLED = "pref_create_ticket_enabled";
    private static final String VIDEO_FLYER_SUPPORTED = "video_flyer_supported";
    private static final String LAST_FLYER_REUPLOAD_TIMESTAMP = "last_flyer_reupload_timestamp";

    private AuthUtils(Context ctx) {
        mCtx = ctx;
        // MODE_PRIVATE limits the file to this app.
        mPrefs = mCtx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the context argument
     * matters only on the first call and is ignored afterwards.
     */
    public static synchronized AuthUtils get(Context ctx) {
        if (mInstance == null) {
            // The application context is stored instead of the caller's, so the singleton does not
            // keep an activity alive.
            mInstance = new AuthUtils(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Stored separately from the access and refresh tokens, and cleared in deleteAuthData along
     * with them.
     */
    public void setClientToken(String clientToken) {
        mPrefs.edit().putString(CLIENT_TOKEN, clientToken).apply();
    }

    /**
     * Stores both tokens; isAuthenticated later checks only the access token.
     */
    public void setAuthenticated(String accessToken, String refreshToken) {

        // Store the access token and refresh in the preferences
        mPrefs.edit().putString(ACCESS_TOKEN, accessToken).apply();
        // Each apply() updates the in-memory map at once and writes to disk in the background.
        mPrefs.edit().putString(REFRESH_TOKEN, refreshToken).apply();
    }

    /**
     * True as soon as any access token string is stored, whatever its validity; deleteAuthData
     * removes it, which makes this false.
     */
    public boolean isAuthenticated() {
        String accessToken = mPrefs.getString(ACCESS_TOKEN, null);
        if (accessToken != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The token getters return null when nothing is stored.
     */
    public String getClientToken() {
        return mPrefs.getString(CLIENT_TOKEN, null);
    }

    public String getAccessToken() {
        return mPrefs.getString(ACCESS_TOKEN, null);
    }

    public String getRefreshToken() {
        return mPrefs.getString(REFRESH_TOKEN, null);
    }

    /**
     * This id is the key getAuthUser looks up in Realm; setAuthUser writes it before reading the
     * profile.
     */
    public void setAuthUserId(String authUserId) {
        mPrefs.edit().putString(AUTH_USER_ID, authUserId).apply();
    }

    /**
     * Defaults to "" rather than null, unlike the token getters.
     */
    public String getAuthUserId() {
        return mPrefs.getString(AUTH_USER_ID, "");
    }

    /**
     * The name, phone and photo getters default to "" when unset.
     */
    public void setAuthUserFirstname(String authUserFirstname) {
        mPrefs.edit().putString(AUTH_USER_FIRSTNAME, authUserFirstname).apply();
    }

    public String getAuthUserFirstname() {
        return mPrefs.getString(AUTH_USER_FIRSTNAME, "");
    }

    public void setAuthUserLastname(String authUserLastname) {
        mPrefs.edit().putString(AUTH_USER_LASTNAME, authUserLastname).apply();;
    }

    public String getAuthUserLastname() {
        return mPrefs.getString(AUTH_USER_LASTNAME, "");
    }

    /**
     * A null date is ignored, so the previously stored time stays in place.
     */
    public void setAuthUserUpdatedAt(Date updatedAt) {
        if (updatedAt != null)
            mPrefs.edit().putLong(AUTH_USER_UPDATED_AT, updatedAt.getTime()).apply();
    }
    /**
     * Returns new Date(0), the epoch, when no time was ever stored.
     */
    public Date getAuthUserUpdatedAt() {
        return new Date(mPrefs.getLong(AUTH_USER_UPDATED_AT, 0));
    }

    public void setAuthUserPhoneNumber(String authUserPhone) {
        mPrefs.edit().putString(AUTH_USER_PHONE, authUserPhone).apply();
    }

    public String getAuthUserPhoneNumber() {
        return mPrefs.getString(AUTH_USER_PHONE, "");
    }

    public void setAuthUserPhotoUrl(String authUserPhotoUrl) {
        mPrefs.edit().putString(AUTH_USER_PHOTO_URL, authUserPhotoUrl).apply();
    }

    public String getAuthUserPhotoUrl() {
        return mPrefs.getString(AUTH_USER_PHOTO_URL, "");
    }

    /**
     * The subscription, referral link, referral token and store subscription getters default to
     * null.
     */
    public void setAuthUserSubscription(String authUserSubscription) {
        mPrefs.edit().putString(AUTH_USER_SUBSCRIPTION, authUserSubscription).apply();
    }

    public String getAuthUserSubscription() {
        return mPrefs.getString(AUTH_USER_SUBSCRIPTION, null);
    }

    /**
     * Defaults to 0 when unset; deleteAuthData resets it by removing the key.
     */
    public void setAuthUserLevel(int authUserLevel) {
        mPrefs.edit().putInt(AUTH_USER_LEVEL, authUserLevel).apply();
    }

    public int getAuthUserLevel() {
        return mPrefs.getInt(AUTH_USER_LEVEL, 0);
    }

    public void setAuthUserReferralLink(String authUserReferralLink) {
        mPrefs.edit().putString(AUTH_USER_REFERRAL_LINK, authUserReferralLink).apply();
    }

    public String getAuthUserReferralLink() {
        return mPrefs.getString(AUTH_USER_REFERRAL_LINK, null);
    }

    public void setReferralToken(String referralToken) {
        mPrefs.edit().putString(REFERRAL_TOKEN, referralToken).apply();
    }

    public String getReferralToken() {
        return mPrefs.getString(REFERRAL_TOKEN, null);
    }

    public void setStoreSubscription(String subSku) {
        mPrefs.edit().putString(STORE_SUBSCRIPTION, subSku).apply();
    }

    public String getStoreSubscription() {
        return mPrefs.getString(STORE_SUBSCRIPTION, null);
    }

    /**
     * Returns the Realm User for the stored auth id, creating it from the cached preference values
     * when Realm has no such record; returns null for a null or closed Realm or when the id fails
     * the check.
     */
    public User getAuthUser(Realm realm) {

        // Queries on a closed Realm would throw, so this exits first.
        if (realm == null || realm.isClosed())
            return null;

        User authUser = null;

        // The user is located only by the id saved in preferences.
        String id = getAuthUserId();
        if (TextUtils.safeNullCheck(id)) {
            // findFirst returns null when no user with this id exists, which leads into the
            // rebuild branch.
            authUser = realm.where(User.class).equalTo("id", id).findFirst();

            if (authUser == null) {
                // Realm throws if beginTransaction is called while a transaction is open, so this
                // joins a caller's transaction rather than starting one, and commits only one it
                // started itself.
                boolean hasTransaction = realm.isInTransaction();
                if (!hasTransaction)
                    realm.beginTransaction();

                // Creates the user with the stored id as its primary key, then fills it from the
                // preferences written by setAuthUser.
                authUser = realm.createObject(User.class, id);
                authUser.setFirstname(getAuthUserFirstname());
                authUser.setLastname(getAuthUserLastname());
                authUser.setAvatarUrl(getAuthUserPhotoUrl());
                authUser.setUpdatedAt(getAuthUserUpdatedAt());
                // The rebuilt record is always marked verified and as an app user.
                authUser.setVerified(true);
                authUser.setAppUser(true);
                authUser.setSubscriptionSku(getAuthUserSubscription());

                // The phone number is hashed, and the hash serves as the ContactMethod's primary
                // key, so a number seen before reuses its existing record.
                String number = getAuthUserPhoneNumber();
                String phoneHash = TextUtils.hash(number);
                // A lookup by hash avoids creating a second object with the same primary key,
                // which Realm would reject.
                ContactMethod phoneNumber = ContactMethod.findByHash(phoneHash, realm);

                if (phoneNumber == null) {
                    // A new phone contact method gets type "PhoneNumberContactMethod", country
                    // code "US", the verified flag and the user id.
                    phoneNumber = realm.createObject(ContactMethod.class, phoneHash);
                    phoneNumber.setValue(number);
                    phoneNumber.setType("PhoneNumberContactMethod");
                    phoneNumber.setVerified(true);
                    phoneNumber.setCountryCode("US");
                    phoneNumber.setUserId(id);
                }

                // Links the found or newly created contact method to the user in both cases.
                authUser.setPrimaryContactMethod(phoneNumber);

                // Commits only when this method began the transaction; otherwise the caller's
                // commit saves these objects.
                if (!hasTransaction)
                    realm.commitTransaction();
            }
        }
        // When the user already existed, it is returned unchanged; preference values are not
        // applied to it.
        return authUser;
    }

    /**
     * Caches the profile of the Realm user with the given id in preferences, so getAuthUser can
     * recreate it later.
     */
    public void setAuthUser(String id) {

        // A null id changes nothing, not even the stored id.
        if (id == null)
            return;

        // Stored before the lookup, so the id is saved even when Realm has no such user; the other
        // profile keys then keep their earlier values.
        setAuthUserId(id);

        // Opens its own default Realm instance and closes it at the end, so the caller needs no
        // open Realm.
        Realm realm = Realm.getDefaultInstance();
        User user = User.findById(id, realm);
        if (user != null) {
            setAuthUserFirstname(user.getFirstname());
            setAuthUserLastname(user.getLastname());
            // The phone number is copied only when a primary contact method exists; otherwise the
            // previous stored number stays.
            if (user.getPrimaryContactMethod() != null)
                setAuthUserPhoneNumber(user.getPrimaryContactMethod().getValue());
            // Prefers the new avatar URI when it passes the check and names a file that exists on
            // the device; otherwise the remote avatar URL is stored.
            if (TextUtils.safeNullCheck(user.getNewAvatarUri())
                    && new File(user.getNewAvatarUri()).exists())
                setAuthUserPhotoUrl(user.getNewAvatarUri());
            else
                setAuthUserPhotoUrl(user.getAvatarUrl());
            // A null updatedAt is skipped by the setter, keeping the older value.
            setAuthUserUpdatedAt(user.getUpdatedAt());
            setAuthUserSubscription(user.getSubscriptionSku());
            setAuthUserLevel(user.getFeatureLevel());
        }
        // Closes the instance opened above; objects read from it must not be used after this
        // point.
        realm.close();
    }

    /**
     * Removes tokens, the cached profile, referral data, the client token, the upload preference,
     * the onboarding flag and the tooltip and dialog flags; other keys such as feedback state,
     * timestamps, screen sizes and galleries to unlock are kept.
     */
    public void deleteAuthData() {
        // Remove the access token and the refresh token from the preferences
        mPrefs.edit().remove(ACCESS_TOKEN).apply();
        mPrefs.edit().remove(REFRESH_TOKEN).apply();
        // Removing the id makes getAuthUser stop finding or rebuilding a user.
        mPrefs.edit().remove(AUTH_USER_ID).apply();
        mPrefs.edit().remove(AUTH_USER_FIRSTNAME).apply();
        mPrefs.edit().remove(AUTH_USER_LASTNAME).apply();
        mPrefs.edit().remove(AUTH_USER_PHONE).apply();
        mPrefs.edit().remove(AUTH_USER_PHOTO_URL).apply();
        mPrefs.edit().remove(AUTH_USER_SUBSCRIPTION).apply();
        mPrefs.edit().remove(AUTH_USER_LEVEL).apply();
        mPrefs.edit().remove(AUTH_USER_REFERRAL_LINK).apply();
        mPrefs.edit().remove(REFERRAL_TOKEN).apply();
        mPrefs.edit().remove(CLIENT_TOKEN).apply();
        // The Wi-Fi upload preference goes back to false, the default in getUserPreference.
        mPrefs.edit().remove(PREF_UPLOAD_VIA_WIFI_ONLY).apply();
        mPrefs.edit().remove(BEEN_THROUGH_ONBOARDING).apply();
        mPrefs.edit().remove(TOOLTIP_DESCRIPTION_SHOWN).apply();
        mPrefs.edit().remove(TOOLTIP_GUEST_LIST_SHOWN).apply();
        mPrefs.edit().remove(TOOLTIP_MENTIONS_SHOWN).apply();
        mPrefs.edit().remove(DIALOG_FREE_TO_INVITE_SHOWN).apply();
        mPrefs.edit().remove(DIALOG_STELLA_FREE_SHOWN).apply();
        mPrefs.edit().remove(DIALOG_KEEP_FREE_SHOWN).apply();
        mPrefs.edit().remove(DIALOG_EVER_FREE_SHOWN).apply();
    }

    /**
     * Used to logout the user and clear the app data.
     */
    public void logoutUser() {
        // Preferences are cleared first, so isAuthenticated is false before the onboarding screen
        // starts.
        deleteAuthData();

        // Delete realm data
        Realm realm = Realm.getDefaultInstance();
        // deleteAll runs on a background thread and removes every object in the default Realm.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm finalRealm) {
                finalRealm.deleteAll();
            }
        });
        // Closes this thread's instance; the asynchronous transaction runs on its own Realm
        // instance.
        realm.close();

        // Redirect user to the onboarding screen in a fresh task
        Intent intent = new Intent(mCtx, OnboardingActivity.class );
        // NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
        // removes the existing activities so back navigation cannot return to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mCtx.startActivity(intent);

        // Shutdown the local server
        SocketService.getInstance().stopServer();
    }

    /**
     * Generic boolean lookup by any key, defaulting to false when the key is unset.
     */
    public boolean getUserPreference(String key) {
        return mPrefs.getBoolean(key, false);
    }

    /**
     * Writes into the same file as every other key, so a key string must not equal one of the
     * constants above unless it means to share that value.
     */
    public void setUserPreference(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Defaults to false when never set.
     */
    public void setSubscriptionFromOtherStore(boolean fromOtherStore) {
        mPrefs.edit().putBoolean(SUBSCRIPTION_FROM_OTHER_STORE, fromOtherStore).apply();
    }

    public boolean isSubscriptionFromOtherStore() {
        return mPrefs.getBoolean(SUBSCRIPTION_FROM_OTHER_STORE, false);
    }

    public void setUsedPlayStoreFreeTrial(boolean usedPlayStoreFreeTrial){
        mPrefs.edit().putBoolean(USED_PLAYSTORE_FREE_TRIAL, usedPlayStoreFreeTrial).apply();
    }

    /**
     * This and the launch and onboarding flags default to false; only the onboarding flag is
     * cleared by deleteAuthData.
     */
    public boolean hasUsedPlayStoreFreeTrial() {
        return mPrefs.getBoolean(USED_PLAYSTORE_FREE_TRIAL, false);
    }

    public void setLaunchedAppBefore(boolean launchedAppBefore){
        mPrefs.edit().putBoolean(LAUNCHED_APP_BEFORE, launchedAppBefore).apply();
    }

    public boolean hasLaunchedAppBefore() {
        return mPrefs.getBoolean(LAUNCHED_APP_BEFORE, false);
    }

    public void setBeenThroughOnboarding(boolean beenThroughOnboarding){
        mPrefs.edit().putBoolean(BEEN_THROUGH_ONBOARDING, beenThroughOnboarding).apply();
    }

    public boolean hasBeenThroughOnboarding() {
        return mPrefs.getBoolean(BEEN_THROUGH_ONBOARDING, false);
    }

    public void setShouldAskFeedback(boolean shouldAsk){
        mPrefs.edit().putBoolean(SHOULD_ASK_FEEDBACK, shouldAsk).apply();
    }

    /**
     * Defaults to true, so the app asks for feedback until this is set to false.
     */
    public boolean shouldAskFeedback() {
        return mPrefs.getBoolean(SHOULD_ASK_FEEDBACK, true);
    }

    public void setShouldShowImCohostOverlay(boolean shouldShow){
        mPrefs.edit().putBoolean(SHOULD_SHOW_IM_COHOST_OVERLAY, shouldShow).apply();
    }

    /**
     * Also defaults to true until it is explicitly turned off.
     */
    public boolean shouldShowImCohostOverlay() {
        return mPrefs.getBoolean(SHOULD_SHOW_IM_COHOST_OVERLAY, true);
    }

    public void setFeedbackSent(boolean sent){
        mPrefs.edit().putBoolean(FEEDBACK_SENT, sent).apply();
    }

    public boolean feedbackSent() {
        return mPrefs.getBoolean(FEEDBACK_SENT, false);
    }

    /**
     * Reads the current count and stores it plus one; with nothing stored, 0 becomes 1, and a
     * stored 2 becomes 3.
     */
    public void incrementFeedbackAskedCount() {
        int count = getFeedbackAskedCount();
        // The pre-increment stores the increased value; a post-increment would store the old count
        // again.
        mPrefs.edit().putInt(FEEDBACK_ASKED_COUNT, ++count).apply();
    }

    /**
     * Not cleared by deleteAuthData, so the count carries across logouts.
     */
    public int getFeedbackAskedCount() {
        return mPrefs.getInt(FEEDBACK_ASKED_COUNT, 0);
    }

    /**
     * Timestamps here are plain longs chosen by the caller, and every timestamp getter returns 0
     * when unset.
     */
    public void setFeedbackAskedTimestamp(long timestamp) {
        mPrefs.edit().putLong(FEEDBACK_ASKED_TIMESTAMP, timestamp).apply();
    }

    public long getFeedbackAskedTimestamp() {
        return mPrefs.getLong(FEEDBACK_ASKED_TIMESTAMP, 0L);
    }

    /**
     * Kept across logout because deleteAuthData does not remove it.
     */
    public void setEventsFullUpdateTimestamp(long eventsFullUpdateTimestamp){
        mPrefs.edit().putLong(EVENTS_FULL_UPDATE_TIMESTAMP, eventsFullUpdateTimestamp).apply();
    }

    public long getEventsFullUpdateTimestamp() {
        return mPrefs.getLong(EVENTS_FULL_UPDATE_TIMESTAMP, 0L);
    }

    /**
     * The feed head and tail timestamps are stored independently, and nothing here keeps them in
     * order.
     */
    public void setFeedUpdateHeadTimestamp(long feedUpdateHeadTimestamp) {
        mPrefs.edit().putLong(FEED_UPDATE_HEAD_TIMESTAMP, feedUpdateHeadTimestamp).apply();
    }

    public long getFeedUpdateHeadTimestamp() {
        return mPrefs.getLong(FEED_UPDATE_HEAD_TIMESTAMP, 0);
    }

    /**
     * Defaults to 0 when never set.
     */
    public void setFeedUpdateTailTimestamp(long feedUpdateTailTimestamp) {
        mPrefs.edit().putLong(FEED_UPDATE_TAIL_TIMESTAMP, feedUpdateTailTimestamp).apply();
    }

    public long getFeedUpdateTailTimestamp() {
        return mPrefs.getLong(FEED_UPDATE_TAIL_TIMESTAMP, 0);
    }

    public void setFeedUpdateHasMore(boolean hasMore) {
        mPrefs.edit().putBoolean(FEED_UPDATE_HAS_MORE, hasMore).apply();
    }

    /**
     * Defaults to true, so with nothing stored the feed reports that more items may exist.
     */
    public boolean feedUpdateHasMore() {
        return mPrefs.getBoolean(FEED_UPDATE_HAS_MORE, true);
    }

    /**
     * Screen heights default to 0 when never stored, so callers can tell a missing value from a
     * real one.
     */
    public void setScreenHeightInDp(int screenHeightInDp) {
        mPrefs.edit().putInt(SCREEN_HEIGHT_DP, screenHeightInDp).apply();
    }

    public int getScreenHeightInDp() {
        return mPrefs.getInt(SCREEN_HEIGHT_DP, 0);
    }

    public void setScreenHeightInPx(int screenHeightInPx) {
        mPrefs.edit().putInt(SCREEN_HEIGHT_PX, screenHeightInPx).apply();
    }

    public int getScreenHeightInPx() {
        return mPrefs.getInt(SCREEN_HEIGHT_PX, 0);
    }

    /**
     * Not cleared on logout, so the previous refresh time survives a new login.
     */
    public void setLastTokenRefreshTimestamp(long timestamp) {
        mPrefs.edit().putLong(LAST_TOKEN_REFRESH_TIMESTAMP, timestamp).apply();
    }

    public long getLastTokenRefreshTimestamp() {
        return mPrefs.getLong(LAST_TOKEN_REFRESH_TIMESTAMP, 0);
    }

    public void setLastLocationRefreshTimestamp(long timestamp) {
        mPrefs.edit().putLong(LAST_LOCATION_REFRESH_TIMESTAMP, timestamp).apply();
    }

    public long getLastLocationRefreshTimestamp() {
        return mPrefs.getLong(LAST_LOCATION_REFRESH_TIMESTAMP, 0);
    }

    /**
     * Defaults to false, meaning not yet asked.
     */
    public void setAlreadyAskedLocationPermission(boolean alreadyAsked){
        mPrefs.edit().putBoolean(ALREADY_ASKED_LOCATION_PERMISSION, alreadyAsked).apply();
    }

    public boolean hasAlreadyAskedLocationPermission() {
        return mPrefs.getBoolean(ALREADY_ASKED_LOCATION_PERMISSION, false);
    }

    public void setCacheDeletedTimestamp(long timestamp) {
        mPrefs.edit().putLong(CACHE_DELETED_TIMESTAMP, timestamp).apply();
    }

    public long getCacheDeletedTimestamp() {
        return mPrefs.getLong(CACHE_DELETED_TIMESTAMP, 0);
    }

    /**
     * Defaults to null when no community has been chosen; logout does not clear it.
     */
    public void setCurrentCommunityId(String id) {
        mPrefs.edit().putString(CURRENT_COMMUNITY_ID, id).apply();
    }

    public String getCurrentCommunityId() {
        return mPrefs.getString(CURRENT_COMMUNITY_ID, null);
    }

    /**
     * Replaces the whole stored set with the one given.
     */
    public void setGalleriesToUnlock(Set<String> galleriesToUnlock) {
        mPrefs.edit().putStringSet(GALLERIES_TO_UNLOCK, galleriesToUnlock).apply();
    }

    /**
     * Adds one id to the stored set, creating the set if none exists; for example stored {"a"}
     * plus "b" becomes {"a","b"}, and adding "a" again leaves {"a"}.
     */
    public void addGalleryToUnlock(String galleryId) {
        // Ids that fail the check are ignored and nothing is written.
        if (TextUtils.safeNullCheck(galleryId)) {
            Set<String> galleries = getGalleriesToUnlock();
            if (galleries == null)
                galleries = new HashSet<>();
            else
                // The set returned by SharedPreferences must not be modified in place
                galleries = new HashSet<>(galleries);
            // The set ignores duplicates, so repeated calls with the same id are harmless.
            galleries.add(galleryId);
            setGalleriesToUnlock(galleries);
        }
    }

    /**
     * Returns null, not an empty set, when nothing was ever stored, so callers must handle null.
     */
    public Set<String> getGalleriesToUnlock() {
        return mPrefs.getStringSet(GALLERIES_TO_UNLOCK, null);
    }

    /**
     * Each tooltip and dialog flag defaults to false and is reset by deleteAuthData.
     */
    public void setTooltipDescriptionShown(boolean shown) {
        mPrefs.edit().putBoolean(TOOLTIP_DESCRIPTION_SHOWN, shown).apply();
    }

    public boolean hasTooltipDescriptionShown() {
        return mPrefs.getBoolean(TOOLTIP_DESCRIPTION_SHOWN, false);
    }

    public void setTooltipGuestListShown(boolean shown) {
        mPrefs.edit().putBoolean(TOOLTIP_GUEST_LIST_SHOWN, shown).apply();
    }

    public boolean hasTooltipGuestListShown() {
        return mPrefs.getBoolean(TOOLTIP_GUEST_LIST_SHOWN, false);
    }

    public void setTooltipMentionsShown(boolean shown) {
        mPrefs.edit().putBoolean(TOOLTIP_MENTIONS_SHOWN, shown).apply();
    }

    public boolean hasTooltipMentionsShown() {
        return mPrefs.getBoolean(TOOLTIP_MENTIONS_SHOWN, false);
    }

    /**
     * The dialog flags work the same way as the tooltip flags above.
     */
    public void setDialogFreeToInviteShown(boolean shown) {
        mPrefs.edit().putBoolean(DIALOG_FREE_TO_INVITE_SHOWN, shown).apply();
    }

    public boolean hasDialogFreeToInviteShown() {
        return mPrefs.getBoolean(DIALOG_FREE_TO_INVITE_SHOWN, false);
    }

    public void setDialogStellaFreeShown(boolean shown) {
        mPrefs.edit().putBoolean(DIALOG_STELLA_FREE_SHOWN, shown).apply();
    }

    public boolean hasDialogStellaFreeShown() {
        return mPrefs.getBoolean(DIALOG_STELLA_FREE_SHOWN, false);
    }

    public void setDialogKeepFreeShown(boolean shown) {
        mPrefs.edit().putBoolean(DIALOG_KEEP_FREE_SHOWN, shown).apply();
    }

    public boolean hasDialogKeepFreeShown() {
        return mPrefs.getBoolean(DIALOG_KEEP_FREE_SHOWN, false);
    }

    public void setDialogEverFreeShown(boolean shown) {
        mPrefs.edit().putBoolean(DIALOG_EVER_FREE_SHOWN, shown).apply();
    }

    public boolean hasDialogEverFreeShown() {
        return mPrefs.getBoolean(DIALOG_EVER_FREE_SHOWN, false);
    }

    public void setCreateEventWithTicketEnabled(boolean isEnabled){
       mPrefs.edit().putBoolean(PREF_CREATE_TICKET_ENABLED, isEnabled).apply();
    }

    public boolean isCreateEventWithTicketEnabled() {
        return true;
    }

    /**
     * Defaults to false until it is set to true.
     */
    public void setVideoFlyerSupported(boolean supported) {
        mPrefs.edit().putBoolean(VIDEO_FLYER_SUPPORTED, supported).apply();
    }

    public boolean isVideoFlyerSupported() {
        return mPrefs.getBoolean(VIDEO_FLYER_SUPPORTED, false);
    }

    /**
     * Stores whether the given permission has not been asked for yet, keyed by the permission name.
     * @param permission
     * @param firstTimeAsking
     */
    public void setFirstTimeAskingPermission(String permission, boolean firstTimeAsking) {
        mPrefs.edit().putBoolean(permission, firstTimeAsking).apply();
    }

    /**
     * Uses the permission name itself as the key and defaults to true, so a permission never
     * recorded counts as a first request.
     */
    public boolean isFirstTimeAskingPermission(String permission) {
        return mPrefs.getBoolean(permission, true);
    }

    /**
     * Defaults to 0 when no reupload time has been stored.
     */
    public void setLastFlyerReuploadTimestamp(long timestamp) {
        mPrefs.edit().putLong(LAST_FLYER_REUPLOAD_TIMESTAMP, timestamp).apply();
    }

    public long getLastFlyerReuploadTimestamp() {
        return mPrefs.getLong(LAST_FLYER_REUPLOAD_TIMESTAMP, 0);
    }
}
