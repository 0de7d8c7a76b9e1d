/*
 * Wraps the Facebook SDK for app-event analytics. initialize starts the SDK and activates event
 * logging for the application, and the track overloads log a named event, optionally with a
 * description parameter. initialize should run before any track call.
 */
package io.quarafen.quarafen.io.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

public class Facebook {
    public static void initialize(final Application app) {
        FacebookSdk.sdkInitialize(app.getApplicationContext());
        AppEventsLogger.activateApp(app);
    }

    public static void track(final Context context, final String eventName) {
        // A new logger is created for each event rather than kept between calls.
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent(eventName);
    }

    public static void track(final Context context, final String eventName, final String description) {
        Bundle params = new Bundle();
        // The description is sent under the SDK's standard description parameter key.
        params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, description);
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent(eventName, params);
    }
}
