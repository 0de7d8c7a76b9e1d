/*
 * Holds GraphQL query texts that request code puts in the query field of a JSON body; any
 * arguments go separately under variables. The long runs of spaces inside the strings have no
 * effect in GraphQL.
 */
package io.quarafen.quarafen.io.api.requests;

/**
 * Contains only static final String constants and no behaviour.
 */
public class QueryConstant{
    /**
     * Takes $ids, a list of non-null event ids. For each event it returns settings, counts,
     * timestamps, share links, the venue with coordinates, links, invitations with RSVP state, the
     * host user with avatar URLs, and the flyer with its image uploads.
     */
    public static final String EVENT_DETAIL_QUERY = "query events(     $ids: [ID!]   ) {      " +
            "events(ids: $ids){         id          name          description          invitations_count          " +
            "invitations_declined_count          ends_at          starts_at          additional_child_count          " +
            "additional_guest_count           archived_at          child_count_enabled          comment_notifications_enabled          " +
            "commenting_enabled          created_at          state          grandfathered          feature_level          " +
            "pusher_channel          timezone          locked_at          updated_at          url          " +
            "custom_venue_name          venue {              google_place_id              name              street              city              " +
            "state              postal_code              country              formatted_address              lat              lng          }          " +
            "custom_host_name          external_community_id          comments_channel          commenting_enabled          comment_notifications_enabled          " +
            "reminders_enabled          guest_count_enabled          guests_with_chat_enabled_count          guest_list_enabled          request_media_enabled          " +
            "visible_media_count          total_guest_count          invitations_accepted_count          invitations_declined_count          share_url          " +
            "email_share_url          facebook_share_url          groupme_share_url          messenger_share_url          sms_share_url          " +
            "twitter_share_url          whatsapp_share_url          external_room_id          messages_channel          links {              " +
            "id              url              short_url              title              image_url              sort_order              updated_at              destroyed_at          }          " +
            "invitations {              id              first_name              last_name              rsvp_state              image_url              sort_order              updated_at              destroyed_at          " +
            "}          user {              id              first_name              last_name              app_user              avatar {                  medium_url_2x                  " +
            "small_url_2x              }              destroyed_at              verified              avatar_state              joined_at              updated_at          }          " +
            "custom_host_name          flyer {              id              design_slug              design_number              state              type              url_2x              " +
            "url              thumbnail_url_2x              thumbnail_url              watermarked_url_2x              watermarked_url              feature_leveled_media_url              " +
            "feature_leveled_media_url_2x              image_upload {                  id                  state                  mimetype                  image_url              }              " +
            "image_bg_upload {                  id                  state                  mimetype                  image_url              }          }      } } ";


    /**
     * Declares no variables: it reads the current user through me and lists that user's
     * communities with display data, colour settings and the user's own membership through
     * my_community_member. SpacesRequest.getAll sends it with an empty variables object and reads
     * data.me.communities.
     */
    public static final String SAPCE_ALL_QUERY = "query communityByUser {   me {     id     " +
            "communities {       id       avatar_url       name       destroyed_at       description       share_url       social_link_instagram       " +
            "social_link_twitter       social_link_facebook       cover_image_url       community_color {         color_value         " +
            "custom_color_hexcode       }       community_initials       my_community_member {         id         user_id         " +
            "community_initials         role         joined_at         community_color {           color_value           " +
            "custom_color_hexcode         }       }     }   } } ";
    /**
     * Takes $ids as a list of community UUIDs and returns each community's id with its members'
     * profile fields, role and join time. SpacesRequest.getMember sends a one-element list and
     * parses only the first community returned.
     */
    public static final String MEMBER_QUERY = "query Communities(     $ids: [UUID!]   ) {     communities(ids: $ids) {       " +
            "id       community_members {          id          user_id         bio         last_name         first_name         name         role         " +
            "joined_at         avatar_url         bio         community_initials         community_id         title      }    }   }";
    /**
     * Takes the same $ids argument as MEMBER_QUERY, but selects each community's topics with name,
     * owning community id and destroyed_at.
     */
    public static final String QUERY_TOPIC = "query Communities(     $ids: [UUID!]   ) {     communities(ids: $ids) {       " +
            "id       topics {            id            name            community_id            destroyed_at       }     }   }";

}
