package com.taldezo.erpandroidapp.util.websocket;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A STOMP 1.2 client over an OkHttp web socket, for the server's presence socket. connect opens
 * the socket and sends CONNECT with the student, client id, test and module as headers. Once the
 * server answers CONNECTED the client counts as connected, keeps the frame's "session" header as
 * its session id (also saved in the preferences as "WS_SESSION", which the device checks send as
 * the student's referrer) and subscribes to every destination asked for. MESSAGE frames go to the
 * listeners of their destination on the main thread.
 */
public class SpringBootWebSocketClient extends WebSocketListener {
    private static final String TAG = "StompClient";
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, TopicHandler> topics = new LinkedHashMap<>();
    private volatile WebSocket webSocket;
    private volatile boolean connected;
    private volatile boolean connectionInProgress;
    private String sessionId;
    private String studentId;
    private String id;
    private String testId;
    private String module;

    /**
     * The listeners of one destination.
     */
    public static class TopicHandler {
        private final String destination;
        private final List<StompMessageListener> listeners = new ArrayList<>();

        TopicHandler(String destination) {
            this.destination = destination;
        }

        public void addListener(StompMessageListener listener) {
            listeners.add(listener);
        }

        void onMessage(StompMessage message) {
            for (StompMessageListener listener : listeners) {
                listener.onMessage(message);
            }
        }
    }

    public SpringBootWebSocketClient(Activity activity) {
        this.activity = activity;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTestId(String testId) {
        this.testId = testId;
    }

    public void setModule(String module) {
        this.module = module;
    }

    /**
     * The handler of the destination, to add listeners to. It is subscribed once connected, or
     * at once when the client already is.
     */
    public synchronized TopicHandler subscribe(String destination) {
        TopicHandler handler = topics.get(destination);
        if (handler == null) {
            handler = new TopicHandler(destination);
            topics.put(destination, handler);
            if (connected) {
                sendSubscribe(handler, topics.size());
            }
        }
        return handler;
    }

    /**
     * Opens the socket to the URL (http(s) or ws(s)); the STOMP CONNECT follows when it is open.
     */
    public void connect(String url) {
        connectionInProgress = true;
        webSocket = HTTP_CLIENT.newWebSocket(new Request.Builder().url(url).build(), this);
    }

    public void disconnect() {
        if (webSocket != null) {
            if (connected) {
                send(new StompMessage("DISCONNECT"));
            }
            webSocket.close(1000, "disconnect");
        }
        connected = false;
        connectionInProgress = false;
    }

    /**
     * A STOMP heart-beat (an empty line), which keeps the socket from being closed as idle.
     */
    public void sendPingMessage() {
        if (webSocket != null) {
            webSocket.send("\n");
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnectionInProgress() {
        return connectionInProgress;
    }

    public String getSessionId() {
        return sessionId;
    }

    private void send(StompMessage message) {
        webSocket.send(StompMessageSerializer.serialize(message));
    }

    private void sendSubscribe(TopicHandler handler, int number) {
        StompMessage subscribe = new StompMessage("SUBSCRIBE");
        subscribe.put("id", "sub-" + number);
        subscribe.put("destination", handler.destination);
        send(subscribe);
    }

    @Override
    public void onOpen(WebSocket socket, Response response) {
        webSocket = socket;
        StompMessage connect = new StompMessage("CONNECT");
        connect.put("accept-version", "1.2");
        connect.put("host", response.request().url().host());
        connect.put("heart-beat", "0,0");
        putIfSet(connect, "studentId", studentId);
        putIfSet(connect, "id", id);
        putIfSet(connect, "testId", testId);
        putIfSet(connect, "module", module);
        socket.send(StompMessageSerializer.serialize(connect));
    }

    private static void putIfSet(StompMessage message, String key, String value) {
        if (value != null) {
            message.put(key, value);
        }
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        if (text.trim().isEmpty()) {
            return; // heart-beat
        }
        final StompMessage message = StompMessageSerializer.deserialize(text);
        if ("CONNECTED".equals(message.getCommand())) {
            synchronized (this) {
                sessionId = message.getHeader("session");
                connected = true;
                connectionInProgress = false;
                int number = 0;
                for (TopicHandler handler : topics.values()) {
                    sendSubscribe(handler, ++number);
                }
            }
            if (activity != null && sessionId != null) {
                Utils.saveToSharedPrefs(activity, "WS_SESSION", sessionId, "String");
            }
        } else if ("MESSAGE".equals(message.getCommand())) {
            final TopicHandler handler;
            synchronized (this) {
                handler = topics.get(message.getHeader("destination"));
            }
            if (handler != null) {
                mainHandler.post(() -> handler.onMessage(message));
            }
        } else if ("ERROR".equals(message.getCommand())) {
            Log.e(TAG, "STOMP error " + message.getHeader("message") + " " + message.getContent());
        }
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
        socket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket socket, int code, String reason) {
        connected = false;
        connectionInProgress = false;
    }

    @Override
    public void onFailure(WebSocket socket, Throwable t, Response response) {
        Log.e(TAG, "Socket failed", t);
        connected = false;
        connectionInProgress = false;
    }
}
