/*
 * Stores one event as a Realm object and provides helpers for display text, server JSON, flyer
 * images and local queries. `toJSON` reads the event's own fields, then queries the given Realm by
 * event id for invitations, links, partner data and ticket types. Flyer work is a chain of
 * callbacks: `uploadFinalFlyer` calls `generateFlyerAndSaveImage`, which calls
 * `generateFlyerImage`, which calls `getFlyerView`. The saved image path is written back to Realm,
 * and the image is then handed to `Api` for upload. Video designs are first merged with FFmpeg.
 * The `state` string decides which events count as drafts and which ones the queries return.
 */
package io.quarafen.quarafen.model;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.ImageUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.customview.flyer.FlyerBase;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Realm persists the non-static fields below. The query methods in this class refer to them by
 * name as strings ("id", "state", "imInvited", "startsAt", "endsAt", "dated", "communityId"), so
 * renaming a field also means editing those query strings.
 */
public class Event extends RealmObject {

   // ----------------------------------------------
   // DEFINITIONS
   // ----------------------------------------------

   public static final String STATE_INITIATED = "initiated";
   /**
    * `STATE_INITIATED` is the constructor default. `generateFlyerAndSaveImage` changes it to this
    * local-draft value once a flyer image has been saved. `isLocalDraft`, `isDraft` and
    * `isMyEvent` compare `state` against these strings.
    */
   public static final String STATE_LOCAL_DRAFT = "local_draft";
   public static final String STATE_DRAFT = "draft";
   public static final String STATE_MODIFIED = "modified";
   /**
    * The stored value differs from the constant's name. `isFlyerUploading` and
    * `findMyPendingEvents` both match on this exact string.
    */
   public static final String STATE_PENDING_FLYER = "activation_pending_flier";
   public static final String STATE_ACTIVE = "active";

   /**
    * These keys are not read anywhere in this file. Any caller that stores or reads values under
    * them depends on the exact strings.
    */
   public static final String EXTRA_EVENT_ID = "extra_event_id";
   public static final String EXTRA_EVENT_FILTER = "extra_event_filter";
   public static final String EXTRA_EVENT_NAME = "extra_event_name";
   public static final String EXTRA_EVENT_IS_MY_EVENT = "extra_event_is_my_event";
   public static final String EXTRA_EVENT_IS_DRAFT = "extra_event_is_draft";
   public static final String EXTRA_EVENT_IS_PREVIEW = "extra_event_is_preview";
   public static final String EXTRA_EVENT_FROM_DETAIL = "extra_event_from_detail";
   public static final String EXTRA_EVENT_FLYER_IS_SUPPORTED = "extra_event_flyer_is_supported";
   public static final String EXTRA_IS_CREATING_EVENT = "extra_is_creating_event";
   public static final String EXTRA_REFRESH_EVENT = "extra_refresh_event";

   // ----------------------------------------------
   // VARIABLES
   // ----------------------------------------------

   private String id;
   private String name;
   private String description;
   private Date startsAt;
   private Date endsAt;
   private User host;
   private String customHostName;
   private Flyer flyer;
   private String timezone;
   private String url;
   private String shareLink;
   private String shareLinkEmail;
   private String shareLinkFacebook;
   private String shareLinkMessenger;
   private String shareLinkSms;
   private String shareLinkGroupme;
   private String shareLinkTwitter;
   private String shareLinkWhatsapp;
   private String partnerBrand;
   private String communityId;
   private String pusherChannel;
   private String commentsChannel;
   private Location venue;
   private String customVenueName;
   /**
    * `mediaCount` and `mediaCountSeen` are kept as separate counters and are set independently.
    * Nothing in this file derives one from the other.
    */
   private int mediaCount;
   private int mediaCountSeen;
   private int commentsCountSeen;
   private int commentsCount;
   private int guestsChatEnabledCount;
   /**
    * `getAttendingAdultCount` derives the adult count from this total by subtracting
    * `additionalChildCount`.
    */
   private int totalGuestCount;
   private int additionalGuestCount;
   private int additionalChildCount;
   private int invitationsCount;
   private int invitationsAcceptedCount;
   private int invitationsDeclinedCount;
   private int featureLevel;
   /**
    * Holds one of the `STATE_*` strings. Every query method except `findById`,
    * `findMyPendingEvents` and `countAllMyEvents` excludes events still in `STATE_INITIATED`.
    */
   private String state;
   private Date createdAt;
   private Date updatedAt;
   /**
    * `getSignature` formats this timestamp. A null value yields an empty signature.
    */
   private Date criticalInfoUpdatedAt;
   private Date lockedAt;
   private Date ticketingEnabledAt;
   private boolean guestListEnabled;
   private boolean guestChatEnabled;
   private boolean guestCountEnabled;
   private boolean childCountEnabled;
   private boolean requestMediaEnabled;
   private boolean remindersEnabled;
   private boolean currentUserCoHost;
   private boolean currentUserHost;
   private boolean grandfathered;
   private int availableBalance;

   /**
    * The community, current and pending queries sort on this flag first in descending order, so
    * events with it set come before events without it.
    */
   private boolean dated;

   /**
    * `countAllMyEvents`, `findMyLastFinishedEvent`, `findAllMyEvents`, `findMyPreviousEvents` and
    * `findMyCurrentEvents` filter on this flag.
    */
   private boolean imInvited;

   // ----------------------------------------------
   // CONSTRUCTOR
   // ----------------------------------------------

   public Event() {
      // A new instance starts as initiated, with the guest list, chat, guest count and media
      // requests on, and child counts, reminders and both host flags off. These defaults are what
      // `toJSON` sends if the preferences are never changed.
      this.state = STATE_INITIATED;
      this.guestListEnabled = true;
      this.guestChatEnabled = true;
      this.guestCountEnabled = true;
      this.childCountEnabled = false;
      this.requestMediaEnabled = true;
      this.remindersEnabled = false;
      this.currentUserCoHost = false;
      this.currentUserHost = false;
   }

   // ----------------------------------------------
   // GETTERS AND SETTERS
   // ----------------------------------------------

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public Date getStartsAt() {
      return startsAt;
   }

   public void setStartsAt(Date startsAt) {
      this.startsAt = startsAt;
   }

   public Date getEndsAt() {
      return endsAt;
   }

   public void setEndsAt(Date endsAt) {
      this.endsAt = endsAt;
   }

   public User getHost() {
      return host;
   }

   public void setHost(User host) {
      this.host = host;
   }

   public String getCustomHostName() {
      return customHostName;
   }

   public void setCustomHostName(String customHostName) {
      this.customHostName = customHostName;
   }

   public Flyer getFlyer() {
      return flyer;
   }

   public void setFlyer(Flyer flyer) {
      this.flyer = flyer;
   }

   public String getUrl() {
      return url;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public String getTimezone() {
      return timezone;
   }

   public void setTimezone(String timezone) {
      this.timezone = timezone;
   }

   public Location getVenue() {
      return venue;
   }

   public void setVenue(Location venue) {
      this.venue = venue;
   }

   public String getCustomVenueName() {
      return customVenueName;
   }

   public void setCustomVenueName(String customVenueName) {
      this.customVenueName = customVenueName;
   }

   public int getMediaCount() {
      return mediaCount;
   }

   public void setMediaCount(int mediaCount) {
      this.mediaCount = mediaCount;
   }

   public int getMediaCountSeen() {
      return mediaCountSeen;
   }

   public void setMediaCountSeen(int mediaCountSeen) {
      this.mediaCountSeen = mediaCountSeen;
   }

   public int getCommentsCountSeen() {
      return commentsCountSeen;
   }

   public void setCommentsCountSeen(int commentsCountSeen) {
      this.commentsCountSeen = commentsCountSeen;
   }

   public int getCommentsCount() {
      return commentsCount;
   }

   public void setCommentsCount(int commentsCount) {
      this.commentsCount = commentsCount;
   }

   public int getGuestsChatEnabledCount() {
      return guestsChatEnabledCount;
   }

   public void setGuestsChatEnabledCount(int guestsChatEnabledCount) {
      this.guestsChatEnabledCount = guestsChatEnabledCount;
   }

   public int getTotalGuestCount() {
      return totalGuestCount;
   }

   public void setTotalGuestCount(int totalGuestCount) {
      this.totalGuestCount = totalGuestCount;
   }

   public int getAdditionalChildCount() {
      return additionalChildCount;
   }

   public void setAdditionalChildCount(int additionalChildCount) {
      this.additionalChildCount = additionalChildCount;
   }

   public int getAdditionalGuestCount() {
      return additionalGuestCount;
   }

   public void setAdditionalGuestCount(int additionalGuestCount) {
      this.additionalGuestCount = additionalGuestCount;
   }

   public int getInvitationsCount() {
      return invitationsCount;
   }

   public void setInvitationsCount(int invitationsCount) {
      this.invitationsCount = invitationsCount;
   }

   public int getInvitationsAcceptedCount() {
      return invitationsAcceptedCount;
   }

   public void setInvitationsAcceptedCount(int invitationsAcceptedCount) {
      this.invitationsAcceptedCount = invitationsAcceptedCount;
   }

   public int getInvitationsDeclinedCount() {
      return invitationsDeclinedCount;
   }

   public void setInvitationsDeclinedCount(int invitationsDeclinedCount) {
      this.invitationsDeclinedCount = invitationsDeclinedCount;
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

   public Date getCriticalInfoUpdatedAt() {
      return criticalInfoUpdatedAt;
   }

   public void setCriticalInfoUpdatedAt(Date criticalInfoUpdatedAt) {
      this.criticalInfoUpdatedAt = criticalInfoUpdatedAt;
   }

   public Date getLockedAt() {
      return lockedAt;
   }

   public void setLockedAt(Date lockedAt) {
      this.lockedAt = lockedAt;
   }

   public String getState() {
      return state;
   }

   public void setState(String state) {
      this.state = state;
   }

   public boolean isGuestListEnabled() {
      return guestListEnabled;
   }

   public void setGuestListEnabled(boolean guestListEnabled) {
      this.guestListEnabled = guestListEnabled;
   }

   public boolean isGuestChatEnabled() {
      return guestChatEnabled;
   }

   public void setGuestChatEnabled(boolean guestChatEnabled) {
      this.guestChatEnabled = guestChatEnabled;
   }

   public boolean isGuestCountEnabled() {
      return guestCountEnabled;
   }

   public void setGuestCountEnabled(boolean guestCountEnabled) {
      this.guestCountEnabled = guestCountEnabled;
   }

   public boolean isChildCountEnabled() {
      return childCountEnabled;
   }

   public void setChildCountEnabled(boolean childCountEnabled) {
      this.childCountEnabled = childCountEnabled;
   }

   public boolean isRequestMediaEnabled() {
      return requestMediaEnabled;
   }

   public void setRequestMediaEnabled(boolean requestMediaEnabled) {
      this.requestMediaEnabled = requestMediaEnabled;
   }

   public boolean isRemindersEnabled() {
      return remindersEnabled;
   }

   public void setRemindersEnabled(boolean remindersEnabled) {
      this.remindersEnabled = remindersEnabled;
   }

   public boolean isCurrentUserCoHost() {
      return currentUserCoHost;
   }

   public void setCurrentUserCoHost(boolean currentUserCoHost) {
      this.currentUserCoHost = currentUserCoHost;
   }

   public boolean isCurrentUserHost() {
      return currentUserHost;
   }

   public void setCurrentUserHost(boolean currentUserHost) {
      this.currentUserHost = currentUserHost;
   }

   public String getPusherChannel() {
      return pusherChannel;
   }

   public void setPusherChannel(String pusherChannel) {
      this.pusherChannel = pusherChannel;
   }

   public String getCommentsChannel() {
      return commentsChannel;
   }

   public void setCommentsChannel(String commentsChannel) {
      this.commentsChannel = commentsChannel;
   }

   public String getShareLink() {
      return shareLink;
   }

   public void setShareLink(String shareLink) {
      this.shareLink = shareLink;
   }

   public String getShareLinkEmail() {
      return shareLinkEmail;
   }

   public void setShareLinkEmail(String shareLinkEmail) {
      this.shareLinkEmail = shareLinkEmail;
   }

   public String getShareLinkFacebook() {
      return shareLinkFacebook;
   }

   public void setShareLinkFacebook(String shareLinkFacebook) {
      this.shareLinkFacebook = shareLinkFacebook;
   }

   public String getShareLinkMessenger() {
      return shareLinkMessenger;
   }

   public void setShareLinkMessenger(String shareLinkMessenger) {
      this.shareLinkMessenger = shareLinkMessenger;
   }

   public String getShareLinkSms() {
      return shareLinkSms;
   }

   public void setShareLinkSms(String shareLinkSms) {
      this.shareLinkSms = shareLinkSms;
   }

   public String getShareLinkGroupme() {
      return shareLinkGroupme;
   }

   public void setShareLinkGroupme(String shareLinkGroupme) {
      this.shareLinkGroupme = shareLinkGroupme;
   }

   public String getShareLinkTwitter() {
      return shareLinkTwitter;
   }

   public void setShareLinkTwitter(String shareLinkTwitter) {
      this.shareLinkTwitter = shareLinkTwitter;
   }

   public String getShareLinkWhatsapp() {
      return shareLinkWhatsapp;
   }

   public void setShareLinkWhatsapp(String shareLinkWhatsapp) {
      this.shareLinkWhatsapp = shareLinkWhatsapp;
   }

   public String getPartnerBrand() {
      return partnerBrand;
   }

   public void setPartnerBrand(String partnerBrand) {
      this.partnerBrand = partnerBrand;
   }

   public String getCommunityId() {
      return communityId;
   }

   public void setCommunityId(String communityId) {
      this.communityId = communityId;
   }

   public boolean isImInvited() {
      return imInvited;
   }

   public void setImInvited(boolean imInvited) {
      this.imInvited = imInvited;
   }

   public boolean isGrandfathered() {
      return grandfathered;
   }

   public void setGrandfathered(boolean grandfathered) {
      this.grandfathered = grandfathered;
   }

   public int getAvailableBalance() {
      return availableBalance;
   }

   public void setAvailableBalance(int availableBalance) {
      this.availableBalance = availableBalance;
   }

   public int getFeatureLevel() {
      return featureLevel;
   }

   public void setFeatureLevel(int featureLevel) {
      this.featureLevel = featureLevel;
   }

   public boolean isDated() {
      return dated;
   }

   public void setDated(boolean dated) {
      this.dated = dated;
   }

   // ----------------------------------------------
   // GENERAL UTILITY METHODS
   // ----------------------------------------------

   public String getLocationDisplayName() {
      // Returns null rather than an empty string when the custom venue name fails
      // `TextUtils.safeNullCheck`. `formatLocationForDisplay` uses that null to pick its
      // formatting branch.
      if (TextUtils.safeNullCheck(customVenueName)) {
         return customVenueName;
      } else {
         return null;
      }
   }

   public boolean isLocalDraft() {
      return STATE_LOCAL_DRAFT.equals(state);
   }

   public boolean isDraft() {
      // Covers both the local-only draft and the server draft states. `isLocalDraft` matches only
      // the first.
      return STATE_LOCAL_DRAFT.equals(state) || STATE_DRAFT.equals(state);
   }

   public boolean isFlyerUploading() {
      return STATE_PENDING_FLYER.equals(state);
   }

   public boolean isMyEvent(Context context) {
      // `&&` binds tighter than `||`, so a local draft always counts as mine. Otherwise the
      // signed-in user id and the host must both be non-null, and the user id must equal the
      // host's id.
      return isLocalDraft() || AuthUtils.get(context).getAuthUserId() != null
              && host != null
              && AuthUtils.get(context).getAuthUserId().equals(host.getId());
   }

   public void setPreferences(boolean guestListEnabled, boolean guestChatEnabled,
                              boolean guestCountEnabled, boolean childCountEnabled,
                              boolean requestMediaEnabled, boolean remindersEnabled) {
      // Writes all six preference flags in one call. `state` and the other fields are left
      // unchanged.
      this.guestListEnabled = guestListEnabled;
      this.guestChatEnabled = guestChatEnabled;
      this.guestCountEnabled = guestCountEnabled;
      this.childCountEnabled = childCountEnabled;
      this.requestMediaEnabled = requestMediaEnabled;
      this.remindersEnabled = remindersEnabled;
   }

   /**
    * A null entry yields an empty JSON object. The Realm must be open, because it is queried here
    * without a check. Most optional text fields are sent as "" when absent, so the key is always
    * present.
    */
   public static JSONObject toJSON(Event entry, Realm realm) throws JSONException {
      JSONObject eventObject = new JSONObject();
      if (entry != null) {
         eventObject.put("name", entry.getName());
         // Start and end are formatted with the event's own timezone. `last_updated_at` below uses
         // the single-argument formatter, which takes no timezone.
         eventObject.put("starts_at", DateUtils.formatDateForServer(entry.getStartsAt(), entry.getTimezone()));
         eventObject.put("timezone", entry.getTimezone());
         if (entry.getVenue() != null) {
            eventObject.put("google_place_id", entry.getVenue().getGooglePlaceId());
         } else {
            eventObject.put("google_place_id", "");
         }
         if (entry.getDescription() != null) {
            eventObject.put("description", entry.getDescription());
         } else {
            eventObject.put("description", "");
         }
         if (entry.getCustomHostName() != null) {
            eventObject.put("custom_host_name", entry.getCustomHostName());
         } else {
            eventObject.put("custom_host_name", "");
         }
         eventObject.put("ends_at", DateUtils.formatDateForServer(entry.getEndsAt(), entry.getTimezone()));
         if (entry.getUpdatedAt() != null) {
            // Unlike the other optional fields, `last_updated_at` is omitted entirely when
            // `updatedAt` is null.
            eventObject.put("last_updated_at", DateUtils.formatDateForServer(entry.getUpdatedAt()));
         }
         if (TextUtils.safeNullCheck(entry.getCustomVenueName())) {
            eventObject.put("custom_venue_name", entry.getCustomVenueName());
         } else {
            eventObject.put("custom_venue_name", "");
         }
         eventObject.put("guest_list_enabled", entry.isGuestListEnabled());
         eventObject.put("commenting_enabled", entry.isGuestChatEnabled());
         eventObject.put("guest_count_enabled", entry.isGuestCountEnabled());
         eventObject.put("child_count_enabled", entry.isChildCountEnabled());
         eventObject.put("request_media_enabled", entry.isRequestMediaEnabled());
         eventObject.put("reminders_enabled", entry.isRemindersEnabled());

         if (TextUtils.safeNullCheck(entry.getCommunityId())) {
            eventObject.put("external_community_id", entry.getCommunityId());
         } else {
            eventObject.put("external_community_id", "");
         }

         // `beginGroup`/`endGroup` keep the OR chain inside the group. A row must match this event
         // id and also have at least one of: `toAdd`, `toDelete` or `toEdit` set, or
         // `deliveryState` "pending". Unchanged invitations are not sent.
         RealmResults<Invitation> toBeSynced = realm.where(Invitation.class).equalTo("eventId", entry.getId()).beginGroup()
                 .equalTo("toAdd", true).or()
                 .equalTo("toDelete", true).or()
                 .equalTo("toEdit", true).or()
                 .equalTo("deliveryState", "pending").endGroup().findAll();
         JSONArray invitationArrayJSONObject = new JSONArray();
         for (Invitation invitationToSync: toBeSynced) {
            JSONObject invitationJSON = invitationToSync.toJSON();
            // Invitations whose `toJSON` returns null are skipped, so the array can be shorter
            // than the query result.
            if (invitationJSON != null) {
               invitationArrayJSONObject.put(invitationJSON);
            }
         }
         eventObject.put("invitations_attributes", invitationArrayJSONObject);

         JSONArray sharedLinkArrayJsonObject = new JSONArray();
         // Links are not filtered by any change flag. Every stored link for the event id is sent
         // on each call.
         RealmResults<EventLink> sharedLinks = realm.where(EventLink.class).equalTo("eventId", entry.getId()).findAll();
         for (EventLink sharedLink : sharedLinks) {
            JSONObject sharedLinkJson = sharedLink.toJSON();
            if (sharedLinkJson != null) {
               sharedLinkArrayJsonObject.put(sharedLinkJson);
            }
         }
         eventObject.put("links_attributes", sharedLinkArrayJsonObject);

         // Add partner Data
         JSONObject partnerDataJson = EventPartnerData.toJSONForEvent(entry.getId(), realm);
         // Partner data and ticket types are built by their own classes from the same event id and
         // Realm.
         eventObject.put("partner_data", partnerDataJson);

         //Add ticketTypes
         JSONArray ticketTypesArrayJson = TicketType.toJSONArrayForEvent(entry.getId(), realm);
         eventObject.put("ticket_types_attributes", ticketTypesArrayJson);
      }
      return eventObject;
   }

   public JSONObject toJSONOnlyUpdate() throws JSONException {
      // Carries only the last-updated timestamp. If `updatedAt` is null, the result is an empty
      // object.
      JSONObject eventObject = new JSONObject();
      if (this.getUpdatedAt() != null) {
         eventObject.put("last_updated_at", DateUtils.formatDateForServer(this.getUpdatedAt()));
      }
      return eventObject;
   }

   public String getFormattedCityState() {
      // A null venue returns null, while a venue with neither city nor state returns "".
      if (venue != null) {
         StringBuilder stringBuilder = new StringBuilder();
         if (TextUtils.safeNullCheck(venue.getCity())) {
            stringBuilder.append(venue.getCity());
            stringBuilder.append(", ");
         }
         if (TextUtils.safeNullCheck(venue.getState())) {
            stringBuilder.append(venue.getState());
         } else if (stringBuilder.length() > 0) {
            // Removes the trailing ", " added after the city when no state follows. City "Austin"
            // with no state builds "Austin, " and is trimmed to "Austin". With state "TX", the
            // result is "Austin, TX".
            stringBuilder.setLength(stringBuilder.length() - 2);
         }
         return stringBuilder.toString();
      } else {
         return null;
      }
   }

   public String getFormattedAddress() {
      // Uses ", " as the separator. Callers needing another separator pass it to the overload
      // below.
      return getFormattedAddress(", ");
   }
   
   public String getFormattedAddress(String separator) {
      if (venue != null) {
         StringBuilder stringBuilder = new StringBuilder();
         // The separator goes in only when both the street and the city/state part are non-empty.
         // For example, street "1 Main St" with separator "\n" and city/state "Austin, TX" gives
         // "1 Main St\nAustin, TX", and a missing street gives just "Austin, TX".
         if (TextUtils.safeNullCheck(venue.getStreet())) {
            stringBuilder.append(venue.getStreet());
         }
         String cityState = getFormattedCityState();
         if (TextUtils.safeNullCheck(cityState)) {
            if (stringBuilder.length() > 0) {
               stringBuilder.append(separator);
            }
            stringBuilder.append(cityState);
         }
         return stringBuilder.toString();
      } else {
         return null;
      }
   }

   public String getFormattedSimpleAddress() {
      if (venue != null) {
         // Returns the street alone when one is present. The city/state text is used only as a
         // fallback, and a null venue returns null.
         if (TextUtils.safeNullCheck(venue.getStreet())) {
            return venue.getStreet();
         } else {
            return getFormattedCityState();
         }

      } else {
         return null;
      }
   }

   public String formatLocationForDisplay() {
      // 32 is a length limit applied to each optional part, as well as the builder's starting
      // capacity. Each check compares the part's length plus the current length against 32, before
      // the ", " separator is added.
      StringBuilder stringBuilder = new StringBuilder(32);
      if (getLocationDisplayName() != null) {
         stringBuilder.append(getLocationDisplayName());
      }
      if (venue != null) {
         if (getLocationDisplayName() != null) {
            // With a display name, the street is tried first. City, state and country are tried
            // only when the street is absent or too long. For example, "Park" plus street "Main
            // St" gives 7 + 4 = 11, which is below 32, so the result is "Park, Main St".
            if (TextUtils.safeNullCheck(venue.getStreet())
                    && venue.getStreet().length() + stringBuilder.length() < 32) {
               stringBuilder.append(", ");
               stringBuilder.append(venue.getStreet());
            } else {
               if (TextUtils.safeNullCheck(venue.getCity())
                       && venue.getCity().length() + stringBuilder.length() < 32) {
                  stringBuilder.append(", ");
                  stringBuilder.append(venue.getCity());
               }

               if (TextUtils.safeNullCheck(venue.getState())
                       && venue.getState().length() + stringBuilder.length() < 32) {
                  stringBuilder.append(", ");
                  stringBuilder.append(venue.getState());
               }

               if (TextUtils.safeNullCheck(venue.getCountry())
                       && venue.getCountry().length() + stringBuilder.length() < 32) {
                  stringBuilder.append(", ");
                  stringBuilder.append(venue.getCountry());
               }
            }
         } else {
            // Without a display name, the street and city are always appended, and only state and
            // country are subject to the 32 check. With no venue at all, the result is "".
            if (TextUtils.safeNullCheck(venue.getStreet())) {
               stringBuilder.append(venue.getStreet());
            }
            if (TextUtils.safeNullCheck(venue.getCity())) {
               if (stringBuilder.length() > 0) {
                  stringBuilder.append(", ");
               }
               stringBuilder.append(venue.getCity());
            }
            if (TextUtils.safeNullCheck(venue.getState())
                    && venue.getState().length() + stringBuilder.length() < 32) {
               if (stringBuilder.length() > 0) {
                  stringBuilder.append(", ");
               }
               stringBuilder.append(venue.getState());
            }
            if (TextUtils.safeNullCheck(venue.getCountry())
                    && venue.getCountry().length() + stringBuilder.length() < 32) {
               if (stringBuilder.length() > 0) {
                  stringBuilder.append(", ");
               }
               stringBuilder.append(venue.getCountry());
            }
         }
      }

      return stringBuilder.toString();
   }

   public String formatAddressForDisplay() {
      // Follows the same scheme with a 50 limit. The street is always appended, and city then
      // state are appended only if each fits, comma-separated.
      StringBuilder stringBuilder = new StringBuilder(50);
      if (venue != null) {
         if (TextUtils.safeNullCheck(venue.getStreet())) {
            stringBuilder.append(venue.getStreet());
         }
         if (TextUtils.safeNullCheck(venue.getCity())
                 && venue.getCity().length() + stringBuilder.length() < 50) {
            if (stringBuilder.length() > 0) {
               stringBuilder.append(", ");
            }
            stringBuilder.append(venue.getCity());
         }

         if (TextUtils.safeNullCheck(venue.getState())
                 && venue.getState().length() + stringBuilder.length() < 50) {
            if (stringBuilder.length() > 0) {
               stringBuilder.append(", ");
            }
            stringBuilder.append(venue.getState());
         }
      }

      return stringBuilder.toString();
   }

   public boolean isValidForUpload() {
      // All three text fields must pass `TextUtils.safeNullCheck`, and a flyer with a design
      // number above zero is required. A design number of zero or less fails.
      return TextUtils.safeNullCheck(id)
              && TextUtils.safeNullCheck(name)
              && TextUtils.safeNullCheck(timezone)
              && flyer != null &&
              flyer.getDesignNumber() > 0;
   }

   public int getInvitedAndAdditionalGuestCount() {
      // Additional guests count only when guest counting is on, and children only when child
      // counting is also on. For example, 10 invitations, 3 extra guests and 2 children give 15,
      // or 13 with child counting off. With guest counting off the result is 10, whatever the
      // child setting.
      int guestCount = invitationsCount;
      if (isGuestCountEnabled()) {
         guestCount += additionalGuestCount;
         if (isChildCountEnabled()) {
            guestCount += additionalChildCount;
         }
      }
      return guestCount;
   }

   public int getAcceptedGuestCount() {
      // Uses the same rule as `getInvitedAndAdditionalGuestCount`, but starts from accepted
      // invitations instead of all invitations.
      int guestCount = invitationsAcceptedCount;
      if (isGuestCountEnabled()) {
         guestCount += additionalGuestCount;
         if (isChildCountEnabled()) {
            guestCount += additionalChildCount;
         }
      }
      return guestCount;
   }

   public int getAttendingAdultCount() {
      // `totalGuestCount` is treated as including children when child counting is on. A total of
      // 12 with 4 children gives 8 adults, and with child counting off the result is 12.
      int attendingAdults = totalGuestCount;
      if (isChildCountEnabled()) {
         attendingAdults -= additionalChildCount;
      }
      return attendingAdults;
   }

   public int getAttendingChildCount() {
      // Returns 0 whenever child counting is off, even if `additionalChildCount` holds a value.
      int attendingChildren = 0;
      if (isChildCountEnabled()) {
         attendingChildren += additionalChildCount;
      }
      return attendingChildren;
   }

   public boolean isFlyerSupported(Context context) {
      // A missing flyer counts as unsupported. Otherwise, the design number decides through
      // `Flyer.isSupported`.
      return flyer != null && Flyer.isSupported(context, flyer.getDesignNumber());
   }

   public String getSignature() {
      if (criticalInfoUpdatedAt != null) {
         // The pattern always yields an 18-character string at millisecond resolution. It uses the
         // formatter's default timezone and a US locale, so the digits do not depend on the device
         // language.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmssSSS", Locale.US);
         return sdf.format(criticalInfoUpdatedAt);
      } else {
         return "";
      }
   }

   // ----------------------------------------------
   // FLYER AND IMAGE UTILITY METHODS
   // ----------------------------------------------

   public static void getFlyerView(final Context context, String eventId, int designNumber, boolean hideBackgroundImage, final ResultCallback<FlyerBase, Exception> viewCallback) {
      // Opens its own Realm and looks up the stored event by id. A missing event or flyer is
      // reported through the callback with a null view.
      Realm realm = Realm.getDefaultInstance();
      final Event event = realm.where(Event.class).equalTo("id", eventId).findFirst();
      if (event != null && event.getFlyer() != null) {
         // A negative design number means "use the event's own design". Any other value renders
         // that design instead.
         if (designNumber < 0) {
            designNumber = event.getFlyer().getDesignNumber();
         }
         // `Flyer.getFlyerView` can return null for a design it cannot build. That case becomes
         // the exception below, whose message quotes the event's stored design number rather than
         // the requested one.
         final FlyerBase flyerView = Flyer.getFlyerView(context, designNumber);
         if (flyerView != null) {
            // The view is handed to the callback only after `setEvent` reports completion,
            // together with any exception it produced.
            flyerView.setEvent(event, hideBackgroundImage, new DoneCallback<Exception>() {
               @Override
               public void done(Exception e) {
                  if (viewCallback != null) {
                     viewCallback.done(flyerView, e);
                  }
               }
            });
         } else {
            if (viewCallback != null) {
               viewCallback.done(null, new Exception("Could not instantiate flyer. Please check that flyer number ("
                       + event.getFlyer().getDesignNumber() + ") is supported..."));
            }
         }
      } else {
         if (viewCallback != null) {
            viewCallback.done(null, new Exception("Flyer object has not been initialized..."));
         }
      }
      // The Realm is closed after `setEvent` returns, whichever branch ran.
      realm.close();
   }

   /**
    * Upload all url-related images at once.
    */
   public void uploadFlyerAndCustomImage(final Context context) {
      // `isValid` is the `RealmObject` check, which is false for a managed object that has been
      // deleted or whose Realm is closed. The custom image upload runs only when a local custom
      // image path is set.
      if (context != null && isValid() && flyer != null) {
         uploadFinalFlyer(context);
         if (TextUtils.safeNullCheck(flyer.getCustomImageLocalPath())) {
            uploadCustomImage(context);
         }
      }
   }

   /**
    * Generate and upload the final flyer, merged over its video background when the design is a video.
    */
   public void uploadFinalFlyer(final Context context) {
      // Local drafts are never uploaded from here. The event id is captured now because the
      // callback below runs later.
      if (context != null && isValid() && flyer != null && !isLocalDraft()) {
         final String eventId = id;
         FlyerDesign flyerDesign = null;
         // The design is copied out of Realm, so it can still be read after the try-with-resources
         // block closes this instance.
         try (Realm realm = Realm.getDefaultInstance()) {
            FlyerDesign realmFlyerDesign = FlyerDesign.findById(this.flyer.getDesignNumber(), realm);
            if (realmFlyerDesign != null) {
               flyerDesign = realm.copyFromRealm(realmFlyerDesign);
            }
         }
         // Without a stored design, the flyer is treated as a still image and no video slug is
         // used.
         final boolean isFlyerVideo = flyerDesign != null && flyerDesign.isVideo(flyer, context);
         final String videoBgSlug = flyerDesign != null ? flyerDesign.getVideoBgSlug() : null;

         // Video flyers are rendered with their background forced hidden, so the saved PNG can be
         // laid over the video below.
         generateFlyerAndSaveImage(context, id, flyer.getDesignNumber(), isFlyerVideo, new DoneCallback<Exception>() {
            @Override
            public void done(Exception e) {
               if (e == null) {
                  if (isFlyerVideo) {
                     // Looks up the raw resource named by the design's video slug and copies it to
                     // a file that FFmpeg can read.
                     String videoRawUrlPath = DiskUtils.copyVideoFromRawResource(context,
                             context.getResources().getIdentifier(videoBgSlug, "raw", context.getPackageName()));
                     // The output name is fixed, and the `-y` flag makes each run overwrite it.
                     String videoOutputPath = DiskUtils.getStorageDirectory(context, 4).getAbsolutePath() + "/output.mp4";
                     // Input 0 is the background video and input 1 is the generated flyer image.
                     // The image is scaled to 640x1136 and overlaid at the top-left corner, then
                     // encoded as H.264 yuv420p at CRF 28 with the fast preset. Audio is dropped,
                     // the index is moved to the file start, FFmpeg picks the thread count, and
                     // the call blocks until it returns a code.
                     int rc = FFmpeg.execute(new String[] {
                             "-i", videoRawUrlPath, "-i", flyer.getGeneratedFlyerLocalPath(), "-filter_complex", "[1:v]scale=640:1136 [ovrl],[0:v][ovrl] overlay=0:0", "-c:v","libx264","-pix_fmt","yuv420p","-crf","28","-preset","fast","-an","-movflags","+faststart","-threads","0","-y",videoOutputPath});
                     if (rc == RETURN_CODE_SUCCESS) {
                        Log.i(Config.TAG,"Command execution completed successfully.");
                        Log.d("QUARAFEN", ">>>>>> FFmpeg - SUCCESS: ");

                        // A write transaction is required because the managed flyer's video path
                        // is changed here. The upload call is also made inside that transaction.
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        Event event = Event.findById(eventId, realm);
                        if (event != null && event.flyer != null) {
                           event.flyer.setVideoFinalLocalPath(videoOutputPath);
                           Api.uploadImage(eventId, videoOutputPath, "final_flyer", "video/mp4", event.flyer.getVideoFinalUploadUrl(), context);
                        }
                        realm.commitTransaction();
                        realm.close();
                     } else if (rc == RETURN_CODE_CANCEL) {
                        Log.i(Config.TAG, "Command execution cancelled by user.");
                     } else {
                        Log.i(Config.TAG, String.format("Command execution failed with rc=%d and the output below.", rc));
                     }
                  } else {
                     // For still flyers, the saved image is uploaded as a JPEG using the flyer's
                     // final-flyer upload URL.
                     Realm realm = Realm.getDefaultInstance();
                     realm.beginTransaction();
                     Event event = Event.findById(eventId, realm);
                     if (event != null && event.flyer != null) {
                        Api.uploadImage(eventId, event.flyer.getGeneratedFlyerLocalPath(), "final_flyer", "image/jpeg", event.flyer.getFinalFlyerUploadUrl(), context);
                     }
                     realm.commitTransaction();
                     realm.close();
                  }
               } else {
                  // Wraps the error with the event id but keeps the original stack trace, so the
                  // crash report points at the real failure site.
                  Exception wrappedException = new Exception("Error when generating flyer and saving image (eventId: "
                          + id + ") - Exception: " + e.getMessage());
                  wrappedException.setStackTrace(e.getStackTrace());
                  CrashReport.logException(wrappedException);

               }
            }
         });
      }
   }

   /**
    * Upload the custom background image.
    */
   public void uploadCustomImage(final Context context) {
      // Skips local drafts and flyers without a local custom image. The upload is keyed by the
      // event id plus "-custom", with the stored MIME type and upload URL.
      if (context != null && isValid() && flyer != null && !isLocalDraft()
              && TextUtils.safeNullCheck(flyer.getCustomImageLocalPath())) {
         Api.uploadImage(this.id + "-custom", flyer.getCustomImageLocalPath(), "custom_background",
                 flyer.getCustomImageMimeType(), flyer.getCustomImageUploadUrl(), context);
      }
   }


   /**
    * Download the final flyer from the URL stored in this event's flyer object.
    *
    * @param uriCallback the code that should be executed when this process ends.
    */
   public void downloadFlyer(final Context context, final ResultCallback<String, Exception> uriCallback) {
      // Reports an `IllegalArgumentException` through the callback when the object is invalid or
      // has no flyer. Otherwise `ImageUtils` downloads the final flyer URL and returns the result.
      if (isValid() && flyer != null) {
         ImageUtils.downloadImage(context, flyer.getFinalFlyerUrl(), uriCallback);
      } else {
         if (uriCallback != null) {
            uriCallback.done(null, new IllegalArgumentException("Event flyer object is null..."));
         }
      }
   }

   /**
    * Download the custom image from the URL stored in this event's flyer object.
    *
    * @param uriCallback the code that should be executed when this process ends.
    */
   public void downloadCustomImage(final Context context, final ResultCallback<String, Exception> uriCallback) {
      // Uses the same guard as `downloadFlyer`, but downloads the flyer's custom image URL
      // instead.
      if (isValid() && flyer != null) {
         ImageUtils.downloadImage(context, flyer.getCustomImageUrl(), uriCallback);
      } else {
         if (uriCallback != null) {
            uriCallback.done(null, new IllegalArgumentException("Event flyer object is null..."));
         }
      }
   }

   public static void generateFlyerImage(final Context context,
                                         String eventId,
                                         final int designNumber,
                                         boolean hideBackgroundImage,
                                         final ResultCallback<Bitmap, Exception> bitmapCallback) {
      getFlyerView(context, eventId, designNumber, hideBackgroundImage, new ResultCallback<FlyerBase, Exception>() {
         @Override
         public void done(FlyerBase flyerView, Exception e) {
            if (flyerView != null) {
               // The view is not attached to a window, so it is explicitly laid out, measured at
               // exactly the target size, and laid out again with the measured size before
               // drawing.
               Point imageSize = Flyer.getOptimizedDimensionsForScreen(context, true);
               flyerView.layout(0, 0, imageSize.x, imageSize.y);

               flyerView.measure(View.MeasureSpec.makeMeasureSpec(imageSize.x, View.MeasureSpec.EXACTLY),
                       View.MeasureSpec.makeMeasureSpec(imageSize.y, View.MeasureSpec.EXACTLY));

               flyerView.layout(0, 0, flyerView.getMeasuredWidth(),
                       flyerView.getMeasuredHeight());

               // ARGB_8888 keeps an alpha channel, so hidden backgrounds stay transparent. The
               // caller receives the bitmap and is responsible for it; `generateFlyerAndSaveImage`
               // recycles it after saving.
               Bitmap flyerBitmap = Bitmap.createBitmap(imageSize.x, imageSize.y, Bitmap.Config.ARGB_8888);
               Canvas bitmapCanvas = new Canvas(flyerBitmap);
               flyerView.draw(bitmapCanvas);

               if (bitmapCallback != null) {
                  bitmapCallback.done(flyerBitmap, null);
               }
            } else if (bitmapCallback != null) {
               // If no view was produced, the error from `getFlyerView` is passed on unchanged.
               bitmapCallback.done(null, e);
            }
         }

      });
   }
   
   public static void generateFlyerAndSaveImage(final Context context,
                                                final String eventId,
                                                final int designNumber,
                                                final DoneCallback<Exception> doneCallback) {
      // Calls the main overload with `forceHideBackground` false, so the background is hidden only
      // for video flyers.
      generateFlyerAndSaveImage(context, eventId, designNumber, false, doneCallback);
   }

   public static void generateFlyerAndSaveImage(final Context context,
                                                final String eventId,
                                                final int designNumber,
                                                boolean forceHideBackground,
                                                final DoneCallback<Exception> doneCallback) {
      if (context != null && eventId != null) {
         Realm realm = Realm.getDefaultInstance();
         Event event = Event.findById(eventId, realm);
         // Hides the background when forced, or when the stored flyer reports a video. The lookup
         // Realm is closed before rendering, because `getFlyerView` opens its own instance.
         final boolean hideBackgroundImage =
                 forceHideBackground
                         || (event != null && event.getFlyer() != null && event.getFlyer().isVideo());
         realm.close();
         generateFlyerImage(context, eventId, designNumber, hideBackgroundImage, new ResultCallback<Bitmap, Exception>() {
            @Override
            public void done(Bitmap result, Exception e) {
               if(result != null) {
                  Realm realm = Realm.getDefaultInstance();

                  // PNG keeps transparency when the background is hidden
                  String finalFlyerUri = hideBackgroundImage ? DiskUtils.saveImage(context, result,
                          1, null, Bitmap.CompressFormat.PNG, 100)
                          : DiskUtils.saveImage(context, result, 1);
                  // The bitmap is recycled right after saving and must not be used again in this
                  // callback.
                  result.recycle();
                  if(TextUtils.safeNullCheck(finalFlyerUri)) {
                     final Event event = realm.where(Event.class).equalTo("id", eventId).findFirst();
                     if (event != null) {
                        // Runs synchronously. It records the new local path, keeps the previous
                        // final URL in the deprecated-URL field, and moves an initiated event to
                        // local draft, which makes it visible to the "my events" queries.
                        realm.executeTransaction(new Realm.Transaction() {
                           @Override
                           public void execute(Realm realm) {
                              event.getFlyer().setGeneratedFlyerLocalPath(finalFlyerUri);
                              event.getFlyer().setFinalFlyerDeprecatedUrl(event.getFlyer().getFinalFlyerUrl());
                              if (STATE_INITIATED.equals(event.getState())) {
                                 event.setState(STATE_LOCAL_DRAFT);
                              }
                           }
                        });
                        if (doneCallback != null) {
                           doneCallback.done(null);
                        }
                     } else {
                        if (doneCallback != null) {
                           // The event may have been deleted while the image was rendering, so a
                           // missing row is reported as an error instead of being written.
                           doneCallback.done(new Exception("Could not retrieve event from Realm..."));
                        }
                     }
                  } else {
                     if(doneCallback != null) {
                        doneCallback.done(new Exception("Could not save picture on disk..."));
                     }
                  }

                  // This Realm is closed on both the success path and the save-failure path. The
                  // render-failure branch below never opened one.
                  realm.close();
               } else {
                  if(doneCallback != null) {
                     doneCallback.done(e);
                  }
               }
            }
         });
      } else {
         if(doneCallback != null) {
            doneCallback.done(new Exception("Could not generate flyer! Activity or eventId is null..."));
         }
      }
   }

   // ----------------------------------------------
   // STATIC QUERY METHODS
   // ----------------------------------------------

   public static Event findById(String eventId, Realm realm) {
      // Returns null for a null or closed Realm, or for an id that fails
      // `TextUtils.safeNullCheck`, instead of querying.
      if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(eventId)) {
         return realm.where(Event.class).equalTo("id", eventId).findFirst();
      } else {
         return null;
      }
   }

   public static long countAllMyEvents(Realm realm) {
      if (realm != null && !realm.isClosed()) {
         // Counts every event flagged as invited, including initiated ones. A null or closed Realm
         // gives 0.
         return realm.where(Event.class).equalTo("imInvited", true).count();
      }
      return 0;
   }

   public static Event findMyLastFinishedEvent(Realm realm) {
      if (realm != null && !realm.isClosed()) {
         Date now = new Date();
         // Matches events that ended before now, or that have no end and started before now. No
         // sort is applied before `findFirst`.
         return realm.where(Event.class)
                 .equalTo("imInvited", true)
                 .notEqualTo("state", Event.STATE_INITIATED)
                 .beginGroup()
                 .lessThan("endsAt", now).or()
                 .beginGroup()
                 .isNull("endsAt").lessThan("startsAt", now)
                 .endGroup()
                 .endGroup()
                 .findFirst();
      }
      return null;
   }

   public static RealmResults<Event> findAllMyEvents(Realm realm) {
      if (realm != null && !realm.isClosed()) {
         // Excludes events that are only initiated or local drafts, and orders them newest start
         // first.
         return realm.where(Event.class)
                 .equalTo("imInvited", true)
                 .notEqualTo("state", Event.STATE_INITIATED)
                 .notEqualTo("state", Event.STATE_LOCAL_DRAFT)
                 .findAllSorted("startsAt", Sort.DESCENDING);
      }
      return null;
   }

   public static RealmResults<Event> findUpcomingEventsByCommunity(String communityId, Realm realm) {
      if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(communityId)) {
         // "Upcoming" means events with neither date set, events with no end and a start no older
         // than one day, or events whose end is no older than one day. An event that ended 20
         // hours ago still appears. Dated events come first, then by ascending start.
         Date yesterday = DateUtils.addDays(new Date(), -1);
         String[] datesOrder = new String[] {"dated" , "startsAt"};
         Sort[] order = new Sort[] {Sort.DESCENDING, Sort.ASCENDING};
         return realm.where(Event.class)
                 .equalTo("communityId", communityId)
                 .notEqualTo("state", Event.STATE_INITIATED)
                 .beginGroup()
                 .beginGroup().isNull("startsAt").isNull("endsAt").endGroup().or()
                 .beginGroup()
                 .isNull("endsAt").greaterThanOrEqualTo("startsAt", yesterday)
                 .endGroup().or()
                 .greaterThanOrEqualTo("endsAt", yesterday)
                 .endGroup()
                 .findAllSorted(datesOrder, order);
      }
      return null;
   }

   public static RealmResults<Event> findMyPreviousEvents(Realm realm) {
      if (realm != null && !realm.isClosed()) {
         // Uses the same one-day cutoff as `findMyCurrentEvents`, in the opposite direction. An
         // event that ended 30 hours ago appears here, while one that ended 20 hours ago appears
         // among current events. Undated events appear in neither list.
         Date yesterday = DateUtils.addDays(new Date(), -1);
         return realm.where(Event.class)
                 .equalTo("imInvited", true)
                 .notEqualTo("state", Event.STATE_INITIATED)
                 .beginGroup()
                 .lessThan("endsAt", yesterday).or()
                 .beginGroup()
                 .isNull("endsAt").lessThan("startsAt", yesterday)
                 .endGroup()
                 .endGroup()
                 .findAllSorted("startsAt", Sort.DESCENDING);
      }
      return null;
   }

   public static RealmResults<Event> findMyCurrentEvents(Realm realm) {
      if (realm != null && !realm.isClosed()) {
         // Applies the same date window and ordering as `findUpcomingEventsByCommunity`, but
         // filters on the invited flag instead of a community id.
         Date yesterday = DateUtils.addDays(new Date(), -1);
         String[] datesOrder = new String[] {"dated" , "startsAt"};
         Sort[] order = new Sort[] {Sort.DESCENDING, Sort.ASCENDING};
         return realm.where(Event.class)
                 .equalTo("imInvited", true)
                 .notEqualTo("state", Event.STATE_INITIATED)
                 .beginGroup()
                 .beginGroup().isNull("startsAt").isNull("endsAt").endGroup().or()
                 .beginGroup()
                 .isNull("endsAt").greaterThanOrEqualTo("startsAt", yesterday)
                 .endGroup().or()
                 .greaterThanOrEqualTo("endsAt", yesterday)
                 .endGroup()
                 .findAllSorted(datesOrder, order);
      }
      return null;
   }

   public static RealmResults<Event> findMyPendingEvents(Realm realm) {
      if (realm != null && !realm.isClosed()) {
         // Selects events by the pending-flyer state alone, with no invited-flag filter. It uses
         // the same date window and ordering as the current-events query.
         Date yesterday = DateUtils.addDays(new Date(), -1);
         String[] datesOrder = new String[] {"dated" , "startsAt"};
         Sort[] order = new Sort[] {Sort.DESCENDING, Sort.ASCENDING};
         return realm.where(Event.class)
                 .equalTo("state", Event.STATE_PENDING_FLYER)
                 .beginGroup()
                 .beginGroup().isNull("startsAt").isNull("endsAt").endGroup().or()
                 .beginGroup()
                 .isNull("endsAt").greaterThanOrEqualTo("startsAt", yesterday)
                 .endGroup().or()
                 .greaterThanOrEqualTo("endsAt", yesterday)
                 .endGroup()
                 .findAllSorted(datesOrder, order);
      }
      return null;
   }

   public Invitation findMyBestInvitation(Context context, Realm realm) {
      if (realm != null && !realm.isClosed() && TextUtils.safeNullCheck(this.getId())) {
         // Returns null when the Realm is unusable, the event has no id, or no user is signed in.
         String myUserId = AuthUtils.get(context).getAuthUserId();
         if (TextUtils.safeNullCheck(myUserId)) {
            RealmResults<Invitation> inviteResults = realm.where(Invitation.class)
                    .equalTo("eventId", this.getId())
                    .equalTo("guestId", myUserId)
                    .findAll();

            Invitation returnedInvite = null;
            for (Invitation invite : inviteResults) {
               // The first invitation is taken, and any later invitation with a decided RSVP
               // replaces the current pick. An undecided phone-number invitation replaces an
               // undecided pick. For example, undecided email A, then undecided phone B, then
               // accepted C ends at C. A decided pick is kept against later undecided ones.
               if (returnedInvite == null
                       || !"undecided".equals(invite.getRsvpState())
                       || (invite.getContactMethod() != null
                       && "PhoneNumberContactMethod".equals(invite.getContactMethod().getType())
                       && "undecided".equals(returnedInvite.getRsvpState()))) {
                  returnedInvite = invite;
               }
            }

            return returnedInvite;
         }
      }
      return null;
   }

   @Override
   public String toString() {
      // Includes only the id, name, both dates and the custom venue name.
      return "{" +
              "id: " + id +
              ", name: " + name +
              ", startsAt: " + startsAt +
              ", endsAt: " + endsAt +
              ", custom location name: " + customVenueName +
              "}";
   }

   public Date getTicketingEnabledAt() {
      // This field is not part of `toJSON`, so it is never sent by that method.
      return ticketingEnabledAt;
   }

   public void setTicketingEnabledAt(Date ticketingEnabledAt) {
      this.ticketingEnabledAt = ticketingEnabledAt;
   }
}
