// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (not served): crash reporting
// kept on the device. Reports go to logcat only, and only once Fabric.with started an enabled kit.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static volatile Crashlytics started;

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /**
     * Called by the Fabric stand-in.
     */
    public static void start(Crashlytics crashlytics) {
        started = crashlytics;
    }

    private static boolean isReporting() {
        Crashlytics kit = started;
        return kit != null && (kit.core == null || !kit.core.isDisabled());
    }

    /**
     * Writes to logcat only. The library records the exception as a non-fatal in its crash
     * reports.
     */
    public static void logException(Throwable throwable) {
        if (isReporting()) {
            Log.w(TAG, "Non-fatal exception", throwable);
        }
    }

    public static void setString(String key, String value) {
        if (isReporting()) {
            Log.d(TAG, "Key " + key + " = " + value);
        }
    }

    public static void setUserIdentifier(String identifier) {
        if (isReporting()) {
            Log.d(TAG, "User id = " + identifier);
        }
    }

    public static void setUserName(String name) {
        if (isReporting()) {
            Log.d(TAG, "User name = " + name);
        }
    }

    public static void setUserEmail(String email) {
        if (isReporting()) {
            Log.d(TAG, "User email = " + email);
        }
    }

    public static class Builder {

        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
