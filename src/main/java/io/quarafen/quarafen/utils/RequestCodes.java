package io.quarafen.quarafen.utils;

/**
 * Request codes for activity results. Values run from 1001 to 1026 without gaps, so a new code
 * takes the next number. Each must be unique, or onActivityResult cannot tell which request a
 * result belongs to. androidx activities only accept codes that fit in the lower 16 bits, so keep
 * values at or below 65535.
 */
public interface RequestCodes {


    /**
     * Request code for signing up
     */
    int REQUEST_SIGNUP = 1001;

    /**
     * Request code to create an invite
     */
    int REQUEST_CREATE_INVITE = 1002;


    /**
     * Request code to pick a location
     */
    int REQUEST_LOCATION = 1003;


    /**
     * Request code to add guests
     */
    int REQUEST_ADD_GUESTS = 1004;

    /**
     * Request code to edit a flyer
     */
    int REQUEST_EDIT_FLYER = 1005;

    /**
     * Request code to edit the profile
     */
    int REQUEST_EDIT_PROFILE = 1006;


    /**
     * Intent request code to take a picture with the camera
     */
    int REQUEST_TAKE_PICTURE = 1007;


    /**
     * Intent request code to pick a photo from the gallery
     */
    int REQUEST_PICK_IMAGE = 1008;

    /**
     * Intent request code to jump to crop photo
     */
    int REQUEST_CROP_IMAGE = 1009;


    /**
     * Request activity to edit the flyer design
     */
    int REQUEST_EDIT_FLYER_DESIGN = 1010;


    /**
     * Request for claim email
     */
    int REQUEST_CLAIM_EMAIL = 1011;

    /**
     * Request for edit chat settings
     */
    int REQUEST_EDIT_CHAT_SETTINGS = 1012;

    /**
     * Request activity to choose a flyer design
     */
    int REQUEST_CHOOSE_FLYER_DESIGN = 1013;

    /**
     * Request add members activity code
     */
    int REQUEST_ADD_MEMBERS = 1014;

    /**
     * Request code to create a group
     */
    int REQUEST_CREATE_GROUP = 1015;

    /**
     * Request code to add links
     */
    int REQUEST_ADD_LINKS = 1016;

    /**
     * Request code to create a branded invite
     */
    int REQUEST_CREATE_BRANDED_INVITE = 1017;



    /**
     * Request code to pick subscription
     */
    int REQUEST_SUBSCRIPTION = 1018;


    /**
     * Request code for preview
     */
    int REQUEST_PREVIEW = 1019;

    /**
     * Request code for Community Updates
     */
    int REQUEST_COMMUNITY_UPDATE = 1020;


    /**
     * Request code for bulk import
     */
    int REQUEST_BULK_IMPORT = 1021;


    /**
     * Request code for creating a community
     */
    int REQUEST_CREATE_COMMUNITY = 1022;



    /**
     * Request code for updating the community cover photo
     */
    int REQUEST_UPDATE_COMMUNITY_COVER = 1023;



    /**
     * Request code for upload community cover photo
     */
    int REQUEST_UPLOAD_COMMUNITY_COVER = 1024;

    /**
     * Request code for like medium
     */
    int REQUEST_LIKE_MEDIUM = 1025;


    /**
     * Request code for comment medium
     */
    int REQUEST_COMMENT_MEDIUM = 1026;

}
