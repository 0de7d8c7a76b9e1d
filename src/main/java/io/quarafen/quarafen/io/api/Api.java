/*
 * Connects the app to the REST backend in two layers. The first layer is a set of synchronous HTTP
 * helpers (get, post, patch, put, delete and configureBuilder). Each builds an OkHttp request with
 * the shared Accept, Content-Type and Quarafen-Client headers, adds a bearer token read through
 * AuthUtils, and runs the call on the calling thread. The second layer is a long run of static
 * methods that wrap one operation in a job and give it to one of three network queues; some first
 * register the job's id with BaseApiJob.putReqIncMap. Every endpoint URL is derived once from
 * BASE_API_URL. getUserSync combines a Realm lookup with a blocking get, and uploadChatImage hands
 * a file to a background upload service.
 */
package io.quarafen.quarafen.io.api;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import io.quarafen.quarafen.MyApplication;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.jobs.ActivateEvent;
import io.quarafen.quarafen.io.api.jobs.ArchiveTicketTypes;
import io.quarafen.quarafen.io.api.jobs.AutocompleteLocation;
import io.quarafen.quarafen.io.api.jobs.BaseApiJob;
import io.quarafen.quarafen.io.api.jobs.CheckIfFlyersShouldBeReUploaded;
import io.quarafen.quarafen.io.api.jobs.ClaimContactMethod;
import io.quarafen.quarafen.io.api.jobs.ConfirmSignupCode;
import io.quarafen.quarafen.io.api.jobs.ConvertGroup;
import io.quarafen.quarafen.io.api.jobs.CreateCommunity;
import io.quarafen.quarafen.io.api.jobs.CreateCommunityDmChat;
import io.quarafen.quarafen.io.api.jobs.CreateEvent;
import io.quarafen.quarafen.io.api.jobs.CreateEventFlyer;
import io.quarafen.quarafen.io.api.jobs.CreateEventUpdate;
import io.quarafen.quarafen.io.api.jobs.CreateFeedback;
import io.quarafen.quarafen.io.api.jobs.CreateGroup;
import io.quarafen.quarafen.io.api.jobs.CreateMediumComment;
import io.quarafen.quarafen.io.api.jobs.CreatePendingPhotoMedia;
import io.quarafen.quarafen.io.api.jobs.CreatePhotoMedium;
import io.quarafen.quarafen.io.api.jobs.CreatePost;
import io.quarafen.quarafen.io.api.jobs.CreateTicketType;
import io.quarafen.quarafen.io.api.jobs.CreateTopic;
import io.quarafen.quarafen.io.api.jobs.CreateUser;
import io.quarafen.quarafen.io.api.jobs.DeleteCommunity;
import io.quarafen.quarafen.io.api.jobs.DeleteCommunityMember;
import io.quarafen.quarafen.io.api.jobs.DeleteEvent;
import io.quarafen.quarafen.io.api.jobs.DeleteEventLink;
import io.quarafen.quarafen.io.api.jobs.DeletePhotoMedium;
import io.quarafen.quarafen.io.api.jobs.DeletePost;
import io.quarafen.quarafen.io.api.jobs.DeleteTopic;
import io.quarafen.quarafen.io.api.jobs.FindChatAuthor;
import io.quarafen.quarafen.io.api.jobs.FlagMedium;
import io.quarafen.quarafen.io.api.jobs.GetActiveFlyers;
import io.quarafen.quarafen.io.api.jobs.GetActivityFeed;
import io.quarafen.quarafen.io.api.jobs.GetChatImageUpload;
import io.quarafen.quarafen.io.api.jobs.GetClientToken;
import io.quarafen.quarafen.io.api.jobs.GetCommunity;
import io.quarafen.quarafen.io.api.jobs.GetCommunityByUser;
import io.quarafen.quarafen.io.api.jobs.GetCommunityDmChat;
import io.quarafen.quarafen.io.api.jobs.GetCommunityEventCount;
import io.quarafen.quarafen.io.api.jobs.GetCommunityEvents;
import io.quarafen.quarafen.io.api.jobs.GetCommunityGhostMembers;
import io.quarafen.quarafen.io.api.jobs.GetConnectionsSharedWith;
import io.quarafen.quarafen.io.api.jobs.GetCurrentContactMethods;
import io.quarafen.quarafen.io.api.jobs.GetCurrentUser;
import io.quarafen.quarafen.io.api.jobs.GetEvent;
import io.quarafen.quarafen.io.api.jobs.GetEventBalance;
import io.quarafen.quarafen.io.api.jobs.GetEventTicketCounts;
import io.quarafen.quarafen.io.api.jobs.GetEventUpdates;
import io.quarafen.quarafen.io.api.jobs.GetEvents;
import io.quarafen.quarafen.io.api.jobs.GetEventsSharedWith;
import io.quarafen.quarafen.io.api.jobs.GetGallery;
import io.quarafen.quarafen.io.api.jobs.GetGroup;
import io.quarafen.quarafen.io.api.jobs.GetGroupGhostMembers;
import io.quarafen.quarafen.io.api.jobs.GetGroupProfile;
import io.quarafen.quarafen.io.api.jobs.GetGroups;
import io.quarafen.quarafen.io.api.jobs.GetInvitation;
import io.quarafen.quarafen.io.api.jobs.GetInvitationReplyMessages;
import io.quarafen.quarafen.io.api.jobs.GetInvitationTickets;
import io.quarafen.quarafen.io.api.jobs.GetInvitationsAsCSV;
import io.quarafen.quarafen.io.api.jobs.GetLocationDetails;
import io.quarafen.quarafen.io.api.jobs.GetMedia;
import io.quarafen.quarafen.io.api.jobs.GetMedium;
import io.quarafen.quarafen.io.api.jobs.GetMediumComments;
import io.quarafen.quarafen.io.api.jobs.GetMediumLikes;
import io.quarafen.quarafen.io.api.jobs.GetMyReferralLink;
import io.quarafen.quarafen.io.api.jobs.GetPostsList;
import io.quarafen.quarafen.io.api.jobs.GetSpacePostCount;
import io.quarafen.quarafen.io.api.jobs.GetSuggestedGroups;
import io.quarafen.quarafen.io.api.jobs.GetTicketTypesForContainer;
import io.quarafen.quarafen.io.api.jobs.GetUserProfile;
import io.quarafen.quarafen.io.api.jobs.ImportBulkContacts;
import io.quarafen.quarafen.io.api.jobs.InitiateChatImageUpload;
import io.quarafen.quarafen.io.api.jobs.InitiateClaimContactMethod;
import io.quarafen.quarafen.io.api.jobs.IssueGuestFreeTicketsByHost;
import io.quarafen.quarafen.io.api.jobs.JoinCommunity;
import io.quarafen.quarafen.io.api.jobs.LeaveCommunity;
import io.quarafen.quarafen.io.api.jobs.LeaveGroup;
import io.quarafen.quarafen.io.api.jobs.LikeMedium;
import io.quarafen.quarafen.io.api.jobs.MarkFeedAsRead;
import io.quarafen.quarafen.io.api.jobs.MarkInvitationAsViewed;
import io.quarafen.quarafen.io.api.jobs.RefreshToken;
import io.quarafen.quarafen.io.api.jobs.RequestSignupCode;
import io.quarafen.quarafen.io.api.jobs.RevokeGuestFreeTicketsByHost;
import io.quarafen.quarafen.io.api.jobs.RsvpInvitation;
import io.quarafen.quarafen.io.api.jobs.SearchUsers;
import io.quarafen.quarafen.io.api.jobs.SendGcmToken;
import io.quarafen.quarafen.io.api.jobs.SendGroupRequestToJoin;
import io.quarafen.quarafen.io.api.jobs.SendInvitationReplyMessage;
import io.quarafen.quarafen.io.api.jobs.SendLocation;
import io.quarafen.quarafen.io.api.jobs.SubscribeToEvent;
import io.quarafen.quarafen.io.api.jobs.UnflagMedium;
import io.quarafen.quarafen.io.api.jobs.UnfurlLink;
import io.quarafen.quarafen.io.api.jobs.UnlikeMedium;
import io.quarafen.quarafen.io.api.jobs.UnlockGalleriesForUser;
import io.quarafen.quarafen.io.api.jobs.UpdateCommunity;
import io.quarafen.quarafen.io.api.jobs.UpdateCommunityCoverImage;
import io.quarafen.quarafen.io.api.jobs.UpdateCurrentUser;
import io.quarafen.quarafen.io.api.jobs.UpdateCurrentUserAfterSignup;
import io.quarafen.quarafen.io.api.jobs.UpdateEvent;
import io.quarafen.quarafen.io.api.jobs.UpdateGroup;
import io.quarafen.quarafen.io.api.jobs.UpdateInvitation;
import io.quarafen.quarafen.io.api.jobs.UpdateTopic;
import io.quarafen.quarafen.io.api.jobs.UploadImage;
import io.quarafen.quarafen.io.api.jobs.UploadImage2;
import io.quarafen.quarafen.io.api.jobs.ValidateBulkEmails;
import io.quarafen.quarafen.jobqueue.NetworkQueue;
import io.quarafen.quarafen.jobqueue.NetworkQueueHighPriority;
import io.quarafen.quarafen.jobqueue.NetworkQueueLowPriority;
import io.quarafen.quarafen.model.ChatGroupMember;
import io.quarafen.quarafen.model.ChatImageUpload;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.UploadData;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.Pair;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.BinaryUploadRequest;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members and no instance state. Every call shares the URL constants and the token
 * store reached through AuthUtils.get(context), so a token change there affects all later
 * requests.
 */
public class Api {
    public static final String PRODUCTION_API_URL = "https://api.service.example/";
    public static final String STAGING_API_URL  = "https://api.staging.service.example/";
    /**
     * Picked once, when the class is initialised, from MyApplication.isProduction(). A later
     * change to that flag does not move any constant below. The value comes from a method call, so
     * it is not a compile-time constant, and every URL built from it is set during class
     * initialisation in textual order. If this line moved below a constant that uses it, that
     * constant would see null and start with the text "null".
     */
    public static final String BASE_API_URL  = MyApplication.isProduction() ? PRODUCTION_API_URL : STAGING_API_URL;
    public static final String AUTH_URL    = BASE_API_URL + "oauth/token";
    public static final String USER_URL = BASE_API_URL + "user";
    public static final String USERS_URL = BASE_API_URL + "users";
    /**
     * Both place lookups are paths on the same backend host as every other constant here. Requests
     * to them therefore go to that host, not to a separate service.
     */
    public static final String LOCATION_AUTOCOMPLETE_URL = BASE_API_URL + "proxy/google/places/autocomplete";
    public static final String LOCATION_DETAILS_URL = BASE_API_URL + "proxy/google/places/details";
    public static final String EVENTS_URL = BASE_API_URL + "events";
    public static final String INVITATIONS_URL = BASE_API_URL + "invitations";
    public static final String ACTIVITY_FEED_URL = BASE_API_URL + "activities";
    public static final String META_URL = BASE_API_URL + "meta";
    public static final String CONTACT_METHODS_URL = BASE_API_URL + "contact_methods";
    public static final String UPLOAD_GROUP_CHAT_IMAGE_URL = BASE_API_URL + "messages/uploads";
    public static final String FEEDBACK_URL = BASE_API_URL + "meta/feedback";
    public static final String GROUPS_URL = BASE_API_URL + "groups";
    public static final String COMMUNITIES_URL = BASE_API_URL + "communities";
    /**
     * Built on USER_URL instead of BASE_API_URL, so it is the base followed by the singular
     * "user/connections". Editing USER_URL also changes this path.
     */
    public static final String CONNECTIONS_URL = USER_URL + "/connections";
    public static final String LINKS_URL = BASE_API_URL + "links";
    public static final String SUBSCRIPTION_URL = BASE_API_URL + "purchases/play_store/subscription";
    public static final String REFERRAL_URL = BASE_API_URL + "referral_link";
    public static final String PARSE_EMAIL_URL = BASE_API_URL + "bulk_emails/parse";
    public static final String IMAGE_UPLOADS_URL = BASE_API_URL + "image_uploads";
    public static final String MEDIA_URL = BASE_API_URL + "media";
    /**
     * GRAPH_QL_URL and GRAPH_QL2_URL are two separate endpoint paths on the same base. Which one a
     * job posts to depends on the URL the caller passes to post.
     */
    public static final String GRAPH_QL_URL = BASE_API_URL + "graphql";
    public static final String GRAPH_QL2_URL = BASE_API_URL + "graphql2";

    /**
     * Parsed once at class initialisation and reused as the media type when request bodies are
     * built. MediaType.parse returns null for a malformed string, so these fixed literals must
     * stay valid.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * When a request body carries this type, OkHttp replaces the fixed "application/json"
     * Content-Type header with the body's own media type. A body built with this constant is
     * therefore sent as GraphQL.
     */
    public static final MediaType MEDIA_TYPE_GRAPHQL = MediaType.parse("application/graphql; charset=utf-8");
    /**
     * Three distinct int codes. fetchActivityFeed takes an int paginationFilter and passes it
     * unchanged to GetActivityFeed.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_HEAD = 1;
    public static final int FILTER_TAIL = 2;

    /**
     * Shortest overload, and every default is filled in down the chain. get(url, ctx) becomes
     * get(url, null, ctx), then get(url, false, null, ctx), and finally get(url, true, false,
     * null, "json", ctx). The result is an authenticated JSON GET with no query parameters that
     * prefers the access token.
     */
    public static Response get(String url, Context context) throws IOException {
        return get(url, null, context);
    }

    /**
     * Adds query parameters but keeps authentication on and the client token off.
     */
    public static Response get(String url, List<Pair<String,String>> params, Context context) throws IOException {
        return get(url, false, params, context);
    }

    /**
     * Lets the caller force the client token. needAuthentication stays true, so an Authorization
     * header is always sent through this overload.
     */
    public static Response get(String url, boolean useClientToken, List<Pair<String,String>> params, Context context) throws IOException {
        return get(url, true, useClientToken, params, context);
    }

    /**
     * Fixes requestedFormat to "json" before calling the full version.
     */
    public static Response get(String url, boolean needAuthentication, boolean useClientToken, List<Pair<String,String>> params, Context context) throws IOException {
        return get(url, needAuthentication, useClientToken, params, "json", context);
    }

    /**
     * Full GET builder that the other four get overloads end in. It blocks until the server
     * answers and hands back the open Response. The caller must close the Response or read its
     * body. IOException from the network is not caught here.
     */
    public static Response get(String url, boolean needAuthentication, boolean useClientToken, List<Pair<String,String>> params, String requestedFormat, Context context) throws IOException {
        // url must be an absolute http or https URL. HttpUrl.parse returns null otherwise, and
        // newBuilder then throws NullPointerException.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        // A null list adds no query string. Each pair is appended in list order and URL-encoded by
        // OkHttp, and pairs with the same name are all kept. For example
        // [("page","2"),("page","3")] gives "?page=2&page=3".
        if(params != null) {
            for(Pair<String, String> param : params) {
                urlBuilder.addQueryParameter(param.getFirst(), param.getSecond());
            }
        }

        // The vendor media type carries both the format and the API version. For example,
        // requestedFormat "csv" gives "application/vnd.quarafen+csv;version=2". Accept is set with
        // addHeader, while the others use header(), which replaces any earlier value.
        Request.Builder builder = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Accept", "application/vnd.quarafen+" + requestedFormat + ";version=2")
                .header("Content-Type", "application/json")
                .header("Quarafen-Client", MyApplication.getClientInfo());

        // With needAuthentication false no Authorization header is sent at all. Only get falls
        // back from the access token to the client token; post, patch and configureBuilder send
        // whichever token the flag picks.
        if(needAuthentication) {
            // Falls back to the client token when no access token is available
            if(useClientToken || !TextUtils.safeNullCheck(AuthUtils.get(context).getAccessToken()))
                builder.header("Authorization", "Bearer " + AuthUtils.get(context).getClientToken());
            else {
                builder.header("Authorization", "Bearer " + AuthUtils.get(context).getAccessToken());
            }
        }

        Request request = builder.build();

        // execute runs the call synchronously on the current thread. On Android it must not be
        // called from the main thread, so these helpers are meant for job or worker threads.
        return ApiHttpClient.build().newCall(request).execute();
    }

    /**
     * Defaults to an authenticated POST that uses the access token.
     */
    public static Response post(String url, RequestBody body, Context context) throws IOException {
       return post(url, body, true, context);
    }

    /**
     * Lets the caller turn authentication off, for example for calls made before a user token
     * exists. When authentication is on it still uses the access token.
     */
    public static Response post(String url, RequestBody body, boolean needAuthentication, Context context) throws IOException {
        return post(url, body, needAuthentication, false, context);
    }

    /**
     * Token choice is direct. useClientToken true sends the client token, and false sends the
     * access token as AuthUtils returns it, without the empty-token fallback that get applies.
     * body must be non-null, because OkHttp requires a body for POST.
     */
    public static Response post(String url, RequestBody body, boolean needAuthentication, boolean useClientToken, Context context) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Accept", "application/vnd.quarafen+json;version=2")
                .header("Content-Type", "application/json")
                .header("Quarafen-Client", MyApplication.getClientInfo());

        if(needAuthentication) {
            if(useClientToken) {
                builder.header("Authorization", "Bearer " + AuthUtils.get(context).getClientToken());
            }else {
                builder.header("Authorization", "Bearer " + AuthUtils.get(context).getAccessToken());
            }
        }

        Request request = builder.build();

        return ApiHttpClient.build().newCall(request).execute();
    }

    /**
     * Same defaults as the three-argument post: the access token when authentication is on.
     */
    public static Response patch(String url, RequestBody body, boolean needAuthentication, Context context) throws IOException {
        return patch(url, body, needAuthentication, false, context);
    }

    /**
     * Sets the same headers and follows the same token rule as post. OkHttp requires a non-null
     * body for PATCH.
     */
    public static Response patch(String url, RequestBody body, boolean needAuthentication, boolean useClientToken, Context context) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .patch(body)
                .addHeader("Accept", "application/vnd.quarafen+json;version=2")
                .header("Content-Type", "application/json")
                .header("Quarafen-Client", MyApplication.getClientInfo());

        if(needAuthentication) {
            if(useClientToken) {
                builder.header("Authorization", "Bearer " + AuthUtils.get(context).getClientToken());
            }else {
                builder.header("Authorization", "Bearer " + AuthUtils.get(context).getAccessToken());
            }
        }

        Request request = builder.build();

        return ApiHttpClient.build().newCall(request).execute();
    }

    /**
     * Has no authentication flags. PUT always sends the access token.
     */
    public static Response put(String url, RequestBody body, Context context) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).put(body)
                .addHeader("Accept", "application/vnd.quarafen+json;version=2").header("Content-Type", "application/json")
                .header("Quarafen-Client", MyApplication.getClientInfo());
        builder.header("Authorization", "Bearer " + AuthUtils.get(context).getAccessToken());

        Request request = builder.build();

        return ApiHttpClient.build().newCall(request).execute();
    }

    /**
     * Sends a DELETE with no body and always uses the access token. Any id must already be part of
     * url, because this method adds no parameters.
     */
    public static Response delete(String url, Context context) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).delete()
                .addHeader("Accept", "application/vnd.quarafen+json;version=2").header("Content-Type", "application/json")
                .header("Quarafen-Client", MyApplication.getClientInfo());
        builder.header("Authorization", "Bearer " + AuthUtils.get(context).getAccessToken());

        Request request = builder.build();

        return ApiHttpClient.build().newCall(request).execute();
    }

    /**
     * Returns a builder with the shared headers and token but no HTTP method or body. An OkHttp
     * builder left as it is builds a GET. Callers that need another verb call post, patch or a
     * similar method on it, then build and run the request themselves.
     */
    public static Request.Builder configureBuilder(String url, boolean needAuthentication, boolean useClientToken, Context context) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Content-Type", "application/json")
                .header("Quarafen-Client", MyApplication.getClientInfo())
                .addHeader("Accept", "application/vnd.quarafen+json;version=2");

        if(needAuthentication) {
            if(useClientToken) {
                builder.header("Authorization", "Bearer " + AuthUtils.get(context).getClientToken());
            }else {
                builder.header("Authorization", "Bearer " + AuthUtils.get(context).getAccessToken());
            }
        }

        return builder;
    }

    /**
     * From here on each method only builds a job and passes it to addJobInBackground on one queue.
     * The result reaches the app through the job, not through a return value. The queue is fixed
     * per method: the high-priority queue for calls such as token refresh, sign-up and single-item
     * fetches, and the low-priority queue for list fetches.
     */
    public static void refreshToken(Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new RefreshToken());
    }

    /**
     * paginationFilter is handed over without a check. Callers use the FILTER_ constants defined
     * above.
     */
    public static void fetchActivityFeed(Context context, int paginationFilter) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetActivityFeed(paginationFilter));
    }

    /**
     * Sign-up runs in two steps. requestSignupCode sends the phone number, and confirmSignupCode
     * later sends the same number together with the code and the names. Both go to the
     * high-priority queue.
     */
    public static void requestSignupCode(String phoneNumber, Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new RequestSignupCode(phoneNumber));
    }

    /**
     * Unlike refreshToken, this uses the normal queue.
     */
    public static void getClientToken(Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetClientToken());
    }

    public static void getActiveFlyers(Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetActiveFlyers());
    }

    /**
     * Takes the whole User object and passes it to CreateUser. Sign-up details sent afterwards go
     * through updateCurrentUserAfterSignup with a separate User.
     */
    public static void createUser(User user, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new CreateUser(user));
    }

    public static void confirmSignupCode(String phoneNumber, String code, String firstname, String lastname, Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new ConfirmSignupCode(phoneNumber, code, firstname, lastname));
    }

    public static void updateCurrentUserAfterSignup(User updatedUser, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UpdateCurrentUserAfterSignup(updatedUser));
    }

    /**
     * Takes no user argument; the job itself decides what to send.
     */
    public static void updateCurrentUser(Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new UpdateCurrentUser());
    }

    public static void getCurrentUser(Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new GetCurrentUser());
    }

    /**
     * Uses the same GetCurrentUser job as getCurrentUser, but through the constructor that also
     * takes purchasePayload. Both go to the high-priority queue.
     */
    public static void getCurrentUserForSubscription(Context context, String purchasePayload) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new GetCurrentUser(purchasePayload));
    }

    public static void getCurrentContactMethods(Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetCurrentContactMethods());
    }

    public static void markFeedAsRead(Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new MarkFeedAsRead());
    }

    /**
     * Deletion is queued at high priority, while most community and media changes below use the
     * normal queue.
     */
    public static void deleteEvent(String eventId, Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new DeleteEvent(eventId));
    }

    /**
     * Same as createEvent with skipActivation false.
     */
    public static void createEvent(String eventId, Context context) {
        createEvent(eventId, false, context);
    }

    /**
     * The job's id is registered with putReqIncMap before the job is queued. The entry is
     * therefore in place by the time the job can start.
     */
    public static void createEvent(String eventId, boolean skipActivation, Context context) {
        CreateEvent createEventJob = new CreateEvent(eventId, skipActivation);
        BaseApiJob.putReqIncMap(context, createEventJob.getId());
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(createEventJob);
    }

    public static void createEventFlyer(String eventId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new CreateEventFlyer(eventId));
    }

    /**
     * This overload registers the job id and uses the high-priority queue.
     */
    public static void getEvent(String eventId, Context context) {
        GetEvent getEventJob = new GetEvent(eventId);
        BaseApiJob.putReqIncMap(context, getEventJob.getId());
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(getEventJob);
    }

    /**
     * Builds the job with updateFeed, uses the normal queue and registers nothing. The two
     * getEvent calls therefore differ in both priority and registration, not only in the flag.
     */
    public static void getEvent(String eventId, boolean updateFeed, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetEvent(eventId, updateFeed));
    }

    /**
     * Takes an Activity rather than a plain Context. It registers the job id before queueing, as
     * createEvent does.
     */
    public static void updateEvent(String eventId, boolean shouldUpdateFlyer, Activity context) {
        UpdateEvent updateEvent = new UpdateEvent(eventId, shouldUpdateFlyer);
        BaseApiJob.putReqIncMap(context, updateEvent.getId());
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(updateEvent);
    }

    /**
     * Registered and queued at high priority, like createEvent and updateEvent.
     */
    public static void activateEvent(String eventId, Context context) {
        ActivateEvent job = new ActivateEvent(eventId);
        BaseApiJob.putReqIncMap(context, job.getId());
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(job);
    }

    /**
     * Uses the low-priority queue. So do getEventsSharedWith, getChatGroups,
     * getConnectionsSharedWith and getCommunityEvents; they are the five low-priority callers
     * here.
     */
    public static void getEvents(boolean onlyFirstPage, Context context) {
        NetworkQueueLowPriority.getInstance(context).addJobInBackground(new GetEvents(onlyFirstPage));
    }

    public static void getEventsSharedWith(String sharedWithId, boolean isGroup, Context context) {
        NetworkQueueLowPriority.getInstance(context).addJobInBackground(new GetEventsSharedWith(sharedWithId, isGroup));
    }

    /**
     * hashCodes is passed as a JSONArray without any change.
     */
    public static void searchUsers(JSONArray hashCodes, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new SearchUsers(hashCodes));
    }

    /**
     * One overload takes User objects, and the other takes a group name and ChatGroupMember
     * objects. Both build a CreateGroup job with the given type.
     */
    public static void createGroup(String type, List<User> users, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new CreateGroup(type, users));
    }

    public static void createGroup(String type, String groupName, List<ChatGroupMember> groupMembers, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new CreateGroup(type, groupName, groupMembers));
    }

    public static void getChatGroups(Context context) {
        NetworkQueueLowPriority.getInstance(context).addJobInBackground(new GetGroups());
    }

    public static void getSuggestedGroups(Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetSuggestedGroups());
    }

    /**
     * Fetching a single group is high priority, while the group list through getChatGroups is low
     * priority.
     */
    public static void getChatGroup(String groupId, Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new GetGroup(groupId));
    }

    /**
     * updateOnlyName is passed through and lets the job limit which group fields it sends.
     */
    public static void updateChatGroup(String groupId, boolean updateOnlyName, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UpdateGroup(groupId, updateOnlyName));
    }

    public static void convertChatGroup(String groupId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new ConvertGroup(groupId));
    }

    public static void leaveChatGroup(String groupId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new LeaveGroup(groupId));
    }

    public static void getGroupProfile(String groupId, Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new GetGroupProfile(groupId));
    }

    public static void sendLocation(Location location, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new SendLocation(location));
    }

    public static void unfurlLink(String linkURL, String eventId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UnfurlLink(linkURL, eventId));
    }

    /**
     * updatedAt goes to the job along with both ids.
     */
    public static void deleteEventLink(String eventId, String linkId, Date updatedAt, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new DeleteEventLink(eventId, linkId, updatedAt));
    }

    /**
     * memberIds is passed as an array unchanged. It is not checked for an empty array or for
     * duplicates.
     */
    public static void requestGroupMembersToJoin(String groupId, String[] memberIds, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new SendGroupRequestToJoin(groupId, memberIds));
    }

    public static void checkIfFlyersShouldBeReUploaded(Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new CheckIfFlyersShouldBeReUploaded());
    }

    /**
     * Three ways to start the same UploadImage job: full UploadData, an explicit MIME type and
     * upload URL, or only an upload id.
     */
    public static void uploadImage(String id, String filePath, String type, UploadData uploadData, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UploadImage(id, filePath, type, uploadData));
    }

    public static void uploadImage(String id, String filePath, String type, String mimeType, String uploadUrl, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UploadImage(id, filePath, type, mimeType, uploadUrl));
    }

    public static void uploadImage(String uploadId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UploadImage(uploadId));
    }

    /**
     * resize is passed to UploadImage2. The second uploadImage2 overload below starts the job from
     * an upload id alone.
     */
    public static void uploadImage2(String externalId, String filePath, String type, String mimeType, boolean resize, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UploadImage2(externalId, filePath, type, mimeType, resize));
    }

    public static void uploadImage2(String uploadId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UploadImage2(uploadId));
    }

    public static void getUserProfile(String userId, Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new GetUserProfile(userId));
    }

    public static void getLocationDetails(String placeId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetLocationDetails(placeId));
    }

    /**
     * The only low-priority call that registers its job id with putReqIncMap before queueing.
     */
    public static void getConnectionsSharedWith(String sharedWithId, Context context) {
        GetConnectionsSharedWith getConnectionsSharedWithJob = new GetConnectionsSharedWith(sharedWithId);
        BaseApiJob.putReqIncMap(context, getConnectionsSharedWithJob.getId());

        NetworkQueueLowPriority.getInstance(context).addJobInBackground(getConnectionsSharedWithJob);
    }

    /**
     * Asks the job for the event's invitations in CSV form. The get overload with requestedFormat
     * supports this by changing the Accept header.
     */
    public static void getInvitationsAsCsv(String eventId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetInvitationsAsCSV(eventId));
    }

    public static void getEventUpdates(String eventId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetEventUpdates(eventId));
    }

    public static void getInvitation(String eventId, String invitationId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetInvitation(eventId, invitationId));
    }

    public static void getInvitationReplyMessages(String eventId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetInvitationReplyMessages(eventId));
    }

    public static void getMedium(String eventId, String mediumId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetMedium(eventId, mediumId));
    }

    public static void getGroupGhostMembers(String groupId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetGroupGhostMembers(groupId));
    }

    public static void unlockGalleriesForUser(Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UnlockGalleriesForUser());
    }

    /**
     * A single community is fetched at high priority. Its event list, through getCommunityEvents,
     * is fetched at low priority.
     */
    public static void getCommunity(String communityId, Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new GetCommunity(communityId));
    }

    public static void getCommunityEventCount(String communityId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetCommunityEventCount(communityId));
    }

    public static void getCommunityEvents(String communityId, Context context) {
        NetworkQueueLowPriority.getInstance(context).addJobInBackground(new GetCommunityEvents(communityId));
    }

    /**
     * messageId is the only input. The job is queued at high priority.
     */
    public static void findChatAuthor(String messageId, Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new FindChatAuthor(messageId));
    }

    public static void joinCommunity(String communityId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new JoinCommunity(communityId));
    }

    /**
     * Leaving a community registers its job id, while joinCommunity above does not.
     */
    public static void leaveCommunity(String communityId, Context context) {
        LeaveCommunity leaveCommunityJob = new LeaveCommunity(communityId);
        BaseApiJob.putReqIncMap(context, leaveCommunityJob.getId());

        NetworkQueue.getInstance(context).addJobInBackground(leaveCommunityJob);
    }

    /**
     * Registered before queueing, like leaveCommunity.
     */
    public static void deleteCommunity(String communityId, Context context) {
        DeleteCommunity deleteCommunityJob = new DeleteCommunity(communityId);
        BaseApiJob.putReqIncMap(context, deleteCommunityJob.getId());

        NetworkQueue.getInstance(context).addJobInBackground(deleteCommunityJob);
    }

    public static void getCommunityGhostMembers(String communityId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetCommunityGhostMembers(communityId));
    }

    /**
     * Balance requests go to the high-priority queue.
     */
    public static void getEventBalance(String eventId, Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new GetEventBalance(eventId));
    }

    /**
     * Topic create, update and delete all use the normal queue and register nothing. Each is keyed
     * by communityId, and update and delete also take a topicId.
     */
    public static void createTopic(String communityId, String topicName, String description, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new CreateTopic(communityId, topicName, description));
    }

    public static void updateTopic(String communityId, String topicId, String name, String description, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UpdateTopic(communityId, topicId, name, description));
    }

    public static void deleteTopic(String communityId, String topicId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new DeleteTopic(communityId, topicId));
    }

    public static void updateCommunity(String communityId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UpdateCommunity(communityId));
    }

    public static void deleteCommunityMember(String communityId, String memberId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new DeleteCommunityMember(communityId, memberId));
    }

    /**
     * onlyFirstPage is passed through, as it is in getEvents.
     */
    public static void getMedia(String eventId, boolean onlyFirstPage, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetMedia(eventId, onlyFirstPage));
    }

    /**
     * A contact method is claimed in two separate calls. This first one takes notifyWhenDone, and
     * claimContactMethod takes the verificationCode.
     */
    public static void initiateClaimContactMethod(ContactMethod contactMethod, boolean notifyWhenDone, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new InitiateClaimContactMethod(contactMethod, notifyWhenDone));
    }

    public static void claimContactMethod(ContactMethod contactMethod, String verificationCode, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new ClaimContactMethod(contactMethod, verificationCode));
    }

    /**
     * Creates one medium from a photo id. createPendingPhotoMedia below takes no arguments and
     * leaves to the job which media to create.
     */
    public static void createPhotoMedium(String eventId, String photoId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new CreatePhotoMedium(eventId, photoId));
    }

    public static void createPendingPhotoMedia(Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new CreatePendingPhotoMedia());
    }

    public static void deletePhotoMedium(String mediumId, String eventId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new DeletePhotoMedium(mediumId, eventId));
    }

    public static void sendGcmToken(String token, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new SendGcmToken(token));
    }

    public static void autocompleteLocation(String searchString, Location location, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new AutocompleteLocation(searchString, location));
    }

    /**
     * rsvpState is a plain string passed unchanged.
     */
    public static void subscribeToEvent(String eventId, String rsvpState, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new SubscribeToEvent(eventId, rsvpState));
    }

    /**
     * recipientStates is a JSONArray passed to the job as it is.
     */
    public static void createEventUpdate(String eventId, String message, JSONArray recipientStates, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new CreateEventUpdate(eventId, message, recipientStates));
    }

    public static void getMyReferralLink(Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetMyReferralLink());
    }

    /**
     * Three ids go to the job: peer, message and chat image upload. getChatImageUpload fetches an
     * upload by its id alone.
     */
    public static void initiateChatImageUpload(String peerId, String messageId, String chatImageUploadId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new InitiateChatImageUpload(peerId, messageId, chatImageUploadId));
    }

    public static void getChatImageUpload(String chatImageUploadId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetChatImageUpload(chatImageUploadId));
    }

    public static void updateInvitation(Invitation invitation, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UpdateInvitation(invitation));
    }

    /**
     * An RSVP is queued at high priority, while the other invitation changes here use the normal
     * queue.
     */
    public static void rsvpInvitation(String invitationId, String rsvp, Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new RsvpInvitation(invitationId, rsvp));
    }

    public static void markInvitationAsViewed(Invitation invitation, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new MarkInvitationAsViewed(invitation));
    }

    public static void sendInvitationReplyMessage(String invitationId, String message, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new SendInvitationReplyMessage(invitationId, message));
    }

    /**
     * rating is passed through without any range check.
     */
    public static void createFeedback(int rating, String message, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new CreateFeedback(rating, message));
    }

    public static void importBulkContacts(Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new ImportBulkContacts());
    }

    /**
     * emails is a single String rather than a list.
     */
    public static void validateBulkEmails(String emails, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new ValidateBulkEmails(emails));
    }

    /**
     * The community is created with the id of a cover image upload. updateCommunityCoverImage
     * takes the same pair of ids for an existing community.
     */
    public static void createCommunity(String communityId, String coverImageUploadId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new CreateCommunity(communityId, coverImageUploadId));
    }

    public static void updateCommunityCoverImage(String communityId, String coverImageUploadId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UpdateCommunityCoverImage(communityId, coverImageUploadId));
    }

    /**
     * Like, unlike, flag and unflag each take only a mediumId and use the normal queue. Nothing
     * stops opposite requests from being queued one after the other.
     */
    public static void likeMedium(String mediumId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new LikeMedium(mediumId));
    }

    public static void unlikeMedium(String mediumId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UnlikeMedium(mediumId));
    }

    public static void getMediumLikes(String mediumId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetMediumLikes(mediumId));
    }

    public static void getMediumComments(String mediumId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new GetMediumComments(mediumId));
    }

    /**
     * Despite the parameter name, the value is simply passed to CreateMediumComment.
     */
    public static void createMediumComment(String commentId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new CreateMediumComment(commentId));
    }

    public static void flagMedium(String mediumId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new FlagMedium(mediumId));
    }

    public static void unflagMedium(String mediumId, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new UnflagMedium(mediumId));
    }

    /**
     * Registers the job id before queueing. getEventTicketCountsForContainer does the same for
     * ticket counts.
     */
    public static void getEventTicketTypesForContainer(String containerId, Context context) {
        GetTicketTypesForContainer getTicketTypesForContainerJob = new GetTicketTypesForContainer(containerId);
        BaseApiJob.putReqIncMap(context, getTicketTypesForContainerJob.getId());

        NetworkQueue.getInstance(context).addJobInBackground(getTicketTypesForContainerJob);
    }

    /**
     * Archiving and creating ticket types use the high-priority queue and register nothing.
     */
    public static void archiveTicketTypes(String containerId, Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new ArchiveTicketTypes(containerId));
    }

    public static void createTicketType(String containerId, Context context, int ticketType) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new CreateTicketType(containerId, ticketType));
    }

    public static void getEventTicketCountsForContainer(String containerId, Context context) {
        GetEventTicketCounts getEventTicketCountsJob = new GetEventTicketCounts(containerId);
        BaseApiJob.putReqIncMap(context, getEventTicketCountsJob.getId());

        NetworkQueue.getInstance(context).addJobInBackground(getEventTicketCountsJob);
    }

    /**
     * Invitation tickets are fetched at high priority.
     */
    public static void getInvitationTickets(String eventId, String invitationId, Context context) {
        NetworkQueueHighPriority.getInstance(context).addJobInBackground(new GetInvitationTickets(eventId, invitationId));
    }

    /**
     * Revoke takes ids and an operationType, while issue takes orderItems. Both pass their
     * JSONArray unchanged.
     */
    public static void revokeGuestFreeTicketsByHost(String invitationId, JSONArray ids, String operationType, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new RevokeGuestFreeTicketsByHost(invitationId, ids, operationType));
    }

    public static void issueGuestFreeTicketsByHost(String invitationId, JSONArray orderItems, Context context) {
        NetworkQueue.getInstance(context).addJobInBackground(new IssueGuestFreeTicketsByHost(invitationId, orderItems));
    }

    /**
     * Every community and post call from here to deletePost registers its job id with putReqIncMap
     * and then uses the normal queue.
     */
    public static void getSpacePostCount(String spaceId, Context context) {
        GetSpacePostCount getSpacePostCountJob = new GetSpacePostCount(spaceId);
        BaseApiJob.putReqIncMap(context, getSpacePostCountJob.getId());
        NetworkQueue.getInstance(context).addJobInBackground(getSpacePostCountJob);
    }

    public static void getPostsList(String communityId, String topics, boolean loadFirst, Context context) {
        GetPostsList getPostsListJob = new GetPostsList(communityId, topics, loadFirst);
        BaseApiJob.putReqIncMap(context, getPostsListJob.getId());
        NetworkQueue.getInstance(context).addJobInBackground(getPostsListJob);
    }

    /**
     * hasMapPartIds is passed to GetGallery together with galleryIds.
     */
    public static void getGallery(Map<String, Object> hasMapPartIds, JSONArray galleryIds, Context context) {
        GetGallery getGalleryJob = new GetGallery(hasMapPartIds, galleryIds);
        BaseApiJob.putReqIncMap(context, getGalleryJob.getId());
        NetworkQueue.getInstance(context).addJobInBackground(getGalleryJob);
    }

    public static void getCommunityByUser(Context context) {
        GetCommunityByUser getCommunityByUserJob = new GetCommunityByUser();
        BaseApiJob.putReqIncMap(context, getCommunityByUserJob.getId());
        NetworkQueue.getInstance(context).addJobInBackground(getCommunityByUserJob);
    }

    public static void createPost(String communityId, String message, String title, String topicId, Context context) {
        CreatePost createPostJob = new CreatePost(communityId, title, message, topicId);
        BaseApiJob.putReqIncMap(context, createPostJob.getId());
        NetworkQueue.getInstance(context).addJobInBackground(createPostJob);
    }

    /**
     * dmChatIds is passed as a JSONArray; createCommunityDmChat below adds a user list and a
     * JSONObject message.
     */
    public static void getCommunityDmChat(JSONArray dmChatIds, Context context) {
        GetCommunityDmChat getCommunityDmChatJob = new GetCommunityDmChat(dmChatIds);
        BaseApiJob.putReqIncMap(context, getCommunityDmChatJob.getId());
        NetworkQueue.getInstance(context).addJobInBackground(getCommunityDmChatJob);
    }

    public static void createCommunityDmChat(String communityId, List<User> users, JSONObject message, Context context) {
        CreateCommunityDmChat createCommunityDmChat = new CreateCommunityDmChat(communityId, users, message);
        BaseApiJob.putReqIncMap(context, createCommunityDmChat.getId());
        NetworkQueue.getInstance(context).addJobInBackground(createCommunityDmChat);
    }

    public static void deletePost(String communityId, String topicId, String postId, Context context) {
        DeletePost deletePostJob = new DeletePost(communityId, topicId, postId);
        BaseApiJob.putReqIncMap(context, deletePostJob.getId());
        NetworkQueue.getInstance(context).addJobInBackground(deletePostJob);
    }

    /**
     * Returns a user from Realm if one is already stored. Otherwise it makes a blocking profile
     * request on the calling thread. The realm must belong to that thread, and the call must not
     * run on the Android main thread. It returns null when the request fails, throws or stores no
     * user with that id.
     */
    public static User getUserSync(String userId, Realm realm, Context context) {
        // A stored copy is returned at once and no network call is made, so a cached user is never
        // refreshed here.
        User resultUser = User.findById(userId, realm);
        if(resultUser != null) {
            return resultUser;
        }

        // For example, userId "u1" gives USERS_URL + "/u1/profile".
        String userUrl = USERS_URL + "/" + userId + "/profile";
        try {
            // Uses the shortest get overload: an authenticated JSON GET with the access token, or
            // the client token if the access token is missing.
            Response response = Api.get(userUrl, context);

            if (response.isSuccessful()) {
                // string() reads the whole body and closes the response, so the success path needs
                // no separate close.
                JSONObject apiResponse = new JSONObject(response.body().string());
                JSONParser.parseUserProfilePayload(apiResponse, realm);

                // The user is looked up again after parsing. The result is non-null only if the
                // parsed payload put a user with this id into the realm.
                return User.findById(userId, realm);
            }
            // On a non-2xx status the response is closed without reading the body, and the method
            // goes on to return null.
            response.close();
        } catch (Exception e) {
            // Network failures, JSON errors and parse errors all give null, so the caller cannot
            // tell them apart from an unknown user.
            return null;
        }

        return null;
    }

    /**
     * Hands the file to the background upload service and returns before the upload finishes. A
     * null upload is only logged, and the caller is not told. No Quarafen-Client or Authorization
     * header is added; the file goes straight to the upload's own URL.
     */
    public static void uploadChatImage(ChatImageUpload imageUpload, Context context) {
        if(imageUpload == null) {
            Log.e("Quarafen - API", "Can't upload image. Some data is missing...");
            return;
        }

        try {
            // The upload's own id becomes the upload service's id for this request, and the file
            // goes to the upload's own URL.
            BinaryUploadRequest request = new BinaryUploadRequest(context, imageUpload.getId(), imageUpload.getUploadUrl());
            // The file is sent as the raw request body with PUT, not as a multipart form.
            request.setMethod("PUT");
            request.setFileToUpload(imageUpload.getFilePath());
            // Content-Type is taken from the upload's MIME type rather than the JSON type used by
            // the other requests.
            request.addHeader("Content-Type", imageUpload.getMimeType());
            // After the first attempt the upload service may try a failed upload up to two more
            // times.
            request.setMaxRetries(2);

            // startUpload returns at once, and its returned id is not kept. Progress and results
            // come from the upload service, not from this method.
            request.startUpload();
        } catch (Exception e) {
            // Any exception while setting up or starting the request is only printed. The method
            // then returns normally, so the caller gets no sign of failure.
            e.printStackTrace();
        }
    }
}
