/*
 * Keeps a foreground service holding one WebSocket to a relay and subscribes it to an invite inbox
 * and to stored mailboxes. New envelope frames become a generic notification that carries no
 * message content. onStartCommand reads the "zkm_blind_push_prefs" settings and stops when push is
 * disabled or no inbox is set; otherwise it goes foreground, loads sequence numbers to ignore and
 * connects again. The socket listener sends subscriptions on open and passes frames to
 * handleServerFrame; after a failure or a relay close it schedules a reconnect with a growing
 * delay on the main-thread handler. seenSeqs makes each envelope alert at most once per service
 * instance, and the static foreground flag, set from outside, suppresses alerts while the app is
 * visible.
 */
package com.galdenex.zero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZkmPushService extends Service {
    public static final String ACTION_SYNC = "com.galdenex.zero.ACTION_SYNC";

    private static final String CHANNEL_SERVICE = "zkm_bg_service";
    private static final String CHANNEL_MESSAGES = "zkm_encrypted_messages";
    /**
     * The ongoing service notification and the message alert use separate fixed ids, so each new
     * alert replaces the previous one instead of stacking.
     */
    private static final int SERVICE_NOTIF_ID = 7001;
    private static final int MESSAGE_NOTIF_ID = 7002;

    /**
     * Reconnect runnables run on the main thread; connectOrResubscribe and onDestroy clear every
     * queued one through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Synchronized because it is filled from onStartCommand on the main thread and added to from
     * OkHttp's listener thread in handleServerFrame.
     */
    private final Set<Long> seenSeqs = Collections.synchronizedSet(new HashSet<>());
    private OkHttpClient httpClient;
    /**
     * Volatile because listener callbacks compare against it on socket threads while the main
     * thread replaces it.
     */
    private volatile WebSocket webSocket;
    /**
     * Checked both when a reconnect is scheduled and when it fires, so callbacks arriving after
     * onDestroy queue nothing.
     */
    private volatile boolean destroyed = false;
    /**
     * Backoff in milliseconds: reset to 3000 on each successful open, then doubled per scheduled
     * reconnect and capped, giving 3000, 6000, 12000, 20000, 20000.
     */
    private int reconnectDelayMs = 3000;
    /**
     * Static so the UI can set it without a service instance; volatile because handleServerFrame
     * reads it on a socket thread.
     */
    private static volatile boolean appInForeground = false;

    public static void setAppInForeground(boolean inForeground) {
        appInForeground = inForeground;
    }

    /**
     * Cancels only the message alert; the ongoing service notification stays.
     */
    public static void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(MESSAGE_NOTIF_ID);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
        // The 25-second ping lets OkHttp notice a dead connection and fail the socket, which ends
        // in onFailure and a reconnect.
        httpClient = new OkHttpClient.Builder()
            .pingInterval(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same preferences file is read again in scheduleReconnect, so both paths see the same
        // enabled flag.
        SharedPreferences prefs = getSharedPreferences("zkm_blind_push_prefs", MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", false);
        String inboxId = prefs.getString("inboxId", "");
        // Without an inbox the service stops, and START_NOT_STICKY keeps the system from
        // recreating it.
        if (!enabled || inboxId == null || inboxId.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Each start call posts the same ongoing notification again and rebuilds the socket, so a
        // later start picks up a changed relay URL or mailbox list.
        startForegroundCompat();
        loadIgnoredSeqs(prefs);
        connectOrResubscribe(prefs);
        // When the system recreates the service the intent is null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set before closing because onFailure treats a null field as a new socket; without this
        // flag, a failure of the socket closed below could queue a reconnect.
        destroyed = true;
        // Drops any reconnect still waiting on the handler.
        handler.removeCallbacksAndMessages(null);
        if (webSocket != null) {
            webSocket.close(1000, "service stopped");
            webSocket = null;
        }
        super.onDestroy();
    }

    private void startForegroundCompat() {
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 keeps this PendingIntent distinct from the message alert's, which uses
        // code 1 for the same activity intent.
        PendingIntent pi = PendingIntent.getActivity(
            this,
            0,
            openApp,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("Secure Messenger")
            .setContentText("Verschlüsselter Hintergrund-Empfang aktiv (ohne Google)")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(pi)
            .build();

        // From API 34 the typed overload declares the service as remote messaging; older versions
        // use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(SERVICE_NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else {
            startForeground(SERVICE_NOTIF_ID, notification);
        }
    }

    private void createChannels() {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Minimal importance keeps the ongoing notification quiet, while the message channel below
        // uses high importance with vibration.
        NotificationChannel service = new NotificationChannel(
            CHANNEL_SERVICE,
            "Hintergrund-Verbindung",
            NotificationManager.IMPORTANCE_MIN
        );
        service.setShowBadge(false);
        manager.createNotificationChannel(service);

        NotificationChannel messages = new NotificationChannel(
            CHANNEL_MESSAGES,
            "Verschlüsselte Nachrichten",
            NotificationManager.IMPORTANCE_HIGH
        );
        messages.enableVibration(true);
        manager.createNotificationChannel(messages);
    }

    /**
     * Adds every number from the stored JSON array to seenSeqs, so those envelopes never alert.
     * Non-numeric entries become -1, which is harmless because handleServerFrame drops sequence
     * numbers of zero or below. Malformed JSON is ignored and keeps whatever was already added,
     * and repeated starts only add to the set.
     */
    private void loadIgnoredSeqs(SharedPreferences prefs) {
        try {
            JSONArray arr = new JSONArray(prefs.getString("ignoredSeqsJson", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                seenSeqs.add(arr.optLong(i, -1));
            }
        } catch (Exception ignored) {}
    }

    private String toWsUrl(String relayUrl) {
        String base = relayUrl == null || relayUrl.trim().isEmpty()
            ? "https://relay.example"
            : relayUrl.trim().replaceAll("/+$", "");
        if (base.startsWith("https://")) return "wss://" + base.substring("https://".length()) + "/ws";
        if (base.startsWith("http://")) return "ws://" + base.substring("http://".length()) + "/ws";
        return "wss://" + base + "/ws";
    }

    private void connectOrResubscribe(SharedPreferences prefs) {
        // Clears queued reconnects first so one cannot fire later and open a second socket.
        handler.removeCallbacksAndMessages(null);
        if (webSocket != null) {
            // Once replaced, this socket's onFailure and onClosed schedule no reconnect.
            webSocket.close(1000, "resync");
            webSocket = null;
        }

        // These values are captured once, so every subscription sent on this socket uses this
        // snapshot; changed settings need a new call.
        final String wsUrl = toWsUrl(prefs.getString("relayUrl", "https://relay.example"));
        final String inboxId = prefs.getString("inboxId", "");
        final String inboxAuth = prefs.getString("inboxAuth", "");
        final String mailboxesJson = prefs.getString("mailboxesJson", "[]");

        Request request = new Request.Builder().url(wsUrl).build();
        webSocket = httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // A successful open resets the backoff to its starting value.
                reconnectDelayMs = 3000;
                sendSubscriptions(ws, inboxId, inboxAuth, mailboxesJson);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                handleServerFrame(text);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // Null only until newWebSocket returns, so the new socket's early failure counts.
                if (ws == webSocket || webSocket == null) scheduleReconnect();
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answers the relay's close, so that onClosed follows.
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                // A socket this class closed itself has been replaced and does not reconnect; one
                // the relay closed, with any code, does.
                if (ws == webSocket) scheduleReconnect();
            }
        });
    }

    /**
     * Sends a welcome subscription only when both inbox id and auth are non-empty, then one
     * mailbox subscription per array object that has both mailbox_id and auth_token. For example,
     * [{"mailbox_id":"a","auth_token":"t"},{"mailbox_id":"b"}] sends one mailbox frame. A JSON
     * error stops the remaining subscriptions silently, but frames already sent stay sent.
     */
    private void sendSubscriptions(WebSocket ws, String inboxId, String inboxAuth, String mailboxesJson) {
        try {
            if (inboxId != null && !inboxId.isEmpty() && inboxAuth != null && !inboxAuth.isEmpty()) {
                JSONObject sub = new JSONObject();
                sub.put("op", "subscribe_welcome");
                sub.put("inbox_id", inboxId);
                sub.put("auth", inboxAuth);
                ws.send(sub.toString());
            }
            JSONArray mailboxes = new JSONArray(mailboxesJson == null ? "[]" : mailboxesJson);
            for (int i = 0; i < mailboxes.length(); i++) {
                JSONObject item = mailboxes.optJSONObject(i);
                if (item == null) continue;
                String mailboxId = item.optString("mailbox_id", "");
                String auth = item.optString("auth_token", "");
                if (mailboxId.isEmpty() || auth.isEmpty()) continue;
                JSONObject sub = new JSONObject();
                sub.put("op", "subscribe_mailbox");
                sub.put("mailbox_id", mailboxId);
                sub.put("auth", auth);
                ws.send(sub.toString());
            }
        } catch (Exception ignored) {}
    }

    private void handleServerFrame(String frame) {
        try {
            JSONObject obj = new JSONObject(frame);
            String type = obj.optString("type", "");
            // Only invite and mailbox frames can alert; every other frame type is dropped.
            if (!"welcome".equals(type) && !"mailbox_message".equals(type)) return;
            JSONObject env = obj.optJSONObject("envelope");
            if (env == null) return;
            long seq = env.optLong("seq", -1);
            // The set records the sequence number even when the app is in the foreground, so that
            // envelope never alerts later either.
            if (seq <= 0 || !seenSeqs.add(seq)) return;
            if (appInForeground) {
                pendingCount = 0;
                return;
            }
            // Example: three new mailbox envelopes in the background raise the count to 1, 2, 3,
            // and the third alert reads "3 ..." in place of the earlier one.
            pendingCount++;
            showZeroKnowledgeAlert("welcome".equals(type));
        } catch (Exception ignored) {}
    }

    /**
     * Counts alerts shown since it was last reset, which happens only when a new envelope arrives
     * while the app is in the foreground.
     */
    private int pendingCount = 0;

    private void showZeroKnowledgeAlert(boolean isInvite) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(
            this, 1, openApp, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String text;
        // Invite wording wins over the count, even though the invite was counted too.
        if (isInvite) {
            text = "Neue verschlüsselte Chat- oder Gruppeneinladung";
        } else if (pendingCount > 1) {
            text = pendingCount + " neue verschlüsselte Nachrichten";
        } else {
            text = "Neue verschlüsselte Nachricht eingegangen";
        }
        Notification n = new NotificationCompat.Builder(this, CHANNEL_MESSAGES)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("Secure Messenger")
            .setContentText(text)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(pi)
            .build();
        manager.notify(MESSAGE_NOTIF_ID, n);
    }

    private void scheduleReconnect() {
        if (destroyed) return;
        int delay = reconnectDelayMs;
        reconnectDelayMs = Math.min(delay * 2, 20000);
        // The runnable rechecks destroyed and the enabled flag when it fires, so a reconnect that
        // fires after push was disabled does nothing and schedules no further one.
        handler.postDelayed(() -> {
            if (destroyed) return;
            SharedPreferences prefs = getSharedPreferences("zkm_blind_push_prefs", MODE_PRIVATE);
            if (!prefs.getBoolean("enabled", false)) return;
            connectOrResubscribe(prefs);
        }, delay);
    }
}
