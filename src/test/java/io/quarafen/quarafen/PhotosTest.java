/*
 * Robolectric tests that drive the event photo album against the stub server: browsing the grid,
 * uploading a picked picture, liking, commenting, reporting, saving and deleting. The setup signs
 * the host in on this device, signs a guest up on the server only, creates an event with both as
 * members, and has the guest add one photo. Each test works through the real screen's views and
 * dialogs, then checks what the server holds through `media` and `get`. `openScreen` sets the
 * shared `screen` and waits for the grid, and `openPhoto` taps a cell of that grid, so the screen
 * must be open before any cell is read.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;

import io.quarafen.quarafen.view.activity.EventPhotosActivity;
import io.quarafen.quarafen.view.activity.MediumCommentsActivity;
import io.quarafen.quarafen.view.activity.MediumLikesActivity;
import io.quarafen.stubserver.Media;
import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;

import net.gotev.uploadservice.UploadService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An event's photos, adding one, likes and comments, reporting, deleting, saving. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
// Native graphics: under the legacy ones a window never becomes visible, and Fresco loads no image for it.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest extends WithStubServer {
    /** A real (8x8) JPEG, so that the album can decode and show it. */
    private static final byte[] JPEG = jpeg();
    private Application app;
    /**
     * `event` is the event id, `me` and `guest` are access tokens, and `photo` is the id of the
     * guest's photo.
     */
    private String event, me, guest, photo;
    /**
     * Null until `openScreen` runs; `openPhoto` reuses it, so later taps in one test land on the
     * same grid.
     */
    private EventPhotosActivity screen;

    @Before
    public void guestAddsPhotoToMyEvent() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the album loads without a prompt; `uploadPhoto` denies it again to
        // reach the request path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        try (Realm realm = Realm.getDefaultInstance()) {
            // Empties the default Realm so each test starts with no locally stored rows.
            realm.executeTransaction(Realm::deleteAll);
        }
        // Only the host is signed in on this device, so the app sees the event from the host's
        // side.
        OtherPhone host = OtherPhone.signInHere(OtherPhone.phone(), "Ann", "Lee");
        me = host.token;
        guest = OtherPhone.signUp(OtherPhone.phone(), "Bo", "Ray").token;
        // The event id is built from the host's user id, e.g. user id "u7" gives "e-u7".
        event = "e-" + host.userId;
        Media.addEvent(event, "Picnic", me, guest);
        // The guest's JPEG, so the host's album starts with exactly one photo that is not the
        // host's own.
        photo = OtherPhone.addPhoto(guest, event, JPEG);
    }

    /** The grid shows the guest's photo; a tap opens it full screen with who added it. */
    @Test
    public void browsePhotos() throws Exception {
        // The grid's cell shows the photo itself: fetched from the server, then decoded.
        openScreen(1);
        // The pipeline is asked about the exact 2x thumbnail URI the server lists for the first
        // photo, which is the one the grid cell requests.
        Uri thumbnail = Uri.parse(media(me).getJSONObject(0).getJSONObject("file").getString("thumbnail_url_2x"));
        Await.until("the photo decoded", () -> Fresco.getImagePipeline().isInBitmapMemoryCache(thumbnail));
        Dialog viewer = openPhoto(0);
        Await.until("details", () -> ((TextView) viewer.findViewById(R.id.subtitle)).getText().toString().equals("Uploaded by Bo Ray"));
        assertEquals("0", ((TextView) viewer.findViewById(R.id.like_count)).getText().toString());
    }

    /**
     * The "add photo" button asks for the images permission; once allowed, the picture options show, and
     * a photo picked from the gallery is registered and its file uploaded to the form's URL.
     */
    @Test
    public void uploadPhoto() throws Exception {
        // Denied, so the button's click has to ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        openScreen(1);
        screen.findViewById(R.id.add_photo_fab).performClick();
        // Robolectric shows no permission prompt, so the test grants the requested permissions
        // itself and hands the activity a GRANTED result.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Await.until("the picture options", () -> screen.getSupportFragmentManager().findFragmentByTag("listDialog") != null);
        android.app.AlertDialog options = (android.app.AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("listDialog")).getDialog();
        // Taps the second entry of the picture options; the result below is then delivered as the
        // gallery pick.
        options.getListView().performItemClick(null, 1, 1);
        File picked = new File(app.getCacheDir(), "picked.jpg");
        // Writes the real JPEG to a file, so the app reads actual image bytes from the returned
        // URI.
        Files.write(picked.toPath(), JPEG);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // A one-element array lets the polling lambda store the intent it finds.
        Intent[] upload = new Intent[1];
        Await.until("upload started", () -> {
            Intent started = shadowOf(app).getNextStartedService();
            // `getNextStartedService` consumes each intent, so any other started service is
            // skipped until the upload service's intent appears.
            if (started != null && started.getComponent() != null && UploadService.class.getName().equals(started.getComponent().getClassName())) upload[0] = started;
            return upload[0] != null;
        });
        // Robolectric does not run started services, so the upload service is created and given
        // its start command by hand.
        Robolectric.buildService(UploadService.class, upload[0]).create().startCommand(0, 1);

        // The guest now sees it, and its file is what was picked.
        Await.until("uploaded", () -> media(guest).length() == 2);
        // Entry 0 is taken as the new upload, the listing being newest first.
        String url = media(guest).getJSONObject(0).getJSONObject("file").getString("url_2x");
        try (Response file = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertArrayEquals(JPEG, file.body().bytes());
        }
    }

    /** Like from the viewer; the likes and comments screens; a comment reaches the server. */
    @Test
    public void likeAndComment() throws Exception {
        // The screen is not yet open, so this opens it with the one photo the server lists and
        // taps it.
        Dialog viewer = openPhoto(0);
        viewer.findViewById(R.id.like_icon).performClick();
        // The like is checked on the server through the guest's listing.
        Await.until("liked", () -> media(guest).optJSONObject(0).optInt("likes_count") == 1);
        viewer.findViewById(R.id.like_count).performClick();
        // Tapping the like count starts the likes screen.
        assertEquals(MediumLikesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        viewer.findViewById(R.id.comment_count).performClick();
        Intent comments = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediumCommentsActivity.class.getName(), comments.getComponent().getClassName());
        // The comments screen is built from the very intent the viewer started, so it targets the
        // same photo.
        MediumCommentsActivity commenting = Robolectric.buildActivity(MediumCommentsActivity.class, comments).setup().get();
        ((TextView) commenting.findViewById(R.id.send_message_edit_text)).setText("Nice one");
        commenting.findViewById(R.id.send_message_button).performClick();
        Await.until("commented", () -> get(guest, "media/" + photo + "/comments").optJSONArray("comments").length() == 1);
        JSONObject comment = get(guest, "media/" + photo + "/comments").getJSONArray("comments").getJSONObject(0);
        assertEquals("Nice one", comment.getString("content"));
    }

    /** Report the guest's photo, save it, and delete one's own. */
    @Test
    public void reportSaveAndDelete() throws Exception {
        // Added before the screen opens, so the grid holds two photos: this newest one at 0 and
        // the guest's at 1.
        String mine = OtherPhone.addPhoto(me, event, JPEG);
        Dialog viewer = openPhoto(1);
        action(viewer, R.id.action_report_photo);
        Await.until("reported", () -> "Photo flagged".equals(ShadowToast.getTextOfLatestToast()));
        action(viewer, R.id.action_save_photo);
        Await.until("saved", () -> "Image saved".equals(ShadowToast.getTextOfLatestToast()));

        // The screen is already open, so this taps position 0, the host's own photo.
        Dialog mineViewer = openPhoto(0);
        action(mineViewer, R.id.action_delete_photo);
        // Deleting asks for confirmation through an AndroidX dialog; its positive button confirms.
        Await.until("confirm", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("deleted", () -> media(guest).length() == 1);
        // Only the guest's photo remains, which shows the host's own was the one removed.
        assertEquals(photo, media(guest).getJSONObject(0).getString("id"));
        assertTrue(!mine.equals(photo));
    }

    /** A report is the reporter's own: others still see the photo unflagged; it can be taken back. */
    @Test
    public void flaggedPhotoIsFlaggedForItsReporterOnly() throws Exception {
        Dialog viewer = openPhoto(0);
        action(viewer, R.id.action_report_photo);
        // Reporting sets a `flag` on the photo in the reporter's listing.
        Await.until("reported", () -> !media(me).optJSONObject(0).isNull("flag"));
        // The guest's listing of the same photo keeps a null `flag`.
        assertTrue(media(guest).getJSONObject(0).isNull("flag"));

        // Choosing report again on a flagged photo clears the flag.
        action(viewer, R.id.action_report_photo);
        Await.until("taken back", () -> media(me).optJSONObject(0).isNull("flag"));
    }

    /**
     * Waits until the adapter and the laid-out children both match `photos`, so `getChildAt` finds
     * a cell for each position.
     */
    private void openScreen(int photos) {
        Intent intent = new Intent(app, EventPhotosActivity.class).putExtra("extra_event_id", event);
        screen = Robolectric.buildActivity(EventPhotosActivity.class, intent).setup().get();
        RecyclerView grid = screen.findViewById(R.id.photos_recyclerview);
        Await.until("photos", () -> grid.getAdapter().getItemCount() == photos && grid.getChildCount() == photos);
    }

    /** Opens the event's photos and taps the one at position (newest first); returns the viewer. */
    private Dialog openPhoto(int position) {
        // Opens the screen on first use, sized by how many photos the server lists for the host.
        if (screen == null) openScreen(photoCount());
        RecyclerView grid = screen.findViewById(R.id.photos_recyclerview);
        grid.getChildAt(position).performClick();
        // The viewer is told apart from other dialogs by having a like icon.
        Await.until("viewer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.like_icon) != null);
        Dialog viewer = ShadowDialog.getLatestDialog();
        // The subtitle fills in after the photo's details load, so waiting for it means the viewer
        // is ready to use.
        Await.until("photo details", () -> ((TextView) viewer.findViewById(R.id.subtitle)).getText().length() > 0);
        return viewer;
    }

    private int photoCount() {
        return media(me).length();
    }

    /** Opens the viewer's actions and taps one. */
    private static void action(Dialog viewer, int id) {
        // The "more" button opens an action dialog, which becomes the latest dialog.
        viewer.findViewById(R.id.more).performClick();
        Await.until("actions", () -> ShadowDialog.getLatestDialog().findViewById(id) != null);
        View item = ShadowDialog.getLatestDialog().findViewById(id);
        // The action must be shown; a hidden item fails the test instead of being clicked.
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
    }

    private static byte[] jpeg() {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // An 8x8 RGB image encoded with ImageIO gives a small JPEG that decoders accept.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            // Raised as an AssertionError, since a failure here breaks every test.
            throw new AssertionError(e);
        }
    }

    private JSONArray media(String token) {
        // Page 1 of the event's media as the token's owner sees it; `optJSONArray` returns null if
        // the response has no `media` array.
        return get(token, "events/" + event + "/media?page=1").optJSONArray("media");
    }

    private static JSONObject get(String token, String path) {
        return OtherPhone.send(token, "GET", path, null);
    }
}
