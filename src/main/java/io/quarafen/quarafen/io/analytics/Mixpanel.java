/*
 * Provides a process-wide Mixpanel tracker that filters events by importance level and records
 * each tracked action name with CrashReport. getInstance creates the single instance lazily; if
 * TRACK_LEVEL is MUTED, that instance holds no MixpanelAPI and every method skips the SDK calls.
 * All track overloads funnel into trackMixpanel, which sends an event only when its level is at
 * least TRACK_LEVEL, while the last-UI-action update happens regardless of level. Helper methods
 * build JSON properties for specific events, and alias and identify tie the user to a phone
 * number.
 */
package io.quarafen.quarafen.io.analytics;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.quarafen.quarafen.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Mixpanel {

    /**
     * Levels are compared with >= against TRACK_LEVEL; with TRACK_LEVEL at HIGH (4), LOW (2) and
     * NORMAL (3) events are dropped and only HIGH events reach Mixpanel.
     */
    public static final int LOW = 2;
    public static final int NORMAL = 3;
    public static final int HIGH = 4;
    /**
     * Used as a TRACK_LEVEL value, this stops the SDK from being created at all; no public level
     * reaches 5, so every event would also fail the level check.
     */
    private static final int MUTED = 5; // Don't track these.

    /**
     * TRACK_LEVEL is read both when the singleton is created and on every track call.
     */
    private static int TRACK_LEVEL = HIGH;

    private static Mixpanel mInstance;
    private MixpanelAPI mixpanelApi;

    /**
     * Synchronized so concurrent first calls still create only one instance; the application
     * context keeps the singleton from holding a reference to an activity.
     */
    public static synchronized Mixpanel getInstance(final Context context) {
        if (null == mInstance) {
            if (TRACK_LEVEL != MUTED) {
                MixpanelAPI mixpanelApi =
                        MixpanelAPI.getInstance(context.getApplicationContext(), context.getString(R.string.mixpanel_token));
                mInstance = new Mixpanel(mixpanelApi);
            } else {
                mInstance = new Mixpanel(null);
            }
        }
        return mInstance;
    }

    /**
     * Calling this early creates the SDK instance before the first tracked event.
     */
    public static void initialize(final Context context) {
        getInstance(context);
    }

    public Mixpanel(MixpanelAPI mixpanelAPI) {
        mixpanelApi = mixpanelAPI;
    }

    public void flush() {
        if (mixpanelApi != null) {
            mixpanelApi.flush();
        }
    }

    private void trackMixpanel(final String actionName, final JSONObject params, final int level) {
        // Both conditions must hold: for example, a level of 3 with TRACK_LEVEL 4 is dropped, and
        // a muted instance drops everything.
        if (level >= TRACK_LEVEL && mixpanelApi != null) {
            mixpanelApi.track(actionName, params);
        }
    }

    public void track(String actionName) {
        // Overloads without a level default to NORMAL.
        track(actionName, NORMAL);
    }

    public void track(final String actionName, final int level) {
        trackMixpanel(actionName, null, level);
        // This runs even when the level filter dropped the event, so crash reports see every
        // attempted action.
        CrashReport.setLastUIAction(actionName);
    }

    public void track(String actionName, JSONObject params) {
        track(actionName, params, NORMAL);
    }

    public void track(String actionName, JSONObject params, final int level) {
        trackMixpanel(actionName, params, level);
        CrashReport.setLastUIAction(actionName);
    }

    public void track(String actionName, String paramName, String param) {
        track(actionName, paramName, param, NORMAL);
    }

    public void track(final String actionName, final String paramName, final String param, final int level) {
        JSONObject params = new JSONObject();
        try {
            // If put fails, the event is still sent, with an empty property object.
            params.put(paramName, param);
        } catch (JSONException exception) {
            // Fall back to no param
        }
        track(actionName, params, level);
    }

    public void trackMessageSent(String messageType, String groupType) {
        JSONObject messageParams = new JSONObject();
        try {
            messageParams.put("Message Type", messageType);
            messageParams.put("Group Type", groupType);
        } catch (JSONException exception) {
            // Fall back to no param
        }
        // The properties appear under the literal names "Message Type" and "Group Type"; if a put
        // fails, the event is sent with whatever properties were added before it.
        track("Message Sent", messageParams, NORMAL);
    }

    public void trackNewEventCreated(Context context, int countOfGuests, int flyerId) {

        JSONObject messageParams = new JSONObject();
        try {
            // The counts are stored as JSON numbers, not strings.
            messageParams.put("Count of Guests", countOfGuests);
            messageParams.put("Flyer Id", flyerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        track("New Event Created", messageParams, NORMAL);
        CrashReport.setLastUIAction("New Event Created");
    }

    public void trackCreateEventStarted(String entrySource) {
        JSONObject messageParams = new JSONObject();
        try {
            // The entry source is recorded under the property name "button".
            messageParams.put("button", entrySource);
        } catch (Exception e) {
            e.printStackTrace();
        }
        track("Create Event Button Tapped", messageParams, NORMAL);
        CrashReport.setLastUIAction("Create Event Button Tapped");

    }

    public void alias(final String phoneNumber) {
        // alias maps the phone number onto the current distinct id; nothing happens when the
        // instance is muted or the number is null.
        if (mixpanelApi != null && phoneNumber != null) mixpanelApi.alias(phoneNumber, mixpanelApi.getDistinctId());
    }

    public void identify(final String phoneNumber) {
        // identify makes the phone number the distinct id for later events, with the same null
        // guards as alias.
        if (mixpanelApi != null && phoneNumber != null) mixpanelApi.identify(phoneNumber);
    }
}
