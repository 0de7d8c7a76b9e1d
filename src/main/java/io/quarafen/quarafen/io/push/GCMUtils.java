/*
 * Posts and schedules local notifications and starts push-token registration.
 * initializeAndSendTokenToServer runs checkPlayServices before starting
 * RegistrationJobIntentService. sendNotification builds a notification whose tap opens the
 * caller's intent once, and posts it right away under an id taken from the collapse key or the
 * message hash. The two schedule methods map a subscription SKU to a text and build a
 * notification. They pass it through a broadcast PendingIntent to NotificationPublisher using an
 * exact alarm one day ahead, and the cancel method rebuilds that PendingIntent to remove the
 * alarm.
 */
package io.quarafen.quarafen.io.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.utils.TextUtils;
import io.quarafen.quarafen.view.activity.HomeActivity;

/**
 * Holds only static helpers and constants; each method gets the Context or Activity it needs from
 * its caller.
 */
public class GCMUtils {

    // CHANNELS
    public static final String CHANNEL_SERVER = "channel_server";
    /**
     * Like CHANNEL_SERVER above, these strings are channel ids for NotificationCompat.Builder; on
     * Android 8.0 and later a notification only shows if a channel with that id has been created.
     */
    public static final String CHANNEL_CHAT = "channel_chat";
    public static final String CHANNEL_EVENT = "channel_event";
    public static final String CHANNEL_PRODUCT = "channel_product";
    public static final String CHANNEL_ACKNOWLEDGE_PURCHASE = "channel_acknowledge_purchase";
    public static final String CHANNEL_MEDIA = "channel_media";
    /**
     * Request code the Play Services error dialog uses when it starts its repair screen, so any
     * result comes back to the activity under this number.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    /**
     * Does nothing more when checkPlayServices reports a problem, so on such devices the dialog or
     * log entry there is the only outcome.
     */
    public static void initializeAndSendTokenToServer(Activity activity) {

        if (checkPlayServices(activity)) {
            Intent intent = new Intent(activity, RegistrationJobIntentService.class);
            // Android 8.0 restricts startService from the background, so there the work goes
            // through the service's enqueueWork; older versions start the service directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                RegistrationJobIntentService.enqueueWork(activity, intent);
            } else {
                activity.startService(intent);
            }
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other code yields false, after the
     * system's repair dialog is shown if the user can resolve the problem, or after a log entry if
     * not.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e("Quarafen - GCM", "This device does not support Google Play Services.");
            }
            return false;
        }
        return true;
    }

    /**
     * Same as the nine-argument form, with sound passed as null.
     */
    public static boolean sendNotification(Context context, String title, String message, String collapseKey, Intent resultIntent, Bitmap bitmap, String channelId, final String groupName) {

        return sendNotification(context, title, message, collapseKey, resultIntent, bitmap, channelId, groupName, null);

    }

    /**
     * Returns false and posts nothing when message or resultIntent is null; otherwise it posts and
     * returns true, and a null bitmap just leaves out the large icon.
     */
    public static boolean sendNotification(Context context, String title, String message, String collapseKey, Intent resultIntent, Bitmap bitmap, String channelId, final String groupName, String sound) {
        if (message == null || resultIntent == null)
            return false;

        // Parse message for mentions
        message = TextUtils.parseMentionsAndLinks(message, null).toString();

        // BUILD PENDING INTENT
        int requestID = (int) System.currentTimeMillis();
        // Changes the caller's intent in place: CLEAR_TOP brings an existing instance of the
        // target activity forward and closes what sits above it instead of stacking a new copy.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // ONE_SHOT lets a tap fire the intent only once. IMMUTABLE stops the receiver from
        // altering it and meets the Android 12 rule that each PendingIntent declare its
        // mutability.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        // requestID is the current time cut down to its low 32 bits, so it may be negative. Calls
        // in different milliseconds get different request codes, so each notification keeps its
        // own PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestID, resultIntent, flags);

        // BUILD NOTIFICATION
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_push_notif_white_24dp)
                .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorAccent))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setVibrate(new long[]{0L, 100L}) // Vibration for Android 7.0 and below. For SDK 8.0 delivery is handled by the system
                .setPriority(NotificationCompat.PRIORITY_HIGH) // Heads-up
                .setContentIntent(resultPendingIntent)
                .setGroup(groupName);

        // BIG TEXT (for long messages)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The expanded view shows the whole message instead of a single cut-off line.
            NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
            bts.bigText(message);
            builder.setStyle(bts);
        }

        // ICON
        if (bitmap != null)
            builder.setLargeIcon(bitmap);

        // SOUND
        if (TextUtils.safeNullCheck(sound)) {
            Uri defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131755509");
            builder.setSound(defaultSoundUri);
        }

        // NOTIFY
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If collapseKey exist, use that as the notificationID, else use message's hash
        notificationManager.notify(TextUtils.safeNullCheck(collapseKey) ? collapseKey.hashCode() : message.hashCode(), builder.build());

        // The notification was posted under collapseKey.hashCode() when collapseKey passed
        // safeNullCheck, and otherwise under the parsed message's hash, so a later call with the
        // same key or the same text replaces it instead of adding another.
        return true;
    }

    /**
     * Does nothing for a null or unlisted SKU; the month and year plans of one tier share one
     * text.
     */
    public static void scheduleNotificationForSubscription(Context context, String sku) {
        String msg = null;

        if (sku != null) {
            switch (sku) {
                case "sub_standard_1_month":
                case "sub_standard_1_year":
                    msg = context.getString(R.string.subscription_notif_text_standard);
                    break;
                case "sub_pro_1_month":
                case "sub_pro_1_year":
                    msg = context.getString(R.string.subscription_notif_text_pro);
                    break;
                case "sub_plus_1_month":
                case "sub_plus_1_year":
                    msg = context.getString(R.string.subscription_notif_text_plus);
                    break;
                case "sub_premium_1_month":
                case "sub_premium_1_year":
                    msg = context.getString(R.string.subscription_notif_text_premium);
                    break;
            }
        }

        if (msg == null) return;

        // BUILD PENDING INTENT
        Intent resultIntent = new Intent(context, HomeActivity.class);
        // Tells the opened activity, through extra_action, which action to take.
        resultIntent.putExtra("extra_action", "action_subscribe");

        int requestID = (int) System.currentTimeMillis();
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestID, resultIntent, flags);

        // BUILD NOTIFICATION
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_PRODUCT)
                .setSmallIcon(R.drawable.ic_push_notif_white_24dp)
                .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorAccent))
                .setContentTitle(context.getString(R.string.subscription_notif_title))
                .setContentText(msg)
                .setAutoCancel(true)
                .setVibrate(new long[]{0L, 100L}) // Vibration for Android 7.0 and below. For SDK 8.0 delivery is handled by the system
                .setPriority(NotificationCompat.PRIORITY_HIGH) // Heads-up
                .setContentIntent(resultPendingIntent);

        // BIG TEXT (for long messages)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
            bts.bigText(msg);
            builder.setStyle(bts);
        }

        // SCHEDULE NOTIFICATION
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        // NotificationPublisher receives this id (1 here, 2 in the acknowledge variant) and the
        // built Notification, which is Parcelable and so can travel as an extra.
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, builder.build());
        // Request code 0 with the same target class means every call resolves to the same
        // PendingIntent. UPDATE_CURRENT swaps in the new extras, and setExact then replaces any
        // pending alarm for it rather than adding a second one.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, pendingIntentFlags);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int. elapsedRealtime
        // keeps counting during deep sleep, and the WAKEUP type wakes the device when that time
        // comes.
        long futureInMillis = SystemClock.elapsedRealtime() + 24 * 60 * 60 * 1000;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From Android 12, exact alarms need the user's permission. Without it, this call only
        // opens the settings screen to grant it and schedules nothing, so the method has to be
        // called again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
            } else {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                context.startActivity(intent);
            }
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        }
    }

    /**
     * Mirrors scheduleNotificationForSubscription, but with acknowledge texts, notification id 2
     * and its own channel on Android 8.0 and later.
     */
    public static void scheduleNotificationForAcknowledgeSubscription(Context context, String sku) {
        String msg = null;

        if (sku != null) {
            switch (sku) {
                case "sub_standard_1_month":
                case "sub_standard_1_year":
                    msg = context.getString(R.string.subscription_notif_text_acknowledge_standard);
                    break;
                case "sub_pro_1_month":
                case "sub_pro_1_year":
                    msg = context.getString(R.string.subscription_notif_text_acknowledge_pro);
                    break;
                case "sub_plus_1_month":
                case "sub_plus_1_year":
                    msg = context.getString(R.string.subscription_notif_text_acknowledge_plus);
                    break;
                case "sub_premium_1_month":
                case "sub_premium_1_year":
                    msg = context.getString(R.string.subscription_notif_text_acknowledge_premium);
                    break;
            }
        }

        if (msg == null) return;

        // BUILD PENDING INTENT
        Intent resultIntent = new Intent(context, HomeActivity.class);
        resultIntent.putExtra("extra_action", "action_subscribe");

        int requestID = (int) System.currentTimeMillis();
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestID, resultIntent, flags);

        // BUILD NOTIFICATION
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_PRODUCT)
                .setSmallIcon(R.drawable.ic_push_notif_white_24dp)
                .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorAccent))
                .setContentTitle(context.getString(R.string.subscription_notif_title))
                .setContentText(msg)
                .setAutoCancel(true)
                .setVibrate(new long[]{0L, 100L}) // Vibration for Android 7.0 and below. For SDK 8.0 delivery is handled by the system
                .setPriority(NotificationCompat.PRIORITY_HIGH) // Heads-up
                .setContentIntent(resultPendingIntent);

        // BIG TEXT (for long messages)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
            bts.bigText(msg);
            builder.setStyle(bts);
        }

        // Replaces the CHANNEL_PRODUCT id given to the builder; channels exist only from Android
        // 8.0, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(GCMUtils.CHANNEL_ACKNOWLEDGE_PURCHASE);
        }

        // SCHEDULE NOTIFICATION
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 2);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, builder.build());
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Uses the same target class and request code 0 as scheduleNotificationForSubscription,
        // and extras are ignored when the system matches PendingIntents. So this alarm and that
        // one share a single slot, and scheduling either replaces the other.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, pendingIntentFlags);
        long futureInMillis = SystemClock.elapsedRealtime() + 24 * 60 * 60 * 1000;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
            } else {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                context.startActivity(intent);
            }
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        }
    }

    /**
     * Rebuilds a PendingIntent that matches the scheduled one (same class, request code 0, extras
     * ignored), so AlarmManager cancels that alarm whichever schedule method set it. A
     * notification that has already been shown stays visible.
     */
    public static void cancelNotificationForAcknowledgeSubscription(Context context) {
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, pendingIntentFlags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
