/*
 * Runs the app by hand rather than checking it. It starts the app from the launcher intent and
 * prints the activity, the URL the WebView loaded, each plugin's class, the screen security calls
 * and the pending share. It then syncs push with a local RelayStandIn and prints the alerts that
 * three posts raise while the app is paused, plus the foreground notification's text. It asserts
 * nothing.
 */
package com.galdenex.zero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import relay.RelayStandIn;

/**
 * Starts the app here, under Robolectric, from its launcher intent and prints what it shows:
 * mvn test -Dtest=StartApp. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHarness {
    @Test
    public void run() throws Exception {
        start(launcher());
        System.out.println("Activity: " + activity.getClass().getName() + ", \"" + activity.getTitle() + "\"");
        System.out.println("WebView loads: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        for (String name : new String[] {"ZkmSecurity", "ZkmShare", "ZkmBlindPush"}) {
            System.out.println("Plugin " + name + ": " + activity.getBridge().getPlugin(name).getInstance().getClass().getSimpleName());
        }
        System.out.println("getScreenSecurity: " + call("ZkmSecurity", "getScreenSecurity", "{}"));
        System.out.println("setScreenSecurity: " + call("ZkmSecurity", "setScreenSecurity", "{\"enabled\":true}"));
        System.out.println("Window FLAG_SECURE: " + secure());
        System.out.println("consumePendingShare: " + call("ZkmShare", "consumePendingShare", "{}"));

        // try-with-resources closes the relay even when a call inside throws.
        try (RelayStandIn relay = new RelayStandIn()) {
            relay.inbox("inbox-1", "inbox-token");
            relay.mailbox("mailbox-1", "mailbox-token");
            call("ZkmBlindPush", "sync", "{\"enabled\":true,\"relayUrl\":\"" + relay.url() + "\",\"inboxId\":\"inbox-1\","
                + "\"inboxAuth\":\"inbox-token\",\"mailboxes\":[{\"mailbox_id\":\"mailbox-1\",\"auth_token\":\"mailbox-token\"}]}");
            System.out.println("ZkmBlindPush.sync resolved, relayUrl " + relay.url());
            ServiceController<ZkmPushService> service = startedPushService();
            // Waits for exactly two requests, welcome and mailbox, before posting, so the messages
            // have a subscriber.
            waitFor(() -> relay.requests().size() == 2);
            System.out.println("Relay subscriptions: " + relay.requests());
            controller.pause();
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            for (String type : new String[] {"mailbox_message", "mailbox_message", "welcome"}) {
                long seq = relay.post(type, type.equals("welcome") ? "inbox-1" : "mailbox-1");
                // This is a fixed 300 ms pause, not a wait on a condition, so the printed alert is
                // whatever notification 7002 holds by then, or none.
                Thread.sleep(300);
                Notification alert = shadowOf(manager).getNotification(7002);
                System.out.println("Relay sends " + type + " seq " + seq + ", alert 7002: "
                    + (alert == null ? "none" : alert.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
            // 7001 is the id the service runs in the foreground with, as PushTest checks.
            Notification foreground = shadowOf(manager).getNotification(7001);
            System.out.println("Notification 7001: " + foreground.extras.getCharSequence(Notification.EXTRA_TEXT));
            service.destroy();
        }
    }
}
