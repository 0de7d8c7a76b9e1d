// Stand-in for JavaPhoenixChannels' org.phoenixframework.channels.Socket (not served): a Phoenix
// socket over OkHttp's WebSocket speaking the v1 JSON protocol. It routes incoming messages to
// the channels of their topic, sends a heartbeat on topic "phoenix", and after a lost connection
// reconnects (unless told not to) and rejoins the channels that were joined.
package org.phoenixframework.channels;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class Socket {

    static final String TAG = "PhoenixSocket";

    static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Runs heartbeats, push timeouts, rejoins and reconnects of every socket.
     */
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PhoenixSocket timer");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Each open socket keeps one of the client's calls running for as long as it reads, and the
     * app opens several to the same host (the user's socket, each chat screen's own): more than
     * the 5 per host OkHttp runs by default, after which a new socket would wait.
     */
    private static final OkHttpClient CLIENT;

    static {
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequestsPerHost(64);
        CLIENT = new OkHttpClient.Builder().dispatcher(dispatcher).build();
    }

    private static final long HEARTBEAT_INTERVAL_MS = 30000;
    private static final long RECONNECT_DELAY_MS = 5000;

    private final String endpointUri;
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    private final List<ISocketOpenCallback> openCallbacks = new CopyOnWriteArrayList<>();
    private final List<ISocketCloseCallback> closeCallbacks = new CopyOnWriteArrayList<>();
    private final List<IErrorCallback> errorCallbacks = new CopyOnWriteArrayList<>();
    private final AtomicInteger refCounter = new AtomicInteger();

    /**
     * Messages sent while no connection is open; they go out once one opens.
     */
    private final List<String> sendBuffer = new ArrayList<>();

    private WebSocket webSocket;
    private volatile boolean connected;
    private volatile boolean reconnectOnFailure = true;
    private ScheduledFuture<?> heartbeat;
    private ScheduledFuture<?> reconnect;

    /**
     * @param endpointUri ws:// or wss:// URL of the socket's "websocket" transport, with its
     *                    query parameters
     */
    public Socket(String endpointUri) throws IOException {
        this.endpointUri = endpointUri;
    }

    /**
     * Opens the connection (replacing any current one). The outcome is reported to the onOpen or
     * onError callbacks.
     */
    public void connect() throws IOException {
        Request request;
        try {
            request = new Request.Builder().url(endpointUri).build();
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid socket URL: " + endpointUri, e);
        }
        WebSocket previous;
        synchronized (this) {
            cancelReconnect();
            stopHeartbeat();
            previous = webSocket;
            connected = false;
            if (previous != null) {
                // The channels join again on the new connection; what was queued for the old one
                // is dropped.
                sendBuffer.clear();
                for (Channel channel : channels) {
                    channel.onSocketLost();
                }
            }
            // Events of the previous connection are ignored from here on.
            webSocket = CLIENT.newWebSocket(request, new Listener());
        }
        if (previous != null) {
            previous.close(1000, null);
        }
    }

    /**
     * Closes the connection; no reconnect follows. The onClose callbacks run.
     */
    public void disconnect() throws IOException {
        WebSocket current;
        synchronized (this) {
            cancelReconnect();
            stopHeartbeat();
            current = webSocket;
            webSocket = null;
            connected = false;
            sendBuffer.clear();
        }
        if (current != null) {
            current.close(1000, "Disconnected by client");
            for (Channel channel : channels) {
                channel.onSocketLost();
            }
            for (ISocketCloseCallback callback : closeCallbacks) {
                callback.onClose();
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public Socket onOpen(ISocketOpenCallback callback) {
        openCallbacks.add(callback);
        return this;
    }

    public Socket onClose(ISocketCloseCallback callback) {
        closeCallbacks.add(callback);
        return this;
    }

    public Socket onError(IErrorCallback callback) {
        errorCallbacks.add(callback);
        return this;
    }

    /**
     * Whether a lost or refused connection is retried (every RECONNECT_DELAY_MS). On by default.
     */
    public void reconectOnFailure(boolean reconnectOnFailure) {
        this.reconnectOnFailure = reconnectOnFailure;
        if (!reconnectOnFailure) {
            synchronized (this) {
                cancelReconnect();
            }
        }
    }

    /**
     * A channel for the topic, joined with the given payload (null sends {}). A socket holds one
     * channel per topic: an earlier channel of the same topic is dropped.
     */
    public Channel chan(String topic, JsonNode payload) {
        Channel channel = new Channel(topic, payload, this);
        for (Channel existing : channels) {
            if (existing.isMember(topic)) {
                channels.remove(existing);
            }
        }
        channels.add(channel);
        return channel;
    }

    /**
     * Forgets every channel: their events are no longer delivered. Nothing is sent.
     */
    public void removeAllChannels() {
        channels.clear();
    }

    void remove(Channel channel) {
        channels.remove(channel);
    }

    boolean holds(Channel channel) {
        return channels.contains(channel);
    }

    String makeRef() {
        return String.valueOf(refCounter.incrementAndGet());
    }

    /**
     * Sends a message now, or once a connection opens.
     */
    void push(Envelope envelope) throws IOException {
        String text = envelope.toJson();
        synchronized (this) {
            if (!connected) {
                sendBuffer.add(text);
            } else if (!webSocket.send(text)) {
                throw new IOException("Socket is closing");
            }
        }
    }

    private void startHeartbeat() {
        stopHeartbeat();
        heartbeat = TIMER.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    try {
                        push(new Envelope("phoenix", "heartbeat", null, makeRef()));
                    } catch (IOException e) {
                        Log.w(TAG, "Heartbeat not sent", e);
                    }
                }
            }
        }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void stopHeartbeat() {
        if (heartbeat != null) {
            heartbeat.cancel(false);
            heartbeat = null;
        }
    }

    private void cancelReconnect() {
        if (reconnect != null) {
            reconnect.cancel(false);
            reconnect = null;
        }
    }

    private synchronized void scheduleReconnect() {
        if (!reconnectOnFailure || reconnect != null) {
            return;
        }
        reconnect = TIMER.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (Socket.this) {
                    reconnect = null;
                }
                try {
                    connect();
                } catch (IOException e) {
                    Log.e(TAG, "Reconnect failed", e);
                }
            }
        }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized boolean isCurrent(WebSocket candidate) {
        return candidate == webSocket;
    }

    /**
     * Marks the given connection as gone, if it is the current one.
     */
    private boolean lost(WebSocket candidate) {
        synchronized (this) {
            if (candidate != webSocket) {
                return false;
            }
            webSocket = null;
            connected = false;
            stopHeartbeat();
            sendBuffer.clear();
        }
        for (Channel channel : channels) {
            channel.onSocketLost();
        }
        return true;
    }

    private final class Listener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (Socket.this) {
                if (socket != webSocket) {
                    return;
                }
                connected = true;
                for (String text : sendBuffer) {
                    socket.send(text);
                }
                sendBuffer.clear();
                startHeartbeat();
            }
            for (ISocketOpenCallback callback : openCallbacks) {
                callback.onOpen();
            }
            for (Channel channel : channels) {
                channel.rejoinIfErrored();
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            if (!isCurrent(socket)) {
                return;
            }
            Envelope envelope;
            try {
                envelope = Envelope.fromJson(text);
            } catch (IOException e) {
                Log.e(TAG, "Unreadable message: " + text, e);
                return;
            }
            for (Channel channel : channels) {
                if (channel.isMember(envelope.topic)) {
                    try {
                        channel.trigger(envelope);
                    } catch (RuntimeException e) {
                        // A failing handler must not take the connection down with it.
                        Log.e(TAG, "Handler failed for " + envelope.event + " on " + envelope.topic, e);
                    }
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            if (!lost(socket)) {
                return;
            }
            for (ISocketCloseCallback callback : closeCallbacks) {
                callback.onClose();
            }
            scheduleReconnect();
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            if (!lost(socket)) {
                return;
            }
            String reason = t.getMessage() != null ? t.getMessage() : t.toString();
            if (response != null && !reason.contains(String.valueOf(response.code()))) {
                reason = response.code() + " " + reason;
            }
            for (IErrorCallback callback : errorCallbacks) {
                callback.onError(reason);
            }
            scheduleReconnect();
        }
    }
}
