/*
 * Robolectric tests for push: the home screen enqueuing device registration, data pushes turning
 * into notifications, each push target routing to its screen, and a reminder fired by an alarm.
 * Every test signs a user in on this device first. `deliverData` hands a push bundle straight to
 * the listener service, `deliver` waits for the one notification that results, and `open` replays
 * a notification tap through the home screen to see what it starts. `notifications` reads what the
 * shadow notification manager holds, and the routing loop cancels all notifications after each
 * route so the next wait for exactly one still holds.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;

import io.quarafen.quarafen.io.push.GCMUtils;
import io.quarafen.quarafen.io.push.MyGcmListenerService;
import io.quarafen.quarafen.io.push.RegistrationJobIntentService;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.ChatActivity;
import io.quarafen.quarafen.view.activity.EventDetailsActivity;
import io.quarafen.quarafen.view.activity.EventGuestListActivity;
import io.quarafen.quarafen.view.activity.EventPhotoDetailsActivity;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.quarafen.view.activity.SubscriptionsActivity;
import io.quarafen.quarafen.view.activity.WebviewActivity;
import io.quarafen.stubserver.Media;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Registering for pushes, a push opening its screen, scheduled reminders. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushTest extends WithStubServer {
    private Application app;
    /**
     * The user id, not the token, since pushes carry `user_id` and are dropped for other users.
     */
    private String me;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        me = OtherPhone.signInHere(OtherPhone.phone(), "Ann", "Lee").userId;
    }

    /** The signed-in home screen registers this device; the server then pushes to it. */
    @Test
    public void homeRegistersDeviceAndServerPushesToIt() throws Exception {
        // JobIntentService keeps the job scheduler of the first test that used it.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer").clear();
        Robolectric.buildActivity(HomeActivity.class).setup();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Setting up the signed-in home screen leaves the registration job pending under id
        // 100001.
        assertNotNull(jobs.getPendingJob(100001));
        // The system runs the enqueued registration job.
        RegistrationJobIntentService service = Robolectric.setupService(RegistrationJobIntentService.class);
        // `onHandleWork` is protected, so it is called reflectively to run the registration
        // synchronously.
        ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ClassParameter.from(Intent.class, new Intent()));
        // Asks InstanceID for the token under the app's sender id, the same token the device
        // registered.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        // A non-null answer means the server now has this device as a push target.
        Await.until("device registered", () -> Media.takePushes(token) != null);

        String guest = OtherPhone.signUp(OtherPhone.phone(), "Bo", "Ray").token;
        // The host's access token comes from what the app stored at sign-in.
        Media.addEvent("e-" + me, "Picnic", AuthUtils.get(app).getAccessToken(), guest);
        // The bytes need not form an image for the server to accept them and push about them.
        String photo = OtherPhone.addPhoto(guest, "e-" + me, new byte[]{1, 2, 3});

        List<JSONObject> pushes = Media.takePushes(token);
        assertEquals(1, pushes.size());
        assertEquals(me, pushes.get(0).getString("user_id"));
        // `custom_data` arrives as a JSON string, so it is parsed again to reach `medium_id`.
        assertEquals(photo, new JSONObject(pushes.get(0).getString("custom_data")).getString("medium_id"));
    }

    /** A push becomes a notification whose tap opens the photo it is about. */
    @Test
    public void pushOpensItsScreen() throws Exception {
        // Single-quoted keys are accepted by org.json's lenient parser; `deliverData`
        // re-serialises them to standard JSON.
        Notification notification = deliver(me, "{target:'media',event_id:'e1',medium_id:'m1'}");
        assertEquals("Picnic", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent opened = open(notification);
        assertEquals(EventPhotoDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("m1", opened.getStringExtra("extra_photo_id"));
    }

    @Test
    public void pushForAnotherUserIsDropped() throws Exception {
        deliverData("someone-else", "{target:'media',event_id:'e1',medium_id:'m1'}");
        // Waits, then drains the main looper, so that any work the service posts has run before
        // notifications are checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void eachPushTargetOpensItsScreen() throws Exception {
        // Each pair is a push payload and the screen its tap should start; null means the home
        // screen starts nothing.
        String[][] routes = {
                {"{target:'invitations',event_id:'e1',invitation_id:'i1'}", EventGuestListActivity.class.getName()},
                {"{target:'event-updates',event_id:'e1'}", EventDetailsActivity.class.getName()},
                {"{target:'event',event_id:'e1'}", EventDetailsActivity.class.getName()},
                {"{target:'comments',event_id:'e1'}", ChatActivity.class.getName()},
                {"{target:'messages',group_id:'g1'}", ChatActivity.class.getName()},
                {"{target:'in_app_browser',url:'https://example.org/'}", WebviewActivity.class.getName()},
                {"{target:'subscriptions',play_store_product_id:'sub_pro_1_month'}", SubscriptionsActivity.class.getName()},
                {"{target:'activities'}", null},
        };
        for (String[] route : routes) {
            Intent opened = open(deliver(me, route[0]));
            // The payload is the assertion message, naming the route that failed.
            assertEquals(route[0], route[1], opened == null ? null : opened.getComponent().getClassName());
            // Clears notifications so `deliver` can again wait for exactly one.
            nm().cancelAll();
        }
    }

    /** A reminder set for a day later is posted when its alarm fires and opens the plans. */
    @Test
    public void scheduledReminderIsPostedAndOpensSubscriptions() throws Exception {
        // Allows exact alarms, as the shadow alarm manager would otherwise not permit them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        GCMUtils.scheduleNotificationForSubscription(app, "sub_pro_1_month");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The trigger time must be more than 23 hours past now on the elapsed-realtime clock.
        assertTrue(alarm.triggerAtTime > android.os.SystemClock.elapsedRealtime() + 23 * 3600_000L);
        assertTrue(notifications().isEmpty());

        // Sends the alarm's PendingIntent as if the alarm had fired.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        assertEquals(SubscriptionsActivity.class.getName(), open(notifications().get(0)).getComponent().getClassName());
    }

    /** Hands the push service's data bundle to the app and returns the notification it posts. */
    private Notification deliver(String userId, String customData) throws Exception {
        deliverData(userId, customData);
        // Waits for exactly one notification, so earlier ones must be cleared first.
        Await.until("notification", () -> notifications().size() == 1);
        return notifications().get(0);
    }

    private void deliverData(String userId, String customData) throws Exception {
        Intent push = new Intent(app, MyGcmListenerService.class)
                .putExtra("from", "gcm")
                .putExtra("message", "Bo liked your photo")
                .putExtra("user_id", userId)
                .putExtra("collapse_key", "k" + customData.hashCode())
                .putExtra("notification", "{\"title\":\"Picnic\",\"body\":\"Bo liked your photo\"}")
                .putExtra("custom_data", new JSONObject(customData).toString());
        // Delivered by building the service and giving it a start command.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
    }

    /** Taps the notification: the home screen it opens and the screen that one starts, or null. */
    private Intent open(Notification notification) {
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        // A tap must carry `extra_action` for the home screen to route it.
        assertNotNull(tapped.getStringExtra("extra_action"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tapped).setup().get();
        // The home screen built from the tapped intent either starts the target screen, returned
        // here, or nothing, giving null.
        return shadowOf(home).getNextStartedActivity();
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        return shadowOf(nm()).getAllNotifications();
    }
}
