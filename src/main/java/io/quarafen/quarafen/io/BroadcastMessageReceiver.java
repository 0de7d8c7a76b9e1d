/*
 * Dispatches broadcast messages to overridable callback methods. onReceive ignores intents with
 * another action or without a message extra, then switches on the message type and calls the
 * matching hook with the message's fields. Each default hook does nothing, so subclasses override
 * only the ones they need. register must be called on a context before broadcasts arrive, and
 * unregister with the same context when they are no longer wanted.
 */
package io.quarafen.quarafen.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class BroadcastMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checking the action as well as null means any other intent delivered here is dropped
        // silently.
        if (intent != null && BroadcastMessage.ACTION_BROADCAST_MESSAGE.equals(intent.getAction())) {
            BroadcastMessage message = intent.getParcelableExtra(BroadcastMessage.EXTRA_BROADCAST_MESSAGE);
            // A missing extra yields null, and returning here keeps the switch from dereferencing
            // it.
            if (message == null) {
                return;
            }
            // Each type forwards only the fields it uses: out-of-date passes text and URL, info
            // passes text, error passes text and exception, and the other two pass nothing.
            switch (message.getType()) {
                case APP_OUT_OF_DATE:
                    onAppOutOfDate(message.getMessage(), message.getActionUrl());
                    break;
                case LOGGED_IN:
                    onUserLoggedIn();
                    break;
                case EVENTS_FINISHED_LOADING:
                    onEventsLoaded();
                    break;
                case INFO:
                    onInfo(message.getMessage());
                    break;
                case ERROR:
                    onError(message.getMessage(), message.getException());
                    break;
            }
        }
    }

    public void onAppOutOfDate(final String message, final String actionUrl) { }
    public void onUserLoggedIn() { }
    public void onEventsLoaded() { }
    public void onInfo(final String message) { }
    public void onError(final String message, final Exception exception) { }

    public void register(final Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastMessage.ACTION_BROADCAST_MESSAGE);
        // On API 33 and later, RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts
        // to this receiver; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(final Context context) {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so calling unregister twice or before register is ignored.
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) { }
    }
}
