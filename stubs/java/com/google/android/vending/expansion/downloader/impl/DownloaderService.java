// Stand-in for the Play APK Expansion downloader's
// com.google.android.vending.expansion.downloader.impl.DownloaderService (not served): a Service
// that would license-check and download the expansion files from the store. There is no store
// in this build, so a start request is logged and the service stops.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {

    /**
     * Base64 public key of the publisher account, for the licence check.
     */
    public abstract String getPublicKey();

    /**
     * Salt for the licence response obfuscation.
     */
    public abstract byte[] getSALT();

    /**
     * Class name of the BroadcastReceiver that restarts the service when an alarm fires.
     */
    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("DownloaderService", "No store download service in this build; expansion files are not fetched");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
