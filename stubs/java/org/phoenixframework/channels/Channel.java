// Stand-in for JavaPhoenixChannels' org.phoenixframework.channels.Channel (not served): one topic
// joined over a Socket (phx_join / phx_leave), its event handlers, and the pushes waiting for
// their replies. Pushes made before the join is confirmed wait and go out once it is.
package org.phoenixframework.channels;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class Channel {

    /**
     * Wait before joining again after the server's channel crashed or a join got no reply.
     */
    private static final long REJOIN_DELAY_MS = 5000;

    private enum State { CLOSED, JOINING, JOINED, ERRORED }

    final String topic;
    final Socket socket;

    private final Push joinPush;
    private final List<EventHook> eventHooks = new CopyOnWriteArrayList<>();
    private final Map<String, Push> awaitingReply = new ConcurrentHashMap<>();
    private final List<Push> pushBuffer = new ArrayList<>();

    private volatile State state = State.CLOSED;
    private boolean joinedOnce;

    Channel(String topic, JsonNode payload, Socket socket) {
        this.topic = topic;
        this.socket = socket;
        joinPush = new Push(this, "phx_join", payload);
        joinPush.receive("ok", new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                onJoined();
            }
        }).receive("error", new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                state = State.ERRORED;
            }
        }).timeout(new ITimeoutCallback() {
            @Override
            public void onTimeout() {
                if (state == State.JOINING) {
                    state = State.ERRORED;
                    scheduleRejoin();
                }
            }
        });
    }

    public String getTopic() {
        return topic;
    }

    public boolean isMember(String topic) {
        return this.topic.equals(topic);
    }

    /**
     * Sends phx_join. The returned push gets the server's reply ("ok" or "error"); after a
     * reconnect the channel joins again with the same push, so its callbacks run again.
     */
    public Push join() throws IOException {
        synchronized (this) {
            joinedOnce = true;
            state = State.JOINING;
        }
        joinPush.reset();
        joinPush.send();
        return joinPush;
    }

    /**
     * Sends phx_leave (when joined over an open socket) and drops the channel from its socket.
     */
    public Push leave() throws IOException {
        State previous;
        synchronized (this) {
            previous = state;
            state = State.CLOSED;
            for (Push push : pushBuffer) {
                push.cancelTimeout();
            }
            pushBuffer.clear();
        }
        joinPush.cancelTimeout();
        socket.remove(this);
        Push leavePush = new Push(this, "phx_leave", null);
        if ((previous == State.JOINED || previous == State.JOINING) && socket.isConnected()) {
            leavePush.send();
        }
        return leavePush;
    }

    /**
     * Calls back for every message with this event on the channel's topic.
     */
    public Channel on(String event, IMessageCallback callback) {
        eventHooks.add(new EventHook(event, callback));
        return this;
    }

    public Push push(String event) throws IOException {
        return push(event, null);
    }

    /**
     * Sends an event; a null payload is sent as {}. Its reply reaches the push's receive
     * callbacks, or its timeout callbacks after Push.TIMEOUT_MS.
     */
    public Push push(String event, JsonNode payload) throws IOException {
        Push push = new Push(this, event, payload);
        synchronized (this) {
            if (!joinedOnce) {
                throw new IOException("Tried to push '" + event + "' to '" + topic + "' before joining");
            }
            if (state != State.JOINED || !socket.isConnected()) {
                push.startTimeout();
                pushBuffer.add(push);
                return push;
            }
        }
        push.send();
        return push;
    }

    void expectReply(String ref, Push push) {
        awaitingReply.put(ref, push);
    }

    void forgetReply(String ref) {
        awaitingReply.remove(ref);
    }

    /**
     * Handles a message that arrived for this topic.
     */
    void trigger(Envelope envelope) {
        String event = envelope.event;
        if ("phx_reply".equals(event)) {
            Push push = envelope.ref != null ? awaitingReply.remove(envelope.ref) : null;
            if (push != null) {
                push.onReply(envelope);
            }
        } else if ("phx_close".equals(event) || "phx_error".equals(event)) {
            // These name the join they end; one from an earlier join of this topic is not ours.
            if (envelope.ref != null && !envelope.ref.equals(joinPush.getRef())) {
                return;
            }
            if ("phx_close".equals(event)) {
                state = State.CLOSED;
                socket.remove(this);
            } else if (state == State.JOINED || state == State.JOINING) {
                state = State.ERRORED;
                joinPush.cancelTimeout();
                scheduleRejoin();
            }
        }
        for (EventHook hook : eventHooks) {
            if (hook.event.equals(event)) {
                hook.callback.onMessage(envelope);
            }
        }
    }

    /**
     * The socket lost its connection: the join no longer holds.
     */
    void onSocketLost() {
        if (state == State.JOINED || state == State.JOINING) {
            state = State.ERRORED;
            joinPush.cancelTimeout();
        }
    }

    /**
     * The socket (re)opened: a channel whose join was lost joins again.
     */
    void rejoinIfErrored() {
        if (state == State.ERRORED) {
            rejoin();
        }
    }

    private void rejoin() {
        state = State.JOINING;
        joinPush.reset();
        try {
            joinPush.send();
        } catch (IOException e) {
            Log.e(Socket.TAG, "Failed to rejoin " + topic, e);
        }
    }

    private void scheduleRejoin() {
        Socket.TIMER.schedule(new Runnable() {
            @Override
            public void run() {
                if (state == State.ERRORED && socket.isConnected() && socket.holds(Channel.this)) {
                    rejoin();
                }
            }
        }, REJOIN_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void onJoined() {
        List<Push> waiting;
        synchronized (this) {
            state = State.JOINED;
            waiting = new ArrayList<>(pushBuffer);
            pushBuffer.clear();
        }
        for (Push push : waiting) {
            try {
                push.send();
            } catch (IOException e) {
                Log.e(Socket.TAG, "Failed to send a buffered push on " + topic, e);
            }
        }
    }

    private static final class EventHook {
        final String event;
        final IMessageCallback callback;

        EventHook(String event, IMessageCallback callback) {
            this.event = event;
            this.callback = callback;
        }
    }
}
