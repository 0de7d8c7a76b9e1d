/*
 * Maps server JSON responses, and Play Billing product details, into Realm model objects and the
 * auth token store. The *Payload methods open the default Realm, begin a write transaction and
 * hand nested objects to the per-entity parse methods. Those methods take a Realm, expect the
 * caller's transaction to be open, find a row by its key or create it, delete it when destroyed_at
 * parses to a date, and otherwise copy fields across. List loops count failures and rethrow the
 * last JSONException only when every element failed. Entities link to each other: events build
 * chat groups and invitations, invitations update chat members and contact methods, and contact
 * methods update local contacts, with AuthUtils supplying the current user id.
 */
package io.quarafen.quarafen.io;

import android.content.Context;
import android.util.Log;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;
import io.quarafen.quarafen.MyApplication;
import io.quarafen.quarafen.R;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.jobqueue.TaskQueue;
import io.quarafen.quarafen.jobqueue.jobs.DeleteEventActivityFeedJob;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.ChatImageUpload;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.ChatRoom;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.model.CommunityTopic;
import io.quarafen.quarafen.model.Connection;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.Emoji;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.EventLink;
import io.quarafen.quarafen.model.EventPartnerData;
import io.quarafen.quarafen.model.EventUpdate;
import io.quarafen.quarafen.model.FeedChat;
import io.quarafen.quarafen.model.FeedItem;
import io.quarafen.quarafen.model.FeedUser;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.model.ImportedContact;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.LinkPreview;
import io.quarafen.quarafen.model.Location;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.model.MediumComment;
import io.quarafen.quarafen.model.MediumLike;
import io.quarafen.quarafen.model.Notif;
import io.quarafen.quarafen.model.Partner;
import io.quarafen.quarafen.model.Post;
import io.quarafen.quarafen.model.PostComment;
import io.quarafen.quarafen.model.PostMessage;
import io.quarafen.quarafen.model.PostMessagePart;
import io.quarafen.quarafen.model.PostMessageReact;
import io.quarafen.quarafen.model.RealmString;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.model.SharedEvent;
import io.quarafen.quarafen.model.Subscription;
import io.quarafen.quarafen.model.TicketType;
import io.quarafen.quarafen.model.UploadData;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads JSON payloads from the server and stores the results in Realm and in the auth store.
 *
 * Static helpers that write JSON payloads into Realm. Methods that take a Realm need the caller to
 * hold an open write transaction; the others open the default instance and run their own
 * transaction.
 *
 * Static helpers that write server JSON and billing product details into Realm.
 *
 * Turns post and post comment payloads into Realm model objects.
 */
public class JSONParser {

	//region Access tokens
	public static String parseClientTokenAndStore(Context context, String jsonStr)
			throws JSONException {
		// A missing access_token throws before anything is stored, so a malformed response leaves
		// the saved client token as it was.
		JSONObject json = new JSONObject(jsonStr);
		String token = json.getString("access_token");
		AuthUtils.get(context).setClientToken(token);
		return token;
	}

	public static void parseAuthResponseAndStoreTokens(Context context,
													   String jsonStr) throws JSONException {
		JSONObject objResponse = new JSONObject(jsonStr);
		// Both getString calls run before setAuthenticated is invoked, so a response missing
		// refresh_token throws and neither token is written.
		AuthUtils.get(context).setAuthenticated(
				objResponse.getString("access_token"),
				objResponse.getString("refresh_token")
		);
	}
	//endregion

	//region Users
	public static String parseUserPayload(JSONObject objResponse) throws JSONException {
		// A null payload returns before the default Realm is opened, so no transaction is started
		// or left open.
		if (objResponse == null) {
			return null;
		}

		String userId = null;
		// This method opens and owns its own Realm and transaction because parseUser returns null
		// unless the Realm it gets is already in a write transaction.
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			// The user object sits under the "user" key. A missing key throws JSONException, which
			// the finally block below lets through after committing.
			User user = parseUser(objResponse.getJSONObject("user"), realm);
			if (user != null) {
				// parseUser returns null for a user whose destroyed_at is a real date, so the
				// returned id is null both for a missing user and for a deleted one.
				userId = user.getId();
			}
		} finally {
			// Committing in finally means rows written before an exception, such as a freshly
			// created User holding only its id, are kept while the exception still reaches the
			// caller.
			realm.commitTransaction();
			realm.close();
		}

		return userId;
	}

	public static String parseUserProfilePayload(JSONObject objResponse,
												 Realm realm)
			throws JSONException {
		if (objResponse == null) {
			return null;
		}

		String userId = null;
		// externalRealm records who owns the Realm. A Realm passed in is neither committed nor
		// closed here, and it must already be in a transaction or parseUser returns null and no
		// counts are set.
		boolean externalRealm = (realm != null);
		if (!externalRealm) {
			// If realm is null, we open one
			realm = Realm.getDefaultInstance();
			// And we start a transaction
			realm.beginTransaction();
		}
		try {
			// The four counts come from "user_profile" and are read with getInt, so each is
			// required. They are set in order, and a missing later count leaves the earlier ones
			// already written.
			User user = parseUser(objResponse.getJSONObject("user_profile").getJSONObject("user"),
					realm);
			if (user != null) {
				userId = user.getId();
				user.setSharedEventsCount(objResponse.getJSONObject("user_profile")
						.getInt("shared_events_count"));
				user.setSharedMediaCount(objResponse.getJSONObject("user_profile")
						.getInt("shared_media_count"));
				user.setSharedConnectionsCount(objResponse.getJSONObject("user_profile")
						.getInt("shared_first_degree_connections_count"));
				user.setInvitedToEventsCount(objResponse.getJSONObject("user_profile")
						.getInt("invited_to_events_count"));
			}
		} finally {
			// Only a Realm opened by this method is committed and closed. A caller-supplied Realm
			// stays open in its transaction, so the caller decides whether to commit or cancel.
			if (!externalRealm) {
				// If realm is null, we just opened one and started a transaction
				realm.commitTransaction();
				realm.close();
			}
		}

		return userId;
	}

	public static User parseUser(JSONObject objUser, Realm realm)
			throws JSONException {
		// Returning null outside a transaction, instead of letting Realm throw, means callers in a
		// read-only context get null and must treat it like a missing user.
		if ((objUser == null) || (realm == null) || !realm.isInTransaction()) {
			return null;
		}

		// The server id is the primary key, and repeated payloads for the same user update one row
		// instead of adding duplicates.
		String userId = objUser.getString("id");

		// Check if we already have that user
		// If we do have him, get him
		User user = User.findById(userId, realm);

		// Deletion needs the key to be present and its value to parse as a date. A value that does
		// not parse falls through, and the user is updated as a normal user.
		if (objUser.has("destroyed_at")) {
			if (DateUtils.parseFormattedDate(objUser.getString("destroyed_at"),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
				if (user != null) {
					// The local row is removed and null is returned. Callers such as parseEvent
					// store that null, which clears host or author links to the deleted user.
					user.deleteFromRealm();
				}
				return null;
			}
		}

		// Otherwise instantiate him
		if (user == null) {
			// The row is created with the server id as primary key. Nothing else is set yet, so a
			// later failing required field leaves a row that has only its id.
			user = realm.createObject(User.class, userId);
		}

		// Parse user data
		user.setFirstname(objUser.getString("first_name"));
		// first_name and last_name are read with getString, so both are required. A user object
		// without them throws JSONException after the row may already exist.
		user.setLastname(objUser.getString("last_name"));
		// optBoolean falls back to false, so a payload that omits verified or app_user resets the
		// stored flag. The has()-guarded fields below keep their old values instead.
		user.setVerified(objUser.optBoolean("verified", false));
		user.setAppUser(objUser.optBoolean("app_user", false));
		// The free-trial flag is only overwritten when the key is present, so partial user objects
		// from other endpoints do not clear it.
		if (objUser.has("used_play_store_free_trial")) {
			user.setUsedPlayStoreFreeTrial(objUser.getBoolean("used_play_store_free_trial"));
		}

		// isNull is true both for a missing key and for an explicit JSON null, so in either case
		// the previously stored avatar URL is kept.
		if (!objUser.isNull("avatar")) {
			user.setAvatarUrl(objUser.getJSONObject("avatar").getString("medium_url_2x"));
		}
		// Dates use the millisecond pattern that the REST parsers in this class share. Each date
		// is only replaced when its key is present.
		if (objUser.has("created_at")) {
			user.setCreatedAt(DateUtils.parseFormattedDate(objUser.getString("created_at"),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		}
		if (objUser.has("updated_at")) {
			user.setUpdatedAt(DateUtils.parseFormattedDate(objUser.getString("updated_at"),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		}
		if (objUser.has("joined_at")) {
			user.setJoinedAt(DateUtils.parseFormattedDate(objUser.getString("joined_at"),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		}

		// Handle contact methods
		// Primary contact method
		if (objUser.has("primary_contact_method")) {
			// The primary contact method is parsed with this user as its owner, and line after
			// copies the user's app-user flag onto it so contact lists agree with the user row.
			user.setPrimaryContactMethod(
					parseContactMethod(objUser.getJSONObject("primary_contact_method"), userId,
							realm));
			user.getPrimaryContactMethod().setAppUser(user.isAppUser());
		}

		// Presigned upload fields for the avatar. The UploadData row is created once and reused on
		// later parses, and every field inside is required when the block is present.
		if (objUser.has("avatar_presigned_post")) {
			if (user.getAvatarUploadData() == null) {
				user.setAvatarUploadData(
						realm.createObject(UploadData.class)
				);
			}
			// url comes from the top level of the presigned post, while the remaining values come
			// from its nested "fields" object.
			user.getAvatarUploadData().setUrl(
					objUser.getJSONObject("avatar_presigned_post").getString("url")
			);
			user.getAvatarUploadData().setAccessKeyId(
					objUser.getJSONObject("avatar_presigned_post")
							.getJSONObject("fields")
							.getString("AWSAccessKeyId")
			);
			user.getAvatarUploadData().setKey(
					objUser.getJSONObject("avatar_presigned_post")
							.getJSONObject("fields")
							.getString("key")
			);
			user.getAvatarUploadData().setPolicy(
					objUser.getJSONObject("avatar_presigned_post")
							.getJSONObject("fields")
							.getString("policy")
			);
			user.getAvatarUploadData().setSignature(
					objUser.getJSONObject("avatar_presigned_post")
							.getJSONObject("fields")
							.getString("signature")
			);
			user.getAvatarUploadData().setSuccessRedirectUrl(
					objUser.getJSONObject("avatar_presigned_post")
							.getJSONObject("fields")
							.getString("success_action_redirect")
			);
		}

		// Parse settings
		if (objUser.has("media_added_notifications_enabled")) {
			// Notification settings are only overwritten when their keys appear, so payloads that
			// omit settings keep the stored preferences.
			user.setMediaAddedNotifEnabled(
					objUser.getBoolean("media_added_notifications_enabled"));
		}
		if (objUser.has("media_liked_notifications_enabled")) {
			user.setMediaLikedNotifEnabled(
					objUser.getBoolean("media_liked_notifications_enabled"));
		}
		if (objUser.has("media_commented_notifications_enabled")) {
			user.setMediaCommentedNotifEnabled(
					objUser.getBoolean("media_commented_notifications_enabled"));
		}
		if (objUser.has("text_notifications_enabled")) {
			user.setTextNotifEnabled(
					objUser.getBoolean("text_notifications_enabled"));
		}

		// Parse unlocked galleries
		JSONArray objGalleries = objUser.optJSONArray("unlocked_galleries");
		// When unlocked_galleries is present the list is replaced wholesale with fresh Partner
		// rows, one per key string. When the key is absent, the existing list is kept.
		if (objGalleries != null) {
			user.setGalleries(new RealmList<Partner>());
			for (int i = 0; i < objGalleries.length(); i++) {
				// Partner rows are created without a primary key, so parsing the same galleries
				// twice creates new Partner rows rather than reusing the old ones.
				Partner gallery = realm.createObject(Partner.class);
				gallery.setKey(objGalleries.getString(i));
				user.getGalleries().add(gallery);
			}
		}

		// Parse subscription
		parseUserSubscription(objUser.optJSONObject("subscription"), userId, realm);

		// The subscription is parsed just before returning, after the User row exists, because
		// parseUserSubscription looks the user up by id instead of receiving the object.
		return user;
	}

	public static void parseUserSubscription(JSONObject objSubscription,
											 String userId, Realm realm)
			throws JSONException {
		// Same guard as parseUser. A missing subscription object, or a call outside a write
		// transaction, leaves the user's plan fields untouched.
		if ((objSubscription == null) || (realm == null) || !realm.isInTransaction()) {
			return;
		}

		// Get user
		User user = User.findById(userId, realm);

		// With no local user there is nowhere to store the plan, so the subscription is ignored.
		if (user == null) {
			return;
		}

		// Parse plan
		JSONObject objPlan = objSubscription.getJSONObject("plan");
		if (objPlan != null) {
			// feature_level and invitations_per_month are required integers and are written before
			// the slug is examined.
			user.setFeatureLevel(objPlan.getInt("feature_level"));
			user.setSubscriptionInvitesPerMonth(objPlan.getInt("invitations_per_month"));

			// A missing slug becomes "free". That value matches no case below, so it ends up
			// clearing the SKU.
			String planSlug = objPlan.optString("slug", "free");
			// Recognised slugs are copied verbatim into the SKU field, and any other slug stores
			// null. That null later decides whether the subscription counts as coming from another
			// store.
			switch (planSlug) {
				case "sub_group_organizer_annual":
					user.setSubscriptionSku("sub_group_organizer_annual");
					break;
				case "sub_group_organizer_1_month":
					user.setSubscriptionSku("sub_group_organizer_1_month");
					break;
				case "sub_event_planner_1_month":
					user.setSubscriptionSku("sub_event_planner_1_month");
					break;
				case "sub_event_planner_annual":
					user.setSubscriptionSku("sub_event_planner_annual");
					break;
				case "sub_invitation_maker_monthly":
					user.setSubscriptionSku("sub_invitation_maker_monthly");
					break;
				case "sub_invitation_maker_annual":
					user.setSubscriptionSku("sub_invitation_maker_annual");
					break;
				case "sub_party_host_monthly":
					user.setSubscriptionSku("sub_party_host_monthly");
					break;
				case "sub_party_host_annual":
					user.setSubscriptionSku("sub_party_host_annual");
					break;
				case "quarafen_ambassador":
					user.setSubscriptionSku("quarafen_ambassador");
					break;
				case "sub_standard_1_year":
					user.setSubscriptionSku("sub_standard_1_year");
					break;
				case "sub_new_essentials_1_month":
					user.setSubscriptionSku("sub_new_essentials_1_month");
					break;
				case "sub_basic_yearly":
					user.setSubscriptionSku("sub_basic_yearly");
					break;
				case "sub_standard_1_month":
					user.setSubscriptionSku("sub_standard_1_month");
					break;
				case "sub_essentials_yearly":
					user.setSubscriptionSku("sub_essentials_yearly");
					break;
				case "sub_plus_1_year":
					user.setSubscriptionSku("sub_plus_1_year");
					break;
				case "sub_plus_1_month":
					user.setSubscriptionSku("sub_plus_1_month");
					break;
				case "sub_pro_1_year":
					user.setSubscriptionSku("sub_pro_1_year");
					break;
				case "sub_pro_1_month":
					user.setSubscriptionSku("sub_pro_1_month");
					break;
				case "sub_premium_1_year":
					user.setSubscriptionSku("sub_premium_1_year");
					break;
				case "sub_premium_1_month":
					user.setSubscriptionSku("sub_premium_1_month");
					break;
				case "sub_premium_2_yearly":
					user.setSubscriptionSku("sub_premium_2_yearly");
					break;
				default:
					user.setSubscriptionSku(null);
			}
		}

		// available_credit is required, so a subscription without it throws after the plan fields
		// above have already been written.
		user.setSubscriptionInvitesRemaining(objSubscription.getInt("available_credit"));

		// The renewal date is optional. optString supplies a string even when the key is missing,
		// and the parsed result is stored as it comes back.
		user.setSubscriptionInvitesRenewalAt(DateUtils.parseFormattedDate(
				objSubscription.optString("next_credit_renewal_at"),
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
		));

		// subscription_type is required. "play_store" gives false whatever the SKU is, and
		// "quarafen" with slug "free" gives a null SKU and therefore also false.
		String subType = objSubscription.getString("subscription_type");
		// False for "play_store", and for "quarafen" when no SKU was matched. Everything else counts
		// as another store. For example, "quarafen" with slug "sub_plus_1_month" gives true.
		user.setSubscriptionFromOtherStore(!(
				("play_store".equals(subType)) || ("quarafen".equals(subType) &&
						(user.getSubscriptionSku() == null)))
		);
	}
	//endregion

	//region Contact Methods
	public static void parseContactMethodsPayload(JSONObject objResponse,
												  String forUserId)
			throws JSONException {
		// Contact methods need an owner id, so a null forUserId returns before any Realm work.
		if ((objResponse == null) || (forUserId == null)) {
			return;
		}

		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			// A missing contact_methods array throws, and the finally block still commits and
			// closes the transaction.
			JSONArray contactMethodsArray = objResponse.getJSONArray("contact_methods");
			if (contactMethodsArray.length() > 0) {
				// Failures are tolerated per element. With three methods where two fail, nothing
				// is thrown and the third is stored. Only when all three fail is the last
				// exception rethrown.
				int failureCount = 0;
				for (int i = 0; i < contactMethodsArray.length(); i++) {
					JSONObject objContactMethod = contactMethodsArray.getJSONObject(i);
					try {
						parseContactMethod(objContactMethod, forUserId, realm);
					} catch (JSONException e) {
						Log.e("Quarafen - Parser", "Error parsing contact method. "
								+ e.getMessage() + " - Contact method: "
								+ objContactMethod.toString());
						failureCount = failureCount + 1;
						// The comparison is with the array length, so the exception is rethrown
						// only on the last element and only if every earlier one failed too.
						if (failureCount == contactMethodsArray.length()) { // All contact methods failed
							Log.e("Quarafen - Parser", "Not a single contact method could be parsed. Throwing exception...");
							throw e;
						}
					}
				}
			}
		} finally {
			// The commit runs in finally even after the rethrow, so partial writes made by failed
			// elements stay in the database.
			realm.commitTransaction();
			realm.close();
		}
	}

	public static void parseContactMethodPayload(JSONObject objResponse,
												 String forUserId)
			throws JSONException {
		if ((objResponse == null) || (forUserId == null)) {
			return;
		}

		// Parsing contact method
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			// The single contact method sits under "contact_method". The write is committed in
			// finally whether or not parsing succeeds.
			parseContactMethod(objResponse.getJSONObject("contact_method"), forUserId, realm);
		} finally {
			realm.commitTransaction();
			realm.close();
		}
	}

	public static ContactMethod parseContactMethod(JSONObject objContactMethod,
												   String orUserId,
												   Realm realm)
			throws JSONException {

		// Unlike parseUser this does not check isInTransaction. Callers must already hold a write
		// transaction or the createObject and setter calls fail.
		if ((objContactMethod == null) || (realm == null)) {
			return null;
		}

		// Check if we already have that contactMethod
		// If we do have it, get it
		String contactMethodHash = objContactMethod.getString("hash");
		// The hash is required and is the primary key, so the same hash from different users or
		// endpoints maps to one ContactMethod row.
		ContactMethod contactMethod = ContactMethod.findByHash(contactMethodHash, realm);

		// Check if destroyed
		if (DateUtils.parseFormattedDate(
				objContactMethod.optString("destroyed_at"),
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
			// destroyed_at is read with optString, so a missing key does not delete. A value that
			// parses to a date removes the row and returns null.
			if (contactMethod != null) {
				contactMethod.deleteFromRealm();
			}
			return null;
		}

		// Otherwise instantiate it
		if (contactMethod == null) {
			// The row is created with the hash as primary key before any other field is known.
			contactMethod = realm.createObject(ContactMethod.class, contactMethodHash);
		}

		// Parse contact method data
		if (TextUtils.safeNullCheck(orUserId)) {
			// The owner id is only replaced when the caller passes one that safeNullCheck accepts.
			// parseQuarafenAccounts passes null, so it keeps any owner set before.
			contactMethod.setUserId(orUserId);
		}
		if (objContactMethod.has("type")) {
			// The payload type wins. Without it the stored type is kept, and only a row with no
			// usable stored type gets the phone-number default.
			contactMethod.setType(objContactMethod.getString("type"));
		} else if (!TextUtils.safeNullCheck(contactMethod.getType())) {
			// Type is null
			// Set to default = PhoneNumberContactMethod
			contactMethod.setType("PhoneNumberContactMethod");
		}
		if (objContactMethod.has("verified")) {
			contactMethod.setVerified(objContactMethod.getBoolean("verified"));
		}
		if (objContactMethod.has("phone_number")) {
			// phone_number and email_address both write the same value field. If a payload carries
			// both, the email address wins because it is applied later.
			contactMethod.setValue(objContactMethod.getString("phone_number"));
		}
		if (objContactMethod.has("country_code")) {
			// The country code follows the same rule as type: payload first, then the stored
			// value, then "US" only when nothing usable is stored.
			contactMethod.setCountryCode(objContactMethod.getString("country_code"));
		} else if (!TextUtils.safeNullCheck(contactMethod.getCountryCode())) {
			// Country code is null
			// Set to default = US
			contactMethod.setCountryCode("US");
		}
		if (objContactMethod.has("email_address")) {
			contactMethod.setValue(objContactMethod.getString("email_address"));
		}
		if (objContactMethod.has("updated_at")) {
			contactMethod.setUpdatedAt(
					DateUtils.parseFormattedDate(objContactMethod.getString("updated_at"),
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		}

		if (objContactMethod.has("user")) {
			// A nested user overrides the owner id set above and copies its app-user flag and full
			// name. A destroyed nested user returns null and leaves these fields as they were.
			User user = parseUser(objContactMethod.getJSONObject("user"), realm);
			if (user != null) {
				contactMethod.setUserId(user.getId());
				contactMethod.setAppUser(user.isAppUser());
				contactMethod.setQuarafenUsername(user.getFullname());
			}
		}

		// Update matching local contact
		SearchableEntity localContact = SearchableEntity.findContactByHash(contactMethodHash, realm);
		// A local SearchableEntity with the same hash is updated in the same transaction, so the
		// device contact list shows app-user status and type without a separate sync.
		if (localContact != null) {
			localContact.setAppUser(contactMethod.isAppUser());
			localContact.setContactMethodTypeBis(contactMethod.getType());
		}

		return contactMethod;
	}
	//endregion

	//region Locations
	public static List<Location> parseAutocompleteLocations(JSONObject objResponse)
			throws JSONException {
		// These locations are plain objects that are not stored in Realm. The capacity of 5 is
		// only an initial size, and the list grows when there are more predictions.
		List<Location> deviceLocations = new ArrayList<>(5);
		JSONArray predictions = objResponse.getJSONArray("predictions");
		for (int i = 0; i < predictions.length(); i++) {
			JSONObject objPrediction = predictions.getJSONObject(i);
			Location location = new Location();
			// google_place_id and description are required per prediction. A missing one throws
			// and aborts the whole list, since there is no per-item catch.
			location.setGooglePlaceId(objPrediction.getString("google_place_id"));
			String description = objPrediction.getString("description");
			// First term holds the name
			JSONArray arrayTerms = objPrediction.getJSONArray("terms");
			// The first term's value is taken as the place name. A prediction with an empty terms
			// array keeps a null name.
			if (arrayTerms.length() > 0) {
				JSONObject firstTerm = arrayTerms.getJSONObject(0);
				location.setName(firstTerm.getString("value"));
			}
			// And potentially a second
			if (arrayTerms.length() > 1) {
				JSONObject secondTerm = arrayTerms.getJSONObject(1);
				// The second term's offset marks where the address starts in description. For
				// "Cafe X, Main St, Springfield" with offset 8, the formatted address becomes
				// "Main St, Springfield".
				int offset = secondTerm.getInt("offset");
				// An offset at or past the end of the description would leave nothing to show, so
				// the address stays null in that case.
				if (description.length() > offset) {
					location.setFormattedAddress(description.substring(offset));
				}
			}
			deviceLocations.add(location);
		}
		return deviceLocations;
	}

	public static String parseLocationPayload(JSONObject objResponse) throws JSONException {
		if (objResponse == null) {
			return null;
		}

		String locationId = null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			// The place object sits under "place". The returned value is its google place id,
			// which is also the Location primary key.
			Location location = parseLocation(objResponse.getJSONObject("place"), realm);
			if (location != null) {
				locationId = location.getGooglePlaceId();
			}
		} finally {
			realm.commitTransaction();
			realm.close();
		}

		return locationId;
	}

	public static Location parseLocation(JSONObject objLocation,
										 Realm realm)
			throws JSONException {

		// No transaction check is made here. Callers must hold a write transaction, as parseEvent
		// and parseLocationPayload do.
		if (objLocation == null || realm == null) {
			return null;
		}

		// Check if we already have that location
		// If we do have it, get it
		String googlePlaceId = objLocation.getString("google_place_id");

		// The place id is the primary key, so repeated payloads for the same place update one row.
		Location location =
				realm.where(Location.class).equalTo("googlePlaceId", googlePlaceId).findFirst();

		// Otherwise instantiate it
		if (location == null) {
			location = realm.createObject(Location.class, googlePlaceId);
		}

		// Parse location data
		location.setName(objLocation.getString("name"));
		// Every address field and both coordinates are read with getString or getDouble, so a
		// place missing any of them throws after the row may already be created.
		location.setStreet(objLocation.getString("street"));
		location.setCity(objLocation.getString("city"));
		location.setState(objLocation.getString("state"));
		location.setPostalCode(objLocation.getString("postal_code"));
		location.setCountry(objLocation.getString("country"));
		location.setFormattedAddress(objLocation.getString("formatted_address"));
		location.setLatitude(objLocation.getDouble("lat"));
		location.setLongitude(objLocation.getDouble("lng"));

		return location;
	}
	//endregion

	//region Events
	public static String parseEventPayload(JSONObject objResponse,
										   Context context) throws JSONException {
		if (objResponse == null) {
			return null;
		}

		String eventId = null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			// parseEvent may return null for a destroyed event or when the current user has lost
			// access. The id stays null in both cases.
			Event event = parseEvent(objResponse.getJSONObject("event"), realm, context);
			if (event != null) {
				eventId = event.getId();
			}
			// The commit only runs on success. On failure the catch block rolls back, so a
			// half-parsed event is not saved.
			realm.commitTransaction();
		} catch (Exception e) {
			// Any exception rolls the transaction back. JSON errors are rethrown to the caller,
			// and other exceptions end with a null id returned.
			realm.cancelTransaction();
			if (e instanceof JSONException) {
				throw e;
			}
		} finally {
			// The Realm is closed on every path, after either the commit or the cancel.
			realm.close();
		}

		return eventId;
	}

	/**
	 * Parse the JSON response returned when querying the GET /events API.
	 * It is a paginated response, so we extract the URL of the next page to query.
	 *
	 * @return the URL of the next page to query
	 */
	public static String parseEventsPayload(okhttp3.Response response,
											Context context)
			throws JSONException, IOException {
		// Parse JSON results
		JSONObject objResponse = new JSONObject(response.body().string());
		// Extract next page to query from the Link header
		String nextPageUrl = TextUtils.extractNextFromLinkHeader(response.header("Link"));
		// No transaction is opened here. Each event below gets its own transaction, so one bad
		// event cannot roll back the others.
		Realm realm = Realm.getDefaultInstance();

		try {
			// Fetch all events
			JSONArray eventsArray = objResponse.getJSONArray("events");
			// Counts events whose parse threw JSONException, for the all-failed check below.
			int failureCount = 0;
			for (int i = 0; i < eventsArray.length(); i++) {
				JSONObject objEvent = eventsArray.getJSONObject(i);
				try {
					// The inner try makes each event atomic. A failing event's partial writes are
					// cancelled, and events already committed earlier in the loop stay saved.
					try {
						realm.beginTransaction();
						parseEvent(objEvent, realm, context);
					} catch (Exception e) {
						realm.cancelTransaction();
						// Re-throw - JSON errors are caught by the outer catch block
						throw e;
					}
					// The commit is only reached when parseEvent returned normally, since the
					// inner catch always rethrows after cancelling.
					realm.commitTransaction();
				} catch (JSONException e) {
					// Only JSONException is caught here. A runtime exception, already rolled back
					// above, leaves the loop and the method, and finally still closes the Realm.
					Log.e("Quarafen - Parser", "Error parsing event. " + e.getMessage()
							+ " - Event: " + objEvent.toString());
					failureCount = failureCount + 1;
					// With four events of which all four fail, the fourth failure is rethrown.
					// With any success the method returns normally and the failures are only
					// logged.
					if (failureCount == eventsArray.length()) { // All events failed
						Log.e("Quarafen - Parser", "Not a single event could be parsed. Throwing exception...");
						throw e;
					}
				}
			}
		} finally {
			realm.close();
		}

		// The next page URL comes from the HTTP Link header, which was read before the body was
		// parsed, so it is returned even when no event was stored.
		return nextPageUrl;
	}

	public static String parseEventsPayload(JSONObject objResponse,
											String forUserId, Context context)
			throws JSONException {
		if (objResponse == null) {
			return null;
		}

		// This overload reads the next page from the JSON body and writes every event in one
		// shared transaction.
		String nextPageUrl = null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			// Extract the next page to query
			nextPageUrl = objResponse.optString("next_page_url", null);
			// Check if we already have that user
			// If we don't have him, create him
			User user = User.findById(forUserId, realm);
			// When forUserId is non-empty but unknown locally, a placeholder User holding only its
			// id is created, so later lookups by that id find a row.
			if (TextUtils.safeNullCheck(forUserId) && user == null) {
				user = realm.createObject(User.class, forUserId);
			}
			// Fetch all events
			JSONArray eventsArray = objResponse.getJSONArray("events");
			int failureCount = 0;
			// Individual JSONException failures are logged and skipped. As in the other list
			// loops, the exception is rethrown only when every event failed.
			for (int i = 0; i < eventsArray.length(); i++) {
				JSONObject objEvent = eventsArray.getJSONObject(i);
				try {
					parseEvent(objEvent, realm, context);
				} catch (JSONException e) {
					Log.e("Quarafen - Parser", "Error parsing event. " + e.getMessage()
							+ " - Event: " + objEvent.toString());
					failureCount = failureCount + 1;
					if (failureCount == eventsArray.length()) { // All events failed
						Log.e("Quarafen - Parser", "Not a single event could be parsed. Throwing exception...");
						throw e;
					}
				}
			}

			// The log uses the array length, so it reports how many events were received,
			// including ones that failed to parse.
			Log.d("Quarafen - Parser",
					"Received and parsed " + eventsArray.length() + " events from server!");
		} finally {
			// Unlike the Response overload, a failure here commits the writes made before the
			// exception because the commit is in finally.
			realm.commitTransaction();
			realm.close();
		}

		return nextPageUrl;
	}
	//endregion


	public static Event parseEvent(JSONObject json, Realm realm, Context context) throws JSONException {
		// perform null check
		if (json == null || realm == null)
			return null;

		// try to find existing event
		final String id = json.getString("id");
		// Central event mapper, called with the caller's transaction from both payload paths. It
		// finds the row by server id, and its later sections also create the chat group and apply
		// invitations and links.
		Event event = Event.findById(id, realm);
		
		// remove event if destroyed
		if (json.has("destroyed_at") && DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
			// A destroyed event is removed locally, and a background job is queued to clear its
			// activity feed. The job is queued even when no local row existed.
			if (event != null)
				event.deleteFromRealm();
			TaskQueue.getInstance(context).addJobInBackground(new DeleteEventActivityFeedJob(id));
			return null;
		}
		
		// basic values
		if (event == null)
			event = realm.createObject(Event.class, id);
		// name, description, state, grandfathered, feature_level and pusher_channel are required.
		// A missing one throws after the row may already be created, and the caller's rollback or
		// commit decides what survives.
		event.setName(json.getString("name"));
		event.setDescription(json.getString("description"));
		event.setState(json.getString("state"));
		event.setGrandfathered(json.getBoolean("grandfathered"));
		event.setFeatureLevel(json.getInt("feature_level"));
		event.setPusherChannel(json.getString("pusher_channel"));
		
		// timezone and date/times
		event.setTimezone(json.getString("timezone"));
		// The timezone is stored first because both date parses read it back through getTimezone()
		// to force the event's own zone.
		event.setStartsAt(DateUtils.parseDateFromServerAndForceTimezone(json.getString("starts_at"),
				event.getTimezone()));
		// An event counts as dated exactly when starts_at parsed to a date, so an unparseable
		// start makes it undated.
		event.setDated(event.getStartsAt() != null);
		event.setEndsAt(DateUtils.parseDateFromServerAndForceTimezone(json.getString("ends_at"),
				event.getTimezone()));
		
		// created_at, locked_at, updated_at
		event.setCreatedAt(DateUtils.parseFormattedDate(json.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		// locked_at is later used to mark the chat group as locked when it is non-null.
		event.setLockedAt(DateUtils.parseFormattedDate(json.getString("locked_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		final Date updateDate = DateUtils.parseFormattedDate(json.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		event.setUpdatedAt(updateDate);
		// criticalInfoUpdatedAt gets the same updated_at value as updatedAt on every server parse.
		event.setCriticalInfoUpdatedAt(updateDate);
		
		// URLs and names
		event.setUrl(json.getString("url"));
		event.setCustomVenueName(json.getString("custom_venue_name"));

		// venue
		try {
			// A missing or non-object venue throws inside this try and is ignored, leaving
			// whatever venue was stored before.
			event.setVenue(parseLocation(json.getJSONObject("venue"), realm));
		} catch (final JSONException e) {
			// ignore and continue as this json value is optional
		}

		// host
		event.setHost(parseUser(json.getJSONObject("host"), realm));
		event.setCustomHostName(json.optString("custom_host_name"));
		
		// tickets
		final String ticketingEnabledAtRaw = json.getString("ticketing_enabled_at");
		if (TextUtils.safeNullCheck(ticketingEnabledAtRaw))
			event.setTicketingEnabledAt(DateUtils
					.parseFormattedDate(ticketingEnabledAtRaw, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		else
			event.setTicketingEnabledAt(null);
		
		// is current user host?
		final String currentUserId = AuthUtils.get(context).getAuthUserId();
		// The current user is the host only when both the auth user id and the host are known and
		// the ids match. Otherwise the flag is false.
		event.setCurrentUserHost(currentUserId != null && event.getHost() != null 
				&& currentUserId.equals(event.getHost().getId()));
		
		// community id
		final String communityId = json.optString("external_community_id");
		// A community id that safeNullCheck rejects is stored as null, so events detached from a
		// community lose the old id.
		if (TextUtils.safeNullCheck(communityId))
			event.setCommunityId(communityId);
		else
			event.setCommunityId(null);
		
		// flyer
		JSONObject flyerJson = null;
		
		// a pending flyer takes precedence over the regular flyer
		if (json.has("pending_flyer") && !json.isNull("pending_flyer"))
			flyerJson = json.getJSONObject("pending_flyer");
		else if (json.has("flyer") && !json.isNull("flyer"))
			flyerJson = json.getJSONObject("flyer");
		
		if (flyerJson != null) {
			// The Flyer row is created once and reused. Its event id back reference is written on
			// every parse.
			if (event.getFlyer() == null)
				event.setFlyer(realm.createObject(Flyer.class));
			event.getFlyer().setEventId(id);
			
			// flyer type
			final String flyerType = flyerJson.optString("type", "ImageFlyer");
			if (TextUtils.safeNullCheck(flyerType)) {
				event.getFlyer().setType(flyerType);
				if ("ImageFlyer".equals(flyerType))
					parseImageFlyer(flyerJson, event.getFlyer(), realm);
				else if ("VideoFlyer".equals(flyerType))
					parseVideoFlyer(flyerJson, event.getFlyer(), realm);
			}
		}
		
		// partner brand from design number
		if (event.getFlyer() != null) {
			// "quarafen" is never stored as a partner brand. When the design gives none, the links
			// below may supply one, and only while the brand is still null.
			final String partner = Flyer.getGallery(event.getFlyer().getDesignNumber());
			if (TextUtils.safeNullCheck(partner) && !partner.equals("quarafen")) {
				event.setPartnerBrand(partner);
			}
		}
		
		// comments channel and count
		try {
			// Channel and count share one try. If the channel is present but the count is missing,
			// the channel is stored and the count keeps its old value.
			event.setCommentsChannel(json.getString("comments_channel"));
			event.setCommentsCount(json.getInt("comments_count"));
		} catch (final JSONException e) {
			// ignore and continue as these json values are optional
		}
		
		// all setting booleans
		try {
			// The setting booleans share one try, so the first missing key stops the rest. A
			// missing guest_count_enabled leaves guest list and chat updated while the last three
			// keep their old values.
			event.setGuestListEnabled(json.getBoolean("guest_list_enabled"));
			event.setGuestChatEnabled(json.getBoolean("commenting_enabled"));
			event.setGuestCountEnabled(json.getBoolean("guest_count_enabled"));
			event.setRequestMediaEnabled(json.getBoolean("request_media_enabled"));
			event.setRemindersEnabled(json.getBoolean("reminders_enabled"));
		} catch (final JSONException e) {
			// ignore and continue as these json values are optional
		}

		// child count: with ticketing enabled it follows an open child ticket type
		try {
			// Without ticketing the flag comes from child_count_enabled. With ticketing it is true
			// when a non-archived child TicketType exists for this event id.
			if (!TextUtils.safeNullCheck(ticketingEnabledAtRaw))
				event.setChildCountEnabled(json.getBoolean("child_count_enabled"));
			else
				event.setChildCountEnabled(TicketType.findChildCountArchivedIsNull(id, realm) != null);
		} catch (final JSONException e) {
			// ignore and continue as this json value is optional
		}
		
		// all counts
		try {
			// The counts share one try in the order written here. The first missing key leaves
			// every later count unchanged.
			event.setMediaCount(json.getInt("visible_media_count"));
			event.setGuestsChatEnabledCount(json.getInt("guests_with_chat_enabled_count"));
			event.setTotalGuestCount(json.getInt("total_guest_count"));
			event.setAdditionalChildCount(json.getInt("additional_child_count"));
			event.setAdditionalGuestCount(json.getInt("additional_guest_count"));
			
			event.setInvitationsCount(json.getInt("invitations_count"));
			event.setInvitationsAcceptedCount(json.getInt("invitations_accepted_count"));
			event.setInvitationsDeclinedCount(json.getInt("invitations_declined_count"));
		} catch (final JSONException e) {
			// ignore and continue as these json values are optional
		}
		
		// share url`s
		try {
			// The share URLs share one try. The first missing key leaves the URLs after it with
			// their previous values.
			event.setShareLink(json.getString("share_url"));
			event.setShareLinkEmail(json.getString("email_share_url"));
			event.setShareLinkFacebook(json.getString("facebook_share_url"));
			event.setShareLinkGroupme(json.getString("groupme_share_url"));
			event.setShareLinkMessenger(json.getString("messenger_share_url"));
			event.setShareLinkSms(json.getString("sms_share_url"));
			event.setShareLinkTwitter(json.getString("twitter_share_url"));
			event.setShareLinkWhatsapp(json.getString("whatsapp_share_url"));
		} catch (JSONException e) {
			// ignore and continue as these json values are optional
		}

		// chat group model
		final String externalRoomId = json.optString("external_room_id", null);
		final String messagesChannel = json.optString("messages_channel", null);
		ChatGroup group = null;
		// The chat group is only built when both external_room_id and messages_channel pass
		// safeNullCheck. It is keyed by the event id, so each event maps to at most one group.
		if (TextUtils.safeNullCheck(externalRoomId) && TextUtils.safeNullCheck(messagesChannel)) {
			group = ChatGroup.findById(id, realm);
			if (group == null)
				group = realm.createObject(ChatGroup.class, id);
			// A room is only looked up or created when the group has none. A group already linked
			// keeps its room even if external_room_id changes later.
			if (group.getRoom() == null) {
				ChatRoom room = ChatRoom.findById(externalRoomId, realm);
				if (room == null)
					room = realm.createObject(ChatRoom.class, externalRoomId);
				group.setRoom(room);
			}

			// The room learns its group id and pusher channel on every parse, so channel changes
			// on the server reach the chat layer.
			group.getRoom().setGroupId(id);
			group.getRoom().setChannel(messagesChannel);
			group.setType("Event");
			group.setName(event.getName());
			// Host status is recomputed here from the host id instead of reusing the event's
			// current-user-host flag, with the same outcome.
			group.setHost(event.getHost() != null && event.getHost().getId().equals(currentUserId));
			// Turning off the guest list disables both mentions and the guest list in chat, so one
			// setting drives two chat flags.
			group.setMentionsDisabled(!event.isGuestListEnabled());
			group.setGuestListDisabled(!event.isGuestListEnabled());
			group.setChatDisabled(!event.isGuestChatEnabled());
			group.setDraftEvent(event.isDraft());
			group.setLocked(event.getLockedAt() != null);
			
			if (event.getFlyer() != null) {
				group.setImageUrl(event.getFlyer().getFinalFlyerUrl());
			}
		}

		// invitations
		boolean currentUserInvited = false;
		boolean currentUserInvitationDeleted = false;
		try {
			// The outer catch treats a missing "invitations" key as having no invitations. It also
			// catches the rethrow when every invitation failed, so that case is ignored too.
			JSONArray invitationsArray = json.getJSONArray("invitations");
			if (invitationsArray.length() > 0) {
				int errors = 0;
				for (int i = 0; i < invitationsArray.length(); i++) {

					JSONObject invitationJson = invitationsArray.getJSONObject(i);
					try {
						// grab guest id of current invitation JSON child
						final String invitationGuestId = invitationJson.getJSONObject("guest").getString("id");
						
						// The event's ticketing date is injected into the invitation JSON. Putting
						// null removes the key, so parseInvitation reads guest and child counts
						// only when ticketing is off.
						invitationJson.put("ticketingEnabledAt", event.getTicketingEnabledAt());
						
						// parse invitation of this child
						final Invitation invitation = parseInvitation(invitationJson, currentUserId, realm);
						if (invitation != null && currentUserId != null && currentUserId.equals(invitationGuestId)) {
							currentUserInvited = true;
						} else if (invitation == null && currentUserId != null
								&& currentUserId.equals(invitationGuestId)) {
							currentUserInvitationDeleted = true;
						}
					} catch (JSONException e) {
						Log.e("Quarafen - Parser", "Error parsing event invitation. " + e.getMessage() + " - Event invitation: "
								+ invitationJson.toString());
						errors++;

						if (errors == invitationsArray.length()) {
							Log.e("Quarafen - Parser", "Not a single event invitation could be parsed. Throwing exception...");
							throw e;
						}
					}
				}
			}
		} catch (JSONException e) {
			// ignore and continue if no invitations
		}
		// The user counts as invited when their invitation survived or when they host the event.
		event.setImInvited(currentUserInvited
				|| (event.getHost() != null && event.getHost().getId().equals(currentUserId)));

		// members overview of the chat group
		if (group != null && group.getMembers() != null && group.getMembers().size() > 0) {
			final StringBuilder builder = new StringBuilder();
			// A lone member is also taken as the last message author. It is shown as "Me" for the
			// current user and by full name otherwise.
			if (group.getMembers().size() == 1) {
				final ChatGroupMember member = group.getMembers().first();
				
				// the only member is also the last message author
				group.getRoom().setLastMessageUserFirstname(member.getShortName());
				
				if (member.getUserId().equals(currentUserId))
					builder.append("Me");
				else
					builder.append(member.getFullname());
			} else {
				// With several members, names come in sorted order, skipping the current user and
				// anyone lacking an id or short name. Ann (me), Bob and Cy give "Bob, Cy".
				for (final ChatGroupMember member : group.getMembersSortedByName(realm)) {
					if (TextUtils.safeNullCheck(member.getUserId()) && !member.getUserId().equals(currentUserId)
							&& TextUtils.safeNullCheck(member.getShortName())) {
						// While scanning, the member whose id matches the room's last message
						// author supplies the first name shown in the chat preview.
						if (member.getUserId().equals(group.getRoom().getLastMessageUserId()))
							group.getRoom().setLastMessageUserFirstname(member.getShortName());

						if (builder.length() > 0)
							builder.append(", ");
						builder.append(member.getShortName());
					}
				}
			}
			group.setMembersOverview(builder.toString());
		}

		// links
		try {
			// Same tolerant loop as invitations. A missing "links" array, or every link failing,
			// is absorbed by the outer catch.
			JSONArray linksArray = json.getJSONArray("links");
			if (linksArray.length() > 0) {
				int errors = 0;
				for (int i = 0; i < linksArray.length(); i++) {
					JSONObject linkJson = linksArray.getJSONObject(i);
					try {
						final EventLink link = parseEventLink(linkJson, id, realm);

						// derive the event partner brand from the link if not set yet
						if (event.getPartnerBrand() == null && link != null) {
							final String partnerBrand = Partner.fromLink(link.getUrl());
							if (TextUtils.safeNullCheck(partnerBrand) && !partnerBrand.equals("quarafen")) {
								event.setPartnerBrand(partnerBrand);
							}
						}

					} catch (JSONException e) {
						Log.e("Quarafen - Parser", "Error parsing event link. " + e.getMessage() + " - Event link: "
								+ linkJson.toString());
						errors++;

						if (errors == linksArray.length()) {
							Log.e("Quarafen - Parser", "Not a single event link could be parsed. Throwing exception...");
							throw e;
						}
					}
				}
			}
		} catch (JSONException e) {
			// ignore and continue if no links
		}

		// the current user's invitation has been deleted and the user is not the host
		if (!currentUserInvited 
				&& currentUserInvitationDeleted 
				&& (event.getHost() == null || !event.getHost().getId().equals(currentUserId))) {
			
			// so delete the event as the user has no more access to it
			try {
				// The current user's invitation was deleted and they are neither invited nor host,
				// so the event is removed and its feed cleared. If the deletion throws, the event
				// is returned as parsed.
				event.deleteFromRealm();
				TaskQueue.getInstance(context).addJobInBackground(new DeleteEventActivityFeedJob(id));
				return null;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		return event;
	}

	public static void parseImageFlyer(JSONObject json, Flyer flyer, Realm realm) throws JSONException {
		// perform null check
		if (json == null || realm == null || flyer == null)
			return;
		
		// Each image flyer field is only overwritten when it is present and not JSON null, so
		// partial flyer objects keep earlier values.
		if (json.has("id") && !json.isNull("id"))
			flyer.setId(json.getString("id"));
		
		if (json.has("design_slug") && !json.isNull("design_slug"))
			flyer.setDesignSlug(json.getString("design_slug"));
		
		if (json.has("design_number") && !json.isNull("design_number"))
			flyer.setDesignNumber(json.getInt("design_number"));
		
		if (json.has("state") && !json.isNull("state"))
			flyer.setState(json.getString("state"));
			
		if (json.has("url_2x") && !json.isNull("url_2x"))
			flyer.setFinalFlyerUrl(json.getString("url_2x"));
			
		if (json.has("thumbnail_url_2x") && !json.isNull("thumbnail_url_2x"))
			flyer.setFinalFlyerThumbnailUrl(json.getString("thumbnail_url_2x"));
		
		// image upload
		if (json.has("image_upload") && !json.isNull("image_upload")) {
				
			// state
			flyer.setFinalFlyerState(json.getJSONObject("image_upload").getString("state"));
			// The upload state is required once image_upload is present, while presigned_url is
			// optional and stored as null when missing.
			flyer.setFinalFlyerUploadUrl(json.getJSONObject("image_upload").optString("presigned_url", null));
		}
		
		// background image
		if (json.has("image_bg_upload") && !json.isNull("image_bg_upload")) {
			
			// The background-image upload follows the same rule: state is required, and the URLs
			// default to null.
			flyer.setCustomImageState(json.getJSONObject("image_bg_upload").getString("state"));
			flyer.setCustomImageUploadUrl(json.getJSONObject("image_bg_upload").optString("presigned_url", null));
			flyer.setCustomImageUrl(json.getJSONObject("image_bg_upload").optString("image_url", null));
		}
	}

	public static void parseVideoFlyer(JSONObject json, Flyer flyer, Realm realm) throws JSONException {
		// perform null check
		if (json == null || realm == null || flyer == null)
			return;
		
		// Video fields are guarded by has() only, without the isNull test used for image flyers.
		if (json.has("id"))
			flyer.setId(json.getString("id"));
		
		if (json.has("design_slug"))
			flyer.setDesignSlug(json.getString("design_slug"));
		
		if (json.has("design_number"))
			flyer.setDesignNumber(json.getInt("design_number"));
		
		if (json.has("state"))
			flyer.setState(json.getString("state"));
		
		if (json.has("thumbnail_url_2x"))
			flyer.setFinalFlyerThumbnailUrl(json.getString("thumbnail_url_2x"));
		
		if (json.has("url_2x"))
			flyer.setFinalFlyerUrl(json.getString("url_2x"));

		// video upload
		if (json.has("video_upload") && !json.isNull("video_upload")) {
			// The video URLs use optString with no default, so a missing key still overwrites the
			// stored value.
			flyer.setVideoFinalUrl(json.getJSONObject("video_upload").optString("video_url"));
			flyer.setVideoFinalUploadUrl(json.getJSONObject("video_upload").optString("presigned_url"));
		}
	}

	public static SharedEvent parseSharedEvent(JSONObject json, Realm realm) throws JSONException {
		// perform null check
		if (json == null || realm == null)
			return null;

		// SharedEvent rows are looked up by id and created before the destroyed check, so a
		// destroyed event never seen before is created and then deleted.
		final String id = json.getString("id");
		SharedEvent sharedEvent = realm.where(SharedEvent.class).equalTo("id", id).findFirst();
		if (sharedEvent == null) {
			sharedEvent = realm.createObject(SharedEvent.class, id);
		}
		
		// remove event if destroyed
		if (DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
			// If the deletion throws, the error is printed and the row is returned as it is,
			// without any fields updated.
			try {
				sharedEvent.deleteFromRealm();
				return null;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			// name, state, timezone, both dates, created_at, updated_at and custom_venue_name are
			// required. The timezone is set before the two date parses that read it back.
			sharedEvent.setName(json.getString("name"));
			sharedEvent.setState(json.getString("state"));
			sharedEvent.setTimezone(json.getString("timezone"));
			sharedEvent.setStartsAt(DateUtils.parseDateFromServerAndForceTimezone(json.getString("starts_at"),
					sharedEvent.getTimezone()));
			sharedEvent.setEndsAt(DateUtils.parseDateFromServerAndForceTimezone(json.getString("ends_at"),
					sharedEvent.getTimezone()));
			sharedEvent.setCreatedAt(DateUtils.parseFormattedDate(json.getString("created_at"),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			sharedEvent.setUpdatedAt(DateUtils.parseFormattedDate(json.getString("updated_at"),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			sharedEvent.setCustomVenueName(json.getString("custom_venue_name"));

			// optional value venue
			try {
				// Venue is optional here as in parseEvent, and a missing venue keeps the old one.
				sharedEvent.setVenue(parseLocation(json.getJSONObject("venue"), realm));
			} catch (final JSONException e) {
				// ignore and continue if no venue data
			}

			sharedEvent.setHost(parseUser(json.getJSONObject("host"), realm));
			sharedEvent.setCustomHostName(json.optString("custom_host_name"));

			// optional flyer
			if (json.has("flyer")) {

				// A shared event reads only "flyer". There is no pending_flyer precedence as in
				// parseEvent.
				if (sharedEvent.getFlyer() == null) {
					sharedEvent.setFlyer(realm.createObject(Flyer.class));
				}

				sharedEvent.getFlyer().setEventId(id);

				final String flyerType = json.getJSONObject("flyer").optString("type", "ImageFlyer");
				if (TextUtils.safeNullCheck(flyerType)) {
					sharedEvent.getFlyer().setType(flyerType);
					if ("ImageFlyer".equals(flyerType))
						parseImageFlyer(json.getJSONObject("flyer"), sharedEvent.getFlyer(), realm);
					else if ("VideoFlyer".equals(flyerType))
						parseVideoFlyer(json.getJSONObject("flyer"), sharedEvent.getFlyer(), realm);
				}
			}

			// optional values
			try {
				// Media count is set before comments count, so a missing comments_count still
				// leaves the media count updated.
				sharedEvent.setMediaCount(json.getInt("visible_media_count"));
				sharedEvent.setCommentsCount(json.getInt("comments_count"));
			} catch (final JSONException e) {
				// ignore and continue if no media/comments count data
			}
		}

		return sharedEvent;
	}
	
	public static void parseEventUpdatesPayload(JSONObject json, String eventId)
			throws JSONException {
		
		if (json == null || eventId == null)
			return;
		
		// All updates for the event share one transaction, committed in finally even when the
		// all-failed rethrow happens.
		final Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		
		try {
			JSONArray eventUpdatesArray = json.getJSONArray("event_updates");
			if (eventUpdatesArray.length() > 0) {
				int errors = 0;
				for (int i = 0; i < eventUpdatesArray.length(); i++) {
					JSONObject eventUpdateJson = eventUpdatesArray.getJSONObject(i);
					try {
						parseEventUpdate(eventUpdateJson, eventId, realm);
					} catch (JSONException e) {
						Log.e("Quarafen - Parser", "Error parsing event update. " + e.getMessage() + " - Event update: "
								+ eventUpdateJson.toString());
						errors++;
						// The rethrow happens only when the error count reaches the array length,
						// so any successful update keeps the method from throwing.
						if (errors == eventUpdatesArray.length()) {
							Log.e("Quarafen - Parser", "Not a single event update could be parsed. Throwing exception...");
							throw e;
						}
					}
				}
			}
			Log.d("Quarafen - Parser", "Received and parsed " + eventUpdatesArray.length() + " event updates from server!");
		} finally {
			realm.commitTransaction();
			realm.close();
		}
	}
	
	public static String parseEventUpdatePayload(JSONObject json, String eventId)
			throws JSONException {
		if (json == null)
			return null;
		
		String eventUpdateId = null;
		final Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		
		try {
			// The single update sits under "event_update". A null json returns before a Realm is
			// opened, but a null eventId makes parseEventUpdate return null.
			final EventUpdate eventUpdate = parseEventUpdate(
					json.getJSONObject("event_update"), eventId, realm);
			
			if (eventUpdate != null)
				eventUpdateId = eventUpdate.getId();
			
		} finally {
			realm.commitTransaction();
			realm.close();
		}
		return eventUpdateId;
	}
	
	public static EventUpdate parseEventUpdate(JSONObject json, String eventId, Realm realm)
			throws JSONException {
		
		if (json == null || eventId == null || realm == null)
			return null;
		
		// try to find existing event update
		final String id = json.getString("id");
		// Updates are keyed by server id. The owning event id is only written when the row is
		// first created.
		EventUpdate eventUpdate = realm.where(EventUpdate.class).equalTo("id", id).findFirst();
		
		if (eventUpdate == null) {
			eventUpdate = realm.createObject(EventUpdate.class, id);
			eventUpdate.setEventId(eventId);
		}
		
		// delete event update if destroyed
		if (DateUtils.parseFormattedDate(json.getString("destroyed_at"),
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
			// destroyed_at is a required key here. A real date deletes the row and returns null,
			// and a failed deletion returns the row.
			try {
				eventUpdate.deleteFromRealm();
				return null;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			eventUpdate.setMessage(json.getString("content"));
			// updated_at goes through the DateUtils overload without an explicit pattern, unlike
			// the other dates in this class.
			eventUpdate.setUpdatedAt(DateUtils.parseFormattedDate(json.getString("updated_at")));
			// The author user is required and parsed into the same transaction. A destroyed author
			// clears the link.
			eventUpdate.setAuthor(parseUser(json.getJSONObject("user"), realm));
		}
		
		return eventUpdate;
	}

	public static String parseInvitationsPayload(JSONObject json, String currentUserId)
			throws JSONException {
		if (json == null)
			return null;
		
		String nextPageUrl = null;
		final Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		
		try {
			// optString with a null default returns null when there is no further page.
			nextPageUrl = json.optString("next_page_url", null);
			
			JSONArray invitationsArray = json.getJSONArray("invitations");
			if (invitationsArray.length() > 0) {
				int errors = 0;
				for (int i = 0; i < invitationsArray.length(); i++) {
					JSONObject invitationJson = invitationsArray.getJSONObject(i);
					try {
						// Invitations here are parsed without event context, so no ticketing date
						// is injected and guest and child counts are read from the JSON.
						parseInvitation(invitationJson, currentUserId, realm);
					} catch (JSONException e) {
						Log.e("Quarafen - Parser", "Error parsing event invitation. " + e.getMessage() + " - Event invitation: "
								+ invitationJson.toString());
						errors++;
						if (errors == invitationsArray.length()) {
							Log.e("Quarafen - Parser", "Not a single event invitation could be parsed. Throwing exception...");
							throw e;
						}
					}
				}
			}
		} finally {
			realm.commitTransaction();
			realm.close();
		}
		return nextPageUrl;
	}
	

	public static String parseInvitationPayload(JSONObject jsonObject, String currentUserId) throws JSONException {
		if (jsonObject == null) return null;
		String createdOrUpdatedInvitationId = null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			// Parsing invitation
			JSONObject invitationJson = jsonObject.getJSONObject("invitation");
			// The server id is returned, not the local customUniqueId key, so callers can match
			// the response to their request.
			Invitation invitation = parseInvitation(invitationJson, currentUserId, realm);
			if (invitation != null) {
				createdOrUpdatedInvitationId = invitation.getId();
				// meta is optional. When present, the masked email is copied onto the invitation
				// that was just parsed.
				if (jsonObject.has("meta")) {
					JSONObject metaJson = jsonObject.getJSONObject("meta");
					invitation.setMaskedEmail(metaJson.optString("masked_email_address"));
				}
			}
		} finally {
			realm.commitTransaction();
			realm.close();
		}
		return createdOrUpdatedInvitationId;
	}
	
	public static Invitation parseInvitation(JSONObject invitationJson, String currentUserId, Realm realm) throws JSONException {
		if (invitationJson == null || realm == null) return null;
		Invitation invitation = null;

		// Invitation
		String invitationId = invitationJson.getString("id");
		// id, event_id and guest.id are required before anything else is looked at.
		String eventId = invitationJson.getString("event_id");
		String guestId = invitationJson.getJSONObject("guest").getString("id");

		// The chat group shares the event id, as parseEvent creates it, so invitations keep that
		// event's chat member list in step.
		ChatGroup chatGroup = ChatGroup.findById(eventId, realm);
		ChatGroupMember chatGroupMember = null;
		if (chatGroup != null) chatGroupMember = chatGroup.findMemberByUserId(guestId, realm);

		// destroyed_at is a required key for invitations.
		Date destroyedAt = DateUtils.parseFormattedDate(invitationJson.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		if (destroyedAt != null) {

			// Remove invitation from database if it exists and return null
			try {
				// Deletion finds the invitation by server id, which is a separate field from its
				// customUniqueId primary key.
				Invitation invitationToBeRemoved = realm.where(Invitation.class).equalTo("id", invitationId).findFirst();
				if (invitationToBeRemoved != null) invitationToBeRemoved.deleteFromRealm();

				// Remove member too
				if (chatGroupMember != null) {
					try {
						// The member is unlinked from the group before being deleted, so the group
						// list never points at a deleted row.
						chatGroup.getMembers().remove(chatGroupMember);
						chatGroupMember.deleteFromRealm();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		} else {

			// Contact method
			ContactMethod contactMethod = parseContactMethod(invitationJson.getJSONObject("contact_method"), guestId, realm);
			if (contactMethod != null) {

				// Invitation
				String customUniqueId = eventId + "_" + contactMethod.getHash();
				invitation = realm.where(Invitation.class).equalTo("customUniqueId", customUniqueId).findFirst();
				if (invitation == null) {
					invitation = realm.createObject(Invitation.class, customUniqueId);
				}
				invitation.setId(invitationId);
				invitation.setEventId(eventId);
				invitation.setCreatedAt(DateUtils.parseFormattedDate(invitationJson.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
				invitation.setUpdatedAt(DateUtils.parseFormattedDate(invitationJson.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
				invitation.setDeliveredAt(DateUtils.parseFormattedDate(invitationJson.getString("delivered_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
				// Viewed, accepted and declined dates are only overwritten when their keys exist,
				// so an absent key keeps the earlier state.
				if (invitationJson.has("viewed_at"))
					invitation.setViewedAt(DateUtils.parseFormattedDate(invitationJson.getString("viewed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
				if (invitationJson.has("accepted_at"))
					invitation.setAcceptedAt(DateUtils.parseFormattedDate(invitationJson.getString("accepted_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
				if (invitationJson.has("declined_at"))
					invitation.setDeclinedAt(DateUtils.parseFormattedDate(invitationJson.getString("declined_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

				// The key is only present when parseEvent injected a ticketing date. Without it,
				// guest_count and child_count are required and copied.
				if (!invitationJson.has("ticketingEnabledAt") || invitationJson.get("ticketingEnabledAt") == null) {
					invitation.setGuestCount(invitationJson.getInt("guest_count"));
					invitation.setChildCount(invitationJson.getInt("child_count"));
				}

				invitation.setContactMethod(contactMethod);
				if (invitationJson.has("notification_preference"))
					invitation.setNotificationPreference(invitationJson.getString("notification_preference"));
				invitation.setGuestId(guestId);
				boolean isCoHost = invitationJson.optBoolean("cohost", false);
				invitation.setCoHost(isCoHost);

				// Set isHost here
				Event event = Event.findById(eventId, realm);
				// Host status needs the event and its host locally. The current user's co-host
				// flag on the event is only ever set to true here.
				if (event != null && event.getHost() != null) {
					String hostId = event.getHost().getId();
					invitation.setHost(invitation.getGuestId().equals(hostId));
					if (invitation.isCoHost() && invitation.getGuestId().equals(currentUserId)) {
						event.setCurrentUserCoHost(true);
					}
				}

				invitation.setVerified(invitationJson.getJSONObject("guest").optBoolean("verified", false));
				invitation.setAppUser(invitationJson.getJSONObject("guest").optBoolean("app_user", false));
				// The contact method copies the guest's app-user flag, so contact lists match the
				// invitation.
				invitation.getContactMethod().setAppUser(invitation.isAppUser());

				// A verified guest is shown under their own account name, which is also pushed to
				// the contact method. Unverified guests show the name the inviter typed.
				if (invitation.isVerified()) {
					invitation.setDisplayedFirstname(invitationJson.getJSONObject("guest").getString("first_name"));
					invitation.setDisplayedLastname(invitationJson.getJSONObject("guest").getString("last_name"));
					invitation.getContactMethod().setQuarafenUsername(invitation.getDisplayedFullname());
				} else {
					invitation.setDisplayedFirstname(invitationJson.getString("first_name"));
					invitation.setDisplayedLastname(invitationJson.getString("last_name"));
				}

				invitation.setInvitedFirstname(invitationJson.getString("first_name"));
				invitation.setInvitedLastname(invitationJson.getString("last_name"));

				invitation.setMaskedName(invitationJson.optString("display_name"));
				invitation.setContactMethodDisplayName(invitationJson.optString("contact_method_display_name"));

				// Photo
				String photoUri = invitationJson.getJSONObject("guest").getJSONObject("avatar").getString("medium_url_2x");
				// The path guest.avatar.medium_url_2x is required. The photo URI is only replaced
				// when the value passes safeNullCheck.
				if (TextUtils.safeNullCheck(photoUri)) invitation.setPhotoUri(photoUri);

				// rsvp_state is required, and delivery_state and cost_type are optional.
				invitation.setRsvpState(invitationJson.getString("rsvp_state"));
				if (invitationJson.has("delivery_state"))
					invitation.setDeliveryState(invitationJson.getString("delivery_state"));
				if (invitationJson.has("cost_type"))
					invitation.setCostType(invitationJson.getString("cost_type"));

				// Clearing both flags marks the row as matching the server, with no local add or
				// delete left pending.
				invitation.setToAdd(false);
				invitation.setToDelete(false);

				if (chatGroup != null) {
					// Member
					if (chatGroupMember == null) {
						// A new member row is appended to the event's chat group the first time
						// this guest is seen.
						chatGroupMember = realm.createObject(ChatGroupMember.class);
						chatGroup.getMembers().add(chatGroupMember);
					}
					chatGroupMember.setUserId(guestId);
					// The chat member copies the displayed name, photo, flags and contact hash
					// from the invitation, so chat shows the same identity as the guest list.
					chatGroupMember.setFirstname(invitation.getDisplayedFirstname());
					chatGroupMember.setLastname(invitation.getDisplayedLastname());
					chatGroupMember.setAvatarUrl(invitation.getPhotoUri());
					chatGroupMember.setMe(guestId.equals(currentUserId));
					chatGroupMember.setAppUser(invitation.isAppUser());
					chatGroupMember.setVerified(invitation.isVerified());

					if (invitation.getContactMethod() != null) chatGroupMember.setPhoneHash(invitation.getContactMethod().getHash());
					chatGroupMember.setUpdatedAt(invitation.getUpdatedAt());
				}
			}
		}

		return invitation;
	}
	
	// Medium
	public static String parseMediumPayload(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) return null;
		Medium medium = null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			// Parsing medium
			JSONObject mediumJson = jsonObject.getJSONObject("photo");
			medium = parseMedium(mediumJson, realm);
		} finally {
			realm.commitTransaction();
			realm.close();
		}

		return (medium != null) ? medium.getId() : null;
	}

	public static String parseMediaPayload(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) return null;
		String nextPageUrl = null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			nextPageUrl = jsonObject.optString("next_page_url", null);
			// The media loop follows the same all-failed rule as the other list parsers, inside
			// one transaction committed in finally.
			JSONArray mediaJsonArray = jsonObject.getJSONArray("media");
			if (mediaJsonArray.length() > 0) {
				int errorsCounter = 0;
				for (int i = 0; i < mediaJsonArray.length(); i++) {
					JSONObject mediumJson = mediaJsonArray.getJSONObject(i);
					try {
						parseMedium(mediumJson, realm);
					} catch (JSONException ex) {
						Log.e("Quarafen - Parser", "Error parsing event medium. " + ex.getMessage() + " - Event medium: " + mediumJson.toString());
						errorsCounter += 1;
						if (errorsCounter == mediaJsonArray.length()) {
							Log.e("Quarafen - Parser", "Not a single event medium could be parsed. Throwing exception...");
							throw ex;
						}
					}
				}
			}
		} finally {
			realm.commitTransaction();
			realm.close();
		}

		return nextPageUrl;
	}

	public static Medium parseMedium(JSONObject mediumJson, Realm realm) throws JSONException {
		if (mediumJson == null || realm == null) return null;
		Medium medium = null;

		String mediumId = mediumJson.getString("id");

		// Medium
		Medium mediumToBeUpdatedOrAdded = realm.where(Medium.class).equalTo("id", mediumId).findFirst();
		// The row is created before the destroyed and flagged checks, so a medium that arrives
		// already destroyed is created and deleted in the same transaction.
		if (mediumToBeUpdatedOrAdded == null) mediumToBeUpdatedOrAdded = realm.createObject(Medium.class, mediumId);

		// Both destroyed_at and flagged_at are required keys. A real date in either one removes
		// the medium.
		Date destroyedAt = DateUtils.parseFormattedDate(mediumJson.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		if (destroyedAt != null
				|| DateUtils.parseFormattedDate(mediumJson.getString("flagged_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {

			// Remove medium from database and return null; if removal fails, the medium is returned
			try {
				mediumToBeUpdatedOrAdded.deleteFromRealm();
				return null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return mediumToBeUpdatedOrAdded;
		} else {

			medium = mediumToBeUpdatedOrAdded;

			// mediumable_id is stored as the event id, so media are grouped under their event.
			medium.setEventId(mediumJson.getString("mediumable_id"));

			// type defaults to "photo", and file_state is required.
			medium.setType(mediumJson.optString("type", "photo"));
			medium.setState(mediumJson.getString("file_state"));

			medium.setCreatedAt(DateUtils.parseFormattedDate(mediumJson.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			medium.setUpdatedAt(DateUtils.parseFormattedDate(mediumJson.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

			// File url
			String fileUrl = mediumJson.getJSONObject("file").getString("url_2x");
			// The file object and both URLs are required. Each URL is only stored when it passes
			// safeNullCheck, so unusable values keep the old URLs.
			if (TextUtils.safeNullCheck(fileUrl)) medium.setFileUrl(fileUrl);

			String fileThumbnailUrl = mediumJson.getJSONObject("file").getString("thumbnail_url_2x");
			if (TextUtils.safeNullCheck(fileThumbnailUrl)) medium.setFileThumbnailUrl(fileThumbnailUrl);

			// User
			if (mediumJson.has("user")) {
				// user is optional. When present it is parsed into Realm and becomes the author,
				// and a destroyed user clears the author.
				User author = JSONParser.parseUser(mediumJson.getJSONObject("user"), realm);
				medium.setAuthor(author);
			}

			medium.setLikesCount(mediumJson.getInt("likes_count"));
			medium.setCommentsCount(mediumJson.getInt("comments_count"));

			if (mediumJson.has("like")) {
				// A JSON null like means not liked. A like object counts only if parseMediumLike
				// keeps it, so a destroyed like also reads as not liked.
				MediumLike like = (!mediumJson.isNull("like")) ? JSONParser.parseMediumLike(mediumJson.getJSONObject("like"), realm) : null;
				medium.setLiked(like != null);
			}

			if (mediumJson.has("recent_likes")) {
				// recent_likes replaces the like list, creating it when absent. fullyFetchedAt
				// takes the device clock as the moment the likes were refreshed.
				if (medium.getLikes() == null) {
					medium.setLikes(new RealmList<MediumLike>());
				} else {
					medium.getLikes().clear();
				}
				JSONArray likesJsonArray = mediumJson.getJSONArray("recent_likes");
				for (int i = 0; i < likesJsonArray.length(); i++) {
					JSONObject likeJson = likesJsonArray.getJSONObject(i);
					MediumLike like = JSONParser.parseMediumLike(likeJson, realm);
					if (like != null) medium.getLikes().add(like);
				}
				medium.setFullyFetchedAt(new Date());
			}

			// Check if flagged
			if (mediumJson.has("flag")) {
				// An explicit null flag clears flaggedAt, while a flag object sets it from the
				// flag's updated_at.
				if (!mediumJson.isNull("flag")) {
					JSONObject flagJson = mediumJson.getJSONObject("flag");
					medium.setFlaggedAt(DateUtils.parseFormattedDate(flagJson.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
				} else {
					medium.setFlaggedAt(null);
				}
			}

			// Upload data
			if (mediumJson.has("file_presigned_post")) {
				// The upload target for the medium file follows the same shape as the avatar
				// presigned post, and the UploadData row is reused when present.
				if (medium.getUploadData() == null) {
					medium.setUploadData(realm.createObject(UploadData.class));
				}
				medium.getUploadData().setUrl(mediumJson.getJSONObject("file_presigned_post").getString("url"));
				medium.getUploadData().setAccessKeyId(mediumJson.getJSONObject("file_presigned_post").getJSONObject("fields").getString("AWSAccessKeyId"));
				medium.getUploadData().setKey(mediumJson.getJSONObject("file_presigned_post").getJSONObject("fields").getString("key"));
				medium.getUploadData().setPolicy(mediumJson.getJSONObject("file_presigned_post").getJSONObject("fields").getString("policy"));
				medium.getUploadData().setSignature(mediumJson.getJSONObject("file_presigned_post").getJSONObject("fields").getString("signature"));
				medium.getUploadData().setSuccessRedirectUrl(mediumJson.getJSONObject("file_presigned_post").getJSONObject("fields").getString("success_action_redirect"));
			}
		}

		return medium;
	}

	public static void parseMediumLikesPayload(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) return;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			// Same per-item tolerance and commit-in-finally as the other list parsers.
			JSONArray likesJsonArray = jsonObject.getJSONArray("likes");
			if (likesJsonArray.length() > 0) {
				int errorsCounter = 0;
				for (int i = 0; i < likesJsonArray.length(); i++) {
					JSONObject likeJson = likesJsonArray.getJSONObject(i);
					try {
						parseMediumLike(likeJson, realm);
					} catch (JSONException ex) {
						Log.e("Quarafen - Parser", "Error parsing medium like. " + ex.getMessage() + " - Medium like: " + likeJson.toString());
						errorsCounter += 1;
						if (errorsCounter == likesJsonArray.length()) {
							Log.e("Quarafen - Parser", "Not a single medium like could be parsed. Throwing exception...");
							throw ex;
						}
					}
				}
			}
			Log.d("Quarafen - Parser", "Received and parsed " + likesJsonArray.length() + " medium likes from server!");
		} finally {
			realm.commitTransaction();
			realm.close();
		}
	}

	public static MediumLike parseMediumLike(JSONObject likeJson, Realm realm) throws JSONException {
		if (likeJson == null || realm == null) return null;
		String likeId = likeJson.getString("id");

		MediumLike like = MediumLike.findById(likeId, realm);

		// destroyed_at is optional for likes because it is read with optString. A real date
		// deletes the like and returns null.
		Date destroyedAt = DateUtils.parseFormattedDate(likeJson.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		if (destroyedAt != null) {

			// Do not save to database and remove from db if needed
			if (like != null) like.deleteFromRealm();

			return null;
		} else {

			// Actually save the like
			if (like == null) like = realm.createObject(MediumLike.class, likeId);

			// likeable_id links the like to its medium, and created_at, updated_at and user_id are
			// required.
			like.setMediumId(likeJson.getString("likeable_id"));

			like.setCreatedAt(DateUtils.parseFormattedDate(likeJson.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			like.setUpdatedAt(DateUtils.parseFormattedDate(likeJson.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

			like.setUserId(likeJson.getString("user_id"));

			// The liker's name, avatar and app-user flag are copied onto the like, so a like can
			// be shown without loading the User.
			User user = JSONParser.parseUser(likeJson.getJSONObject("user"), realm);
			if (user != null) {
				like.setUserFirstname(user.getFirstname());
				like.setUserLastname(user.getLastname());
				like.setUserAvatarUrl(user.getAvatarUrl());
				like.setUserAppUser(user.isAppUser());
			}
		}

		return like;
	}

	public static void parseMediumCommentsPayload(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) return;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			JSONArray commentsJsonArray = jsonObject.getJSONArray("comments");
			if (commentsJsonArray.length() > 0) {
				int errorsCounter = 0;
				for (int i = 0; i < commentsJsonArray.length(); i++) {
					JSONObject commentJson = commentsJsonArray.getJSONObject(i);
					try {
						// Comments use the same tolerant loop. Both the count log and the commit
						// run after failures that were tolerated.
						parseMediumComment(commentJson, realm);
					} catch (JSONException ex) {
						Log.e("Quarafen - Parser", "Error parsing medium comment. " + ex.getMessage() + " - Medium comment: " + commentJson.toString());
						errorsCounter += 1;
						if (errorsCounter == commentsJsonArray.length()) {
							Log.e("Quarafen - Parser", "Not a single medium comment could be parsed. Throwing exception...");
							throw ex;
						}
					}
				}
			}
			Log.d("Quarafen - Parser", "Received and parsed " + commentsJsonArray.length() + " medium comments from server!");
		} finally {
			realm.commitTransaction();
			realm.close();
		}
	}

	public static String parseMediumCommentPayload(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) return null;
		MediumComment comment = null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			JSONObject commentJson = jsonObject.getJSONObject("comment");
			// The comment sits under "comment", and its id is returned, or null when it was
			// destroyed.
			comment = parseMediumComment(commentJson, realm);
		} finally {
			realm.commitTransaction();
			realm.close();
		}

		return (comment != null) ? comment.getId() : null;
	}

	public static MediumComment parseMediumComment(JSONObject commentJson, Realm realm) throws JSONException {
		if (commentJson == null || realm == null) return null;
		String commentId = commentJson.getString("id");

		MediumComment comment = MediumComment.findById(commentId, realm);

		// destroyed_at is optional because it is read with optString.
		Date destroyedAt = DateUtils.parseFormattedDate(commentJson.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		if (destroyedAt != null) {

			// Do not save to database and remove from db if needed
			if (comment != null) comment.deleteFromRealm();

			return null;
		} else {

			// Actually save the comment
			if (comment == null) comment = realm.createObject(MediumComment.class, commentId);

			// commentable_id is the medium the comment belongs to.
			comment.setMediumId(commentJson.getString("commentable_id"));

			comment.setContent(commentJson.getString("content"));
			// Comments loaded from the server are marked "sent", which replaces any local pending
			// state on the same id.
			comment.setState("sent");

			comment.setCreatedAt(DateUtils.parseFormattedDate(commentJson.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			comment.setUpdatedAt(DateUtils.parseFormattedDate(commentJson.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

			// The user is required. Its id, names, avatar and app-user flag are copied onto the
			// comment.
			User user = JSONParser.parseUser(commentJson.getJSONObject("user"), realm);
			if (user != null) {
				comment.setUserId(user.getId());
				comment.setUserFirstname(user.getFirstname());
				comment.setUserLastname(user.getLastname());
				comment.setUserAvatarUrl(user.getAvatarUrl());
				comment.setUserAppUser(user.isAppUser());
			}
		}

		return comment;
	}

	public static String parseNotificationsPayload(Context context, JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) return null;
		String nextPageUrl = null;
		int unreadCount = 0;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			// The next page URL is null when the key is missing.
			nextPageUrl = jsonObject.optString("next_page_url", null);
			JSONObject notificationsMetaJsonObject = jsonObject.getJSONObject("meta");
			// meta is required, but unread_count inside it defaults to 0.
			unreadCount = notificationsMetaJsonObject.optInt("unread_count", 0);
			JSONArray notificationsJsonArray = jsonObject.getJSONArray("activities");
			int errorsCounter = 0;
			for (int i = 0; i < notificationsJsonArray.length(); i++) {
				JSONObject notificationJson = notificationsJsonArray.getJSONObject(i);
				try {
					// parseNotification catches its own field errors, so only a missing id or
					// destroyed_at reaches this catch and counts as a failure.
					parseNotification(context, notificationJson, realm);
				} catch (JSONException ex) {
					Log.e("Quarafen - Parser", "Error parsing notification. " + ex.getMessage() + " - Notification: " + notificationJson.toString());
					errorsCounter += 1;
					if (errorsCounter == notificationsJsonArray.length()) {
						Log.e("Quarafen - Parser", "Not a single notification could be parsed. Throwing exception...");
						throw ex;
					}
				}
			}
			Log.d("Quarafen - Parser", "Received and parsed " + notificationsJsonArray.length() + " notifications from server!");
		} finally {
			// The unread count is pushed to Global only after this commit and close, so a thrown
			// exception skips the push.
			realm.commitTransaction();
			realm.close();
		}

		// Send the unread count to Global
		Global.pushFeedUnreadCount(unreadCount);

		return nextPageUrl;
	}
	

    public static FeedItem parseFeedItem(Context context, JSONObject jsonObject, Realm realm) throws JSONException {
        if (jsonObject == null || realm == null) {
            return null;
        }

        FeedItem feedItem = null;

        // A missing slug becomes an empty string, which matches no case and is logged and ignored,
        // so null is returned.
        String slug = jsonObject.optString("slug", "");
        // The slug only admits the activity. The kind of feed item is chosen by verb plus actor,
        // object and target types, and a combination with no matching branch returns null.
        switch (slug) {
            case "user_created_photo_comment":
            case "user_cohost_invitation":
            case "user_invitation_declined":
            case "user_invitation_delivered":
            case "user_group_added":
            case "cohost_invited_guest":
            case "referred_via_link":
            case "user_invitation_delivery_failed":
            case "user_liked_photo":
            case "referred_user_via_link":
            case "user_created_event_comment":
            case "user_referred_new_user":
            case "user_added_event_photo":
            case "user_created_invitation_reply_message":
            case "host_invited_guest":
            case "user_invitation_accepted":
            case "user_created_event_update":
                // created_at is required. Its time in milliseconds is the item timestamp, and an
                // unparseable date gives 0.
                long timestamp = 0L;
                String createdAt = jsonObject.getString("created_at");
                Date createdDate = DateUtils.parseFormattedDate(createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                if (createdDate != null) {
                    timestamp = createdDate.getTime();
                }
                // state is required, and only the exact value "read" counts as read.
                boolean read = "read".equals(jsonObject.getString("state"));

                String verb = jsonObject.getString("verb");
                // Activities whose object is missing or null produce no item.
                if (!jsonObject.has("object") || jsonObject.isNull("object")) {
                    return null;
                }
                // actor, object and target types are all required, even for branches that ignore
                // some of them.
                String actorType = jsonObject.getJSONObject("actor").getString("type");
                String objectType = jsonObject.getJSONObject("object").getString("type");
                String targetType = jsonObject.getJSONObject("target").getString("type");
                String authUserId = AuthUtils.get(context).getAuthUserId();

                if ("sent".equals(verb) && "user".equals(actorType) && "invitation".equals(objectType) && "event".equals(targetType)) {
                    // New invitations are not grouped. Each one creates its own item under a
                    // random id.
                    feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                    feedItem.setType(FeedItem.TYPE_NEW_INVITE);
                    feedItem.setTimestamp(timestamp);
                    feedItem.setRead(read);

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    feedItem.setUserId(userJson.getString("id"));
                    // The actor's name is built as "first last". The custom host name below
                    // replaces it when the event has one.
                    feedItem.setUserFullname(userJson.getString("first_name") + " " + userJson.getString("last_name"));
                    feedItem.setUserPhoto(userJson.getJSONObject("avatar").optString("medium_url_2x"));
                    feedItem.setActiveUser(true);

                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    feedItem.setEventId(eventJson.getString("id"));
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerUrl(eventJson.getJSONObject("flyer").optString("url_2x"));

                    String customHostName = eventJson.optString("custom_host_name");
                    if (TextUtils.safeNullCheck(customHostName)) {
                        feedItem.setUserFullname(customHostName);
                    }

                    String eventOwnerId = eventJson.optString("user_id");
                    // The item is marked as the user's own event when the event's user_id matches
                    // the signed-in user.
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if ("cohost".equals(verb) && "user".equals(actorType) && "invitation".equals(objectType) && "event".equals(targetType)) {
                    // Co-host promotions are also not grouped and read the same actor and event
                    // fields as new invitations.
                    feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                    feedItem.setType(FeedItem.TYPE_PROMOTED_TO_COHOST);
                    feedItem.setTimestamp(timestamp);
                    feedItem.setRead(read);

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    feedItem.setUserId(userJson.getString("id"));
                    feedItem.setUserFullname(userJson.getString("first_name") + " " + userJson.getString("last_name"));
                    feedItem.setUserPhoto(userJson.getJSONObject("avatar").optString("medium_url_2x"));
                    feedItem.setActiveUser(true);

                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    feedItem.setEventId(eventJson.getString("id"));
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerUrl(eventJson.getJSONObject("flyer").optString("url_2x"));

                    String customHostName = eventJson.optString("custom_host_name");
                    if (TextUtils.safeNullCheck(customHostName)) {
                        feedItem.setUserFullname(customHostName);
                    }

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if ("created".equals(verb) && "user".equals(actorType) && "event_update".equals(objectType) && "event".equals(targetType)) {
                    // Event updates are not grouped either. No user id is set on them, and the
                    // message is the update content.
                    feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                    feedItem.setType(FeedItem.TYPE_EVENT_UPDATE);
                    feedItem.setTimestamp(timestamp);
                    feedItem.setRead(read);

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    feedItem.setUserFullname(userJson.getString("first_name") + " " + userJson.getString("last_name"));

                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    feedItem.setEventId(eventJson.getString("id"));
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String customHostName = eventJson.optString("custom_host_name");
                    if (TextUtils.safeNullCheck(customHostName)) {
                        feedItem.setUserFullname(customHostName);
                    }

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                    JSONObject updateJson = jsonObject.getJSONObject("object").getJSONObject("event_update");
                    feedItem.setMessage(updateJson.getString("content"));

                } else if ("failed".equals(verb) && "invitation".equals(actorType) && "user".equals(objectType) && "event".equals(targetType)) {
                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    String eventId = eventJson.getString("id");

                    // look for a matching feed item less than two minutes old by looking at event ID
                    long timeframe = System.currentTimeMillis() - FeedItem.DELAY_BEFORE_NEW_AGGREGATION;
                    // Grouping rule: a failed invitation joins an existing TYPE_INVITATION_FAILED item for the
                    // same event whose "createdAt" is later than now minus DELAY_BEFORE_NEW_AGGREGATION (two minutes
                    // by the local clock). Otherwise a new item is started. The grouped item is
                    // returned, not a new one.
                    feedItem = realm.where(FeedItem.class)
                            .equalTo("type", FeedItem.TYPE_INVITATION_FAILED)
                            .equalTo("eventId", eventId)
                            .greaterThan("createdAt", timeframe)
                            .findFirst();

                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        feedItem.setType(FeedItem.TYPE_INVITATION_FAILED);
                    }

                    // The grouped item keeps the latest timestamp. read stays true only if the old
                    // item and the new activity were both read, so one unread activity makes the
                    // group unread.
                    if (timestamp > feedItem.getTimestamp()) {
                        feedItem.setTimestamp(timestamp);
                    }
                    feedItem.setRead(read && feedItem.isRead());

                    JSONObject userJson = jsonObject.getJSONObject("object").getJSONObject("user");
                    // The failed branch adds a new FeedUser each time it runs, even when that user
                    // is already in the group.
                    FeedUser feedUser = realm.createObject(FeedUser.class);
                    feedUser.setId(userJson.getString("id"));
                    feedUser.setFirstname(userJson.getString("first_name"));
                    feedUser.setLastname(userJson.getString("last_name"));
                    feedUser.setAppUser(userJson.optBoolean("app_user", false));
                    feedUser.setAvatarUrl(userJson.getJSONObject("avatar").optString("medium_url_2x"));
                    feedUser.setActivityTimestamp(timestamp);
                    feedItem.getUsers().add(feedUser);

                    // An unverified user is named from the invitation. When both names fail
                    // safeNullCheck, the invitation's display_name becomes the first name.
                    if (!userJson.optBoolean("verified", false)) {
                        JSONObject invitationJson = jsonObject.getJSONObject("actor").getJSONObject("invitation");

                        feedUser.setFirstname(invitationJson.getString("first_name"));
                        feedUser.setLastname(invitationJson.getString("last_name"));

                        if (!TextUtils.safeNullCheck(feedUser.getFirstname()) && !TextUtils.safeNullCheck(feedUser.getLastname())) {
                            feedUser.setFirstname(invitationJson.optString("display_name"));
                        }
                    }

                    feedItem.setEventId(eventId);
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                    // now compute the message string
                    RealmResults<FeedUser> users = feedItem.getUsers().where().findAllSorted("activityTimestamp", Sort.DESCENDING);
                    if (users.size() > 0) {
                        switch (users.size()) {
                            case 1:
                                feedItem.setMessage(
                                        String.format(
                                                context.getString(R.string.invitation_failed_text_for_1),
                                                users.first().getFullname()
                                        ));
                                break;
                            case 2:
                                feedItem.setMessage(
                                        String.format(
                                                context.getString(R.string.invitation_failed_text_for_2),
                                                users.get(0).getFirstname(),
                                                users.get(1).getFirstname()
                                        ));
                                break;
                            default:
                                feedItem.setMessage(
                                        String.format(
                                                context.getString(R.string.invitation_failed_text_for_more),
                                                users.get(0).getFirstname(),
                                                String.valueOf(users.size() - 1)
                                        ));
                                break;
                        }
                    }

                } else if (("accepted".equals(verb) || "declined".equals(verb)) && "user".equals(actorType) && "invitation".equals(objectType) && "event".equals(targetType)) {
                    // Accepted and declined activities are grouped separately by type and event
                    // within the aggregation window.
                    int type = "accepted".equals(verb) ? FeedItem.TYPE_INVITATION_ACCEPTED : FeedItem.TYPE_INVITATION_DECLINED;
                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    String eventId = eventJson.getString("id");

                    // look for a matching feed item less than two minutes old by looking at event ID
                    long timeframe = System.currentTimeMillis() - FeedItem.DELAY_BEFORE_NEW_AGGREGATION;
                    feedItem = realm.where(FeedItem.class)
                            .equalTo("type", type)
                            .equalTo("eventId", eventId)
                            .greaterThan("createdAt", timeframe)
                            .findFirst();

                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        feedItem.setType(type);
                    }

                    long feedItemTimestamp = feedItem.getTimestamp();
                    if (timestamp > feedItemTimestamp) {
                        feedItem.setTimestamp(timestamp);
                    }
                    feedItem.setRead(read && feedItem.isRead());

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    String userId = userJson.getString("id");

                    // Reuse the FeedUser if it is already attached to the feed item
                    FeedUser feedUser = feedItem.getUsers().where().equalTo("id", userId).findFirst();
                    if (feedUser == null) {
                        feedUser = realm.createObject(FeedUser.class);
                        feedUser.setId(userId);
                        feedUser.setFirstname(userJson.getString("first_name"));
                        feedUser.setLastname(userJson.getString("last_name"));
                        feedUser.setAppUser(userJson.optBoolean("app_user", false));
                        feedUser.setAvatarUrl(userJson.getJSONObject("avatar").optString("medium_url_2x"));
                        feedUser.setActivityTimestamp(timestamp);
                        feedItem.getUsers().add(feedUser);
                    }

                    if (!userJson.optBoolean("verified", false)) {
                        JSONObject invitationJson = jsonObject.getJSONObject("object").getJSONObject("invitation");

                        feedUser.setFirstname(invitationJson.getString("first_name"));
                        feedUser.setLastname(invitationJson.getString("last_name"));

                        if (!TextUtils.safeNullCheck(feedUser.getFirstname()) && !TextUtils.safeNullCheck(feedUser.getLastname())) {
                            feedUser.setFirstname(invitationJson.optString("display_name"));
                        }
                    }

                    feedItem.setEventId(eventId);
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if (("host_invited".equals(verb) || "cohost_invited".equals(verb)) && "user".equals(actorType) && "invitation".equals(objectType) && "event".equals(targetType)) {
                    // Host and co-host invitations are grouped per type, event and inviting user
                    // within the window.
                    int type = "host_invited".equals(verb) ? FeedItem.TYPE_HOST_INVITED : FeedItem.TYPE_COHOST_INVITED;
                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    String eventId = eventJson.getString("id");

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    String userId = userJson.getString("id");

                    // look for a matching feed item less than two minutes old by looking at event ID
                    long timeframe = System.currentTimeMillis() - FeedItem.DELAY_BEFORE_NEW_AGGREGATION;
                    feedItem = realm.where(FeedItem.class)
                            .equalTo("type", type)
                            .equalTo("eventId", eventId)
                            .equalTo("userId", userId)
                            .greaterThan("createdAt", timeframe)
                            .findFirst();

                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        feedItem.setType(type);
                    }

                    long feedItemTimestamp = feedItem.getTimestamp();
                    if (timestamp > feedItemTimestamp) {
                        feedItem.setTimestamp(timestamp);
                    }
                    feedItem.setRead(read && feedItem.isRead());

                    // The inviter's name, app-user flag and photo are overwritten from the latest
                    // activity.
                    feedItem.setUserFullname(TextUtils.getFullname(userJson.getString("first_name"), userJson.getString("last_name")));
                    feedItem.setActiveUser(userJson.optBoolean("app_user", false));
                    feedItem.setUserPhoto(userJson.getJSONObject("avatar").optString("medium_url_2x"));

                    // look for the FeedUser object in the feed item. If found, don't do anything else.
                    JSONObject invitationJson = jsonObject.getJSONObject("object").getJSONObject("invitation");
                    String invitationId = invitationJson.getString("id");

                    // The invitees are keyed by invitation id, not user id, so each invitation
                    // adds one entry.
                    FeedUser feedUser = feedItem.getUsers().where().equalTo("id", invitationId).findFirst();
                    if (feedUser == null) {
                        feedUser = realm.createObject(FeedUser.class);
                        feedUser.setId(invitationId);
                        feedUser.setFirstname(invitationJson.getString("first_name"));
                        feedUser.setLastname(invitationJson.getString("last_name"));
                        if (invitationJson.has("guest")) {
                            feedUser.setAvatarUrl(invitationJson.getJSONObject("guest").getJSONObject("avatar").optString("medium_url_2x"));
                        }
                        feedUser.setActivityTimestamp(timestamp);
                        feedItem.getUsers().add(feedUser);
                    }

                    feedItem.setEventId(eventId);
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if ("created".equals(verb) && "user".equals(actorType) && "comment".equals(objectType) && "event".equals(targetType)) {
                    // Event chat comments are grouped per event. Each comment appends one FeedChat
                    // to the shared item.
                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    String eventId = eventJson.getString("id");

                    // look for a matching feed item less than two minutes old by looking at event ID
                    long timeframe = System.currentTimeMillis() - FeedItem.DELAY_BEFORE_NEW_AGGREGATION;
                    feedItem = realm.where(FeedItem.class)
                            .equalTo("type", FeedItem.TYPE_EVENT_CHAT)
                            .equalTo("eventId", eventId)
                            .greaterThan("createdAt", timeframe)
                            .findFirst();

                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        feedItem.setType(FeedItem.TYPE_EVENT_CHAT);
                    }
                    if (timestamp > feedItem.getTimestamp()) {
                        feedItem.setTimestamp(timestamp);
                    }
                    feedItem.setRead(read && feedItem.isRead());

                    // now parse the types of location, text, image
                    JSONObject commentObj = jsonObject.getJSONObject("object").getJSONObject("comment");
                    JSONObject metadata = commentObj.optJSONObject("metadata");

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    String firstname = userJson.getString("first_name");
                    String lastname = userJson.getString("last_name");

                    // Without metadata the comment counts as text. Metadata without body_type
                    // gives an empty type, which also falls to the text case.
                    String type = (metadata != null) ? metadata.optString("body_type") : "text";

                    FeedChat feedChat = realm.createObject(FeedChat.class);
                    feedChat.setType(type);
                    feedChat.setAuthorFullname(firstname + " " + lastname);
                    feedChat.setActivityTimestamp(timestamp);

                    switch (type) {
                        // Image comments store the large URL, location comments need both
                        // coordinates, and everything else stores the comment content.
                        case "image":
                            feedChat.setImageUrl(metadata.optString("large_url"));
                            break;
                        case "location":
                            feedChat.setLatitude(metadata.getDouble("latitude"));
                            feedChat.setLongitude(metadata.getDouble("longitude"));
                            break;
                        default:
                            feedChat.setText(commentObj.getString("content"));
                            break;
                    }
                    feedItem.getChatMessages().add(feedChat);

                    feedItem.setEventId(eventId);
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if ("added".equals(verb) && "user".equals(actorType) && "photo".equals(objectType) && "event".equals(targetType)) {
                    // Added photos are grouped per event and uploading user. The photo list is
                    // only created for a new item, so an existing group keeps collecting.
                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    String eventId = eventJson.getString("id");

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    String userId = userJson.getString("id");

                    // look for a matching feed item less than two minutes old by looking at event ID
                    long timeframe = System.currentTimeMillis() - FeedItem.DELAY_BEFORE_NEW_AGGREGATION;
                    feedItem = realm.where(FeedItem.class)
                            .equalTo("type", FeedItem.TYPE_EVENT_PHOTO)
                            .equalTo("eventId", eventId)
                            .equalTo("userId", userId)
                            .greaterThan("createdAt", timeframe)
                            .findFirst();

                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        feedItem.setType(FeedItem.TYPE_EVENT_PHOTO);
                        feedItem.setPhotos(new RealmList<Medium>());
                    }

                    if (timestamp > feedItem.getTimestamp()) {
                        feedItem.setTimestamp(timestamp);
                    }
                    feedItem.setRead(read && feedItem.isRead());

                    feedItem.setUserId(userId);

                    // The actor is parsed into Realm. A destroyed actor gives null, which leaves
                    // the name, app-user flag and photo unset.
                    User user = parseUser(userJson, realm);
                    if (user != null) {
                        feedItem.setUserFullname(user.getFullname());
                        feedItem.setActiveUser(user.isAppUser());
                        feedItem.setUserPhoto(user.getAvatarUrl());
                    }

                    JSONObject photoJson = jsonObject.getJSONObject("object").getJSONObject("photo");
                    Medium medium = parseMedium(photoJson, realm);
                    if (medium != null) {
                        // The medium takes the actor as author when its own payload had none. Its
                        // feed item id points back to the group.
                        if (medium.getAuthor() == null) {
                            medium.setAuthor(user);
                        }
                        medium.setActivityTimestamp(timestamp);
                        medium.setFeedItemId(feedItem.getId());
                        feedItem.getPhotos().add(medium);
                    }

                    feedItem.setEventId(eventId);
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if ("liked".equals(verb) && "user".equals(actorType) && "photo".equals(objectType) && "event".equals(targetType)) {
                    JSONObject eventJson = jsonObject.getJSONObject("target").getJSONObject("event");
                    String eventId = eventJson.getString("id");

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    String userId = userJson.getString("id");

                    // Likes are never grouped. Each like creates its own TYPE_PHOTO_LIKE item with a new
                    // random id.
                    feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                    feedItem.setType(FeedItem.TYPE_PHOTO_LIKE);
                    feedItem.setPhotos(new RealmList<Medium>());
                    feedItem.setTimestamp(timestamp);
                    feedItem.setRead(read);

                    feedItem.setUserId(userId);

                    User user = parseUser(userJson, realm);
                    if (user != null) {
                        feedItem.setUserFullname(user.getFullname());
                        feedItem.setActiveUser(user.isAppUser());
                        feedItem.setUserPhoto(user.getAvatarUrl());
                    }

                    JSONObject photoJson = jsonObject.getJSONObject("object").getJSONObject("photo");
                    Medium medium = parseMedium(photoJson, realm);
                    if (medium != null) {
                        // The like item records the medium's id and file URL directly, so it can
                        // be shown without walking the photo list.
                        feedItem.setMediumId(medium.getId());
                        feedItem.setMediumUrl(medium.getFileUrl());
                        feedItem.getPhotos().add(medium);
                    }

                    feedItem.setEventId(eventId);
                    feedItem.setEventName(eventJson.getString("name"));
                    feedItem.setFlyerThumbnailUrl(eventJson.getJSONObject("flyer").optString("thumbnail_url_2x"));

                    String eventOwnerId = eventJson.optString("user_id");
                    feedItem.setMyEvent(eventOwnerId != null && eventOwnerId.equals(authUserId));

                } else if ("created".equals(verb) && "user".equals(actorType) && "comment".equals(objectType) && "photo".equals(targetType)) {
                    JSONObject photoJson = jsonObject.getJSONObject("target").getJSONObject("photo");
                    // The photo's mediumable_id is its event id, which is used both to group items
                    // and to look up the event.
                    String eventId = photoJson.getString("mediumable_id");

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    userJson.getString("id");

                    // look for a matching feed item less than two minutes old by looking at event ID
                    long timeframe = System.currentTimeMillis() - FeedItem.DELAY_BEFORE_NEW_AGGREGATION;
                    feedItem = realm.where(FeedItem.class)
                            .equalTo("type", FeedItem.TYPE_PHOTO_COMMENT)
                            .equalTo("eventId", eventId)
                            .greaterThan("createdAt", timeframe)
                            .findFirst();
                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        feedItem.setType(FeedItem.TYPE_PHOTO_COMMENT);
                        feedItem.setPhotos(new RealmList<Medium>());
                    }

                    if (timestamp > feedItem.getTimestamp()) {
                        feedItem.setTimestamp(timestamp);
                    }
                    feedItem.setRead(read && feedItem.isRead());

                    User user = parseUser(userJson, realm);
                    Medium medium = parseMedium(photoJson, realm);
                    if (medium != null) {
                        feedItem.setMediumId(medium.getId());
                        feedItem.setMediumUrl(medium.getFileUrl());
                        feedItem.getPhotos().add(medium);
                    }

                    feedItem.setEventId(eventId);

                    // Event name and flyer come from the local Event. When it is missing or has no
                    // flyer, the item is marked incomplete and a fetch is started.
                    Event event = Event.findById(eventId, realm);
                    if (event != null && event.getFlyer() != null) {
                        feedItem.setEventName(event.getName());
                        feedItem.setFlyerThumbnailUrl(event.getFlyer().getFinalFlyerThumbnailUrl());

                    } else {
                        // event not known locally yet: mark the item incomplete and fetch the event
                        feedItem.setIncompleteEventData(true);
                        Api.getEvent(eventId, true, context);
                    }

                    JSONObject commentJson = jsonObject.getJSONObject("object").getJSONObject("comment");
                    // Comments on photos carry no metadata here, so each FeedChat is stored as
                    // text with the commenter's name.
                    FeedChat feedChat = realm.createObject(FeedChat.class);
                    // assume text
                    feedChat.setType("text");
                    feedChat.setAuthorFullname(user != null ? user.getFullname() : "");
                    feedChat.setActivityTimestamp(timestamp);
                    feedChat.setText(commentJson.getString("content"));
                    feedItem.getChatMessages().add(feedChat);

                } else if ("added".equals(verb) && "user".equals(actorType) && "group_member".equals(objectType) && "named_group".equals(targetType)) {
                    // Group-member additions are not grouped. They carry the named group's id,
                    // name, avatar and member count.
                    feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                    feedItem.setType(FeedItem.TYPE_GROUP_MEMBER);
                    feedItem.setTimestamp(timestamp);
                    feedItem.setRead(read);

                    JSONObject userJson = jsonObject.getJSONObject("actor").getJSONObject("user");
                    feedItem.setUserId(userJson.getString("id"));
                    feedItem.setUserFullname(userJson.getString("first_name") + " " + userJson.getString("last_name"));
                    feedItem.setUserPhoto(userJson.getJSONObject("avatar").optString("medium_url_2x"));
                    feedItem.setActiveUser(true);

                    JSONObject groupJson = jsonObject.getJSONObject("target").getJSONObject("named_group");
                    feedItem.setGroupId(groupJson.getString("id"));
                    feedItem.setGroupName(groupJson.getString("name"));
                    feedItem.setGroupThumbnailUrl(groupJson.getJSONObject("avatar").optString("medium_url_2x"));
                    feedItem.setGroupMembersCount(groupJson.getInt("group_members_count"));

                } else if ("referred".equals(verb) && "user".equals(actorType) && ("invitation".equals(objectType) || "referral_link".equals(objectType)) && "credit_log".equals(targetType)) {
                    JSONObject creditJson;

                    // Referrals via link are never merged. Other referrals merge with any TYPE_REFERRED_FRIENDS
                    // item from the last two minutes, whatever the event or user. feedItem is
                    // still null when this block is skipped.
                    if (!slug.equals("referred_via_link")) {
                        // look for a matching feed item less than two minutes old
                        long timeframe = System.currentTimeMillis() - FeedItem.DELAY_BEFORE_NEW_AGGREGATION;
                        feedItem = realm.where(FeedItem.class)
                                .equalTo("type", FeedItem.TYPE_REFERRED_FRIENDS)
                                .greaterThan("createdAt", timeframe)
                                .findFirst();
                    }

                    if (feedItem == null) {
                        feedItem = realm.createObject(FeedItem.class, UUID.randomUUID().toString());
                        // Slug referred_via_link gives TYPE_REFERRED_BY. Every other referral gives
                        // TYPE_REFERRED_FRIENDS.
                        feedItem.setType(slug.equals("referred_via_link") ? FeedItem.TYPE_REFERRED_BY : FeedItem.TYPE_REFERRED_FRIENDS);
                    }
                    if (timestamp > feedItem.getTimestamp()) {
                        feedItem.setTimestamp(timestamp);
                    }
                    feedItem.setRead(read && feedItem.isRead());

                    creditJson = jsonObject.getJSONObject("target").getJSONObject("credit_log");
                    // Credits and count accumulate across the group. Referrals worth 5 and 10 in
                    // one window give 15 credits and a count of 2 on top of the item's stored
                    // starting values.
                    feedItem.setCredits(feedItem.getCredits() + creditJson.getInt("amount"));
                    feedItem.setGroupMembersCount(feedItem.getGroupMembersCount() + 1);

                }
                break;

            default:
                Log.w("Quarafen - Parser", "Ignoring unknown feed item: " + jsonObject);
                break;
        }

        return feedItem;
    }

    /**
     * Parses a JSON representation of a notification.
     *
     * @param  json   the JSON representation of the notification.
     * @param  realm  the Realm instance to use for looking up or creating a Notif object.
     * @return        the parsed Notif object, or null if it was destroyed.
     * @throws        JSONException  if the id or destruction date of the notification is missing.
     */
    public static Notif parseNotification(Context context, JSONObject json, Realm realm) throws JSONException {
        // Null input returns before any lookup.
        if (json == null || realm == null) return null;

        String id = json.getString("id");
        // The row is created before the destroyed check, so a destroyed notification never seen
        // before is created and then deleted.
        Notif notif = realm.where(Notif.class).equalTo("id", id).findFirst();
        if (notif == null) notif = realm.createObject(Notif.class, id);

        // destroyed_at is required and is read outside the inner try, so a missing key throws to
        // the caller instead of deleting the row.
        Date destroyedAt = DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (destroyedAt != null) {
            try {
                notif.deleteFromRealm();
                notif = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Errors while mapping the fields are caught below. There the row is deleted and the
            // error is logged, not rethrown, so list callers do not count it as a failure.
            try {
                notif.setRead("read".equals(json.getString("state")));
                notif.setCreatedAt(DateUtils.parseFormattedDate(json.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                notif.setUpdatedAt(DateUtils.parseFormattedDate(json.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                notif.setVerb(json.getString("verb"));

                notif.setObjectType(json.getJSONObject("object").getString("type"));
                // Content is copied for comments, event updates and reply messages. Reply messages
                // also keep the contact method type and hash.
                switch (notif.getObjectType()) {
                    case "comment":
                    case "event_update":
                        notif.setObjectContent(json.getJSONObject("object").getJSONObject(notif.getObjectType()).getString("content"));
                        break;
                    case "invitation_reply_message":
                        notif.setObjectContent(json.getJSONObject("object").getJSONObject(notif.getObjectType()).getString("content"));
                        notif.setReplyContactMethod(json.getJSONObject("object").getJSONObject(notif.getObjectType()).getJSONObject("contact_method").getString("type"));
                        notif.setReplyContactHash(json.getJSONObject("object").getJSONObject(notif.getObjectType()).getJSONObject("contact_method").getString("hash"));
                        break;
                }

                notif.setActorType(json.getJSONObject("actor").getString("type"));
                switch (notif.getActorType()) {
                    case "user":
                        String firstName = json.getJSONObject("actor").getJSONObject(notif.getActorType()).getString("first_name");
                        String lastName = json.getJSONObject("actor").getJSONObject(notif.getActorType()).getString("last_name");
                        // Takes the name from the invitation if the actor isn't verified
                        if (!json.getJSONObject("actor").getJSONObject(notif.getActorType()).getBoolean("verified") && "invitation".equals(notif.getObjectType())) {
                            firstName = json.getJSONObject("object").getJSONObject(notif.getObjectType()).getString("first_name");
                            lastName = json.getJSONObject("object").getJSONObject(notif.getObjectType()).getString("last_name");
                        }
                        notif.setActorName(firstName + " " + lastName);
                        notif.setActorId(json.getJSONObject("actor").getJSONObject(notif.getActorType()).getString("id"));
                        notif.setActorAvatarUrl(json.getJSONObject("actor").getJSONObject(notif.getActorType()).getJSONObject("avatar").getString("medium_url_2x"));
                        break;
                }

                notif.setTargetType(json.getJSONObject("target").getString("type"));
                switch (notif.getTargetType()) {
                    case "event":
                        notif.setTargetImageUrl(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getJSONObject("flier").getString("thumbnail_url_2x"));
                        notif.setTargetId(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getString("id"));

                        notif.setTargetName(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getString("name"));

                        String customHostName = json.getJSONObject("target").getJSONObject(notif.getTargetType()).getString("custom_host_name");
                        // && binds tighter than ||, so the custom host name replaces the actor for
                        // any event update, or for an invitation whose verb is "sent".
                        if (TextUtils.safeNullCheck(customHostName) && ("event_update".equals(notif.getObjectType()) || "invitation".equals(notif.getObjectType()) && "sent".equals(notif.getVerb()))) {
                            notif.setActorName(customHostName);
                        }
                        break;
                    case "photo":
                        notif.setTargetImageUrl(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getJSONObject("file").getString("thumbnail_url_2x"));
                        notif.setTargetId(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getString("id"));
                        break;
                }

                String message = null;

                // Without a context no text is built, and the message is stored as null.
                if (context != null) {
                    String verb = notif.getVerb();
                    // Each verb checks its actor, object and target types. Combinations that do
                    // not match leave the message null.
                    switch (verb) {
                        case "accepted": {
                            if ("user".equals(notif.getActorType()) && "invitation".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                message = String.format(context.getString(R.string.notif_invitation_accepted), notif.getActorName(), notif.getTargetName());
                            }
                        }
                        break;
                        case "declined": {
                            if ("user".equals(notif.getActorType()) && "invitation".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                message = String.format(context.getString(R.string.notif_invitation_declined), notif.getActorName(), notif.getTargetName());
                            }
                        }
                        break;
                        case "failed": {
                            if ("invitation".equals(notif.getActorType()) && "user".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                // For failed deliveries the actor is the invitation, so the name
                                // and avatar shown come from the user object.
                                notif.setActorName(json.getJSONObject("object").getJSONObject(notif.getObjectType()).getString("first_name") + " " +
                                        json.getJSONObject("object").getJSONObject(notif.getObjectType()).getString("last_name"));
                                notif.setActorAvatarUrl(json.getJSONObject("object").getJSONObject(notif.getObjectType()).getJSONObject("avatar").getString("medium_url_2x"));
                                message = String.format(context.getString(R.string.notif_invitation_failed), notif.getActorName(), notif.getTargetName());
                            }
                        }
                        break;
                        case "created": {
                            if ("user".equals(notif.getActorType()) && "invitation_reply_message".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                message = String.format(context.getString(R.string.notif_invitation_reply_message), notif.getActorName(), notif.getObjectContent());
                            } else if ("user".equals(notif.getActorType()) && "comment".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                JSONObject metadata = json.getJSONObject("object").getJSONObject(notif.getObjectType()).optJSONObject("metadata");
                                String type = metadata != null ? metadata.optString("body_type") : null;
                                // A missing metadata object counts as text. An empty body_type
                                // reaches the default case and also formats as text.
                                if (type == null) type = "text";
                                switch (type) {
                                    case "image":
                                        message = String.format(context.getString(R.string.notif_event_comment_image), notif.getActorName(), notif.getTargetName());
                                        // Uses the comment's image as the target image if it has one
                                        String imageUrl = metadata.optString("thumb_url");
                                        if (TextUtils.safeNullCheck(imageUrl)) notif.setTargetImageUrl(imageUrl);
                                        break;
                                    case "location":
                                        message = String.format(context.getString(R.string.notif_event_comment_location), notif.getActorName(), notif.getTargetName());
                                        break;
                                    default:
                                        message = String.format(context.getString(R.string.notif_event_comment), notif.getActorName(), notif.getTargetName(), notif.getObjectContent());
                                        break;
                                }
                            } else if ("user".equals(notif.getActorType()) && "comment".equals(notif.getObjectType()) && "photo".equals(notif.getTargetType())) {
                                notif.setEventId(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getString("mediumable_id"));
                                message = String.format(context.getString(R.string.notif_photo_comment), notif.getActorName(), notif.getObjectContent());
                            } else if ("user".equals(notif.getActorType()) && "event_update".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                message = String.format(context.getString(R.string.notif_event_update), notif.getActorName(), notif.getTargetName(), notif.getObjectContent());
                            }
                            break;
                        }
                        case "added":
                            if ("user".equals(notif.getActorType()) && "photo".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                message = String.format(context.getString(R.string.notif_photo_added), notif.getActorName(), notif.getTargetName());
                            }
                            break;
                        case "liked":
                            if ("user".equals(notif.getActorType()) && "photo".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                // The target type is changed to "photo" first, because the next
                                // two lines read the object through getTargetType() and need the
                                // photo key.
                                notif.setEventId(json.getJSONObject("target").getJSONObject(notif.getTargetType()).getString("id"));
                                notif.setTargetType("photo");
                                notif.setTargetImageUrl(json.getJSONObject("object").getJSONObject(notif.getTargetType()).getJSONObject("file").getString("thumbnail_url_2x"));
                                notif.setTargetId(json.getJSONObject("object").getJSONObject(notif.getTargetType()).getString("id"));
                                message = String.format(context.getString(R.string.notif_photo_liked), notif.getActorName(), notif.getTargetName());
                            }
                            break;
                        case "sent":
                            if ("user".equals(notif.getActorType()) && "invitation".equals(notif.getObjectType()) && "event".equals(notif.getTargetType())) {
                                message = String.format(context.getString(R.string.notif_invitation_sent), notif.getActorName(), notif.getTargetName());
                            }
                            break;
                    }
                }

                notif.setMessage(message);
            } catch (JSONException e) {
                notif.deleteFromRealm();
                Log.e("Quarafen - Parser", "Could not parse notification: " + json);
            }
        }

        return notif;
    }

    /**
     * Parses a JSON paginated list of event comments.
     *
     * @param  json   the JSON representation of the paginator response.
     * @return        the URL of the next page, or null if there is none.
     * @throws        JSONException  if the comments array is missing or not a single comment could be parsed.
     */
    public static String parseEventCommentsPayload(JSONObject json) throws JSONException {
        if (json == null) return null;

        String nextPageUrl = null;

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            nextPageUrl = json.optString("next_page_url", null);
            JSONArray jsonArray = json.getJSONArray("comments");
            // n counts failed comments, and the exception is rethrown only when it reaches the
            // array length.
            int n = 0;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                try {
                    parseEventComment(obj, realm);
                } catch (JSONException e) {
                    Log.e("Quarafen - Parser", "Error parsing event comment. " + e.getMessage() + " - Event comment: " + obj.toString());
                    if (++n == jsonArray.length()) {
                        Log.e("Quarafen - Parser", "Not a single event comment could be parsed. Throwing exception...");
                        throw e;
                    }
                }
            }
        } finally {
            realm.commitTransaction();
            realm.close();
        }

        return nextPageUrl;
    }

    /**
     * Parses a JSON payload holding an event comment.
     *
     * @param  json  the JSON payload holding the comment.
     * @return       the id of the parsed event comment.
     * @throws       JSONException  if the JSON response is missing expected fields.
     */
    public static String parseEventCommentPayload(JSONObject json) throws JSONException {
        if (json == null) return null;

        String commentId = null;

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            JSONObject obj = json.getJSONObject("comment");
            // The comment sits under "comment", and its id is returned, or null when it was
            // deleted.
            ChatMessage cm = parseEventComment(obj, realm);
            if (cm != null) commentId = cm.getId();
        } finally {
            realm.commitTransaction();
            realm.close();
        }

        return commentId;
    }

    /**
     * Parses a JSON representation of an event comment.
     *
     * @param  json   the JSON representation of the comment.
     * @param  realm  the Realm instance to use for looking up or creating a ChatMessage object.
     * @return        the parsed ChatMessage object, or null if it was destroyed.
     * @throws        JSONException  if any of the fields in the JSON representation of the comment is missing.
     */
    public static ChatMessage parseEventComment(JSONObject json, Realm realm) throws JSONException {
        // The log runs before the null check, so null input is logged too.
        Log.d("Quarafen - Parser", "Parsing comment: " + json);

        if (json == null || realm == null) return null;

        String id = json.getString("id");
        ChatMessage cm = realm.where(ChatMessage.class).equalTo("id", id).findFirst();
        // The row is created before the destroyed check, as with notifications.
        if (cm == null) cm = realm.createObject(ChatMessage.class, id);


        // destroyed_at is a required key for event comments.
        Date destroyedAt = DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (destroyedAt != null) {
            try {
                cm.deleteFromRealm();
                cm = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // commentable_id is the event id, and content, created_at and updated_at are required.
            cm.setEventId(json.getString("commentable_id"));
            cm.setContent(json.getString("content"));

            Date timestamp = DateUtils.parseFormattedDate(json.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // created_at becomes the timestamp in milliseconds, and an unparseable date stores 0.
            cm.setTimestamp(timestamp != null ? timestamp.getTime() : 0L);

            cm.setUpdatedAt(DateUtils.parseFormattedDate(json.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

            cm.setAuthor(parseUser(json.getJSONObject("user"), realm));
            // Comments loaded from the server are marked sent, which replaces any local pending
            // status on the same id.
            cm.setStatus(ChatMessage.STATUS_SENT);

            JSONObject metadata = json.optJSONObject("metadata");
            // Metadata with body_type sets the subtype. Image comments need thumb_url, large_url,
            // width and height, and location comments need both coordinates.
            if (metadata != null && metadata.has("body_type")) {
                cm.setSubtype(metadata.getString("body_type"));
                if ("image".equals(cm.getSubtype())) {
                    // Image comments
                    cm.setImageThumbnailUrl(metadata.getString("thumb_url"));
                    cm.setImageLargeUrl(metadata.getString("large_url"));
                    cm.setImageWidth(metadata.getInt("width"));
                    cm.setImageHeight(metadata.getInt("height"));
                } else if ("location".equals(cm.getSubtype())) {
                    // Location comments
                    cm.setLatitude(metadata.getDouble("latitude"));
                    cm.setLongitude(metadata.getDouble("longitude"));
                }
            } else {
                cm.setSubtype("text");
            }
        }

        return cm;
    }

    public static String parseChatImageUploadPayload(JSONObject json, String localUploadId) throws JSONException {
        if (json == null) return null;

        String uploadId = null;

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            JSONObject obj = json.getJSONObject("upload");

            // The local upload is looked up by the client id the caller created before the server
            // answered.
            ChatImageUpload localUpload = realm.where(ChatImageUpload.class).equalTo("id", localUploadId != null ? localUploadId : "").findFirst();

            uploadId = obj.getString("id");
            // The local object is reused only when the server returned the same id. Otherwise a
            // new row is created under the server id.
            ChatImageUpload upload = localUploadId != null && localUploadId.equals(uploadId) && localUpload != null ?
                    localUpload :
                    realm.createObject(ChatImageUpload.class, uploadId);
            // A new upload object takes over the local one and relinks its comment
            if (upload != localUpload) {
                // The new row copies the local upload's fields and the local row is deleted. The
                // comment it referenced is then pointed at the server id.
                if (localUpload != null) {
                    upload.copy(localUpload);
                    localUpload.deleteFromRealm();
                }

                if (TextUtils.safeNullCheck(upload.getCommentId())) {
                    ChatMessage cm = ChatMessage.findById(realm, upload.getCommentId());
                    if (cm != null) {
                        cm.setUploadId(uploadId);
                    }
                }
            }

            // state is required. "not_uploaded" stores the upload and callback URLs, and any other
            // state stores the thumbnail and large image URLs.
            upload.setState(obj.getString("state"));
            if ("not_uploaded".equals(upload.getState())) {
                upload.setUploadUrl(obj.getString("upload_url"));
                upload.setCallbackUrl(obj.getString("callback_url"));
            } else {
                upload.setImageThumbnailUrl(obj.getString("thumbnail_2x"));
                upload.setImageLargeUrl(obj.getString("large"));
            }
        } finally {
            realm.commitTransaction();
            realm.close();
        }

        return uploadId;
    }

    /**
     * Parses a JSON representation of the active flyers payload.
     *
     * @param  json           the JSON representation of the flyers.
     * @param  partialUpdate  if false, all FlyerDesign objects in the database will be reset to disabled before applying the parsed data, and the designs get positions by their order in the payload.
     *
     * @return                true if a gallery other than "quarafen" holds at least one flyer design (False otherwise).
     * @throws                JSONException  if the expected keys "flyer_designs" and "active_galleries" are missing.
     */
    public static boolean parseActiveFlyersPayload(Context context, JSONObject json, boolean partialUpdate) throws JSONException {
        if (json == null) return false;
        Log.d("QUARAFEN", ">>> Parsing active flyers: " + json);

        // The result starts false and can only become true while galleries are read.
        boolean hasActiveFlyers = false;

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            // Resets all designs to disabled first if it isn't a partial update
            if (!partialUpdate) {
                // A full refresh disables every stored design first, so designs missing from the
                // payload stay disabled.
                for (FlyerDesign design : realm.where(FlyerDesign.class).findAll()) {
                    design.setStatus("disabled");
                }
            }

            // flyer_designs.active_galleries is required, and a missing path throws and rolls
            // back.
            JSONArray galleryArray = json.getJSONObject("flyer_designs").getJSONArray("active_galleries");
            for (int i = 0; i < galleryArray.length(); i++) {
                JSONObject gallery = galleryArray.getJSONObject(i);
                String slug = gallery.getString("slug");
                JSONArray flyerDesignArray = gallery.getJSONArray("flyer_designs");

                // Designs in the "quarafen" gallery never count towards the result.
                hasActiveFlyers = hasActiveFlyers || (flyerDesignArray.length() > 0 && !"quarafen".equals(slug));

                // Positions restart at 0 per gallery and only advance for stored designs. For
                // designs A (unsupported), B and C, B gets 0 and C gets 1.
                int flyerDesignPosition = 0;

                for (int j = 0; j < flyerDesignArray.length(); j++) {
                    FlyerDesign design = null;
                    try {
                        // parseFlyerDesign returns null for unsupported designs, which are skipped
                        // without taking a position.
                        design = parseFlyerDesign(flyerDesignArray.getJSONObject(j), partialUpdate, realm, context);
                        if (design == null) {
                            continue;
                        }

                        // Partial updates keep existing positions. Only a full refresh renumbers
                        // designs by payload order.
                        if (!partialUpdate) {
                            design.setPosition(flyerDesignPosition);
                        }

                        design.setGallery(slug);
                        flyerDesignPosition++;
                    } catch (Exception e) {
                        // Designs that can't be parsed are skipped
                    }
                }
            }

            // The commit only runs when the whole loop finished. Per-design errors are caught
            // inside and do not prevent it.
            realm.commitTransaction();
        } catch (Exception e) {
            // Any error outside the per-design catch rolls back, including the disable step. JSON
            // errors propagate, and other errors return the flag as computed so far.
            realm.cancelTransaction();
            if (e instanceof JSONException) throw e;
        } finally {
            realm.close();
        }

        return hasActiveFlyers;
    }

    /**
     * Parses a JSON representation of a flyer design
     *
     * @param  json           the JSON representation of a flyer design.
     * @param  partialUpdate  if true, new designs are disabled in production builds.
     * @param  realm          the Realm instance to use for looking up or creating a FlyerDesign object.
     * @param  context        the context used to check whether the design is supported.
     * @return                the parsed FlyerDesign object, or null if the design isn't supported.
     */
    public static FlyerDesign parseFlyerDesign(JSONObject json, boolean partialUpdate, Realm realm, Context context) throws JSONException {
        if (json == null || realm == null) return null;

        int designNumber = json.getInt("design_number");

        // Unsupported design numbers return null before any row is created.
        if (!Flyer.isSupported(context, designNumber)) {
            return null;
        }

        // The design number is the primary key, and newDesign records whether the row was just
        // created.
        FlyerDesign design = FlyerDesign.findById(designNumber, realm);
        boolean newDesign = false;
        if (design == null) {
            design = realm.createObject(FlyerDesign.class, designNumber);
            newDesign = true;
        }

        design.setSlug(json.getString("design_slug"));
        // The status defaults to "active" when the payload has none.
        design.setStatus(json.optString("status", "active"));

        // In production, partial updates store newly seen designs as disabled, while known designs
        // take the payload status.
        if (MyApplication.isProduction() && partialUpdate && newDesign) {
            design.setStatus("disabled");
        }

        // The optional design fields are only overwritten when present, so a partial design keeps
        // its older layout data.
        if (json.has("default_type"))        design.setDefaultType(json.getString("default_type"));
        if (json.has("layout_slug"))         design.setLayoutSlug(json.getString("layout_slug"));
        if (json.has("image_bg_slug"))       design.setImageBgSlug(json.getString("image_bg_slug"));
        if (json.has("video_bg_slug"))       design.setVideoBgSlug(json.getString("video_bg_slug"));
        if (json.has("image_overlay_slug"))  design.setImageOverlaySlug(json.getString("image_overlay_slug"));
        if (json.has("video_overlay_slug"))  design.setVideoOverlaySlug(json.getString("video_overlay_slug"));
        if (json.has("video_overlay_shader"))design.setVideoOverlayShader(json.getString("video_overlay_shader"));
        if (json.has("filter_slug"))         design.setFilter(json.getString("filter_slug"));
        if (json.has("bg_crop_area")) {
            json.isNull("bg_crop_area");
        }
        if (json.has("layout_properties")) {
            json.isNull("layout_properties");
        }

        return design;
    }

    /**
     * Parses a JSON list of Quarafen accounts.
     *
     * @param  json   the JSON representation of the list of Quarafen accounts.
     * @throws        JSONException  if the contact methods array is missing or not a single Quarafen account could be parsed.
     */
    public static void parseQuarafenAccounts(JSONObject json) throws JSONException {
        if (json == null) return;

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            // contact_methods is required, and every failure inside counts toward the all-failed
            // rethrow.
            JSONArray ja = json.getJSONArray("contact_methods");
            if (ja.length() > 0) {
                int n = 0;
                for (int i = 0; i < ja.length(); i++) {
                    try {
                        JSONObject obj = ja.getJSONObject(i);
                        // No owner id is passed, so ownership comes only from a nested user or
                        // from the stored row.
                        parseContactMethod(obj, null, realm);
                    } catch (Exception e) {
                        Log.e("Quarafen - Parser", "Error parsing Quarafen accounts. " + e.getMessage());
                        if (++n == ja.length()) {
                            Log.e("Quarafen - Parser", "Not a single Quarafen account could be parsed. Throwing exception...");
                            throw e;
                        }
                    }
                }
            }
        } finally {
            realm.commitTransaction();
            realm.close();
        }
    }

    public static String parseConnectionsPayload(JSONObject json, String sharedWithUserId) throws JSONException {
        if (json == null) {
            return null;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            String nextPageUrl = json.optString("next_page_url", null);
            JSONArray connectionsArray = json.getJSONArray("connections");
            int failedCount = 0;
            for (int i = 0; i < connectionsArray.length(); i++) {
                JSONObject connectionJson = connectionsArray.getJSONObject(i);
                try {
                    parseConnection(connectionJson, sharedWithUserId, realm);
                } catch (JSONException ex) {
                    Log.e("Quarafen - Parser", "Error parsing connection. " + ex.getMessage() + " - Connection: " + connectionJson.toString());
                    failedCount++;
                    // Only give up when every connection failed
                    if (failedCount == connectionsArray.length()) {
                        Log.e("Quarafen - Parser", "Not a single connection could be parsed. Throwing exception...");
                        throw ex;
                    }
                }
            }
            // The return value is computed in try, and finally commits and closes before the
            // caller receives it.
            return nextPageUrl;
        } finally {
            realm.commitTransaction();
            realm.close();
        }
    }

    public static Connection parseConnection(JSONObject json, String sharedWithUserId, Realm realm) throws JSONException {
        if (json == null || realm == null) {
            return null;
        }
        String connectionId = json.getString("id");
        // Connections have no primary key here. They are matched by the pair of connected user id
        // and shared-with user id.
        Connection connection = realm.where(Connection.class)
                .equalTo("userId", connectionId)
                .equalTo("connectedWithUserId", sharedWithUserId)
                .findFirst();
        // A real destroyed_at date deletes the matched connection. A failed deletion is printed
        // and null is still returned.
        if (json.has("destroyed_at") && DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
            // Delete connection
            if (connection != null) {
                try {
                    connection.deleteFromRealm();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        if (connection == null) {
            // A new row is created without a key, and the two ids that identify it later are set
            // right away.
            connection = realm.createObject(Connection.class);
            connection.setUserId(connectionId);
            connection.setConnectedWithUserId(sharedWithUserId);
        }
        connection.setFirstname(json.getString("first_name"));
        connection.setLastname(json.getString("last_name"));
        // connection_strength defaults to 0 and the booleans default to false when absent.
        // avatar.small_url_2x is required.
        connection.setConnectionStrength(json.optInt("connection_strength"));
        connection.setAppUser(json.optBoolean("app_user", false));
        connection.setVerified(json.optBoolean("verified", false));
        connection.setMessageable(json.optBoolean("messageable", false));
        connection.setAvatarSmallUrl(json.getJSONObject("avatar").getString("small_url_2x"));
        if (json.has("primary_contact_method")) {
            // The primary contact method is optional. When present it is owned by the connected
            // user.
            connection.setPrimaryContactMethod(parseContactMethod(json.getJSONObject("primary_contact_method"), connectionId, realm));
        }

        StringBuilder overviewText = new StringBuilder();
        try {
            JSONArray sharedEvents = json.getJSONArray("shared_events");
            boolean showEventText = true;
            if (sharedEvents.length() > 0) {
                connection.setSharedEvents(new RealmList<RealmString>());
                for (int i = 0, len = sharedEvents.length(); i < len; i++) {
                    String event = sharedEvents.getString(i);
                    RealmString rs = realm.createObject(RealmString.class);
                    rs.setValue(event);
                    connection.getSharedEvents().add(rs);
                    if (showEventText) {
                        // The overview stops near 40 characters. For "Family Reunion", "Summer
                        // Barbecue" and "Holiday Party" the third would reach 44, giving "Family
                        // Reunion, Summer Barbecue  + 1 more".
                        if (overviewText.length() + event.length() >= 40 && sharedEvents.length() != 1) {
                            // remaining includes the event being skipped, and a single shared
                            // event is never cut short.
                            int remaining = sharedEvents.length() - i;
                            overviewText.append("  + ").append(remaining).append(" more");
                            showEventText = false;
                        } else {
                            if (overviewText.length() > 0) {
                                overviewText.append(", ");
                            }
                            overviewText.append(event);
                        }
                    }
                }
            }
            // The overview is only written when shared_events exists. A missing array leaves both
            // the list and the overview unchanged.
            connection.setSharedEventsOverview(overviewText.toString());
        } catch (JSONException ignore) {
        }
        return connection;
    }

    public static void parseSocketRoomsPayloadAndCountUnread(Context context, JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        int unread = 0;
        try {
            // rooms is required. Errors inside a single room are logged and skipped, so one bad
            // room does not block the others.
            JSONArray rooms = json.getJSONArray("rooms");
            for (int i = 0, len = rooms.length(); i < len; i++) {
                JSONObject roomJson = rooms.getJSONObject(i);
                try {
                    ChatGroup chatGroup = parseSocketRoom(roomJson, context, realm);
                    if (chatGroup != null) {
                        // Only rooms that survived parsing add their unread count. Deleted rooms
                        // and rooms that left the user add nothing.
                        unread += chatGroup.getRoom().getUnreadCount();
                    }
                } catch (Exception ex) {
                    Log.e("Quarafen", "Error when parsing room: " + ex.getMessage(), ex);
                }
            }
        } finally {
            // The summed unread count is pushed after this commit and close, so a missing rooms
            // array throws and skips the push.
            realm.commitTransaction();
            realm.close();
        }

        Global.pushMessagesUnreadCount(unread);
    }

    public static void parseSocketRoomPayloadAndCountUnread(Context context, JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            JSONObject roomJson = json.getJSONObject("room");
            ChatGroup chatGroup = parseSocketRoom(roomJson, context, realm);
            if (chatGroup != null) {
                // A single room adds its unread count to the global total inside the same
                // transaction, so a rollback also undoes the increment.
                Global.incrementMessagesUnreadCount(chatGroup.getRoom().getUnreadCount(), realm);
            }

            realm.commitTransaction();
        } catch (Exception ex) {
            // Any error rolls back the room and the counter. Only JSON errors reach the caller.
            realm.cancelTransaction();
            if (ex instanceof JSONException) {
                throw ex;
            }
        } finally {
            realm.close();
        }
    }

    public static ChatGroup parseSocketRoom(JSONObject room, Context context, Realm realm) throws JSONException {
        if (room == null || realm == null) {
            return null;
        }
        String roomId = room.getString("id");
        // Socket dates use a microsecond pattern without a zone. A destroyed room deletes its
        // group, found by room id, and only the group is deleted here.
        if (DateUtils.parseFormattedDate(room.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSSSSS") != null) {
            // Delete group
            ChatGroup chatGroup = ChatGroup.findByRoomId(roomId, realm);
            if (chatGroup != null) {
                chatGroup.deleteFromRealm();
            }
            return null;
        }

        String chatGroupId = room.getString("external_id");
        // external_id is the group id and external_type its kind. An empty type is rejected as
        // invalid JSON.
        String chatGroupType = room.getString("external_type");
        if (!TextUtils.safeNullCheck(chatGroupType)) {
            throw new JSONException("Room external type can't be empty!");
        }
        ChatGroup chatGroup = ChatGroup.findById(chatGroupId, realm);
        if (chatGroup == null) {
            chatGroup = realm.createObject(ChatGroup.class, chatGroupId);
            // The type is only set when the group is first created. Existing groups keep their
            // stored type until the normalisation below.
            chatGroup.setType(chatGroupType);
        }
        if (chatGroup.getRoom() == null) {
            ChatRoom chatRoom = ChatRoom.findById(roomId, realm);
            if (chatRoom == null) {
                chatRoom = realm.createObject(ChatRoom.class, roomId);
            }
            chatGroup.setRoom(chatRoom);
        }
        chatGroup.getRoom().setGroupId(chatGroupId);
        // unread_count defaults to 0 when absent.
        chatGroup.getRoom().setUnreadCount(room.optInt("unread_count", 0));

        JSONObject lastMessage = room.optJSONObject("last_message");
        if (lastMessage != null && "chat".equals(lastMessage.optString("type"))) {
            String lastMessageUserId = lastMessage.optString("user_id", null);
            if (TextUtils.safeNullCheck(lastMessageUserId)) {
                // Chat previews record the author id, whether it is the current user, the subtype
                // and body text. The author's short name is added when the user is known locally.
                chatGroup.getRoom().setLastMessageUserId(lastMessageUserId);
                chatGroup.getRoom().setLastMessageIsMine(lastMessageUserId.equals(AuthUtils.get(context).getAuthUserId()));
                chatGroup.getRoom().setLastMessageType(lastMessage.optString("sub_type", "text"));
                chatGroup.getRoom().setLastMessageText(lastMessage.optString("body"));
                User author = User.findById(lastMessageUserId, realm);
                if (author != null) {
                    chatGroup.getRoom().setLastMessageUserFirstname(author.getShortName());
                }
            }
            // Socket timestamps are seconds and are multiplied by 1000 for milliseconds, so
            // 1700000000 becomes 1700000000000.
            chatGroup.getRoom().setLastMessageTimestamp(lastMessage.getLong("timestamp") * 1000);
        } else if (lastMessage != null && "announcement".equals(lastMessage.optString("type"))) {
            chatGroup.getRoom().setLastMessageType(lastMessage.optString("sub_type", "text"));
            // Announcements have no author, but their body and timestamp are required.
            chatGroup.getRoom().setLastMessageText(lastMessage.getString("body"));
            chatGroup.getRoom().setLastMessageTimestamp(lastMessage.getLong("timestamp") * 1000);
        }

        chatGroup.setLastMessageTimestamp(chatGroup.getRoom().getLastMessageTimestamp());
        if (chatGroup.getLastMessageTimestamp() > 0) {
            // The activity timestamp is only replaced when the room has a last message time above
            // zero.
            chatGroup.setLastActivityTimestamp(chatGroup.getLastMessageTimestamp());
        }

        // room_members is required, and the member list is created when the group has none.
        JSONArray members = room.getJSONArray("room_members");
        if (chatGroup.getMembers() == null) {
            chatGroup.setMembers(new RealmList<>());
        }
        boolean userIsPart = false;
        for (int j = 0, lenj = members.length(); j < lenj; j++) {
            JSONObject member = members.getJSONObject(j);
            String userId = member.getString("user_id");
            boolean isMe = userId.equals(AuthUtils.get(context).getAuthUserId());
            userIsPart = userIsPart || isMe;
            ChatGroupMember groupMember = chatGroup.findMemberByUserId(userId, realm);
            // A member with a destroyed date is removed from the list and deleted.
            if (DateUtils.parseFormattedDate(member.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSSSSS") != null) {
                // Delete group member
                if (groupMember != null) {
                    try {
                        chatGroup.getMembers().remove(groupMember);
                        groupMember.deleteFromRealm();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // last_read_at is required and converted from seconds to milliseconds.
                long lastReadAt = member.getLong("last_read_at") * 1000;
                if (groupMember == null) {
                    // The new member is built as a plain object, and adding it to the group's
                    // managed list stores it in Realm.
                    groupMember = new ChatGroupMember(userId, lastReadAt, isMe);
                    chatGroup.getMembers().add(groupMember);
                } else {
                    groupMember.setLastReadAtTimestamp(lastReadAt);
                    groupMember.setMe(isMe);
                }

                // With at most two entries the other user becomes the DM partner. The count
                // includes destroyed entries because it reads the raw array length.
                if (!isMe && members.length() <= 2) {
                    // DM
                    chatGroup.setDirectMessageUserId(userId);
                    chatGroup.setDirectMessageUserShortName(groupMember.getShortName());
                    chatGroup.setLastReadTimestamp(lastReadAt);
                }
            }
        }

        // A room that does not list the current user is deleted locally and null is returned, so
        // the caller does not count its unread messages.
        if (!userIsPart) {
            chatGroup.deleteFromRealm();
            return null;
        }

        // Named groups and event groups keep their type. Anything else becomes a member-defined
        // group, or a DM when there are at most two entries.
        if (!"NamedGroup".equals(chatGroup.getType()) && !"Event".equals(chatGroup.getType())) {
            chatGroup.setType("MemberDefinedGroup");
            if (members.length() <= 2) {
                chatGroup.setType("DM");
            }
        }

        return chatGroup;
    }

    public static void parseChatGroupsPayload(JSONObject json, String currentUserId) throws JSONException {
        if (json == null) {
            throw new JSONException("Payload is empty...");
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            // There is no per-group tolerance. The first failure ends the loop, and finally
            // commits the groups parsed before it.
            JSONArray groups = json.getJSONArray("groups");
            for (int i = 0, len = groups.length(); i < len; i++) {
                JSONObject group = groups.getJSONObject(i);
                parseChatGroup(group, currentUserId, realm);
            }
        } finally {
            realm.commitTransaction();
            realm.close();
        }
    }

    public static String parseChatGroupPayload(JSONObject json, String currentUserId) throws JSONException {
        if (json == null) {
            throw new JSONException("Payload is empty...");
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            JSONObject group = json.getJSONObject("group");
            ChatGroup chatGroup = parseChatGroup(group, currentUserId, realm);
            // The group id is returned, or null when the group was deleted or the user is not a
            // participant.
            return chatGroup != null ? chatGroup.getId() : null;
        } finally {
            realm.commitTransaction();
            realm.close();
        }
    }

    public static ChatGroup parseChatGroup(JSONObject json, String currentUserId, Realm realm) throws JSONException {
        if (json == null || realm == null) {
            return null;
        }
        String chatGroupId = json.getString("id");
        ChatGroup chatGroup = ChatGroup.findById(chatGroupId, realm);
        // A real destroyed_at date deletes the room and then the group, so no orphan room is left
        // for a deleted group.
        if (json.has("destroyed_at") && DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
            // Delete group
            if (chatGroup != null) {
                if (chatGroup.getRoom() != null) {
                    chatGroup.getRoom().deleteFromRealm();
                }
                chatGroup.deleteFromRealm();
            }
            return null;
        }

        if (chatGroup == null) {
            chatGroup = realm.createObject(ChatGroup.class, chatGroupId);
        }

        // external_room_id is required. A group that already has a room keeps it.
        String chatRoomId = json.getString("external_room_id");
        if (chatGroup.getRoom() == null) {
            ChatRoom room = ChatRoom.findById(chatRoomId, realm);
            if (room == null) {
                room = realm.createObject(ChatRoom.class, chatRoomId);
            }
            chatGroup.setRoom(room);
        }
        // The name is optional and stored as null when absent. Server groups are never drafts, so
        // the draft flag is cleared.
        chatGroup.setName(json.optString("name", null));
        chatGroup.setDraft(false);
        chatGroup.getRoom().setChannel(json.getString("channel"));
        chatGroup.getRoom().setGroupId(chatGroupId);
        if (json.has("updated_at")) {
            chatGroup.setUpdatedAt(DateUtils.parseFormattedDate(json.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            // updated_at seeds the activity timestamp only when none is stored yet, so newer
            // message activity is not pushed back.
            if (chatGroup.getLastActivityTimestamp() == 0) {
                chatGroup.setLastActivityTimestamp(chatGroup.getUpdatedAt().getTime());
            }
        }
        if (json.has("avatar")) {
            JSONObject avatar = json.getJSONObject("avatar");
            String imageUrl = avatar.getString("medium_url_2x");
            // When the server avatar URL changes, the pending local avatar is cleared because the
            // new image has arrived.
            if (TextUtils.safeNullCheck(imageUrl) && !imageUrl.equals(chatGroup.getImageUrl())) {
                // Avatar url changed; clear the pending new avatar
                chatGroup.setNewAvatarUri(null);
            }
            chatGroup.setImageUrl(imageUrl);
        }
        if (json.has("avatar_presigned_post")) {
            // The presigned post for the group avatar follows the same shape as for users.
            if (chatGroup.getAvatarUploadData() == null) {
                chatGroup.setAvatarUploadData(realm.createObject(UploadData.class));
            }
            chatGroup.getAvatarUploadData().setUrl(json.getJSONObject("avatar_presigned_post").getString("url"));
            chatGroup.getAvatarUploadData().setAccessKeyId(json.getJSONObject("avatar_presigned_post").getJSONObject("fields").getString("AWSAccessKeyId"));
            chatGroup.getAvatarUploadData().setKey(json.getJSONObject("avatar_presigned_post").getJSONObject("fields").getString("key"));
            chatGroup.getAvatarUploadData().setPolicy(json.getJSONObject("avatar_presigned_post").getJSONObject("fields").getString("policy"));
            chatGroup.getAvatarUploadData().setSignature(json.getJSONObject("avatar_presigned_post").getJSONObject("fields").getString("signature"));
            chatGroup.getAvatarUploadData().setSuccessRedirectUrl(json.getJSONObject("avatar_presigned_post").getJSONObject("fields").getString("success_action_redirect"));
        }

        JSONArray members = json.getJSONArray("group_members");
        if (chatGroup.getMembers() == null) {
            chatGroup.setMembers(new RealmList<>());
        }
        boolean userIsParticipant = false;
        for (int j = 0, lenj = members.length(); j < lenj; j++) {
            JSONObject member = members.getJSONObject(j);
            // The member's user id comes from the nested user object.
            String userId = member.getJSONObject("user").getString("id");
            ChatGroupMember chatGroupMember = chatGroup.findMemberByUserId(userId, realm);
            if (DateUtils.parseFormattedDate(member.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
                // Delete group member
                if (chatGroupMember != null) {
                    try {
                        chatGroup.getMembers().remove(chatGroupMember);
                        chatGroupMember.deleteFromRealm();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // The nested user is parsed into Realm. A destroyed user leaves the member neither
                // created nor updated.
                User user = JSONParser.parseUser(member.getJSONObject("user"), realm);
                if (user != null) {
                    if (chatGroupMember == null) {
                        chatGroupMember = realm.createObject(ChatGroupMember.class);
                        chatGroup.getMembers().add(chatGroupMember);
                    }

                    // Participation is decided by comparing each surviving member with the current
                    // user id.
                    boolean isMe = user.getId().equals(currentUserId);
                    userIsParticipant = userIsParticipant || isMe;

                    chatGroupMember.setUserId(userId);
                    chatGroupMember.setMemberId(member.getString("id"));
                    chatGroupMember.setFirstname(user.getFirstname());
                    chatGroupMember.setLastname(user.getLastname());
                    chatGroupMember.setAvatarUrl(user.getAvatarUrl());
                    chatGroupMember.setMe(isMe);
                    chatGroupMember.setAppUser(user.isAppUser());
                    chatGroupMember.setVerified(user.isVerified());
                    if (user.getPrimaryContactMethod() != null) {
                        chatGroupMember.setPhoneHash(user.getPrimaryContactMethod().getHash());
                    }
                    // updated_at is required for every surviving member.
                    chatGroupMember.setUpdatedAt(DateUtils.parseFormattedDate(member.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                }
            }
        }
        // Groups without the current user as a member are deleted locally and null is returned.
        if (!userIsParticipant) {
            chatGroup.deleteFromRealm();
            return null;
        }

        String type = json.optString("type", "MemberDefinedGroup");
        // A member-defined group with at most two entries is stored as "DM", so a two-person group
        // becomes "DM" and a three-person group keeps its type.
        chatGroup.setType("MemberDefinedGroup".equals(type) && members.length() <= 2 ? "DM" : type);

        chatGroup.updateGroupAfterMembersChanged(currentUserId, realm);
        chatGroup.setMentionsDisabled(false);
        return chatGroup;
    }

    public static void parseChatGroupsByDmChat(JSONObject json, String currentUserId) throws JSONException {
        if (json == null) {
            throw new JSONException("Payload is empty...");
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            // community_dm_chats is required, and the loop has the same no-tolerance behaviour as
            // parseChatGroupsPayload.
            JSONArray groups = json.getJSONArray("community_dm_chats");
            for (int i = 0, len = groups.length(); i < len; i++) {
                JSONObject group = groups.getJSONObject(i);
                parseChatGroupByDmChat(group, currentUserId, realm);
            }
        } finally {
            realm.commitTransaction();
            realm.close();
        }
    }

    public static ChatGroup parseChatGroupByDmChat(JSONObject json, String currentUserId, Realm realm) throws JSONException {
        if (json == null || realm == null) {
            return null;
        }
        String chatGroupId = json.getString("id");
        ChatGroup chatGroup = ChatGroup.findById(chatGroupId, realm);
        if (json.has("destroyed_at") && DateUtils.parseFormattedDate(json.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
            // Delete group
            if (chatGroup != null) {
                if (chatGroup.getRoom() != null) {
                    chatGroup.getRoom().deleteFromRealm();
                }
                chatGroup.deleteFromRealm();
            }
            return null;
        }

        if (chatGroup == null) {
            chatGroup = realm.createObject(ChatGroup.class, chatGroupId);
        }

        // These chats name their room with room_id, not external_room_id.
        String chatRoomId = json.getString("room_id");
        if (chatGroup.getRoom() == null) {
            ChatRoom room = ChatRoom.findById(chatRoomId, realm);
            if (room == null) {
                room = realm.createObject(ChatRoom.class, chatRoomId);
            }
            chatGroup.setRoom(room);
        }
        // The community id is stored from optString, so a missing key still overwrites the stored
        // id.
        chatGroup.setCommunityId(json.optString("community_id"));
        chatGroup.setName(json.optString("name", null));
        chatGroup.getRoom().setChannel(json.getString("channel"));
        chatGroup.getRoom().setGroupId(chatGroupId);

        JSONObject lastMessage = json.optJSONObject("last_message");
        if (lastMessage != null && "chat".equals(lastMessage.optString("type"))) {
            String lastMessageUserId = lastMessage.optString("user_id", null);
            if (TextUtils.safeNullCheck(lastMessageUserId)) {
                chatGroup.getRoom().setLastMessageUserId(lastMessageUserId);
                chatGroup.getRoom().setLastMessageIsMine(lastMessageUserId.equals(currentUserId));

                JSONArray lastMessageParts = lastMessage.optJSONArray("message_parts");
                // The preview comes from the first message part. Its type defaults to text.
                if (lastMessageParts != null && lastMessageParts.length() > 0) {
                    JSONObject firstMessage = lastMessageParts.optJSONObject(0);
                    chatGroup.getRoom().setLastMessageType(firstMessage.optString("type", "text"));
                    chatGroup.getRoom().setLastMessageText(firstMessage.optString("body"));
                }

                User author = User.findById(lastMessageUserId, realm);
                if (author != null) {
                    chatGroup.getRoom().setLastMessageUserFirstname(author.getShortName());
                }
            }
            // The timestamp is required for chat messages and is converted from seconds to
            // milliseconds.
            chatGroup.getRoom().setLastMessageTimestamp(lastMessage.getLong("timestamp") * 1000);
        }
        chatGroup.setLastMessageTimestamp(chatGroup.getRoom().getLastMessageTimestamp());

        if (json.has("updated_at")) {
            chatGroup.setUpdatedAt(DateUtils.parseFormattedDate(json.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            if (chatGroup.getLastActivityTimestamp() == 0) {
                chatGroup.setLastActivityTimestamp(chatGroup.getUpdatedAt().getTime());
            }
        }
        if (json.has("avatars")) {
            // optString returns an array value as its JSON text, and new JSONArray parses it
            // again, so both a string and a real array work. The first entry becomes the image.
            String avatarsJson = json.optString("avatars");
            if (TextUtils.safeNullCheck(avatarsJson)) {
                JSONArray avatars = new JSONArray(avatarsJson);
                String imageUrl = avatars.optString(0);
                if (TextUtils.safeNullCheck(imageUrl) && !imageUrl.equals(chatGroup.getImageUrl())) {
                    // Avatar url changed; clear the pending new avatar
                    chatGroup.setNewAvatarUri(null);
                }
                chatGroup.setImageUrl(imageUrl);
            }
        }

        JSONArray members = json.getJSONArray("community_members");
        if (chatGroup.getMembers() == null) {
            chatGroup.setMembers(new RealmList<>());
        }
        boolean userIsParticipant = false;
        for (int j = 0, lenj = members.length(); j < lenj; j++) {
            JSONObject member = members.getJSONObject(j);
            String userId = member.getString("user_id");
            String id = member.getString("id");
            ChatGroupMember chatGroupMember = chatGroup.findMemberByUserId(userId, realm);
            if (DateUtils.parseFormattedDate(member.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") != null) {
                // Delete group member
                if (chatGroupMember != null) {
                    try {
                        chatGroup.getMembers().remove(chatGroupMember);
                        chatGroupMember.deleteFromRealm();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // The member object is parsed as a user, so its id becomes the user id
                member.put("id", userId);
                // The member object, with its id replaced by the user id, now goes through the
                // normal user parser.
                User user = JSONParser.parseUser(member, realm);
                if (user != null) {
                    if (chatGroupMember == null) {
                        chatGroupMember = realm.createObject(ChatGroupMember.class);
                        chatGroup.getMembers().add(chatGroupMember);
                    }

                    boolean isMe = user.getId().equals(currentUserId);
                    userIsParticipant = userIsParticipant || isMe;

                    chatGroupMember.setUserId(userId);
                    // The community member id was read before the id was replaced above, so it
                    // keeps its original value.
                    chatGroupMember.setMemberId(id);
                    chatGroupMember.setFirstname(user.getFirstname());
                    chatGroupMember.setLastname(user.getLastname());
                    chatGroupMember.setAvatarUrl(user.getAvatarUrl());
                    chatGroupMember.setMe(isMe);
                    chatGroupMember.setAppUser(user.isAppUser());
                    chatGroupMember.setVerified(user.isVerified());
                    if (user.getPrimaryContactMethod() != null) {
                        chatGroupMember.setPhoneHash(user.getPrimaryContactMethod().getHash());
                    }
                    chatGroupMember.setUpdatedAt(DateUtils.parseFormattedDate(member.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                }
            }
        }
        if (!userIsParticipant) {
            chatGroup.deleteFromRealm();
            return null;
        }

        // The type is forced to "CommunityDMChat", however many members there are.
        chatGroup.setType("CommunityDMChat");

        chatGroup.updateGroupAfterMembersChanged(currentUserId, realm);
        chatGroup.setMentionsDisabled(false);
        return chatGroup;
    }

    public static void parseSuggestedGroupsPayload(JSONObject data, String currentUserId) throws JSONException {
        if (data == null) {
            throw new JSONException("Payload is empty...");
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Existing suggested groups are deleted before the try, and the finally commit keeps that
        // deletion even when the new list fails to parse.
        ChatGroup.deleteAllSuggested(realm);

        try {
            JSONArray groups = data.getJSONArray("suggested_groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                parseSuggestedGroup(group, currentUserId, realm);
            }
        } finally {
            realm.commitTransaction();
            realm.close();
        }
    }

    public static ChatGroup parseSuggestedGroup(JSONObject payload, String currentUserId, Realm realm)
            throws JSONException {
        if (payload == null || realm == null) {
            return null;
        }

        // Each suggestion gets a new random id. Together with the deletion above, this means
        // suggestions are rebuilt from scratch on each payload.
        ChatGroup group = realm.createObject(ChatGroup.class, UUID.randomUUID().toString());
        group.setDraft(true);
        group.setType("NamedGroup");

        group.setName(payload.optString("name", null));

        if (payload.has("avatar")) {
            JSONObject avatar = payload.getJSONObject("avatar");
            // The avatar uses url_2x here, unlike medium_url_2x on real groups.
            group.setImageUrl(avatar.getString("url_2x"));
        }

        // Create participants
        JSONArray participants = payload.getJSONArray("users");

        if (group.getMembers() == null) {
            group.setMembers(new RealmList<ChatGroupMember>());
        }

        for (int i = 0; i < participants.length(); i++) {
            JSONObject participant = participants.getJSONObject(i);
            // Participants are full user objects and are parsed into Realm. A destroyed
            // participant is skipped.
            User user = parseUser(participant, realm);

            if (user != null) {
                ChatGroupMember member = realm.createObject(ChatGroupMember.class);

                boolean isMe = user.getId().equals(currentUserId);
                member.setUserId(user.getId());
                // The member id is the participant id, which parseUser also used as the user id.
                member.setMemberId(participant.getString("id"));
                member.setFirstname(user.getFirstname());
                member.setLastname(user.getLastname());
                member.setAvatarUrl(user.getAvatarUrl());
                member.setMe(isMe);
                member.setAppUser(user.isAppUser());
                member.setVerified(user.isVerified());

                if (user.getPrimaryContactMethod() != null) {
                    member.setPhoneHash(user.getPrimaryContactMethod().getHash());
                }

                group.getMembers().add(member);
            }
        }

        return group;
    }

    public static String parseEventLinkPayload(JSONObject payload, String eventId)
            throws JSONException {
        if (payload == null) {
            return null;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            JSONObject json = payload.getJSONObject("link");
            EventLink link = parseEventLink(json, eventId, realm);
            // The link id is returned, or null when it was deleted. The transaction commits in
            // finally.
            return link != null ? link.getId() : null;

        } finally {
            realm.commitTransaction();
            realm.close();
        }
    }

    public static EventLink parseEventLink(JSONObject link, String eventId, Realm realm)
            throws JSONException {
        if (link == null || eventId == null || realm == null) {
            return null;
        }

        String linkId = link.getString("id");
        EventLink eventLink = realm.where(EventLink.class)
                .equalTo("id", linkId)
                .findFirst();

        // Unknown links are created here. An id that safeNullCheck rejects is replaced with a
        // client UUID, and the event id is only set on creation.
        if (eventLink == null) {
            if (!TextUtils.safeNullCheck(linkId)) {
                // Generate client side Id
                linkId = UUID.randomUUID().toString();
            }

            eventLink = realm.createObject(EventLink.class, linkId);
            eventLink.setEventId(eventId);
        }

        // destroyed_at is a required key, and a new destroyed link is created then deleted.
        Date destroyedAt = DateUtils.parseFormattedDate(link.getString("destroyed_at"),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        if (destroyedAt != null) {
            try {
                eventLink.deleteFromRealm();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // url, title, image_url and sort_order are required, while short_url is optional.
            eventLink.setUrl(link.getString("url"));
            eventLink.setShortUrl(link.optString("short_url"));
            eventLink.setTitle(link.getString("title"));
            eventLink.setImageUrl(link.getString("image_url"));
            eventLink.setSortOrder(link.getInt("sort_order"));
            eventLink.setUpdatedAt(DateUtils.parseFormattedDate(link.getString("updated_at"),
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

            if (eventLink.getUpdatedAt() == null) {
                // A missing or unparseable updated_at falls back to the device clock, so sorting
                // by update time always has a value.
                eventLink.setUpdatedAt(new Date());
            }
        }

        return eventLink;
    }

    /**
     * Parses the input JSON containing details from a partner application,
     * and returns the ID of the Event.
     * @param event The input JSON object.
     * @param partnerBrand The identifier of the partner brand.
     * @param context The calling context.
     * @return The ID of the event.
     */
    public static String parsePartnerEvent(final JSONObject event, String partnerBrand, Context context) {
        // Event Id
        String eventId = UUID.randomUUID().toString();
        // This builds a local draft event from a partner app's data rather than from the server,
        // with a random id from the line above.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            Event newEvent = realm.createObject(Event.class, eventId);
            // The event starts in the "initiated" state and is tagged with the partner brand.
            newEvent.setState("initiated");
            newEvent.setPartnerBrand(partnerBrand);

            // Set host
            User authUser = AuthUtils.get(context).getAuthUser(realm);
            if (authUser != null) {
                // The signed-in user becomes the host through an invitation marked to add.
                // copyToRealmOrUpdate stores it or replaces a row with the same key.
                Invitation invitation = Invitation.fromUser(authUser, eventId);

                if (invitation != null) {
                    invitation.setToAdd(true);
                    invitation.setHost(true);
                    realm.copyToRealmOrUpdate(invitation);
                }
            }

            // Set details
            if (event != null) {
                // Every detail is optional because optString is used.
                newEvent.setName(event.optString("name"));
                newEvent.setCustomVenueName(event.optString("custom_location_name"));
                newEvent.setStartsAt(DateUtils.parseFormattedDate(event.optString("starts_at"), null));
                newEvent.setEndsAt(DateUtils.parseFormattedDate(event.optString("ends_at"), null));

                // Add event links
                JSONArray links = event.optJSONArray("links");
                // Each non-empty link string becomes its own EventLink under a random id. A
                // non-string entry is skipped.
                if (links != null && links.length() > 0) {
                    for (int i = 0; i < links.length(); i++) {
                        try {
                            String url = links.getString(i);
                            if (TextUtils.safeNullCheck(url)) {
                                String linkId = UUID.randomUUID().toString();
                                EventLink eventLink = realm.createObject(EventLink.class, linkId);
                                eventLink.setEventId(eventId);
                                eventLink.setUrl(url);
                            }
                        } catch (JSONException e) {
                            // No action required
                        }
                    }
                }

                // Add partner data
                JSONObject partnerData = event.optJSONObject("partner_data");
                if (partnerData != null) {
                    // Each partner_data key is stored as its own EventPartnerData row when its
                    // value passes safeNullCheck.
                    Iterator<String> keys = partnerData.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        try {
                            String value = partnerData.getString(key);
                            if (TextUtils.safeNullCheck(value)) {
                                EventPartnerData data = realm.createObject(EventPartnerData.class);
                                data.setEventId(eventId);
                                data.setKey(key);
                                data.setValue(value);
                            }
                        } catch (JSONException e) {
                            // No action required
                        }
                    }
                }
            }

            realm.commitTransaction();
        } catch (Exception e) {
            // Any error rolls back the whole draft. The generated id is returned in either case.
            realm.cancelTransaction();
        } finally {
            realm.close();
        }

        return eventId;
    }

    public static void parseFrequentlyUsedEmoji(JSONObject payload) throws JSONException {
        if (payload == null) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // Reset frequently used emoji
        RealmResults<Emoji> frequent = realm.where(Emoji.class).equalTo("frequentlyUsed", true).findAll();
        // The loop walks from the end because clearing the flag can drop an object from the live
        // results of this query, and walking backwards keeps the remaining indexes valid.
        for (int i = frequent.size() - 1; i >= 0; i--) {
            frequent.get(i).setFrequentlyUsed(false);
        }

        try {
            // Populate new usage data
            JSONObject usedEmoji = payload.getJSONObject("used_emoji");
            Iterator<String> keys = usedEmoji.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                Emoji emoji = Emoji.findByKey(key, realm);
                if (emoji == null) {
                    emoji = realm.createObject(Emoji.class, key);
                }

                emoji.setFrequentlyUsed(true);
                emoji.setUsedCount(usedEmoji.getInt(key));
            }

            realm.commitTransaction();

        } catch (Exception e) {
            // A failure rolls back the reset too, so the previous frequent list survives a bad
            // payload.
            realm.cancelTransaction();
            if (e instanceof JSONException) {
                throw e;
            }
        } finally {
            realm.close();
        }
    }

    public static void parseSocketCommunitiesPayload(JSONObject payload, Context context) throws JSONException {
        if (payload == null) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            // A missing communities array rolls back and rethrows. Errors in single communities
            // are logged and skipped.
            JSONArray communities = payload.getJSONArray("communities");
            for (int i = 0; i < communities.length(); i++) {
                JSONObject community = communities.getJSONObject(i);
                try {
                    parseCommunity(community, context, realm);
                } catch (Exception e) {
                    Log.e("Quarafen", "Error when parsing community: " + e.getMessage(), e);
                }
            }

            realm.commitTransaction();
        } catch (JSONException e) {
            realm.cancelTransaction();
            throw e;
        } finally {
            realm.close();
        }
    }

    public static String parseCommunityPayload(JSONObject payload, Context context) throws JSONException {
        if(payload == null) {
            return null;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            JSONObject json = payload.getJSONObject("community");
            Community community = parseCommunity(json, context, realm);
            // The id is returned, or null when the community was destroyed. Only JSON errors
            // cancel the transaction here.
            String communityId = community != null ? community.getId() : null;
            realm.commitTransaction();
            return communityId;
        } catch (JSONException e) {
            realm.cancelTransaction();
            throw e;
        } finally {
            realm.close();
        }
    }

    /**
     * Parse the communities of a user and save them to the database.
     * @param communities The JSON array containing the communities.
     * @param context The calling context.
     * @throws JSONException If none of the communities could be parsed.
     */
    public static void parseCommunitiesByUser(JSONArray communities, Context context) throws JSONException {
        // Each community gets its own transaction, so one failure does not undo the others.
        Realm realm = Realm.getDefaultInstance();

        try {
            int failures = 0;
            for (int i = 0; i < communities.length(); i++) {
                // Null and empty entries are skipped but still count in the array length, so an
                // array of three with one null and two failures does not throw.
                if (communities.isNull(i)) {
                    continue;
                }

                JSONObject community = communities.getJSONObject(i);
                if (community.length() == 0) {
                    continue;
                }

                try {
                    realm.beginTransaction();
                    try {
                        // Communities that isInvaildCommunity rejects are deleted locally instead
                        // of parsed.
                        if (Community.isInvaildCommunity(community)) {
                            Community oldCommunity = Community.findById(community.getString("id"), realm);
                            if (oldCommunity != null) {
                                oldCommunity.deleteFromRealm();
                            }
                        } else {
                            parseCommunity(community, context, realm);
                        }
                    } catch (Exception e) {
                        // The inner catch rolls back and rethrows. Only JSON errors are counted,
                        // and other errors end the method.
                        realm.cancelTransaction();
                        throw e;
                    }
                    realm.commitTransaction();

                } catch (JSONException e) {
                    Log.e("Quarafen - Parser", "Error parsing communities. " + e.getMessage()
                            + " - Community: " + community.toString());
                    failures++;

                    if (failures == communities.length()) {
                        Log.e("Quarafen - Parser", "Not a single communities could be parsed. Throwing exception...");
                        throw e;
                    }
                }

            }

        } catch (JSONException e) {
            throw e;
        } finally {
            realm.close();
        }
    }

    /**
     * Parse a community JSON object and save it to the database.
     * @param community The JSON Object containing the community.
     * @param context The application context.
     * @param realm The {@link Realm} instance.
     * @return The {@link Community} object.
     * @throws JSONException If there was any error parsing the object
     */
    public static Community parseCommunity(JSONObject community, Context context, Realm realm) throws JSONException {
        if (community == null || realm == null) {
            return null;
        }

        String communityId = community.getString("id");
        // The user's own membership is read up front and applied last, so it decides the final
        // joined and admin state.
        JSONObject myMember = community.optJSONObject("my_community_member");
        Community communityObject = Community.findById(communityId, realm);

        // Socket-style microsecond dates are used for communities, and a destroyed community is
        // deleted.
        if (DateUtils.parseFormattedDate(community.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSSSSS") != null) {
            if (communityObject != null) {
                communityObject.deleteFromRealm();
            }
            return null;
        }

        if (communityObject == null) {
            communityObject = realm.createObject(Community.class, communityId);
        }

        // Set attributes
        communityObject.setState("active");
        if (community.has("name")) {
            communityObject.setName(community.getString("name"));
        }
        if (community.has("description")) {
            String description = community.getString("description");
            // Unusable description and social link values are stored as empty strings rather than
            // null.
            if (!TextUtils.safeNullCheck(description)) {
                description = "";
            }
            communityObject.setDescription(description);
        }
        if (community.has("landing_page_description")) {
            String landingPageDescription = community.getString("landing_page_description");
            if (!TextUtils.safeNullCheck(landingPageDescription)) {
                landingPageDescription = "";
            }
            communityObject.setLandingPageDescription(landingPageDescription);
        }
        if (community.has("indexable_landing_page")) {
            boolean indexable = community.getBoolean("indexable_landing_page");
            communityObject.setLandingPageIndexable(indexable);
        }
        if (community.has("social_link_twitter")) {
            String twitterLink = community.getString("social_link_twitter");
            if (!TextUtils.safeNullCheck(twitterLink)) {
                twitterLink = "";
            }
            communityObject.setTwitterLink(twitterLink);
        }
        if (community.has("social_link_facebook")) {
            String facebookLink = community.getString("social_link_facebook");
            if (!TextUtils.safeNullCheck(facebookLink)) {
                facebookLink = "";
            }
            communityObject.setFacebookLink(facebookLink);
        }
        if (community.has("social_link_instagram")) {
            String instagramLink = community.getString("social_link_instagram");
            if (!TextUtils.safeNullCheck(instagramLink)) {
                instagramLink = "";
            }
            communityObject.setInstagramLink(instagramLink);
        }
        if (community.has("cover_image_url")) {
            communityObject.setCoverImageUrl(community.getString("cover_image_url"));
        }
        if (community.has("share_url")) {
            communityObject.setShareUrl(community.getString("share_url"));
        }
        if (community.has("community_channel")) {
            communityObject.setCommunityChannel(community.getString("community_channel"));
        }
        if (community.has("topic_count")) {
            communityObject.setTopicCount(community.getInt("topic_count"));
        }
        if (community.has("member_count")) {
            communityObject.setMemberCount(community.getInt("member_count"));
        }
        if (community.has("unread_mentions_count")) {
            communityObject.setUnreadMentionCount(community.getInt("unread_mentions_count"));
        }
        if (community.has("default_topic_id")) {
            communityObject.setDefaultTopicId(community.getString("default_topic_id"));
        }
        if (community.has("community_color")) {
            // The default color is only replaced when community_color is an object.
            JSONObject defaultColor = community.optJSONObject("community_color");
            if (defaultColor != null) {
                String defaultColorValue = defaultColor.optString("color_value");
                String defaultColorHexcode = defaultColor.optString("custom_color_hexcode");
                communityObject.setDefaultColorValue(defaultColorValue);
                communityObject.setDefaultColorHexcode(defaultColorHexcode);
            }
        }
        if (community.has("community_initials")) {
            communityObject.setDefaultInitials(community.optString("community_initials"));
        }
        if (community.has("messaging_groups_connection")) {
            JSONObject messagingGroupsConnection = community.optJSONObject("messaging_groups_connection");
            // A messaging groups connection replaces the id list. Only ids that pass safeNullCheck
            // are stored.
            if (messagingGroupsConnection != null && !JSONObject.NULL.equals(messagingGroupsConnection)) {
                communityObject.setMessagingGroups(new RealmList<RealmString>());

                JSONArray messagingGroups = messagingGroupsConnection.optJSONArray("messaging_groups");
                if (messagingGroups != null && !JSONObject.NULL.equals(messagingGroups)) {
                    for (int i = 0; i < messagingGroups.length(); i++) {
                        JSONObject messagingGroup = messagingGroups.getJSONObject(i);
                        String messagingGroupId = messagingGroup.optString("id");
                        if (TextUtils.safeNullCheck(messagingGroupId)) {
                            RealmString realmString = realm.createObject(RealmString.class);
                            realmString.setValue(messagingGroupId);
                            communityObject.getMessagingGroups().add(realmString);
                        }
                    }
                }
            }
        }

        // Parse community members
        JSONArray communityMembers = community.optJSONArray("community_members");
        // A member entry that is the current user with role "admin" sets the admin flag. This pass
        // never clears it.
        if (communityMembers != null) {
            for (int i = 0; i < communityMembers.length(); i++) {
                CommunityMember communityMember = parseCommunityMember(communityMembers.getJSONObject(i), communityId, realm);
                if (communityMember != null && communityMember.getUserId() != null
                        && communityMember.getUserId().equals(AuthUtils.get(context).getAuthUserId())
                        && "admin".equals(communityMember.getRole())) {
                    communityObject.setAdmin(true);
                }
            }
        }

        // Parse topics
        if (!community.isNull("topics")) {
            // Topics are replaced with a new list when present, and destroyed topics are deleted.
            JSONArray topics = community.optJSONArray("topics");
            communityObject.setTopics(new RealmList<CommunityTopic>());
            for (int i = 0; i < topics.length(); i++) {
                JSONObject topic = topics.optJSONObject(i);
                String topicId = topic.getString("id");
                CommunityTopic communityTopic = CommunityTopic.findById(topicId, realm);

                if (DateUtils.parseFormattedDate(topic.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSSSSS") != null) {
                    if (communityTopic != null) {
                        communityTopic.deleteFromRealm();
                    }
                } else {
                    if (communityTopic == null) {
                        communityTopic = realm.createObject(CommunityTopic.class, topicId);
                    }

                    // Set attributes
                    communityTopic.setCommunityId(communityId);
                    communityTopic.setName(topic.optString("name"));

                    // Add to community if it currently doesn't exist
                    if (communityObject.findTopicById(topicId, realm) == null) {
                        communityObject.getTopics().add(communityTopic);
                    }
                }
            }
        }

        // Set user's roles
        JSONArray communityAdmins = null;

        // Admins
        if (community.has("admins")) {
            communityAdmins = community.optJSONArray("admins");
        }

        // An admins list resets the admin flag to false, then sets it when the current user is
        // among the admins.
        if (communityAdmins != null) {
            communityObject.setAdmin(false);

            for (int i = 0; i < communityAdmins.length(); i++) {
                CommunityMember communityMember = parseCommunityMember(communityAdmins.getJSONObject(i), communityId, realm);
                if (communityMember != null && communityMember.getUserId() != null
                        && communityMember.getUserId().equals(AuthUtils.get(context).getAuthUserId())) {
                    communityObject.setAdmin(true);
                }
            }
        }

        // My membership
        if (myMember != null) {
            // The user's own membership is the final word. With role "member" the admin flag
            // becomes false, even if the admins list named the user.
            if (myMember.has("community_color")) {
                JSONObject colorObject = myMember.optJSONObject("community_color");
                if (colorObject != null) {
                    String myColorValue = colorObject.optString("color_value");
                    String myColorHexcode = colorObject.optString("custom_color_hexcode");
                    communityObject.setMyColorValue(myColorValue);
                    communityObject.setMyColorHexcode(myColorHexcode);
                }
            }

            if (myMember.has("community_initials")) {
                communityObject.setMyInitials(myMember.optString("community_initials"));
            }

            communityObject.setJoined(true);
            communityObject.setAdmin("admin".equals(myMember.optString("role")));
        }

        return communityObject;
    }

    public static CommunityMember parseCommunityMember(JSONObject communityMember, String communityId, Realm realm)
            throws JSONException {
        if (communityMember == null || realm == null) {
            return null;
        }

        String memberId = communityMember.getString("id");
        CommunityMember communityMemberObject = CommunityMember.findById(memberId, realm);

        Date destroyedAt = DateUtils.parseFormattedDate(communityMember.optString("destroyed_at"),
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS");

        String joinedAt = communityMember.optString("joined_at");
        String role = communityMember.optString("role");

        // Destroyed members, and members that excludeMember rejects by join date and role, are
        // deleted and null is returned.
        if (destroyedAt != null || CommunityMember.excludeMember(joinedAt, role)) {
            if (communityMemberObject != null) {
                communityMemberObject.deleteFromRealm();
            }
            return null;
        }

        if (communityMemberObject == null) {
            communityMemberObject = realm.createObject(CommunityMember.class, memberId);
        }

        if (communityMember.has("user_id")) {
            communityMemberObject.setUserId(communityMember.getString("user_id"));
        }
        if (communityMember.has("name")) {
            communityMemberObject.setName(communityMember.getString("name"));
        }
        if (communityMember.has("last_name")) {
            communityMemberObject.setLastName(communityMember.getString("last_name"));
        }
        if (communityMember.has("first_name")) {
            communityMemberObject.setFirstName(communityMember.getString("first_name"));
        }
        // The sort name comes from name when usable. Otherwise the user's full name fills it
        // below.
        if (TextUtils.safeNullCheck(communityMemberObject.getName())) {
            communityMemberObject.setNameForSort(communityMemberObject.getName());
        }
        if (communityMember.has("title")) {
            communityMemberObject.setTitle(communityMember.getString("title"));
        }
        if (communityMember.has("bio")) {
            communityMemberObject.setBio(communityMember.getString("bio"));
        }
        if (communityMember.has("role")) {
            communityMemberObject.setRole(communityMember.optString("role"));
        }
        if (communityMember.has("avatar_url")) {
            communityMemberObject.setAvatarUrl(communityMember.optString("avatar_url"));
        }

        communityMemberObject.setCommunityId(communityId);
        Date joinedAtDate = DateUtils.parseFormattedDate(communityMember.optString("joined_at"),
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
        // The join date is only stored when it parses, so an unparseable value keeps the older
        // date.
        if (joinedAtDate != null) {
            communityMemberObject.setJoinedAt(joinedAtDate);
        }

        // Add to community if it currently doesn't exist
        Community community = Community.findById(communityId, realm);
        // The member is added to the community list when it is not already there, creating the
        // list when missing.
        if (community != null) {
            if (community.getMembers() == null) {
                community.setMembers(new RealmList<CommunityMember>());
            }
            if (community.findMemberById(memberId, realm) == null) {
                community.getMembers().add(communityMemberObject);
            }
        }

        // User relationship
        User user = User.findById(communityMemberObject.getUserId(), realm);
        // The User row is linked when it exists locally, and then supplies the sort name for
        // members without one.
        if (user != null) {
            communityMemberObject.setUser(user);

            if (!TextUtils.safeNullCheck(communityMemberObject.getName())) {
                communityMemberObject.setNameForSort(user.getFullname());
            }
        }

        return communityMemberObject;
    }

    /**
     * Parse a featured message payload.
     * @param message The JSONObject containing a single message object.
     * @param communityId The ID of the community it should belong to.
     * @param realm The Realm object to pass it into.
     * @param context The Context object related to the object.
     * @return A ChatMessage object containing all the values.
     * @throws JSONException if there is anything wrong with the object.
     */
    public static ChatMessage parseFeaturedMessage(JSONObject message, String communityId, Realm realm, Context context)
            throws JSONException {
        if (message == null || realm == null) {
            return null;
        }

        String topicId = message.getString("topic_id");

        // The message is parsed by the chat message parser for the topic group. featured_at is
        // required.
        ChatMessage communityMessage = ChatMessage.parseForGroup(message.getJSONObject("message"), topicId, realm, context);
        if (communityMessage != null) {
            if (TextUtils.safeNullCheck(communityId)) {
                communityMessage.setCommunityId(communityId);
            }

            communityMessage.setFeatured(true);
            communityMessage.setFeaturedAt(
                    DateUtils.parseFormattedDate(message.getString("featured_at"),
                            "yyyy-MM-dd'T'HH:mm:ss.SSSSSS"));

            // The topic name comes from the local chat group, and is left unset when that group is
            // unknown.
            ChatGroup group = ChatGroup.findById(topicId, realm);
            if (group != null) {
                communityMessage.setTopicName(group.getName());
            }

        }

        return communityMessage;
    }


    /**
     * Parse a community topic REST object into a CommunityTopic Realm object.
     * If the object carries a destroyed_at date, the local topic is deleted instead.
     *
     * @param topicObject       A server JSON object for a single topic
     * @param communityServerId The server id of the community (the topic is added to its
     *                          RealmList of topics)
     * @param defaultTopicId    The community's default topic id, when known
     * @param realm             The realm instance to parse the information into
     * @return Returns the topic created from the parsed data, or null if it was deleted
     * @throws JSONException
     */
    public static CommunityTopic parseCommunityTopic(
            JSONObject topicObject, String communityServerId, String defaultTopicId, Realm realm)
            throws JSONException {
        if (topicObject == null || realm == null)
            return null;

        String id = topicObject.getString("id");
        CommunityTopic topic = CommunityTopic.findById(id, realm);
        // The parent community may be missing. The topic is then stored without being added to a
        // list.
        Community parentCommunity = Community.findById(communityServerId, realm);

        // Check if object is being deleted
        String deletedAt = topicObject.optString("destroyed_at");
        // Socket-style microsecond dates decide deletion, and a destroyed topic returns null.
        if (DateUtils.parseFormattedDate(deletedAt, "yyyy-MM-dd'T'HH:mm:ss.SSSSSS") != null) {
            if (topic != null)
                topic.deleteFromRealm();
            return null;
        }

        if (topic == null)
            topic = realm.createObject(CommunityTopic.class, id);
        // name is required. The community id is overwritten on every parse.
        topic.setName(topicObject.getString("name"));
        topic.setCommunityId(communityServerId);

        if (parentCommunity != null) {
            if (parentCommunity.getTopics() == null)
                parentCommunity.setTopics(new RealmList<>());
            // The topic is added to the parent list only when missing, so repeated parses do not
            // duplicate it.
            if (parentCommunity.findTopicById(id, realm) == null)
                parentCommunity.getTopics().add(topic);
        }

        // The topic's chat: a "Topic" chat group under the topic's id, on the room the list names.
        String roomId = topicObject.optString("room_id", null);
        if (TextUtils.safeNullCheck(roomId)) {
            ChatGroup topicGroup = ChatGroup.findById(id, realm);
            if (topicGroup == null)
                topicGroup = realm.createObject(ChatGroup.class, id);
            if (topicGroup.getRoom() == null) {
                ChatRoom room = ChatRoom.findById(roomId, realm);
                topicGroup.setRoom(room != null ? room : realm.createObject(ChatRoom.class, roomId));
            }
            topicGroup.getRoom().setGroupId(id);
            topicGroup.getRoom().setChannel(topicObject.getString("channel"));
            topicGroup.setType(ChatGroup.TYPE_TOPIC);
            topicGroup.setCommunityId(communityServerId);
            topicGroup.setName(topic.getName());
            topicGroup.setDescription(topicObject.optString("description"));
            // The group is marked as the default topic when its id equals defaultTopicId. A null
            // default leaves this false.
            topicGroup.setTopicDefault(id.equals(defaultTopicId));
        }

        return topic;
    }

    public static void parseProductSubscriptions(List<ProductDetails> subscriptions) {
        if (subscriptions == null || subscriptions.size() == 0)
            return;

        // An empty list returns before any change, so existing subscriptions stay when billing
        // returns nothing.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            // All stored subscriptions are cleared inside the transaction, and a failure below
            // rolls this back.
            Subscription.deleteAll(realm);
            for (ProductDetails subscriptionDetails : subscriptions) {

                String period;
                int i = -1;
                boolean isHidden = false;

                // Product ids map to a period and a tier from 0 to 3. The pro tier is hidden, and
                // unknown ids keep tier -1 and are skipped.
                switch (subscriptionDetails.getProductId()) {
                    case "sub_standard_1_month":
                        period = "P1M";
                        i = 0;
                        break;
                    case "sub_standard_1_year":
                        period = "P1Y";
                        i = 0;
                        break;
                    case "sub_plus_1_month":
                        period = "P1M";
                        i = 1;
                        break;
                    case "sub_plus_1_year":
                        period = "P1Y";
                        i = 1;
                        break;
                    case "sub_premium_1_month":
                        period = "P1M";
                        i = 2;
                        break;
                    case "sub_premium_1_year":
                        period = "P1Y";
                        i = 2;
                        break;
                    case "sub_pro_1_month":
                        period = "P1M";
                        isHidden = true;
                        i = 3;
                        break;
                    case "sub_pro_1_year":
                        period = "P1Y";
                        isHidden = true;
                        i = 3;
                        break;
                    default:
                        period = "P1M";
                        break;
                }

                // Unknown product
                if (i < 0)
                    continue;

                // Overwrite
                Subscription subscription = Subscription.findById(i, realm);
                // Monthly and yearly products share one row per tier. Each fills its own SKU and
                // price fields.
                if (subscription == null)
                    subscription = realm.createObject(Subscription.class, i);

                subscription.setTitle(subscriptionDetails.getTitle());
                subscription.setDescription(subscriptionDetails.getDescription());

                // <SubscriptionOfferDetails>
                List<ProductDetails.SubscriptionOfferDetails> oneTimeSubscriptionOfferDetailsList = subscriptionDetails.getSubscriptionOfferDetails();
                if (oneTimeSubscriptionOfferDetailsList != null && oneTimeSubscriptionOfferDetailsList.size() > 0) {
                    // The first offer is the fallback, but the loop picks the last offer without
                    // an offer id when there is one.
                    ProductDetails.SubscriptionOfferDetails oneTimeSubscriptionOfferDetails =
                            oneTimeSubscriptionOfferDetailsList.get(0);

                    // Prefer the offer without an offer id
                    for (int j = 0; j < oneTimeSubscriptionOfferDetailsList.size(); j++) {
                        ProductDetails.SubscriptionOfferDetails offer = oneTimeSubscriptionOfferDetailsList.get(j);
                        if (offer.getOfferId() == null)
                            oneTimeSubscriptionOfferDetails = offer;
                    }

                    // <PricingPhases>
                    ProductDetails.PricingPhases phases = oneTimeSubscriptionOfferDetails.getPricingPhases();
                    if (phases.getPricingPhaseList().size() > 0) {
                        // Only the first pricing phase is used. 4990000 micros gives 4.99, and
                        // yearly 47990000 gives 47.99 and about 4.00 per month.
                        ProductDetails.PricingPhase phase = phases.getPricingPhaseList().get(0);
                        // Stored in terms of micro units of money of the shop's money units.
                        float amount = (float) phase.getPriceAmountMicros() / 1000000;

                        if ("P1M".equals(period)) {
                            subscription.setSkuMonthly(subscriptionDetails.getProductId());
                            subscription.setMonthlyPrice(amount);
                        } else {
                            subscription.setSkuYearly(subscriptionDetails.getProductId());
                            subscription.setYearlyPrice(amount);
                            subscription.setYearlyMonthlyPrice(amount / 12f);
                        }
                        subscription.setCurrencyCode(phase.getPriceCurrencyCode());
                        // Dollar currencies show "$", and other currencies show their code.
                        if ("USD".equals(phase.getPriceCurrencyCode()) ||
                                "CAD".equals(phase.getPriceCurrencyCode()))
                            subscription.setCurrency("$");
                        else
                            subscription.setCurrency(phase.getPriceCurrencyCode());
                        subscription.setHidden(isHidden);
                        // Make sure a default subscription period is set
                        if (!TextUtils.safeNullCheck(subscription.getDefaultSubscriptionPeriod()))
                            subscription.setDefaultSubscriptionPeriod("P1Y");
                    }
                    // </PricingPhases>
                }
            }
            realm.commitTransaction();
        } catch (Exception ex) {
            // Any error rolls back everything, including the delete, so the previous subscriptions
            // stay.
            realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }

    public static void parseSubscriptions(List<SkuDetails> subscriptions) {
        if (subscriptions == null || subscriptions.size() == 0)
            return;

        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            Subscription.deleteAll(realm);
            for (SkuDetails subscriptionDetails : subscriptions) {

                String period;
                int i = -1;
                boolean isHidden = false;

                // The same tier mapping as the ProductDetails version, with prices read directly
                // from the SKU.
                switch (subscriptionDetails.getSku()) {
                    case "sub_standard_1_month":
                        period = "P1M";
                        i = 0;
                        break;
                    case "sub_standard_1_year":
                        period = "P1Y";
                        i = 0;
                        break;
                    case "sub_plus_1_month":
                        period = "P1M";
                        i = 1;
                        break;
                    case "sub_plus_1_year":
                        period = "P1Y";
                        i = 1;
                        break;
                    case "sub_premium_1_month":
                        period = "P1M";
                        i = 2;
                        break;
                    case "sub_premium_1_year":
                        period = "P1Y";
                        i = 2;
                        break;
                    case "sub_pro_1_month":
                        period = "P1M";
                        i = 3;
                        isHidden = true;
                        break;
                    case "sub_pro_1_year":
                        period = "P1Y";
                        i = 3;
                        isHidden = true;
                        break;
                    default:
                        period = "P1M";
                        break;
                }

                // Unknown product
                if (i < 0)
                    continue;

                // Overwrite
                Subscription subscription = Subscription.findById(i, realm);
                if (subscription == null)
                    subscription = realm.createObject(Subscription.class, i);

                subscription.setTitle(subscriptionDetails.getTitle());
                subscription.setDescription(subscriptionDetails.getDescription());

                // Stored in terms of micro units of money of the shop's money units.
                float amount = (float) subscriptionDetails.getPriceAmountMicros() / 1000000;

                if ("P1M".equals(period)) {
                    subscription.setSkuMonthly(subscriptionDetails.getSku());
                    subscription.setMonthlyPrice(amount);
                } else {
                    subscription.setSkuYearly(subscriptionDetails.getSku());
                    subscription.setYearlyPrice(amount);
                    subscription.setYearlyMonthlyPrice(amount / 12f);
                }
                subscription.setCurrencyCode(subscriptionDetails.getPriceCurrencyCode());
                if ("USD".equals(subscriptionDetails.getPriceCurrencyCode()) ||
                        "CAD".equals(subscriptionDetails.getPriceCurrencyCode()))
                    subscription.setCurrency("$");
                else
                    subscription.setCurrency(subscriptionDetails.getPriceCurrencyCode());
                subscription.setHidden(isHidden);
                // Make sure a default subscription period is set
                if (!TextUtils.safeNullCheck(subscription.getDefaultSubscriptionPeriod())) {
                    subscription.setDefaultSubscriptionPeriod("P1Y");
                }
            }
            realm.commitTransaction();
        } catch (Exception ex) {
            realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }

    public static String parseValidatedEmails(JSONObject json) throws JSONException {
        if (json == null)
            return null;

        // Begin transaction
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Failed entries are joined with ", ", so ["one", "two"] returns "one, two". Nothing
        // failed returns an empty string.
        StringBuilder failedEmails = new StringBuilder();

        try {
            // Handle successful emails
            JSONArray successfulEmails = json.getJSONArray("successful_emails");
            if (successfulEmails.length() > 0) {
                for (int i = 0; i < successfulEmails.length(); i++) {

                    try {
                        JSONObject emailObj = successfulEmails.getJSONObject(i);
                        // Each successful email becomes a plain ImportedContact, copied in or
                        // updated. A bad entry is logged and skipped.
                        ImportedContact contact = new ImportedContact(
                                emailObj.getString("first_name"),
                                emailObj.getString("last_name"),
                                "EmailContactMethod",
                                emailObj.getString("email"));
                        realm.copyToRealmOrUpdate(contact);
                    } catch (Exception ex) {
                        Log.e("Quarafen - Parser", "Error parsing validated email. " + ex.getMessage());
                    }

                }
            }

            // Handle failed emails
            JSONArray failedEmailsJson = json.getJSONArray("failed_emails");
            // failed_emails is required. Non-string entries are skipped, and the separator is
            // added before each entry.
            if (failedEmailsJson.length() > 0) {
                for (int i = 0; i < failedEmailsJson.length(); i++) {
                    try {
                        if (failedEmails.length() > 0)
                            failedEmails.append(", ");
                        failedEmails.append(failedEmailsJson.getString(i));
                    } catch (Exception ex) {
                        // Ignore and continue
                    }
                }
            }
        } finally {
            // Commit all changes
            realm.commitTransaction();
            realm.close();
        }

        // Collect result
        return failedEmails.toString();
    }

    public static void parseTicketTypesForContainer(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            return;

        Log.d("QUARAFEN", ">>> Parsing ticket types for container: " + jsonObject);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            JSONArray array = jsonObject.getJSONArray("ticket_types_for_container");

            // Default
            String containerId;
            boolean hasChildTicket = false;

            if (array != null && array.length() > 0) {
                // The container id of the first entry decides which event's child-count flag is
                // updated.
                containerId = array.getJSONObject(0).optString("container_id");
                TicketType ticket;
                for (int i = 0; i != array.length(); i++) {
                    JSONObject ticketJson = array.getJSONObject(i);
                    // Ticket types are built as plain objects and copied in or updated.
                    // inserted_at, updated_at and archived_at are required keys.
                    ticket = new TicketType();

                    String label = ticketJson.optString("label");
                    ticket.setId(ticketJson.optString("id"));
                    ticket.setContainerId(ticketJson.optString("container_id"));
                    ticket.setContainerType(ticketJson.optString("container_type"));
                    ticket.setPrice(ticketJson.optDouble("price"));
                    ticket.setLabel(label);
                    ticket.setDescription(ticketJson.optString("description"));
                    ticket.setInsertedAt(
                            DateUtils.parseFormattedDate(ticketJson.getString("inserted_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                    ticket.setUpdatedAt(
                            DateUtils.parseFormattedDate(ticketJson.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                    ticket.setArchivedAt(
                            DateUtils.parseFormattedDate(ticketJson.getString("archived_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                    realm.copyToRealmOrUpdate(ticket);

                    // An active "child" ticket type enables the child count on the event
                    if (TextUtils.safeNullCheck(label) && "child".equals(label) && ticket.getArchivedAt() == null)
                        hasChildTicket = true;
                }

                // Update event
                Event event = Event.findById(containerId, realm);
                // The event's child flag follows whether any non-archived "child" type was seen in
                // this list.
                if (event != null)
                    event.setChildCountEnabled(hasChildTicket);
            }

            realm.commitTransaction();
        } catch (Exception ex) {
            realm.cancelTransaction();
            if (ex instanceof JSONException)
                throw ex;
        } finally {
            realm.close();
        }
    }

    public static void parseTicketTypeCreated(JSONObject jsonObject, String containerId) throws JSONException {
        if (jsonObject == null)
            return;

        Log.d("QUARAFEN", ">>> Parsing ticket type created: " + jsonObject);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            // A JSON null create_ticket_type leaves no id, and the method returns without writing.
            JSONObject ticketType = jsonObject.isNull("create_ticket_type") ?
                    null : jsonObject.getJSONObject("create_ticket_type");
            String ticketTypeId = ticketType == null ? "" : ticketType.getString("id");

            if (ticketTypeId == null || "".equals(ticketTypeId))
                return;

            // The new type is stored as a free child ticket for the given container.
            TicketType ticket = realm.createObject(TicketType.class, ticketTypeId);
            ticket.setLabel("child");
            ticket.setContainerId(containerId);
            ticket.setPrice(0.0);

            realm.commitTransaction();
        } catch (Exception ex) {
            realm.cancelTransaction();
            if (ex instanceof JSONException)
                throw ex;
        } finally {
            realm.close();
        }
    }

    public static void parseGetEventTicketCounts(JSONObject jsonObject) throws JSONException {
        // Counts are only applied when exactly one event comes back with invitations.
        JSONArray invitationsArray = extractInvitations(jsonObject);
        if (invitationsArray == null || invitationsArray.length() <= 0)
            return;

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            updateInvitations(invitationsArray, realm);
            realm.commitTransaction();
        } catch (Exception ex) {
            realm.cancelTransaction();
            if (ex instanceof JSONException)
                throw ex;
        } finally {
            realm.close();
        }
    }

    private static JSONArray extractInvitations(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            return null;

        Log.d("QUARAFEN", ">>> Parsing event ticket counts: " + jsonObject);

        JSONArray array = jsonObject.getJSONArray("events");
        // Anything other than exactly one event returns null, which the caller treats as nothing
        // to do.
        if (array.length() != 1)
            return null;

        JSONObject eventJSON = array.getJSONObject(0);
        return eventJSON.getJSONArray("invitations");
    }

    private static void updateInvitations(JSONArray jsonArray, Realm realm) throws JSONException {
        if (jsonArray == null || jsonArray.length() == 0)
            return;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject invitationJSON = jsonArray.getJSONObject(i);
            // Invitations unknown locally, or without ticket counts, are skipped.
            Invitation invitation = Invitation.findByServerId(invitationJSON.getString("id"), realm);
            if (invitation == null)
                continue;

            if (!invitationJSON.has("ticket_counts") || JSONObject.NULL.equals(invitationJSON.get("ticket_counts")) || invitationJSON.get("ticket_counts") == null)
                continue;

            JSONArray ticketCounts = invitationJSON.getJSONArray("ticket_counts");
            if (ticketCounts != null && ticketCounts.length() > 0) {
                JSONObject countObject;
                int totalAttending, guestCount, childCount;
                totalAttending = guestCount = childCount = 0;
                for (int j = 0; j < ticketCounts.length(); j++) {
                    countObject = ticketCounts.getJSONObject(j);
                    String ticketTypeId = countObject.getString("ticket_type_id");
                    int ticketCount = countObject.getInt("ticket_count");
                    // Every ticket counts toward the total only when the RSVP is accepted.
                    // Accepted with 2 adult and 1 child gives total 3, guests 2, children 1.
                    if ("accepted".equals(invitation.getRsvpState()))
                        totalAttending += ticketCount;

                    // Look up ticket_type with ticketType.id = countObject.ticket_type_id
                    TicketType ticketType = realm.where(TicketType.class).equalTo("id", ticketTypeId).findFirst();

                    // Skip if ticketType not found or has no label
                    if (ticketType == null || !TextUtils.safeNullCheck(ticketType.getLabel()))
                        continue;

                    // Add the ticket_count
                    if (ticketType.getLabel().equals("adult") && ticketType.getArchivedAt() == null)
                        guestCount += ticketCount;
                    else if (ticketType.getLabel().equals("child"))
                        childCount += ticketCount;
                }

                invitation.setTotalAttending(totalAttending);
                invitation.setGuestCount(guestCount);
                invitation.setChildCount(childCount);
            }
        }
    }

    public static void parsePostDataList(String communityId, final JSONArray json, Context context) throws JSONException {
        int failedPostsCount = 0;

        // Each post gets its own transaction, so one bad post does not roll back the others.
        Realm realm = Realm.getDefaultInstance();
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject postData = json.getJSONObject(i);

                try {
                    try {
                        realm.beginTransaction();
                        parsePost(communityId, postData, realm, context);
                    } catch (Exception e) {
                        realm.cancelTransaction();
                        throw e;
                    }

                    realm.commitTransaction();
                } catch (JSONException e) {
                    Log.e("Quarafen - Parser", "Error parsing posts. " + e.getMessage() + " - Post: " + postData.toString());
                    failedPostsCount++;

                    // The rethrow happens only when every post failed. Runtime errors leave the
                    // method after their rollback.
                    if (failedPostsCount == json.length()) { // already tried with all the posts
                        Log.e("Quarafen - Parser", "Not a single post could be parsed. Throwing exception...");
                        throw e;
                    }
                }
            }
        } finally {
            realm.close();
        }
    }

    public static Post parsePost(String communityId, JSONObject postData, Realm realm, Context context) throws JSONException {
        if (postData == null || realm == null) {
            return null;
        }

        Post post;

        String id = postData.getString("id");

        post = Post.findById(id, realm);

        // A real destroyed_at date deletes the post and returns null.
        if (postData.has("destroyed_at")) {
            Date destroyedDate = DateUtils.parseFormattedDate(postData.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            if (destroyedDate != null) { // post destroyed: delete it and return
                if (post != null) {
                    post.deleteFromRealm();
                }
                return null;
            }
        }

        if (post == null) {
            post = realm.createObject(Post.class, id);
        }

        post.setTitle(postData.optString("title"));
        // The community id passed by the caller is stamped on the post, whatever the payload says.
        post.setCommunity_id(communityId);

        if (postData.has("inserted_at")) {
            post.setInserted_at(DateUtils.parseFormattedDate(postData.getString("inserted_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }

        if (postData.has("updated_at")) {
            post.setUpdated_at(DateUtils.parseFormattedDate(postData.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }

        if (postData.has("most_recent_activity_at")) {
            post.setMost_recent_activity_at(DateUtils.parseFormattedDate(postData.getString("most_recent_activity_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }

        if (postData.has("last_read_at")) {
            // last_read_at is stored as a long from optLong.
            post.setLast_read_at(postData.optLong("last_read_at"));
        }

        JSONObject topic = postData.optJSONObject("topic");
        if (topic != null) {
            post.setTopic_id(topic.optString("id"));
            post.setTopic_name(topic.optString("name"));
        }

        // The member fields use optString. The user id stored is the community member's id.
        if (!postData.isNull("community_member")) {
            JSONObject member = postData.optJSONObject("community_member");
            post.setFirst_name(member.optString("first_name"));
            post.setLast_name(member.optString("last_name"));
            post.setAvatar_url(member.optString("avatar_url"));
            post.setUser_id(member.optString("id"));
        }

        post.setMessage_count(postData.optInt("message_count"));
        post.setMessage_id(postData.optString("message_id"));
        post.setRoom_id(postData.optString("room_id"));
        post.setChannel(postData.optString("channel"));

        JSONArray recentParticipantsData = postData.optJSONArray("recent_participants");
        if (recentParticipantsData == null) {
            recentParticipantsData = new JSONArray();
        }
        // Recent participants are stored as JSON text, and a missing array is stored as "[]".
        post.setRecent_participants(recentParticipantsData.toString());

        if (!postData.isNull("message")) {
            JSONObject message = postData.getJSONObject("message");
            final String messageId = message.optString("id");
            final String type = message.optString("type");
            JSONArray messageParts = message.optJSONArray("message_parts");

            // The PostMessage is attached once. Later parses update that attached row even if the
            // message id differs.
            if (post.getPostMessage() == null) { // init
                PostMessage postMessage = PostMessage.findById(messageId, realm);
                if (postMessage == null) {
                    postMessage = realm.createObject(PostMessage.class, messageId);
                }
                post.setPostMessage(postMessage);
            }

            post.getPostMessage().setType(type);
            if (message.has("timestamp")) {
                post.getPostMessage().setTimestamp(message.getLong("timestamp"));
            }
            // The part list is replaced on every parse, so removed parts disappear from the post.
            post.getPostMessage().setPostMessagePart(new RealmList<>());
            if (messageParts != null) {
                for (int i = 0; i < messageParts.length(); i++) {
                    JSONObject messagePartData = messageParts.getJSONObject(i);
                    PostMessagePart messagePart = PostMessagePart.findById(messagePartData.optString("id"), realm);
                    if (messagePart == null) {
                        // An unknown part is built as a plain object, and adding it to the managed
                        // list stores it.
                        messagePart = new PostMessagePart(messagePartData.optString("id"), messageId, messagePartData.optString("body"), messagePartData.optString("type"));
                    }
                    messagePart.setType(messagePartData.optString("type"));
                    JSONObject metadata = messagePartData.optJSONObject("metadata");
                    if (metadata == null) {
                        metadata = new JSONObject();
                    }
                    // Metadata is stored as JSON text, and a missing object is stored as "{}".
                    messagePart.setMetadata(metadata.toString());

                    if (messagePartData.optJSONArray("link_previews") != null && messagePartData.optJSONArray("link_previews").length() > 0) {
                        JSONArray previewArray = messagePartData.optJSONArray("link_previews");

                        // Link previews replace the part's list and are reused by id.
                        messagePart.setLinkPreviews(new RealmList<>());

                        for (int k = 0; k < previewArray.length(); k++) {
                            JSONObject linkData = previewArray.getJSONObject(k);
                            String postLinkId = linkData.optString("id");
                            LinkPreview messageLink = LinkPreview.findById(postLinkId, realm);
                            if (messageLink == null) {
                                messageLink = realm.createObject(LinkPreview.class, postLinkId);
                            }
                            messageLink.setDescription(linkData.optString("description"));
                            messageLink.setImage_url(linkData.optString("image_url"));
                            messageLink.setService_link(linkData.optString("service_link"));
                            messageLink.setTitle_link(linkData.optString("title_link"));
                            messageLink.setSort_order(linkData.optInt("sort_order"));

                            messagePart.getLinkPreviews().add(messageLink);
                        }
                    }

                    post.getPostMessage().getPostMessagePart().add(messagePart);
                }
            }
            // Reactions are keyed by message id and slug, so "m1" with "smile" gives "m1_smile".
            // The count is the number of user ids.
            if (!message.isNull("reactions")) {
                JSONArray reactions = message.optJSONArray("reactions");
                post.getPostMessage().setReactions(new RealmList<>());
                for (int k = 0; k < reactions.length(); k ++) {
                    JSONObject reactionsData = reactions.getJSONObject(k);
                    String reactionsKey = reactionsData.getString("slug");
                    String reactionsReactKey = messageId + "_" + reactionsKey;
                    PostMessageReact reaction = PostMessageReact.findById(reactionsReactKey, realm);
                    if (reaction == null) {
                        reaction = realm.createObject(PostMessageReact.class, reactionsReactKey);
                    }
                    reaction.setEmojiName(reactionsKey);
                    reaction.setMessageId(messageId);
                    Emoji emoji = Emoji.findByKey(reaction.getEmojiName(), realm);
                    if (emoji != null) {
                        reaction.setEmojiValue(emoji.getValue());
                    } else {
                        // An emoji key unknown locally stores an empty value.
                        reaction.setEmojiValue("");
                    }
                    JSONArray users = reactionsData.optJSONArray("user_ids");
                    if (users != null) {
                        reaction.setCount(users.length());
                        reaction.setUserIds(new RealmList<>());
                        boolean mine = false;
                        String userId = AuthUtils.get(context).getAuthUserId();
                        for (int m = 0; m < users.length(); m++) {
                            RealmString userIdItem = realm.createObject(RealmString.class);
                            userIdItem.setValue(users.getString(m));
                            reaction.getUserIds().add(userIdItem);
                            // mine becomes true when any user id matches the signed-in user, and
                            // stays true after that.
                            if (mine || (userId != null && userId.equals(userIdItem.getValue()))) {
                                mine = true;
                            }
                        }
                        reaction.setMine(mine);
                    }
                    post.getPostMessage().getReactions().add(reaction);
                }
            }
        }
        return post;
    }

    public static void parsePostCommentsData(JSONArray json, String postId, Context context) throws JSONException {
        if (json == null) return;

        Realm realm = Realm.getDefaultInstance();

        int failedPostsCommentCount = 0;
        try {
            // The post and its message must exist locally, because the main message id is read
            // straight away.
            Post post = Post.findById(postId, realm);
            String mainMessageId = post.getPostMessage().getId();

            for (int i = 0; i < json.length(); i++) {
                JSONObject postCommentData = json.getJSONObject(i);

                String id = postCommentData.optString("id");
                // Entries without an id, and the main message itself, are skipped. They still
                // count toward the all-failed length.
                if (!TextUtils.safeNullCheck(id) || id.equals(mainMessageId)) {
                    continue;
                }

                try {
                    // Each comment gets its own transaction and rolls back alone on error.
                    try {
                        realm.beginTransaction();
                        parsePostComment(postCommentData, post, postId, realm, context);
                    } catch (Exception e) {
                        realm.cancelTransaction();
                        throw e;
                    }

                    realm.commitTransaction();
                } catch (JSONException e) {
                    Log.e("Quarafen - Parser", "Error parsing postComments. " + e.getMessage() + " - postComment: " + postCommentData.toString());
                    failedPostsCommentCount++;

                    if (failedPostsCommentCount == json.length()) { // already tried with all the postComments
                        Log.e("Quarafen - Parser", "Not a single postComment could be parsed. Throwing exception...");
                        throw e;
                    }
                }
            }
        } finally {
            realm.close();
        }
    }

    public static PostComment parsePostComment(JSONObject postCommentData, Post post, String postId, Realm realm, Context context) throws JSONException {
        if (postCommentData == null || realm == null) {
            return null;
        }

        PostComment postComment;

        final String id = postCommentData.getString("id");

        postComment = PostComment.findById(id, realm);

        if (postCommentData.has("destroyed_at")) {
            // A real destroyed_at date deletes the comment and returns null.
            Date destroyedDate = DateUtils.parseFormattedDate(postCommentData.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            if (destroyedDate != null) {
                if (postComment != null) {
                    postComment.deleteFromRealm();
                }
                return null;
            }
        }

        if (postComment == null) {
            postComment = realm.createObject(PostComment.class, id);
        }

        postComment.setPostId(postId);

        if (postCommentData.has("edited_at")) {
            postComment.setEdited_at(DateUtils.parseFormattedDate(postCommentData.getString("edited_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }

        if (postCommentData.has("updated_at")) {
            postComment.setUpdated_at(DateUtils.parseFormattedDate(postCommentData.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }

        if (postCommentData.has("timestamp")) {
            // A newer comment timestamp moves the post's last-read marker forward. It is never
            // moved back here.
            Long timestamp = postCommentData.optLong("timestamp");
            postComment.setTimestamp(timestamp);
            if (timestamp > post.getLast_read_at()) {
                post.setLast_read_at(timestamp);
            }
        }

        postComment.setRoom_id(postCommentData.optString("room_id"));
        postComment.setThread_id(postCommentData.optString("thread_id"));
        postComment.setUser_id(postCommentData.optString("user_id"));
        postComment.setReply_count(postCommentData.optInt("reply_count"));
        // Every comment parsed from the server has its status reset to STATUS_SENT.
        postComment.setStatus(PostComment.STATUS_SENT);

        JSONArray messageParts = postCommentData.optJSONArray("message_parts");
        if (messageParts != null) {
            // Message parts are replaced when present. Parts without a local row are built as
            // plain objects and stored by the add.
            postComment.setPostMessagePart(new RealmList<>());
            for (int i = 0; i < messageParts.length(); i++) {
                JSONObject messagePartData = messageParts.getJSONObject(i);

                PostMessagePart messagePart = PostMessagePart.findById(messagePartData.optString("id"), realm);
                if (messagePart == null) {
                    messagePart = new PostMessagePart(messagePartData.optString("id"), id, messagePartData.optString("body"), messagePartData.optString("type"));
                }
                messagePart.setType(messagePartData.optString("type"));
                JSONObject metadata = messagePartData.optJSONObject("metadata");
                if (metadata == null) {
                    metadata = new JSONObject();
                }
                messagePart.setMetadata(metadata.toString());

                if (messagePartData.optJSONArray("link_previews") != null && messagePartData.optJSONArray("link_previews").length() > 0) {
                    JSONArray previewArray = messagePartData.optJSONArray("link_previews");

                    messagePart.setLinkPreviews(new RealmList<>());

                    for (int k = 0; k < previewArray.length(); k++) {
                        JSONObject linkData = previewArray.getJSONObject(k);
                        String postLinkId = linkData.optString("id");
                        LinkPreview messageLink = LinkPreview.findById(postLinkId, realm);
                        if (messageLink == null) {
                            messageLink = realm.createObject(LinkPreview.class, postLinkId);
                        }
                        messageLink.setDescription(linkData.optString("description"));
                        messageLink.setImage_url(linkData.optString("image_url"));
                        messageLink.setService_link(linkData.optString("service_link"));
                        messageLink.setTitle_link(linkData.optString("title_link"));
                        messageLink.setSort_order(linkData.optInt("sort_order"));

                        messagePart.getLinkPreviews().add(messageLink);
                    }
                }

                postComment.getPostMessagePart().add(messagePart);
            }
        }
        if (!postCommentData.isNull("reactions")) {
            JSONArray reactions = postCommentData.optJSONArray("reactions");
            postComment.setReactions(new RealmList<>());
            for (int k = 0; k < reactions.length(); k ++) {
                JSONObject reactionsData = reactions.getJSONObject(k);
                String reactionsKey = reactionsData.getString("slug");
                // Reactions are keyed by comment id and slug, the same way as post reactions.
                String reactionsReactKey = id + "_" + reactionsKey;
                PostMessageReact reaction = PostMessageReact.findById(reactionsReactKey, realm);
                if (reaction == null) {
                    reaction = realm.createObject(PostMessageReact.class, reactionsReactKey);
                }
                reaction.setEmojiName(reactionsKey);
                reaction.setMessageId(id);
                Emoji emoji = Emoji.findByKey(reaction.getEmojiName(), realm);
                if (emoji != null) {
                    reaction.setEmojiValue(emoji.getValue());
                } else {
                    reaction.setEmojiValue("");
                }
                JSONArray users = reactionsData.optJSONArray("user_ids");
                if (users != null) {
                    reaction.setCount(users.length());
                    reaction.setUserIds(new RealmList<>());
                    boolean mine = false;
                    String userId = AuthUtils.get(context).getAuthUserId();
                    for (int m = 0; m < users.length(); m++) {
                        RealmString userIdItem = realm.createObject(RealmString.class);
                        userIdItem.setValue(users.getString(m));
                        reaction.getUserIds().add(userIdItem);
                        if (mine || (userId != null && userId.equals(userIdItem.getValue()))) {
                            mine = true;
                        }
                    }
                    reaction.setMine(mine);
                }
                postComment.getReactions().add(reaction);
            }
        }

        JSONArray repliesData = postCommentData.optJSONArray("replies");
        if (repliesData == null) {
            repliesData = new JSONArray();
        }
        // Replies are stored as JSON text, and a missing array is stored as "[]".
        postComment.setReplies(repliesData.toString());

        return postComment;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable ex) throws T {
        // The generic cast lets a checked Throwable escape a method that does not declare it,
        // since T is inferred as an unchecked type at the call site.
        throw (T) ex;
    }
}
