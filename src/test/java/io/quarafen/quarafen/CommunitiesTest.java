/*
 * Drives the app's community screens under Robolectric and checks each outcome twice: in the local
 * Realm, and through direct HTTP calls to the server. Accounts come in two kinds. account creates
 * a user purely over HTTP, as another device would. signUp signs a user in through the app's own
 * jobs, so AuthUtils then holds that user's token. Once signUp or a test registers the Events
 * collector, it records every event posted on the default EventBus, and tests block with
 * Await.until on a matching event or Realm state. freshSession signs out and stops the socket
 * before each test, and stopListening unregisters the collector after it.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.gotev.uploadservice.UploadService;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RobolectricTestRunner;

import io.quarafen.quarafen.events.CommunityHasBeenCreated;
import io.quarafen.quarafen.events.CommunityHasBeenJoined;
import io.quarafen.quarafen.events.CommunityHasBeenLeft;
import io.quarafen.quarafen.events.CommunityHasBeenUpdated;
import io.quarafen.quarafen.events.CommunityMemberHasBeenDeleted;
import io.quarafen.quarafen.events.GetPostsListSuccess;
import io.quarafen.quarafen.events.GetSpacePostCountSuccess;
import io.quarafen.quarafen.events.PostHasBeenDeleted;
import io.quarafen.quarafen.events.FetchedCommunityEvents;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.model.ChatGroup;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.model.CommunityTopic;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Post;
import io.quarafen.quarafen.model.PostComment;
import io.quarafen.quarafen.model.PostMessagePart;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.CommunityActivity;
import io.quarafen.quarafen.view.activity.CommunityEditCoverImageActivity;
import io.quarafen.quarafen.view.activity.CommunityEditDescriptionActivity;
import io.quarafen.quarafen.view.activity.CommunitySocialMediaActivity;
import io.quarafen.quarafen.view.activity.CreateCommunityActivity;
import io.quarafen.quarafen.view.activity.CommunityEditTopicActivity;
import io.quarafen.quarafen.view.activity.CommunityTopicsActivity;
import io.quarafen.quarafen.view.activity.CreateEventActivity;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.quarafen.view.activity.PostCommentsActivity;
import io.quarafen.quarafen.view.activity.PostCreateActivity;
import io.quarafen.quarafen.view.activity.ShareEventActivity;
import io.quarafen.quarafen.view.activity.SignupActivity;
import io.quarafen.quarafen.view.fragment.CommunitiesFragment;
import io.quarafen.quarafen.view.fragment.CommunityEventsFragment;
import io.quarafen.quarafen.view.fragment.CommunitySettingFragment;
import io.quarafen.quarafen.view.fragment.CreateInviteDescriptionFragment;
import io.quarafen.quarafen.view.fragment.EditInviteGuestListFragment;
import io.realm.Realm;
import io.quarafen.stubserver.StubServer;

/** Communities, their topics, members and posts, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CommunitiesTest extends WithStubServer {

    /** Each test starts signed out, with no socket from an earlier test. */
    @Before
    public void freshSession() {
        // Clearing the credentials means any test that needs a signed-in user must call signUp
        // first; anonymousVisitorSignsUpAndJoins relies on starting signed out so the anonymous
        // join banner shows.
        AuthUtils.get(context).setAuthenticated(null, null);
        // Stopping the singleton socket keeps its connection and joined channels from carrying
        // into the next test, which matters to openingAnotherCommunitySwitchesItsChannel because
        // it checks which channels are joined.
        SocketService.getInstance().stopServer();
    }

    /**
     * The default EventBus outlives this test object, so the collector must be unregistered or
     * later tests' events would still reach it; the guard skips the call when nothing registered
     * it in this test.
     */
    @After
    public void stopListening() {
        if (EventBus.getDefault().isRegistered(events)) EventBus.getDefault().unregister(events);
    }

    /** Every event the API layer posts, so a test can wait for one. */
    public static class Events {
        /**
         * Guarded by its own monitor because EventBus calls the subscriber on whichever thread
         * posts, while the test thread scans the list; tests clear it between phases so await only
         * sees newer events.
         */
        final List<Object> seen = new ArrayList<>();

        /**
         * A parameter of type Object receives every posted event, since EventBus matches
         * subscribers against the event's class hierarchy by default.
         */
        @Subscribe
        public void on(Object event) {
            synchronized (seen) {
                seen.add(event);
            }
        }

        <T> T await(Class<T> type) {
            // Accepts any event of the type, so the earliest one recorded is returned.
            return await(type, event -> true);
        }

        /** The first such event that the predicate accepts (one a slow job of an earlier test posted is not). */
        <T> T await(Class<T> type, java.util.function.Predicate<T> which) {
            // Polls until a match exists, labelled with the type's simple name; the second find
            // then returns that same earliest match, because events are only ever appended between
            // clears.
            Await.until(type.getSimpleName(), () -> find(type, which) != null);
            return find(type, which);
        }

        <T> T find(Class<T> type) {
            // No waiting: returns null at once when no event of the type has been recorded yet.
            return find(type, event -> true);
        }

        /**
         * Scans in arrival order and returns the earliest event that is an instance of the type,
         * subclasses included, and that passes the predicate; null when none does.
         */
        private <T> T find(Class<T> type, java.util.function.Predicate<T> which) {
            synchronized (seen) {
                for (Object event : seen) {
                    if (type.isInstance(event) && which.test(type.cast(event))) return type.cast(event);
                }
            }
            return null;
        }
    }

    /**
     * The application Robolectric runs the app in; AuthUtils and every Api call here are given it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 creates a new test object for each test method, so each test gets a fresh collector
     * with an empty list.
     */
    private final Events events = new Events();

    /**
     * Used only to PUT image bytes straight to the upload URL the server returns, outside the
     * app's own networking.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Content type of every JSON request body built in these tests.
     */
    private static final MediaType JSON = MediaType.parse("application/json");

    /** A new account made over HTTP, as another phone would. */
    private static OtherPhone account(String first) {
        // The number comes from OtherPhone.phone(); the app's own session is untouched, so the
        // returned token and userId are used only in direct HTTP calls.
        return OtherPhone.signUp(OtherPhone.phone(), first, "Tester");
    }

    /** A new account, signed in here through the app's sign-in jobs; returns its access token. */
    private String signUp(String first) {
        // Registers the collector before signing in so the sign-in jobs' events are delivered;
        // they are cleared right after, so later awaits cannot match them.
        if (!EventBus.getDefault().isRegistered(events)) EventBus.getDefault().register(events);
        // signInHere goes through the app, so afterwards AuthUtils' access token belongs to this
        // account; createCommunity reads it from there.
        String token = OtherPhone.signInHere(OtherPhone.phone(), first, "Tester").token;
        events.seen.clear();
        return token;
    }

    /** A community with one topic made by someone on another phone: {community id, topic id}. */
    private String[] othersCommunity(String adminToken, String name) throws Exception {
        // Ids are chosen here: the community is created by a PUT to its own id, and the topic id
        // is returned so posts can be made into that topic.
        String id = UUID.randomUUID().toString();
        String topicId = UUID.randomUUID().toString();
        // First step of the cover: asks the server for a JPEG upload slot; the reply carries the
        // upload id and the URL to PUT the bytes to.
        JSONObject upload = OtherPhone.send(adminToken, "POST", "image_uploads", RequestBody.create(JSON,
                "{\"image_upload\":{\"mime_type\":\"image/jpeg\"}}")).getJSONObject("image_upload");
        // Sends a three-byte body to the slot's URL and closes the response so the client can
        // reuse the connection.
        HTTP.newCall(new Request.Builder().url(upload.getString("upload_url"))
                .put(RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3})).build()).execute().close();
        // Creates the community with the admin's token, naming the cover by its upload id and one
        // topic called General under the chosen topic id; the reply is not checked.
        OtherPhone.send(adminToken, "PUT", "communities/" + id, RequestBody.create(JSON, new JSONObject().put("community", new JSONObject()
                .put("name", name).put("description", "About " + name)
                .put("cover_image_upload", new JSONObject().put("id", upload.getString("id")))
                .put("topics", new org.json.JSONArray().put(new JSONObject().put("id", topicId).put("name", "General")))).toString()));
        // Callers read index 0 as the community id and index 1 as the topic id.
        return new String[]{id, topicId};
    }

    /**
     * Extras come as alternating key and value, so the array must hold an even count: open(X, "a",
     * "1", "b", "2") puts a=1 and b=2. setup() runs the activity through create, start and resume,
     * so its views can be used when it returns.
     */
    private static <T extends Activity> T open(Class<T> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A community drafted as CreateCommunityActivity leaves it (one topic), then created. */
    private String createCommunity(String name) throws Exception {
        // Writes the draft straight into Realm, uploads a cover with the app's token, then hands
        // the draft's id and the upload id to Api.createCommunity and waits for its result event.
        String communityId = UUID.randomUUID().toString();
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Community draft = r.createObject(Community.class, communityId);
                // The draft is marked admin and joined, as the creator's own community is, and is
                // left in the initiated state before being sent.
                draft.setState("initiated");
                draft.setName(name);
                draft.setDescription("About " + name);
                draft.setAdmin(true);
                draft.setJoined(true);
                // The single topic is stored as a ChatGroup of type Topic, tied to the draft only
                // through communityId.
                ChatGroup topic = r.createObject(ChatGroup.class, UUID.randomUUID().toString());
                topic.setType("Topic");
                topic.setCommunityId(communityId);
                topic.setName("General");
            });
        }
        // The cover, uploaded as CommunityLoadingPageActivity's UploadImage2 does it.
        String token = AuthUtils.get(context).getAccessToken();
        // Same upload-slot request as in othersCommunity, but made with the signed-in app user's
        // token, since that user creates this community.
        JSONObject upload = OtherPhone.send(token, "POST", "image_uploads", RequestBody.create(JSON,
                "{\"image_upload\":{\"mime_type\":\"image/jpeg\"}}")).getJSONObject("image_upload");
        HTTP.newCall(new Request.Builder().url(upload.getString("upload_url"))
                .put(RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3})).build()).execute().close();
        // Creation runs as an app job, and its outcome reaches the test only as a
        // CommunityHasBeenCreated event.
        Api.createCommunity(communityId, upload.getString("id"), context);
        // A null exception on the event means the creation succeeded.
        assertNull(events.await(CommunityHasBeenCreated.class).exception);
        // Cleared so a later await, such as one for CommunityHasBeenUpdated, cannot match an event
        // from creation.
        events.seen.clear();
        return communityId;
    }

    /** A new community shows in the communities tab, listed over the user channel. */
    @Test
    public void createdCommunityIsListedInTheCommunitiesTab() throws Exception {
        signUp("Ada");
        String communityId = createCommunity("Garden Club");
        try (Realm realm = Realm.getDefaultInstance()) {
            // Removing the local copy means a later lookup can only succeed if the community comes
            // back from the server, not from the draft.
            realm.executeTransaction(r -> Community.findById(communityId, r).deleteFromRealm());
        }

        // setup() brings the home screen to resumed, so its tab bar can be clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tab_communities).performClick();
        View page = null;
        // The communities fragment is found by type among those the home screen holds; page stays
        // null if the tab did not add it.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommunitiesFragment) page = fragment.getView();
        }
        RecyclerView list = page.findViewById(R.id.recyclerview);
        // Both conditions are needed, because the list may be drawn before or after the record
        // arrives in Realm.
        Await.until("the community listed", () -> Community.findById(communityId, home.getRealm()) != null
                && list.getAdapter().getItemCount() > 0);
        assertEquals("Garden Club", Community.findById(communityId, home.getRealm()).getName());
    }

    /** The new community's cover step: once I allow the app my photos, it offers the camera and the gallery. */
    @Test
    public void coverStepOffersPicturesOnceAllowed() throws Exception {
        signUp("Ada");
        CreateCommunityActivity create = open(CreateCommunityActivity.class);
        ((EditText) create.findViewById(R.id.edit_name)).setText("Book Club");
        // Next moves from the name step to the cover step; idling the main looper runs the UI work
        // the click queued.
        create.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        create.findViewById(R.id.fab_add_image).performClick();
        // The add-image button requests a runtime permission. Robolectric records the request
        // instead of showing a prompt, and the test answers it as granted with the same request
        // code and permission list.
        ShadowActivity.PermissionsRequest asked = shadowOf(create).getLastRequestedPermission();
        create.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Once permission is granted, the camera-or-gallery choice is added as a fragment tagged
        // listDialog.
        assertNotNull(create.getSupportFragmentManager().findFragmentByTag("listDialog"));
    }

    /** Someone not signed in opens a community, shares it, joins by signing up, then leaves. */
    @Test
    public void anonymousVisitorSignsUpAndJoins() throws Exception {
        // Registered by hand because the visitor has no account yet, so signUp is not called
        // before this point.
        if (!EventBus.getDefault().isRegistered(events)) EventBus.getDefault().register(events);
        // Only index 0, the community id, is needed here.
        String communityId = othersCommunity(account("Ada").token, "Book Club")[0];

        // Fetched once before (e.g. from a link's preview), so the page draws it as it opens.
        Api.getCommunity(communityId, context);
        try (Realm realm = Realm.getDefaultInstance()) {
            // Polls with the test thread's own Realm instance, which try-with-resources closes
            // before the page opens its own.
            Await.until("the community", () -> Community.findById(communityId, realm) != null);
        }
        CommunityActivity page = open(CommunityActivity.class, "extra_community_id", communityId);
        // Read through the page's Realm: the name drawn from the earlier fetch is there as the
        // page opens.
        assertEquals("Book Club", Community.findById(communityId, page.getRealm()).getName());
        // The anonymous banner shows because freshSession left nobody signed in.
        assertEquals(View.VISIBLE, page.findViewById(R.id.anonymous_join_banner).getVisibility());
        assertFalse(Community.findById(communityId, page.getRealm()).isJoined());

        // Gives the package manager an activity that handles plain-text ACTION_SEND, so the share
        // button has a target to resolve.
        ResolveInfo messages = new ResolveInfo();
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.packageName = "com.example.messages";
        messages.activityInfo.name = "Send";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messages);
        page.findViewById(R.id.anonymous_share_button).performClick();
        Intent share = shadowOf(page).getNextStartedActivity();
        // The started intent wraps the send intent in EXTRA_INTENT, and that intent's text must
        // carry the community link ending in its id.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://site.example/c/" + communityId));

        page.findViewById(R.id.anonymous_join_button).performClick();
        // While signed out, the join button starts sign-up for a result instead of joining.
        Intent signup = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        // Signs Bea in the way sign-up would, then returns RESULT_OK to the page, which goes on to
        // join.
        signUp("Bea");
        shadowOf(page).receiveResult(signup, Activity.RESULT_OK, null);
        events.await(CommunityHasBeenJoined.class);
        Await.until("joined", () -> Community.findById(communityId, page.getRealm()).isJoined());
        // Two members: Ada, who created the community, and now Bea.
        assertEquals(2, Community.findById(communityId, page.getRealm()).getMemberCount());

        // Leaving runs through the more button's bottom sheet, tagged community_actions, and then
        // a confirmation dialog; each idle runs the queued UI work before the next lookup.
        page.findViewById(R.id.more_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sheet = page.getSupportFragmentManager().findFragmentByTag("community_actions");
        sheet.getView().findViewById(R.id.action_leave_community).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        events.await(CommunityHasBeenLeft.class);
        // After leaving, the page finishes itself and the community's record is removed from
        // Realm.
        Await.until("the page closed", page::isFinishing);
        assertNull(Community.findById(communityId, page.getRealm()));
    }

    /** A member writes a post, sees it in the feed, comments on it live (text, a location), and deletes it. */
    @Test
    public void memberPostsAndComments() throws Exception {
        // Ada creates the community; Cal, signed in here, joins by a direct POST, so the page
        // opens for a member.
        String[] community = othersCommunity(account("Ada").token, "Chess Club");
        String token = signUp("Cal");
        OtherPhone.send(token, "POST", "communities/" + community[0] + "/join", RequestBody.create(JSON, "{\"join_request\":{}}"));
        CommunityActivity page = open(CommunityActivity.class, "extra_community_id", community[0]);
        Await.until("the community", () -> Community.findById(community[0], page.getRealm()) != null);

        // The extras name the community and topic the post goes into; community[1] is the General
        // topic.
        PostCreateActivity create = open(PostCreateActivity.class, "communityId", community[0], "topicId", community[1]);
        ((EditText) create.findViewById(R.id.edit_post_title)).setText("Openings");
        ((EditText) create.findViewById(R.id.edit_post_content)).setText("Which do you play?");
        create.findViewById(R.id.create_post_button).performClick();
        // Waits until the featured query for the community holds exactly one post, the one just
        // created.
        Await.until("the post stored", () -> Post.findAllFeatured(community[0], null, page.getRealm()).size() == 1);
        Post post = Post.findAllFeatured(community[0], null, page.getRealm()).first();
        assertEquals("Openings", post.getTitle());

        page.findViewById(R.id.tab_featured).performClick();
        Await.until("the feed lists it", () -> {
            RecyclerView feed = page.findViewById(R.id.posts_recyclerview);
            return feed != null && feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0;
        });

        // The wait below reads private fields by reflection. Because && binds tighter than ||, it
        // ends once both channel and historyMessage are set, or once hasMember is true.
        PostCommentsActivity comments = open(PostCommentsActivity.class, Post.EXTRA_POST_ID, post.getId());
        // The history's reply is handled once the channel is joined.
        Await.until("comments channel", () -> ReflectionHelpers.getField(comments, "channel") != null
                && ReflectionHelpers.getField(comments, "historyMessage") != null || ReflectionHelpers.getField(comments, "hasMember").equals(true));
        ((EditText) comments.findViewById(R.id.send_message_edit_text)).setText("Sicilian");
        comments.findViewById(R.id.send_message_button).performClick();
        // Waits for the first comment stored for this post to reach status 0, which this test
        // treats as delivered.
        Await.until("the comment delivered", () -> {
            PostComment comment = comments.getRealm().where(PostComment.class).equalTo("postId", post.getId()).findFirst();
            return comment != null && comment.getStatus() == 0;
        });
        // A location comment: the device's last known position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The passive provider's last known fix is the position the location button sends;
        // fine-location permission is granted first so the app can read it.
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(40.7829);
        here.setLongitude(-73.9654);
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        // The location comment is found through its location part: the part's messageId leads to
        // the comment, which must belong to this post and have status 0.
        comments.findViewById(R.id.send_location_button).performClick();
        Await.until("the location delivered", () -> {
            PostMessagePart part = comments.getRealm().where(PostMessagePart.class).equalTo("type", PostMessagePart.TYPE_LOCATION).findFirst();
            PostComment comment = part == null ? null : PostComment.findById(part.getMessageId(), comments.getRealm());
            return comment != null && post.getId().equals(comment.getPostId()) && comment.getStatus() == 0;
        });
        // The part's metadata is JSON, and its latitude must equal the value set above exactly,
        // with a tolerance of 0.
        JSONObject sent = new JSONObject(comments.getRealm().where(PostMessagePart.class).equalTo("type", PostMessagePart.TYPE_LOCATION).findFirst().getMetadata());
        assertEquals(40.7829, sent.getDouble("latitude"), 0);
        // An image comment: a photo picked from the gallery goes out once uploaded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // A real 40 by 30 PNG written to the cache directory serves as the photo the gallery
        // returns.
        File picked = new File(context.getCacheDir(), "picked.png");
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, Files.newOutputStream(picked.toPath()));
        // The image button shows a list dialog; clicking item 1 starts a picker for a result,
        // which is answered with the PNG's file URI.
        comments.findViewById(R.id.send_image_button).performClick();
        Await.until("picture options", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(comments).receiveResult(shadowOf(comments).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] upload = new Intent[1];
        Await.until("upload started", () -> {
            // Each getNextStartedService call consumes one recorded intent, so the loop skips
            // other services started meanwhile until the upload service's intent turns up.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getComponent() != null && UploadService.class.getName().equals(started.getComponent().getClassName())) upload[0] = started;
            return upload[0] != null;
        });
        // Robolectric only records started services; building the service and calling startCommand
        // is what runs the upload.
        Robolectric.buildService(UploadService.class, upload[0]).create().startCommand(0, 1);
        Await.until("the image delivered", () -> {
            PostMessagePart part = comments.getRealm().where(PostMessagePart.class).equalTo("type", PostMessagePart.TYPE_IMAGE).findFirst();
            PostComment comment = part == null ? null : PostComment.findById(part.getMessageId(), comments.getRealm());
            return comment != null && post.getId().equals(comment.getPostId()) && comment.getStatus() == 0;
        });
        // The image part's metadata carries the uploaded file's url_medium.
        String image = new JSONObject(comments.getRealm().where(PostMessagePart.class).equalTo("type", PostMessagePart.TYPE_IMAGE).findFirst().getMetadata()).getString("url_medium");
        // Fetches that URL directly to check the server holds a non-empty file for the image.
        try (Response file = new OkHttpClient().newCall(new Request.Builder().url(image).build()).execute()) {
            assertTrue(file.body().bytes().length > 0);
        }

        // The post is deleted from the comments screen, through a confirmation dialog.
        comments.findViewById(R.id.delete_post_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(events.await(PostHasBeenDeleted.class).exception);
        // Asks the GraphQL endpoint for the community's post_count, and 0 means the server removed
        // the post; JSONObject.quote turns the id into a quoted string literal inside the query.
        assertEquals(0, OtherPhone.send(token, "POST", "graphql2", RequestBody.create(JSON, new JSONObject().put("query",
                "{communities(ids:[" + JSONObject.quote(community[0]) + "]){id post_count}}").toString()))
                .getJSONObject("data").getJSONArray("communities").getJSONObject(0).getInt("post_count"));
    }

    /** A post nobody has commented on shows no comment count in the feed. */
    @Test
    public void postWithoutCommentsShowsNoCount() throws Exception {
        String adminToken = account("Ada").token;
        String[] community = othersCommunity(adminToken, "Jazz Club");
        // Ada posts through the mutation directly; the message variable is a JSON string holding
        // one text part, posted into topic community[1].
        OtherPhone.send(adminToken, "POST", "graphql2", RequestBody.create(JSON, new JSONObject()
                .put("query", "mutation p($t: UUID!, $m: Json!) { create_community_post(post: {message: $m, title: \"Records\", topic_id: $t}) { successful } }")
                .put("variables", new JSONObject().put("t", community[1])
                        .put("m", "{\"message_parts\":[{\"body\":\"Bring one\",\"type\":\"text\"}]}")).toString()));
        String token = signUp("Lou");
        // Lou joins by a direct POST, so his feed can show the post only after loading it from the
        // server.
        OtherPhone.send(token, "POST", "communities/" + community[0] + "/join", RequestBody.create(JSON, "{\"join_request\":{}}"));
        CommunityActivity page = open(CommunityActivity.class, "extra_community_id", community[0]);
        Await.until("the community", () -> Community.findById(community[0], page.getRealm()) != null);
        page.findViewById(R.id.tab_featured).performClick();
        Await.until("the feed lists it", () -> {
            RecyclerView feed = page.findViewById(R.id.posts_recyclerview);
            return feed != null && feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0;
        });
        RecyclerView feed = page.findViewById(R.id.posts_recyclerview);
        // Measures and lays out the feed by hand at 1080 by 4000, so its first row is bound and
        // attached and getChildAt(0) returns a view.
        feed.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        feed.layout(0, 0, 1080, 4000);
        TextView count = feed.getChildAt(0).findViewById(R.id.post_comment_count);
        // On failure the message is the count's text; for a post with no comments the count view
        // must be GONE.
        assertEquals(count.getText().toString(), View.GONE, count.getVisibility());
    }

    /** A feed left before its first page came back loads again when it is back on screen. */
    @Test
    public void feedLeftWhileLoadingLoadsOnReturn() throws Exception {
        String adminToken = account("Ada").token;
        String[] community = othersCommunity(adminToken, "Book Club");
        String token = signUp("Max");
        OtherPhone.send(token, "POST", "communities/" + community[0] + "/join", RequestBody.create(JSON, "{\"join_request\":{}}"));
        // Kept as a controller so the test can drive pause, stop, restart and resume itself.
        org.robolectric.android.controller.ActivityController<CommunityActivity> page = Robolectric.buildActivity(CommunityActivity.class,
                new Intent(context, CommunityActivity.class).putExtra("extra_community_id", community[0])).setup();
        Await.until("the community", () -> Community.findById(community[0], page.get().getRealm()) != null);
        page.get().findViewById(R.id.tab_featured).performClick();
        // Runs the tab's fragment transaction at once, so the feed's first request goes out before
        // the screen stops.
        page.get().getSupportFragmentManager().executePendingTransactions();
        // The first page comes back while the screen is stopped; a post is made meanwhile.
        page.pause().stop();
        // The first page, still empty, comes back while the screen is stopped. The admin posts
        // only afterwards, so the feed can show the post only if it fetches again.
        events.await(GetPostsListSuccess.class);
        OtherPhone.send(adminToken, "POST", "graphql2", RequestBody.create(JSON, new JSONObject()
                .put("query", "mutation p($t: UUID!, $m: Json!) { create_community_post(post: {message: $m, title: \"Records\", topic_id: $t}) { successful } }")
                .put("variables", new JSONObject().put("t", community[1])
                        .put("m", "{\"message_parts\":[{\"body\":\"Bring one\",\"type\":\"text\"}]}")).toString()));
        // A non-empty feed after resuming proves a second fetch happened, since the first page had
        // no posts.
        page.restart().resume();
        Await.until("the feed lists the new post", () -> {
            RecyclerView feed = page.get().findViewById(R.id.posts_recyclerview);
            return feed.getAdapter().getItemCount() > 0;
        });
    }

    /**
     * The rules of a community's admin: the admin edits the description, a member may not;
     * a removed member stays out.
     */
    @Test
    public void adminRulesHold() throws Exception {
        OtherPhone member = account("Dan");
        String memberToken = member.token, memberId = member.userId;
        // signUp returns Eve's token and signs her in here, so Eve is both the admin and the app's
        // user, and Dan is a plain member.
        String[] community = othersCommunity(signUp("Eve"), "Run Club");
        String join = "communities/" + community[0] + "/join";
        // The result of OtherPhone.send carries a status field: 200 for this join, 403 for the
        // refusals below.
        assertEquals(200, OtherPhone.send(memberToken, "POST", join, RequestBody.create(JSON, "{}")).getInt("status"));

        // Settings are the admin's.
        Api.getCommunity(community[0], context);
        // Fetching the community stores its members in Realm; Dan's membership row must be there,
        // because its id is needed to remove him.
        Await.until("members", () -> memberOf(community[0], memberId) != null);
        // The edit screen gets the community id under Community.EXTRA_COMMUNITY_ID; the menu view
        // read by reflection is the save action clicked below.
        CommunityEditDescriptionActivity edit = open(CommunityEditDescriptionActivity.class, Community.EXTRA_COMMUNITY_ID, community[0]);
        ((EditText) edit.findViewById(R.id.edit_description)).setText("Sundays at 8");
        ((View) ReflectionHelpers.getField(edit, "menuNextView")).performClick();
        // Filtered by community id, so an update event for any other community cannot match; a
        // null exception means the save succeeded.
        assertNull(events.await(CommunityHasBeenUpdated.class, updated -> community[0].equals(updated.communityId)).exception);
        // Read back with Dan's token: a member sees the admin's new description.
        assertEquals("Sundays at 8", OtherPhone.send(memberToken, "GET", "communities/" + community[0], null)
                .getJSONObject("community").getString("description"));
        String patch = "{\"community\":{\"name\":\"Mine now\"}}";
        // The same server refuses with 403 a member's PATCH to the community.
        assertEquals(403, OtherPhone.send(memberToken, "PATCH", "communities/" + community[0], RequestBody.create(JSON, patch)).getInt("status"));

        // The admin removes the member, who cannot join again.
        Api.deleteCommunityMember(community[0], memberOf(community[0], memberId), context);
        // memberOf was evaluated before the call, while Dan's row still existed; a null exception
        // means the server removed him.
        assertNull(events.await(CommunityMemberHasBeenDeleted.class).exception);
        // Joining again afterwards gets 403, so the removal keeps him out.
        assertEquals(403, OtherPhone.send(memberToken, "POST", join, RequestBody.create(JSON, "{}")).getInt("status"));
    }

    /** Once the discoverable switch has been sent, a settings screen opened later stays open. */
    @Test
    public void settingsScreensStayOpenAfterTheSwitchIsSent() throws Exception {
        signUp("Joy");
        String communityId = createCommunity("Kite Club");
        // Kept as a controller so the test can stop and restart the home screen under the
        // settings.
        org.robolectric.android.controller.ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The settings fragment is added over the home screen's content, as the community drawer
        // hosts it; commitNow makes its views available at once.
        home.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CommunitySettingFragment.newInstance(communityId, null)).commitNow();
        home.get().findViewById(R.id.switch_discoverable).performClick();
        // Leaving the settings for the social links sends the switch.
        home.get().findViewById(R.id.link_social_media_row).performClick();
        // The social links row must start CommunitySocialMediaActivity.
        assertEquals(CommunitySocialMediaActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        // Home is paused and stopped as it would be under the social links screen.
        home.pause().stop();
        // The update must be for this community and succeed; the server then reports
        // indexable_landing_page as true.
        assertNull(events.await(CommunityHasBeenUpdated.class, updated -> communityId.equals(updated.communityId)).exception);
        assertTrue(OtherPhone.send(AuthUtils.get(context).getAccessToken(), "GET", "communities/" + communityId, null)
                .getJSONObject("community").getBoolean("indexable_landing_page"));

        // Back on the settings, the description is opened next: it stays until it is saved.
        home.restart().resume();
        home.get().findViewById(R.id.edit_description_row).performClick();
        // The description screen is built from the intent the settings row started.
        CommunityEditDescriptionActivity edit = Robolectric.buildActivity(CommunityEditDescriptionActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        // Home stops again, as it would be under the description screen.
        home.pause().stop();
        // Thirty rounds of 100 ms, about three seconds, idling the main looper each round so any
        // queued finish would run; the edit screen must still be open afterwards.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(edit.isFinishing());
    }

    /** A new cover saved from the settings goes through while the screen is in the background: it closes with the cover changed on the server. */
    @Test
    public void coverSavedWhileTheScreenIsLeft() throws Exception {
        String token = signUp("Ida");
        String communityId = createCommunity("Bird Club");
        // The cover URL before the change, compared with the URL after the save.
        String before = OtherPhone.send(token, "GET", "communities/" + communityId, null).getJSONObject("community").getString("cover_image_url");
        // Hosted as HomeActivity's community drawer hosts the settings.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CommunitySettingFragment.newInstance(communityId, null)).commitNow();
        // The cover row starts CommunityEditCoverImageActivity, built from that started intent
        // under a controller so it can be stopped.
        home.findViewById(R.id.cover_image_row).performClick();
        org.robolectric.android.controller.ActivityController<CommunityEditCoverImageActivity> cover = Robolectric.buildActivity(
                CommunityEditCoverImageActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Clicks the cover screen's custom_action menu view, found with GuestsTest.menuAction.
        GuestsTest.menuAction(cover.get(), R.id.custom_action).performClick();
        Intent[] upload = new Intent[1];
        // Drafts.isUpload picks the upload's intent out of the services started meanwhile.
        Await.until("the banner upload started", () -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (Drafts.isUpload(started)) upload[0] = started;
            return upload[0] != null;
        });
        // The user leaves the screen while the banner uploads.
        cover.pause().stop();
        // The upload runs only after the cover screen has been paused and stopped.
        Robolectric.buildService(UploadService.class, upload[0]).create().startCommand(0, 1);
        // Even though it is stopped, the screen must finish with RESULT_OK once the save
        // completes.
        Await.until("the save finished", () -> cover.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cover.get()).getResultCode());
        // The server's cover_image_url must be non-empty and differ from the one before.
        String after = OtherPhone.send(token, "GET", "communities/" + communityId, null).getJSONObject("community").getString("cover_image_url");
        assertFalse(after.isEmpty());
        assertFalse(before.equals(after));
    }

    /** Topics and their rule: the admin adds, renames and deletes a topic from the settings; a deleted topic's posts go with it. */
    @Test
    public void adminManagesTopics() throws Exception {
        String token = signUp("Ivy");
        String communityId = createCommunity("Quilt Club");
        // Hosted as HomeActivity's community drawer hosts the settings.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CommunitySettingFragment.newInstance(communityId, null)).commitNow();
        // The topics row starts CommunityTopicsActivity, whose list is checked against Realm and
        // the server below.
        home.findViewById(R.id.edit_topics_row).performClick();
        CommunityTopicsActivity topics = Robolectric.buildActivity(CommunityTopicsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = topics.findViewById(R.id.recyclerview);
        // One row: the General topic createCommunity drafted.
        assertEquals(1, list.getAdapter().getItemCount());

        topics.findViewById(R.id.add_topic_button).performClick();
        CommunityEditTopicActivity edit = Robolectric.buildActivity(CommunityEditTopicActivity.class,
                shadowOf(topics).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.topic_name_edit)).setText("Patterns");
        edit.findViewById(R.id.save_button).performClick();
        // Waits for the edit screen to finish and the topics list to show a second row.
        Await.until("the topic created", () -> edit.isFinishing() && list.getAdapter().getItemCount() == 2);
        // The new topic's id is read from its CommunityTopic record, matched by community and
        // name.
        String topicId = topics.getRealm().where(CommunityTopic.class).equalTo("communityId", communityId).equalTo("name", "Patterns").findFirst().getId();

        // Tapping a topic row starts the edit screen for that topic, with its name filled in.
        tap(list, "Patterns");
        CommunityEditTopicActivity rename = Robolectric.buildActivity(CommunityEditTopicActivity.class,
                shadowOf(topics).getNextStartedActivity()).setup().get();
        ((EditText) rename.findViewById(R.id.topic_name_edit)).setText("Quilting patterns");
        rename.findViewById(R.id.save_button).performClick();
        Await.until("the topic renamed", rename::isFinishing);
        // The server's topic list must carry the new name.
        assertTrue(OtherPhone.send(token, "GET", "communities/" + communityId, null).getJSONObject("community")
                .getJSONArray("topics").toString().contains("Quilting patterns"));

        // A post in the topic, then the topic deleted: the post goes with it.
        OtherPhone.send(token, "POST", "graphql2", RequestBody.create(JSON, new JSONObject()
                .put("query", "mutation p($t: UUID!, $m: Json!) { create_community_post(post: {message: $m, title: \"Log cabin\", topic_id: $t}) { successful } }")
                .put("variables", new JSONObject().put("t", topicId)
                        .put("m", "{\"message_parts\":[{\"body\":\"Blocks\",\"type\":\"text\"}]}")).toString()));
        // The post was made into the renamed topic; the server's count for the community, 1,
        // arrives on a GetSpacePostCountSuccess event.
        Api.getSpacePostCount(communityId, context);
        assertEquals(1, events.await(GetSpacePostCountSuccess.class).postCount);
        tap(list, "Quilting patterns");
        CommunityEditTopicActivity delete = Robolectric.buildActivity(CommunityEditTopicActivity.class,
                shadowOf(topics).getNextStartedActivity()).setup().get();
        // Delete sits in the edit screen's menu and is confirmed in a dialog.
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the edit screen to finish and the list to be back to one row.
        Await.until("the topic deleted", () -> delete.isFinishing() && list.getAdapter().getItemCount() == 1);
        // Cleared so the next await cannot return the earlier event with a count of 1.
        events.seen.clear();
        Api.getSpacePostCount(communityId, context);
        // With the topic gone, the server counts 0 posts: the post went with it.
        assertEquals(0, events.await(GetSpacePostCountSuccess.class).postCount);
    }

    /** The events tab lists the community's events, and its create button makes one in the community through the wizard. */
    @Test
    public void communityEventsTab() throws Exception {
        signUp("Gus");
        String communityId = createCommunity("Film Club");
        CommunityActivity page = open(CommunityActivity.class, "extra_community_id", communityId);
        page.findViewById(R.id.tab_events).performClick();
        // The events tab's fragment is found by CommunityEventsFragment.TAG.
        View tab = page.getSupportFragmentManager().findFragmentByTag(CommunityEventsFragment.TAG).getView();
        // Once the tab's fetch has returned, the new community has no events, so the empty view
        // shows.
        events.await(FetchedCommunityEvents.class);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_view).getVisibility());

        // The wizard's steps: name and start, the third design offered (number 4), description, guests, then send.
        tab.findViewById(R.id.empty_view_button).performClick();
        // The empty view's button starts the wizard for a result, and the wizard is built from
        // that intent.
        CreateEventActivity wizard = Robolectric.buildActivity(CreateEventActivity.class,
                shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
        ((TextView) wizard.findViewById(R.id.edit_event_name)).setText("Movie night");
        View startField = wizard.findViewById(R.id.edit_event_start);
        // Calling the start field's focus listener directly does what focusing it would;
        // EventsTest.pick is then given the datePicker and timePicker tags in turn.
        startField.getOnFocusChangeListener().onFocusChange(startField, true);
        EventsTest.pick(wizard, "datePicker");
        EventsTest.pick(wizard, "timePicker");
        wizard.findViewById(R.id.next_button).performClick();
        // Waits for more than two design rows, so the third one, index 2, exists.
        Await.until("the designs offered", () -> wizard.findViewById(R.id.flyers_recyclerview) != null
                && ((RecyclerView) wizard.findViewById(R.id.flyers_recyclerview)).getChildCount() > 2);
        ((RecyclerView) wizard.findViewById(R.id.flyers_recyclerview)).getChildAt(2).findViewById(R.id.container).performClick();
        wizard.findViewById(R.id.next_button).performClick();
        // Each step is recognised by its fragment's tag appearing.
        Await.until("step 3", () -> wizard.getSupportFragmentManager().findFragmentByTag(CreateInviteDescriptionFragment.TAG) != null);
        wizard.findViewById(R.id.next_button).performClick();
        Await.until("step 4", () -> wizard.getSupportFragmentManager().findFragmentByTag(EditInviteGuestListFragment.TAG) != null);
        // The event's id is read from the draft in Realm while the wizard is still open.
        String eventId = wizard.getRealm().where(Event.class).equalTo("name", "Movie night").findFirst().getId();
        wizard.findViewById(R.id.next_button).performClick();
        // After Drafts.uploadFlyer runs, the event must reach the active state.
        Drafts.uploadFlyer();
        Await.until("sent", () -> "active".equals(Event.findById(eventId, wizard.getRealm()).getState()));
        EventsTest.started(wizard, ShareEventActivity.class);
        // Removing the local event makes the later lookup prove the page loaded it from the
        // server.
        wizard.getRealm().executeTransaction(r -> Event.findById(eventId, r).deleteFromRealm());

        // Listed from the server on the community's page.
        CommunityActivity again = open(CommunityActivity.class, "extra_community_id", communityId);
        // The new page's events fragment is looked up by tag, and its list is checked below.
        RecyclerView list = again.getSupportFragmentManager().findFragmentByTag(CommunityEventsFragment.TAG).getView().findViewById(R.id.recyclerview);
        // The list has a header row; the event comes with the page's fetch.
        Await.until("the event listed", () -> Event.findById(eventId, again.getRealm()) != null && list.getAdapter().getItemCount() > 1);
        // The event from the server keeps the name given in the wizard.
        assertEquals("Movie night", Event.findById(eventId, again.getRealm()).getName());
    }

    /** Opening a second community's page leaves the first one's channel and joins the second's. */
    @Test
    public void openingAnotherCommunitySwitchesItsChannel() throws Exception {
        signUp("Lea");
        String first = createCommunity("Chess Club");
        // Both communities belong to the same signed-in user.
        String second = createCommunity("Rowing Club");
        // The socket runs from the home screen, as when the user goes from there to a community.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // StubServer.hasJoined reports whether a channel was joined; the user channel is named
        // user: followed by the auth user id.
        Await.until("my socket's own channel", () -> StubServer.hasJoined("user:" + AuthUtils.get(context).getAuthUserId()));
        // The first page is kept as a controller so it can be paused and stopped.
        org.robolectric.android.controller.ActivityController<CommunityActivity> firstPage = Robolectric.buildActivity(CommunityActivity.class,
                new Intent(context, CommunityActivity.class).putExtra("extra_community_id", first)).setup();
        Await.until("the first community's channel", () -> StubServer.hasJoined("community:" + first));
        // The first page goes to the background, as when the user opens the second one.
        firstPage.pause().stop();
        open(CommunityActivity.class, "extra_community_id", second);
        Await.until("the second community's channel", () -> StubServer.hasJoined("community:" + second));
        // The first community's channel must have been left once the second page joined its own.
        assertFalse("the first community's channel is still joined", StubServer.hasJoined("community:" + first));
    }

    /** Taps the row of the list that shows the name, once the list has laid its rows out again (a screen under another one is not redrawn here). */
    private static void tap(RecyclerView list, String name) {
        // Measures and lays out at the list's current size, so its rows are rebound to the current
        // data. Every row whose name matches is clicked, so two rows with the same name would both
        // be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) row.findViewById(R.id.container).performClick();
        }
    }

    /**
     * Opens and closes its own Realm instance; returns the id of the membership row for that
     * community and user, or null while none is stored.
     */
    private static String memberOf(String communityId, String userId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            CommunityMember member = realm.where(CommunityMember.class)
                    .equalTo("communityId", communityId).equalTo("userId", userId).findFirst();
            return member == null ? null : member.getId();
        }
    }
}
