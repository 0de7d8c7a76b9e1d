/*
 * Sets up the app process once at start-up and tracks when the app leaves the foreground. onCreate
 * runs each library initialiser in turn (crash reporting, deep links, attribution, analytics, the
 * Realm database, time handling, image loading, fonts, uploads), stores the screen height in
 * AuthUtils and, on Android 8.0 and later, registers the notification channels. Static helpers
 * report a fixed build flavour and build client and device strings. The two transition-timer
 * methods share wasInBackground and a 2000 ms Timer: start schedules the background task, and stop
 * cancels it and marks the app as in the foreground.
 */
package io.quarafen.quarafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.drawee.backends.pipeline.Fresco;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;
import io.quarafen.quarafen.io.analytics.Facebook;
import io.quarafen.quarafen.io.api.ApiHttpClient;
import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.FontsOverride;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Timer;
import java.util.TimerTask;

import net.danlew.android.joda.JodaTimeAndroid;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.okhttp.OkHttpStack;

/**
 * Extends MultiDexApplication so the app can load more than one dex file; the system creates one
 * instance per process before any activity.
 */
public class MyApplication extends MultiDexApplication {

    /**
     * Starts true, is cleared by stopActivityTransitionTimer and set back to true by the timer
     * task, so before the first stop call the app counts as coming from the background.
     */
    public boolean wasInBackground = true;
    /**
     * Hold the latest timer and task so stopActivityTransitionTimer can cancel them; both are null
     * until startActivityTransitionTimer is first called.
     */
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialise Crashlytics
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(!MyApplication.isProduction()).build()).build());

        // Initialize Branch
        Branch.getAutoInstance(this);

        // Initialize AppsFlyer and its preference value with our key
        if (TextUtils.safeNullCheck(AuthUtils.get(this).getAuthUserId())) {
            // The customer user id is attached only when TextUtils.safeNullCheck accepts the
            // stored id; otherwise no customer id is set.
            AppsFlyerLib.getInstance().setCustomerUserId(AuthUtils.get(this).getAuthUserId());
        }
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        // The customer id and the IMEI setting are applied before start(), which reads the API key
        // from string resources.
        AppsFlyerLib.getInstance().start(this, getString(R.string.appsflyer_api_key));

        Facebook.initialize(this);

        // Initialize database
        Realm.init(this);
        // deleteRealmIfMigrationNeeded means a schema change deletes and recreates the local
        // database file instead of migrating it, so data kept only there is lost on such an
        // upgrade.
        RealmConfiguration realmConfig = new RealmConfiguration.Builder().name("quarafen.realm").deleteRealmIfMigrationNeeded().build();
        // Must be set before any Realm.getDefaultInstance() call elsewhere, since that opens the
        // database with this configuration.
        Realm.setDefaultConfiguration(realmConfig);

        // Initialize JodaTime library
        JodaTimeAndroid.init(this);

        // Initialize image caching library
        Fresco.initialize(this);

        // Override font for entire app
        FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/GothamSSm-Book.otf");
        // Both the default and the monospace typefaces are mapped to the same bundled font file.
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/GothamSSm-Book.otf");

        // Initialize multipart upload library
        UploadService.NAMESPACE = "io.quarafen.quarafen";
        // NAMESPACE and HTTP_STACK are static library settings, set here before any upload can
        // start; uploads then go through the OkHttp client from ApiHttpClient.buildForUpload().
        UploadService.HTTP_STACK = new OkHttpStack(ApiHttpClient.buildForUpload());

        // Initialize device display metrics
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The raw pixel height is stored alongside the dp height below, both reachable elsewhere
        // through AuthUtils.
        AuthUtils.get(this).setScreenHeightInPx(displayMetrics.heightPixels);

        // Division is done in float because density is a float: 1920 px at density 3.0 gives 640
        // dp, and 1280 px at 1.5 gives 853.33, which the cast below truncates to 853.
        float dp = displayMetrics.heightPixels / displayMetrics.density;
        AuthUtils.get(this).setScreenHeightInDp((int) dp);

        // Android O additional handling for notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId  = "channel_product";
            String channelName = "Product";
            // Notifications are posted to these channel ids; HIGH importance lets them make sound
            // and show as heads-up notifications.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // If the service lookup returns null, no channel is registered at all.
            if (notificationManager != null) {

                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

                notificationChannel.setDescription("Notifications regarding our products");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.enableVibration(true);
                // The pattern {0, 100} waits 0 ms, then vibrates for 100 ms.
                notificationChannel.setVibrationPattern(new long[]{0, 100});

                // Creating a channel whose id already exists does not reset it; on later launches
                // Android only updates the name and description, so changed lights or vibration
                // need a new id.
                notificationManager.createNotificationChannel(notificationChannel);

                // Channel for Event notifications
                String eventChannelId  = "channel_event";
                String eventChannelName = "Events";
                int eventChannelImportance = NotificationManager.IMPORTANCE_HIGH;

                // The event, chat and media channels repeat the product setup but use green
                // lights.
                NotificationChannel eventNotificationChannel = new NotificationChannel(eventChannelId, eventChannelName, eventChannelImportance);

                eventNotificationChannel.setDescription("Notifications concerning events");
                eventNotificationChannel.enableLights(true);
                eventNotificationChannel.setLightColor(Color.GREEN);
                eventNotificationChannel.setShowBadge(false);
                eventNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                eventNotificationChannel.enableVibration(true);
                eventNotificationChannel.setVibrationPattern(new long[]{0, 100});

                notificationManager.createNotificationChannel(eventNotificationChannel);

                // Channel for Chat notifications
                String chatChannelId  = "channel_chat";
                String chatChannelName = "Chat";
                int chatChannelImportance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel chatNotificationChannel = new NotificationChannel(chatChannelId, chatChannelName, chatChannelImportance);

                chatNotificationChannel.setDescription("Notifications for chat conversations");
                chatNotificationChannel.enableLights(true);
                chatNotificationChannel.setLightColor(Color.GREEN);
                chatNotificationChannel.setShowBadge(false);
                chatNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                chatNotificationChannel.enableVibration(true);
                chatNotificationChannel.setVibrationPattern(new long[]{0, 100});

                notificationManager.createNotificationChannel(chatNotificationChannel);

                // Channel for Media notifications
                String mediaChannelId  = "channel_media";
                String mediaChannelName = "Media";
                int mediaChannelImportance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mediaNotificationChannel = new NotificationChannel(mediaChannelId, mediaChannelName, mediaChannelImportance);

                mediaNotificationChannel.setDescription("Notifications about event photos");
                mediaNotificationChannel.enableLights(true);
                mediaNotificationChannel.setLightColor(Color.GREEN);
                mediaNotificationChannel.setShowBadge(false);
                mediaNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mediaNotificationChannel.enableVibration(true);
                mediaNotificationChannel.setVibrationPattern(new long[]{0, 100});

                notificationManager.createNotificationChannel(mediaNotificationChannel);

                // Channel for Server notifications
                String serverChannelId  = "channel_server";
                String serverChannelName = "Server";
                int serverChannelImportance = NotificationManager.IMPORTANCE_HIGH;

                // The server channel gets only id, name and importance, so lights, vibration,
                // badge and lock-screen visibility stay at the system defaults.
                NotificationChannel serverNotificationChannel = new NotificationChannel(serverChannelId, serverChannelName, serverChannelImportance);

                notificationManager.createNotificationChannel(serverNotificationChannel);

                // Channel for Acknowledge Purchase notifications
                String acknowledgePurchaseChannelId  = "channel_acknowledge_purchase";
                String acknowledgePurchaseChannelName = "Events";
                int acknowledgePurchaseChannelImportance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel acknowledgePurchaseNotificationChannel = new NotificationChannel(acknowledgePurchaseChannelId, acknowledgePurchaseChannelName, acknowledgePurchaseChannelImportance);

                acknowledgePurchaseNotificationChannel.setDescription("Notifications user open app again to acknowledge purchase");
                acknowledgePurchaseNotificationChannel.enableLights(true);
                acknowledgePurchaseNotificationChannel.setLightColor(Color.GREEN);
                acknowledgePurchaseNotificationChannel.setShowBadge(false);
                acknowledgePurchaseNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                acknowledgePurchaseNotificationChannel.enableVibration(true);
                acknowledgePurchaseNotificationChannel.setVibrationPattern(new long[]{0, 100});

                notificationManager.createNotificationChannel(acknowledgePurchaseNotificationChannel);
            }
        }
        // Runs on every launch, outside the API-level check, so the flag is set on all Android
        // versions.
        AuthUtils.get(getApplicationContext()).setVideoFlyerSupported(true);
    }

    /**
     * The three flavour flags are constants: only isProduction returns true, which enables crash
     * reporting in onCreate and selects the first string in both client-info helpers.
     */
    public static boolean isDev() {
        return false;
    }

    public static boolean isStaging() {
        return false;
    }

    public static boolean isProduction() {
        return true;
    }

    /**
     * With isProduction() true this returns the 4.0 string; getClientInfo follows the same rule
     * with 4.3.8.
     */
    public static String getOldClientInfo() {
        if (MyApplication.isProduction()) return "quarafen-android/4.0";
        else return "quarafen-production-android/4.0";
    }

    public static String getClientInfo() {
        if (MyApplication.isProduction()) return "quarafen-android/4.3.8";
        else return "quarafen-production-android/4.3.8";
    }

    public static String getDeviceAndApi() {
        // Joins the device model and SDK level with a hyphen, e.g. model ABC on API 29 gives
        // ABC-29.
        return Build.MODEL + "-" + Build.VERSION.SDK_INT;
    }

    /**
     * Each call makes a new Timer and task; if stopActivityTransitionTimer is not called within
     * 2000 ms, the task runs on the Timer's own thread, sets wasInBackground and stops the
     * SocketService server.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask =  new TimerTask() {
            @Override
            public void run() {
                //Code to trigger event when app goes background
                wasInBackground = true;
                SocketService.getInstance().stopServer();
            }
        };

        // A schedule with a single delay runs the task once, not repeatedly.
        this.mActivityTransitionTimer.schedule(this.mActivityTransitionTimerTask,2000);
    }

    /**
     * Cancelling both the task and the Timer stops a pending run and ends the Timer's thread; the
     * null checks cover a call made before any start.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        // Set even when nothing was pending, so any call marks the app as in the foreground.
        this.wasInBackground = false;
    }
}
