/*
 * Shows and hides HUD overlays on HudAlert and HudView widgets. Each showHud call sets the text
 * and fullscreen mode, picks an icon from the type, and makes the view visible. Unless the type is
 * LOADING, it then posts a Handler task that hides the view after a delay and calls the callback
 * with null. The shorter HudView overloads pass a null title and the three-second
 * HUD_DISMISS_DELAY down to the seven-argument version. hideHud sets a view GONE, and every method
 * ignores a null view.
 */
package io.quarafen.quarafen.utils;

import android.os.Handler;
import android.view.View;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.interfaces.DoneCallback;
import io.quarafen.quarafen.view.customview.HudAlert;
import io.quarafen.quarafen.view.customview.HudView;

public class AlertUtils {

    /**
     * Delay in milliseconds before postDelayed hides a non-loading HUD.
     */
    public static final long HUD_DISMISS_DELAY = 3000L;
    public static final long HUD_DISMISS_DELAY_SHORT = 1000L;

    /**
     * The HudAlert variant has no title and always uses HUD_DISMISS_DELAY.
     */
    public static void showHud(final HudAlert hudView, int type, String message, boolean fullscreen, final DoneCallback<Exception> callback) {
        if (hudView == null) return;

        hudView.setHudText(message);
        hudView.setFullscreen(fullscreen);
        // Reset first so a view reused after a loading HUD stops spinning unless type is LOADING.
        hudView.setLoading(false);

        switch (type) {
            case HudAlert.ERROR: // error
                hudView.setHudIcon(R.drawable.hud_error_56dp);
                break;
            case HudAlert.SENT: // message sent
                hudView.setHudIcon(R.drawable.hud_sent_56dp);
                break;
            case HudAlert.LOADING: // loading
                hudView.setLoading(true);
                break;
            case HudAlert.DONE: // success
                hudView.setHudIcon(R.drawable.hud_checkmark_56dp);
                break;
            // Any type other than DONE, SENT, ERROR or LOADING gets the smile icon.
            default:
                hudView.setHudIcon(R.drawable.hud_smile_56dp);
                break;
        }

        hudView.setVisibility(View.VISIBLE);

        // LOADING posts no hide, so the callback never runs; the caller must end it with hideHud.
        if (!hudView.isLoading()) {
            // new Handler() binds to the calling thread's Looper, so this must run on a Looper
            // thread such as the main thread. Earlier posted hides are not cancelled, so a HUD
            // shown again within the delay is hidden by the older task.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    hudView.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.done(null);
                    }
                }
            }, HUD_DISMISS_DELAY);
        }
    }

    public static void showHud(final HudView hudView, int type, String message, boolean fullscreen, final DoneCallback<Exception> callback) {
        showHud(hudView, type, null, message, fullscreen, callback);
    }

    public static void showHud(final HudView hudView, int type, String title, String message, boolean fullscreen, final DoneCallback<Exception> callback) {
        showHud(hudView, type, title, message, fullscreen, HUD_DISMISS_DELAY, callback);
    }

    /**
     * displayTime goes straight to postDelayed in milliseconds, so passing 1000 hides the HUD
     * after one second. title may be null when called from the five-argument overload.
     */
    public static void showHud(final HudView hudView, int type, String title, String message, boolean fullscreen, long displayTime, final DoneCallback<Exception> callback) {
        if (hudView == null) return;

        hudView.setHudTitle(title);
        hudView.setHudText(message);
        hudView.setFullscreen(fullscreen);
        // Same reset as the HudAlert variant, so a reused view stops spinning.
        hudView.setLoading(false);

        switch (type) {
            case HudView.ERROR: // error
                hudView.setHudIcon(R.drawable.hud_error_56dp);
                break;
            case HudView.SENT: // message sent
                hudView.setHudIcon(R.drawable.hud_sent_56dp);
                break;
            case HudView.LOADING: // loading
                hudView.setLoading(true);
                break;
            case HudView.DONE: // success
                hudView.setHudIcon(R.drawable.hud_checkmark_56dp);
                break;
            default:
                hudView.setHudIcon(R.drawable.hud_smile_56dp);
                break;
        }

        hudView.setVisibility(View.VISIBLE);

        if (!hudView.isLoading()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    hudView.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.done(null);
                    }
                }
            }, displayTime);
        }
    }

    /**
     * Hides the view without running any callback. This is how a LOADING HUD, which never hides
     * itself, is ended.
     */
    public static void hideHud(HudAlert hudView) {
        if (hudView != null) {
            hudView.setVisibility(View.GONE);
        }
    }

    /**
     * HudView counterpart of the HudAlert hideHud, with the same null check.
     */
    public static void hideHud(HudView hudView) {
        if (hudView != null) {
            hudView.setVisibility(View.GONE);
        }
    }

}
