// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served): starts the Crashlytics kit
// locally; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private Fabric() {
    }

    /**
     * Makes the given kit the one that Crashlytics' static calls report to.
     */
    public static void with(Context context, Crashlytics crashlytics) {
        Crashlytics.start(crashlytics);
    }
}
