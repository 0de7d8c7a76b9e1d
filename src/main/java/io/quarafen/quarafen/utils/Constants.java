/*
 * Holds shared constants: two type tags, a set of feed entry type keys, a video display flag and
 * several durations in milliseconds. Interface fields are implicitly public, static and final, so
 * any class can read them without an instance, and the string keys compare by value with equals.
 */
package io.quarafen.quarafen.utils;

public interface Constants
{
    String TYPE_EVENT = "event";
    String TYPE_GROUP = "group";

    String FEED_USER_REFERRED_NEW_USER = "user_referred_new_user";
    String FEED_USER_INVITATION_ACCEPTED = "user_invitation_accepted";
    String FEED_REFERRED_VIA_LINK = "referred_via_link";
    String FEED_USER_LIKED_PHOTO = "user_liked_photo";
    String FEED_USER_CREATED_EVENT_UPDATE = "user_created_event_update";
    String FEED_USER_INVITATION_DECLINED = "user_invitation_declined";
    String FEED_REFERRED_USER_VIA_LINK = "referred_user_via_link";
    String FEED_HOST_INVITED_GUEST = "host_invited_guest";
    String FEED_USER_CREATED_EVENT_COMMENT = "user_created_event_comment";
    String FEED_USER_CREATED_PHOTO_COMMENT = "user_created_photo_comment";
    String FEED_COHOST_INVITED_GUEST = "cohost_invited_guest";
    String FEED_USER_GROUP_ADDED = "user_group_added";
    String FEED_USER_COHOST_INVITATION = "user_cohost_invitation";
    String FEED_USER_ADDED_EVENT_PHOTO = "user_added_event_photo";
    String FEED_USER_INVITATION_DELIVERED = "user_invitation_delivered";
    String FEED_USER_INVITATION_DELIVERY_FAILED = "user_invitation_delivery_failed";
    String FEED_USER_CREATED_INVITATION_REPLY_MESSAGE = "user_created_invitation_reply_message";

    // Flag to add ability to show video in the flyer lists
    boolean SHOW_VIDEO_IN_LISTS = false;

    /**
     * The product is computed in int arithmetic before it is widened to long. The result,
     * 604,800,000, stays below the int limit, so the multiplication does not overflow.
     */
    long WEEK_IN_MILLISECONDS = 1000 * 60 * 60 * 24 * 7;

    // How frequently should we poll for contacts
    long INTERVAL_FOR_CONTACTS_UPDATE = 1000 * 60 * 5;
    /**
     * Each interval here is in milliseconds: 1000 * 60 * 2 = 120,000, which is two minutes. The
     * feed interval below is 20,000, which is twenty seconds.
     */
    long INTERVAL_FOR_EVENTS_UPDATE = 1000 * 60 * 2;
    long INTERVAL_FOR_GROUPS_UPDATE = 1000 * 60 * 2;
    long INTERVAL_FOR_FEED_UPDATE = 1000 * 20;
    long INTERVAL_FOR_FLYER_REUPLOAD = 1000 * 60 * 2;
}
