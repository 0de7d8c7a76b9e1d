package io.quarafen.quarafen.io.expansion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarm the expansion downloader sets to resume an interrupted download, and starts
 * the download service again; the service itself works out what is still to be fetched.
 */
public class ExpansionAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.startService(new Intent(context, ExpansionDownloaderService.class));
        } catch (IllegalStateException e) {
            // Newer Android versions refuse service starts from the background; this alarm is then skipped.
            Log.w("ExpansionAlarmReceiver", "Cannot start the download service", e);
        }
    }
}
