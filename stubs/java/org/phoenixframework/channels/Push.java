// Stand-in for JavaPhoenixChannels' org.phoenixframework.channels.Push (not served): one message
// sent on a channel, with the callbacks for its reply (routed here by the message's ref) and for
// a missing reply.
package org.phoenixframework.channels;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Push {

    /**
     * How long a push waits for its reply.
     */
    static final long TIMEOUT_MS = 10000;

    private final Channel channel;
    private final String event;
    private final JsonNode payload;
    private final List<ReplyHook> replyHooks = new CopyOnWriteArrayList<>();
    private final List<ITimeoutCallback> timeoutHooks = new CopyOnWriteArrayList<>();

    private String ref;
    private Envelope reply;
    private String replyStatus;
    private boolean timedOut;
    private ScheduledFuture<?> timer;

    Push(Channel channel, String event, JsonNode payload) {
        this.channel = channel;
        this.event = event;
        this.payload = payload;
    }

    /**
     * Calls back with the reply envelope when the reply's status is the given one ("ok",
     * "error"). A reply that already arrived is handed over at once.
     */
    public Push receive(String status, IMessageCallback callback) {
        Envelope ready = null;
        synchronized (this) {
            replyHooks.add(new ReplyHook(status, callback));
            if (reply != null && status.equals(replyStatus)) {
                ready = reply;
            }
        }
        if (ready != null) {
            callback.onMessage(ready);
        }
        return this;
    }

    /**
     * Calls back when no reply came within the timeout.
     */
    public Push timeout(ITimeoutCallback callback) {
        boolean already;
        synchronized (this) {
            timeoutHooks.add(callback);
            already = timedOut;
        }
        if (already) {
            callback.onTimeout();
        }
        return this;
    }

    synchronized String getRef() {
        return ref;
    }

    /**
     * Sends with a new ref and (re)starts the timeout. A push that already timed out is not sent.
     */
    void send() throws IOException {
        String sendRef;
        synchronized (this) {
            if (timedOut) {
                return;
            }
            sendRef = channel.socket.makeRef();
            ref = sendRef;
            reply = null;
            replyStatus = null;
            startTimeout();
        }
        channel.expectReply(sendRef, this);
        try {
            channel.socket.push(new Envelope(channel.topic, event, payload, sendRef));
        } catch (IOException e) {
            channel.forgetReply(sendRef);
            cancelTimeout();
            throw e;
        }
    }

    /**
     * Starts the timeout of a push that waits in the channel's buffer to be sent.
     */
    synchronized void startTimeout() {
        cancelTimeout();
        timer = Socket.TIMER.schedule(new Runnable() {
            @Override
            public void run() {
                onTimedOut();
            }
        }, TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    synchronized void cancelTimeout() {
        if (timer != null) {
            timer.cancel(false);
            timer = null;
        }
    }

    /**
     * Clears the reply and timeout state so that the push can be sent again (a rejoin).
     */
    synchronized void reset() {
        cancelTimeout();
        if (ref != null) {
            channel.forgetReply(ref);
        }
        ref = null;
        reply = null;
        replyStatus = null;
        timedOut = false;
    }

    void onReply(Envelope envelope) {
        String status = envelope.getReplyStatus();
        synchronized (this) {
            if (timedOut || reply != null) {
                return;
            }
            cancelTimeout();
            reply = envelope;
            replyStatus = status;
        }
        for (ReplyHook hook : replyHooks) {
            if (hook.status.equals(status)) {
                hook.callback.onMessage(envelope);
            }
        }
    }

    private void onTimedOut() {
        synchronized (this) {
            if (timedOut || reply != null) {
                return;
            }
            timedOut = true;
            timer = null;
            if (ref != null) {
                channel.forgetReply(ref);
            }
        }
        for (ITimeoutCallback hook : timeoutHooks) {
            try {
                hook.onTimeout();
            } catch (RuntimeException e) {
                Log.e(Socket.TAG, "Timeout callback failed for " + event + " on " + channel.topic, e);
            }
        }
    }

    private static final class ReplyHook {
        final String status;
        final IMessageCallback callback;

        ReplyHook(String status, IMessageCallback callback) {
            this.status = status;
            this.callback = callback;
        }
    }
}
