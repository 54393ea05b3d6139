/*
 * Keeps one shared STOMP-over-WebSocket client per process for a test and student. connect closes
 * every client still tracked in the static set, then builds a new one, subscribes it to the test's
 * chat-room destination, connects it and records it. The client reference, client set and
 * app-active flag are static and shared by all managers, while the connection guard, ids and
 * module belong to each instance. A timer task added by each constructor checks once a minute and
 * disconnects the shared client when the app is not in the foreground.
 */
package com.taldezo.erpandroidapp.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.bugfender.sdk.Bugfender;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldezo.erpandroidapp.util.websocket.SpringBootWebSocketClient;
import com.taldezo.erpandroidapp.util.websocket.StompMessage;
import com.taldezo.erpandroidapp.util.websocket.StompMessageListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class WebSocketManager {

    private static final String TAG = "WebSocketManager";

    /**
     * Holds each client whose connect returned without throwing; closePreviousConnections and
     * disconnectWsClient remove entries.
     */
    public static Set<SpringBootWebSocketClient> clients = new HashSet<>();
    public static SpringBootWebSocketClient wsClient;
    public static boolean appActive;
    /**
     * Either id may be null; the client is then built without it, and a null studentId also leaves
     * the client's id unset.
     */
    private Integer testId;
    private Integer studentId;
    private Activity activity;


    /**
     * Guards createWebSocket for this instance only; it is set before the client is built and
     * cleared afterwards.
     */
    private boolean connectingToWebsocketInProgress;

    private String module;
    /**
     * One Timer, hence one background thread, runs the foreground check of every manager ever
     * constructed.
     */
    private static
    Timer checkActiveAppTimer = new Timer();
    private static final long PING_PERIOD = 1 * 60000;
    private FirebaseAnalytics analytics;

    public WebSocketManager(Integer testId, Integer studentId, Activity activity) {
        this.testId = testId;
        this.studentId = studentId;
        this.activity = activity;

        if(activity!=null) {
            analytics = FirebaseUtil.getAnalytics(activity);
        }

        // Every constructor call adds another task to the shared static timer. Delay 0 means the
        // first check runs at once, then once a minute, until the activity is destroyed.
        checkActiveAppTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Without a live activity there is nothing to check; the task ends, so the shared
                // timer neither fails on a null activity nor keeps a destroyed one.
                if (activity == null || activity.isDestroyed()) {
                    cancel();
                    return;
                }
                // disconnect if required
                if (!isAppOnForeground(activity) && wsClient != null && wsClient.isConnected()) {
                    disconnectWsClient("BackgroundJob");
                }
            }
        }, 0, PING_PERIOD);


    }

    /**
     * Takes effect only for clients built after the call, because createWebSocket reads it while
     * building the client.
     */
    public void setModule(String module) {
        this.module = module;
    }

    /**
     * Does nothing when the shared client is connected; otherwise older sessions are closed before
     * the new one opens.
     */
    public void connect(String reason) {
        appActive = true;
        if (wsClient == null || !wsClient.isConnected()) {
            closePreviousConnections();
            createWebSocket(reason);
        }
    }

    private void closePreviousConnections() {
        try {

            if (clients != null && clients.size() > 0) {
                // The iterator's remove drops entries during the loop without a
                // ConcurrentModificationException, and every entry is removed whether connected or
                // not. An exception stops the loop and leaves later entries in the set.
                Iterator<SpringBootWebSocketClient> iterator = clients.iterator();
                while (iterator.hasNext()) {
                    SpringBootWebSocketClient client = iterator.next();

                    if (client.isConnected()) {
                        client.disconnect();
                    } else {
                        System.out.println("WS was already disconnected..so Not closing ..");
                    }

                    iterator.remove();

                    System.out.println("Previous WS connection closed .." + client.getSessionId());
                }
            } else {
                System.out.println("No clients found to close ..");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void createWebSocket(String reason) {

        // The lock is held for the whole build and connect, so a second call on this manager
        // waits, then returns at the check below if the shared client is connected or connecting.
        synchronized (this) {
            appActive = true;

            if (connectingToWebsocketInProgress) {
                System.out.println("Skipping WS creation as already in progress ..");
                return;
            }

            if (wsClient != null && (wsClient.isConnected() || wsClient.isConnectionInProgress())) {
                System.out.println("Skipping as connection in progress .. ");
                return;
            }

            connectingToWebsocketInProgress = true;

            try {

                wsClient = new SpringBootWebSocketClient(activity);

                if (studentId != null) {
                    wsClient.setStudentId(studentId.toString());
                    // Student 42 created at millisecond 1000 gets the id "1000_42".
                    wsClient.setId(System.currentTimeMillis()+"_"+studentId.toString());
                }

                if (testId != null) {
                    wsClient.setTestId(testId.toString());
                }

                if (module != null) {
                    wsClient.setModule(module);
                }

                final String destination = "//chat-room/" + testId;
                // The listener ignores each message, so the subscription only registers the
                // destination.
                wsClient.subscribe(destination).addListener(new StompMessageListener() {
                    @Override
                    public void onMessage(StompMessage message) {
                    }
                });

                String wsEndpoint = "https://socket.service.example:8081/sock/websocket";

                wsClient.connect(wsEndpoint);

                System.out.println("WS Connected !!!!");

                addLog(reason,"Connected","NA");

                // Only reached when connect did not throw; after a failed connect wsClient holds
                // the new client but the set does not.
                clients.add(wsClient);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Also reached after a caught exception, so a failed attempt does not block later
            // ones.
            connectingToWebsocketInProgress = false;

        }
    }

    /**
     * Sends one line to Bugfender and Logcat, tagged with the event; a null reason on a connect is
     * logged as Resume, and any failure is printed and swallowed.
     */
    private void addLog(String reason,String event,String sessionId) {
        try {
            if(reason == null && event.equalsIgnoreCase("Connected")){
                reason = "Resume";
            }
            String logMessage = "Websocket "+event+" for student "+studentId+" in "+activity+" reason "+reason+" and session ID "+sessionId;
            Bugfender.d(event,logMessage);
            Log.d(event,"Added log "+logMessage);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void disconnect(String reason) {
        try {
            // Cleared even when there is nothing to close; an unconnected client is left in place.
            appActive = false;
            if (wsClient != null && wsClient.isConnected()) {
                disconnectWsClient(reason);
            } else {
                System.out.println("WS connection NOT closed as its not connected .. " + reason + " for " + wsClient);
            }


        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error..so Not closing ..");
        }
    }

    /**
     * The client is removed from the set and its session ID read while the reference is still set,
     * and only then cleared, so the next connect builds a new client. If disconnect throws, the
     * reference and the set entry stay.
     */
    private void disconnectWsClient(String reason) {
        try {
            if(wsClient == null) {
                return;
            }
            wsClient.disconnect();
            clients.remove(wsClient);

            String sessionId = wsClient.getSessionId();
            wsClient = null;

            System.out.println("WS connection " + sessionId + " closed .. And client removed " + reason);
            addLog(reason,"Disconnected",sessionId);
        } catch (Exception e) {
            e.printStackTrace();
            Bugfender.e("DisconnectError", "Error in websocket disconnect "+e.getMessage());
        }
    }

    private void pingClient() {
        if (wsClient != null) {
            wsClient.sendPingMessage();
            System.out.println("Sending Ping message for keep alive ....");
        }
    }

    /**
     * True only when a process named like the app's package has foreground importance; a null
     * process list counts as background.
     */
    private static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
