package io.quarafen.quarafen.io;

import android.content.Context;
import android.util.Log;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.Medium;
import io.quarafen.quarafen.model.MediumComment;
import io.quarafen.quarafen.model.MediumLike;
import io.quarafen.quarafen.model.UploadData;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Writes one invitation in its own transaction and returns its id, or null when it was
	 * destroyed or had no contact method. Only the id is returned because Realm objects can't be
	 * used once the instance is closed.
	 */
	public static String parseInvitationPayload(JSONObject jsonObject, String currentUserId) throws JSONException {
		if (jsonObject == null) return null;
		String createdOrUpdatedInvitationId = null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			// Parsing invitation
			JSONObject invitationJson = jsonObject.getJSONObject("invitation");
			Invitation invitation = parseInvitation(invitationJson, currentUserId, realm);
			if (invitation != null) {
				createdOrUpdatedInvitationId = invitation.getId();
				if (jsonObject.has("meta")) {
					JSONObject metaJson = jsonObject.getJSONObject("meta");
					// The masked email comes only from the payload's "meta" block, not from the
					// invitation object, so it is set only through this entry point.
					invitation.setMaskedEmail(metaJson.optString("masked_email_address"));
				}
			}
		} finally {
			// The commit is in finally, so anything written before a JSONException is still
			// committed before the exception propagates.
			realm.commitTransaction();
			realm.close();
		}
		return createdOrUpdatedInvitationId;
	}
	
	/**
	 * Upserts an invitation and mirrors the guest into the event's chat group. Returns null for
	 * destroyed invitations or ones with no contact method. The caller must already be inside a
	 * Realm write transaction.
	 */
	public static Invitation parseInvitation(JSONObject invitationJson, String currentUserId, Realm realm) throws JSONException {
		if (invitationJson == null || realm == null) return null;
		Invitation invitation = null;

		// Invitation
		String invitationId = invitationJson.getString("id");
		String eventId = invitationJson.getString("event_id");
		String guestId = invitationJson.getJSONObject("guest").getString("id");

		// The chat group shares the event id. If the group isn't stored locally, member handling
		// is skipped in both branches.
		ChatGroup chatGroup = ChatGroup.findById(eventId, realm);
		ChatGroupMember chatGroupMember = null;
		if (chatGroup != null) chatGroupMember = chatGroup.findMemberByUserId(guestId, realm);

		// A missing "destroyed_at" key throws here. A present key with a date turns the payload
		// into a deletion.
		Date destroyedAt = DateUtils.parseFormattedDate(invitationJson.getString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		if (destroyedAt != null) {

			// Remove invitation from database if it exists and return null
			try {
				Invitation invitationToBeRemoved = realm.where(Invitation.class).equalTo("id", invitationId).findFirst();
				if (invitationToBeRemoved != null) invitationToBeRemoved.deleteFromRealm();

				// Remove member too
				if (chatGroupMember != null) {
					try {
						// The member is taken out of the group's list before the object is
						// deleted, so the list never holds a deleted entry.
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
				if (invitationJson.has("viewed_at"))
					invitation.setViewedAt(DateUtils.parseFormattedDate(invitationJson.getString("viewed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
				if (invitationJson.has("accepted_at"))
					invitation.setAcceptedAt(DateUtils.parseFormattedDate(invitationJson.getString("accepted_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
				if (invitationJson.has("declined_at"))
					invitation.setDeclinedAt(DateUtils.parseFormattedDate(invitationJson.getString("declined_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

				// Guest and child counts are taken only when there is no "ticketingEnabledAt" key.
				// Otherwise the stored counts are left as they were.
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
				// Host and current-user co-host flags change only when the event and its host are
				// stored locally. Otherwise they keep their previous values.
				if (event != null && event.getHost() != null) {
					String hostId = event.getHost().getId();
					invitation.setHost(invitation.getGuestId().equals(hostId));
					if (invitation.isCoHost() && invitation.getGuestId().equals(currentUserId)) {
						event.setCurrentUserCoHost(true);
					}
				}

				invitation.setVerified(invitationJson.getJSONObject("guest").optBoolean("verified", false));
				invitation.setAppUser(invitationJson.getJSONObject("guest").optBoolean("app_user", false));
				invitation.getContactMethod().setAppUser(invitation.isAppUser());

				// Verified guests are shown with their own profile name, and others with the name
				// the host entered. The invited name below always comes from the invitation.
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
				// The photo is set only when TextUtils.safeNullCheck accepts it. Otherwise any
				// earlier photo URI is kept.
				if (TextUtils.safeNullCheck(photoUri)) invitation.setPhotoUri(photoUri);

				invitation.setRsvpState(invitationJson.getString("rsvp_state"));
				if (invitationJson.has("delivery_state"))
					invitation.setDeliveryState(invitationJson.getString("delivery_state"));
				if (invitationJson.has("cost_type"))
					invitation.setCostType(invitationJson.getString("cost_type"));

				invitation.setToAdd(false);
				invitation.setToDelete(false);

				if (chatGroup != null) {
					// Member
					if (chatGroupMember == null) {
						chatGroupMember = realm.createObject(ChatGroupMember.class);
						chatGroup.getMembers().add(chatGroupMember);
					}
					chatGroupMember.setUserId(guestId);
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

	/**
	 * Stores one page of media and returns the next page URL, or null when there is none.
	 */
	public static String parseMediaPayload(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) return null;
		String nextPageUrl = null;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			nextPageUrl = jsonObject.optString("next_page_url", null);
			JSONArray mediaJsonArray = jsonObject.getJSONArray("media");
			if (mediaJsonArray.length() > 0) {
				// A failed item is logged and skipped. The exception is rethrown only when every
				// item failed. With 3 items, 2 failures still succeed, and 3 failures throw the
				// last error. An empty array never throws.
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

	/**
	 * Upserts a medium by id, or deletes it when it is destroyed or flagged. The caller must hold
	 * a write transaction.
	 */
	public static Medium parseMedium(JSONObject mediumJson, Realm realm) throws JSONException {
		if (mediumJson == null || realm == null) return null;
		Medium medium = null;

		String mediumId = mediumJson.getString("id");

		// Medium
		Medium mediumToBeUpdatedOrAdded = realm.where(Medium.class).equalTo("id", mediumId).findFirst();
		// The row is created before the destroyed/flagged check, so a deleted medium that was
		// never stored is briefly created and then removed.
		if (mediumToBeUpdatedOrAdded == null) mediumToBeUpdatedOrAdded = realm.createObject(Medium.class, mediumId);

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

			// Reached only when deletion threw. The existing or just-created row is returned
			// instead of null.
			return mediumToBeUpdatedOrAdded;
		} else {

			medium = mediumToBeUpdatedOrAdded;

			medium.setEventId(mediumJson.getString("mediumable_id"));

			// A missing type is stored as "photo".
			medium.setType(mediumJson.optString("type", "photo"));
			medium.setState(mediumJson.getString("file_state"));

			medium.setCreatedAt(DateUtils.parseFormattedDate(mediumJson.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			medium.setUpdatedAt(DateUtils.parseFormattedDate(mediumJson.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

			// File url
			String fileUrl = mediumJson.getJSONObject("file").getString("url_2x");
			if (TextUtils.safeNullCheck(fileUrl)) medium.setFileUrl(fileUrl);

			String fileThumbnailUrl = mediumJson.getJSONObject("file").getString("thumbnail_url_2x");
			if (TextUtils.safeNullCheck(fileThumbnailUrl)) medium.setFileThumbnailUrl(fileThumbnailUrl);

			// User
			if (mediumJson.has("user")) {
				User author = JSONParser.parseUser(mediumJson.getJSONObject("user"), realm);
				medium.setAuthor(author);
			}

			medium.setLikesCount(mediumJson.getInt("likes_count"));
			medium.setCommentsCount(mediumJson.getInt("comments_count"));

			if (mediumJson.has("like")) {
				// A present but null "like" marks the medium as not liked. A missing key leaves
				// the flag unchanged.
				MediumLike like = (!mediumJson.isNull("like")) ? JSONParser.parseMediumLike(mediumJson.getJSONObject("like"), realm) : null;
				medium.setLiked(like != null);
			}

			if (mediumJson.has("recent_likes")) {
				// "recent_likes" replaces the stored list rather than merging into it, and the
				// medium is then stamped as fully fetched.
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
				// A present but null "flag" clears the flagged date. A missing key leaves it
				// unchanged.
				if (!mediumJson.isNull("flag")) {
					JSONObject flagJson = mediumJson.getJSONObject("flag");
					medium.setFlaggedAt(DateUtils.parseFormattedDate(flagJson.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
				} else {
					medium.setFlaggedAt(null);
				}
			}

			// Upload data
			if (mediumJson.has("file_presigned_post")) {
				// Upload data is reused when it exists, so repeated payloads overwrite one object
				// rather than piling up new ones.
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
			JSONArray likesJsonArray = jsonObject.getJSONArray("likes");
			if (likesJsonArray.length() > 0) {
				// Same rule as for media: a throw happens only when every like failed to parse.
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

	/**
	 * Upserts a like by id, or deletes it and returns null when it is destroyed. "destroyed_at" is
	 * optional here, unlike for invitations and media.
	 */
	public static MediumLike parseMediumLike(JSONObject likeJson, Realm realm) throws JSONException {
		if (likeJson == null || realm == null) return null;
		String likeId = likeJson.getString("id");

		MediumLike like = MediumLike.findById(likeId, realm);

		Date destroyedAt = DateUtils.parseFormattedDate(likeJson.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		if (destroyedAt != null) {

			// Do not save to database and remove from db if needed
			if (like != null) like.deleteFromRealm();

			return null;
		} else {

			// Actually save the like
			if (like == null) like = realm.createObject(MediumLike.class, likeId);

			like.setMediumId(likeJson.getString("likeable_id"));

			like.setCreatedAt(DateUtils.parseFormattedDate(likeJson.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			like.setUpdatedAt(DateUtils.parseFormattedDate(likeJson.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

			like.setUserId(likeJson.getString("user_id"));

			// The author's display fields are copied onto the like, so they reflect the user at
			// parse time.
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
				// A throw happens only when every comment failed to parse. Partial failures are
				// logged and the rest are committed.
				int errorsCounter = 0;
				for (int i = 0; i < commentsJsonArray.length(); i++) {
					JSONObject commentJson = commentsJsonArray.getJSONObject(i);
					try {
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
			comment = parseMediumComment(commentJson, realm);
		} finally {
			realm.commitTransaction();
			realm.close();
		}

		return (comment != null) ? comment.getId() : null;
	}

	/**
	 * Upserts a comment by id, or deletes it and returns null when it is destroyed. The caller
	 * must hold a write transaction.
	 */
	public static MediumComment parseMediumComment(JSONObject commentJson, Realm realm) throws JSONException {
		if (commentJson == null || realm == null) return null;
		String commentId = commentJson.getString("id");

		MediumComment comment = MediumComment.findById(commentId, realm);

		Date destroyedAt = DateUtils.parseFormattedDate(commentJson.optString("destroyed_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		if (destroyedAt != null) {

			// Do not save to database and remove from db if needed
			if (comment != null) comment.deleteFromRealm();

			return null;
		} else {

			// Actually save the comment
			if (comment == null) comment = realm.createObject(MediumComment.class, commentId);

			comment.setMediumId(commentJson.getString("commentable_id"));

			comment.setContent(commentJson.getString("content"));
			// Anything coming from the server counts as already sent, which overrides any local
			// state on the same id.
			comment.setState("sent");

			comment.setCreatedAt(DateUtils.parseFormattedDate(commentJson.getString("created_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			comment.setUpdatedAt(DateUtils.parseFormattedDate(commentJson.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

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

	/**
	 * Stores a page of notifications and returns the next page URL. A missing "meta" object throws
	 * before any notification is parsed.
	 */
	public static String parseNotificationsPayload(Context context, JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) return null;
		String nextPageUrl = null;
		int unreadCount = 0;
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			nextPageUrl = jsonObject.optString("next_page_url", null);
			JSONObject notificationsMetaJsonObject = jsonObject.getJSONObject("meta");
			unreadCount = notificationsMetaJsonObject.optInt("unread_count", 0);
			JSONArray notificationsJsonArray = jsonObject.getJSONArray("activities");
			// There is no length check here, but an empty array still never throws, since the
			// counter can only equal zero after a failure.
			int errorsCounter = 0;
			for (int i = 0; i < notificationsJsonArray.length(); i++) {
				JSONObject notificationJson = notificationsJsonArray.getJSONObject(i);
				try {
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
			realm.commitTransaction();
			realm.close();
		}

		// Send the unread count to Global
		Global.pushFeedUnreadCount(unreadCount);

		return nextPageUrl;
	}
	
}
