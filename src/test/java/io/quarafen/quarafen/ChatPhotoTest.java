/*
 * Sends a photo through the chat screen's gallery path. It writes a 40×30 PNG, grants image-read
 * permission, taps the send-image button, picks the second option of the dialog, and returns the
 * file as the result of the started pick activity. It then runs the upload service by hand from
 * the recorded start Intent. The other phone's first message:new event must be an image whose
 * large URL downloads a non-empty body.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;

import io.quarafen.quarafen.view.activity.ChatActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import net.gotev.uploadservice.UploadService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A photo sent in a chat. */
public class ChatPhotoTest extends ChatScreens {

    /** I pick a photo from the gallery; once uploaded, the other person gets it as an image message. */
    @Test
    public void photoReachesTheOtherPhone() throws Exception {
        OtherPhone[] people = twoPeople();
        OtherPhone bea = people[0];
        JSONObject group = newGroup(bea, "MemberDefinedGroup", null, people[1].userId);
        String topic = group.getString("channel");
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application before the tap, so the app sees the permission as
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File picked = new File(app.getCacheDir(), "picked.png");
        try (OutputStream out = Files.newOutputStream(picked.toPath())) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ChatActivity chat = openChat(group.getString("id"), null);
        joinWhenHere(bea, topic, people[1].userId);
        chat.findViewById(R.id.send_image_button).performClick();
        Await.until("picture options", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item index 1 is the second entry, the one that starts the pick activity recorded below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Delivers the picked file's Uri as the pick activity's OK result, as a gallery would.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // A one-slot array lets the lambda keep the matched Intent between polls.
        Intent[] upload = new Intent[1];
        Await.until("upload started", () -> {
            // getNextStartedService consumes each recorded start, so starts of other services are
            // skipped and the upload Intent is kept once it is seen.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent() != null && UploadService.class.getName().equals(started.getComponent().getClassName())) upload[0] = started;
            return upload[0] != null;
        });
        // Robolectric records service starts without running them, so the service is built and
        // given one start command here.
        Robolectric.buildService(UploadService.class, upload[0]).create().startCommand(0, 1);
        Await.until("they get my photo", () -> !bea.events(topic, "message:new").isEmpty());
        JsonNode message = bea.events(topic, "message:new").get(0).get("message");
        assertEquals("image", message.get("sub_type").asText());
        // Downloads the large image URL taken from the event's metadata; a non-empty body shows
        // the upload reached the server.
        try (Response file = new OkHttpClient().newCall(new Request.Builder().url(message.get("metadata").get("url_large").asText()).build()).execute()) {
            assertTrue(file.body().bytes().length > 0);
        }
    }
}
