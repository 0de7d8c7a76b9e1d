/*
 * Static wrappers that add context to Crashlytics crash reports: the last UI action as a custom
 * key, the signed-in user's identity, and logged non-fatal exceptions. Mixpanel's track methods
 * call setLastUIAction, so a crash report shows the most recently tracked action.
 */
package io.quarafen.quarafen.io.analytics;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

public class CrashReport {
    public static void setLastUIAction(final String actionName) {
        // Each call overwrites the previous value under the same key, so only the latest action is
        // kept.
        Crashlytics.setString("last_UI_action", actionName);
    }

    public static void setUserInformation(final Context context) {
        if (context != null) {
            String authUserId = AuthUtils.get(context).getAuthUserId();
            // Identity fields are sent only when safeNullCheck passes for the stored user id;
            // otherwise nothing is set.
            if (TextUtils.safeNullCheck(authUserId)) {
                Crashlytics.setUserIdentifier(authUserId);
                // The user name is the first and last name joined by a single space.
                Crashlytics.setUserName(
                        AuthUtils.get(context).getAuthUserFirstname() + " " + AuthUtils.get(context).getAuthUserLastname());
                Crashlytics.setUserEmail(AuthUtils.get(context).getAuthUserPhoneNumber());
            }
        }
    }

    public static void logException(final Exception exception) {
        Crashlytics.logException(exception);
    }

    public static void logException(final String headerMessage, final Exception exception) {
        // The new message is the header plus " - " and the original message; for example, header
        // "Load failed" and message "timeout" give "Load failed - timeout".
        String newMessage = headerMessage;
        if (exception != null) {
            newMessage += " - " + exception.getMessage();
        }
        Exception e = new Exception(newMessage);
        if (exception != null) {
            // Copying the stack trace makes the report point to where the original exception was
            // thrown; with a null exception the trace points here instead.
            e.setStackTrace(exception.getStackTrace());
        }
        Crashlytics.logException(e);
    }
}
