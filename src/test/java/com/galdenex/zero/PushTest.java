/*
 * Runs ZkmPushService against a local RelayStandIn. sync passes settings through the ZkmBlindPush
 * plugin, starts the service from the intent the plugin queued, and waits for its subscriptions
 * before anything is posted. Alerts are read from notification 7002 with the activity paused,
 * which marks the app as in the background. The tests cover alert counting, ignored, repeated and
 * foreground seqs, reconnects, and a start without an inbox.
 */
package com.galdenex.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import relay.RelayStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHarness {
    private static final String MAILBOX = "mailbox_message";
    private RelayStandIn relay;
    /**
     * Null until sync starts the service; stop destroys it only if it is set.
     */
    private ServiceController<ZkmPushService> service;

    @Before
    public void startRelayAndApp() throws Exception {
        relay = new RelayStandIn();
        relay.inbox("in-1", "in-key");
        relay.mailbox("mb-1", "mb-key");
        relay.mailbox("mb-2", "mb2-key");
        start(launcher());
    }

    @After
    public void stop() throws Exception {
        if (service != null) service.destroy();
        relay.close();
    }

    private void sync(String ignoredSeqs) throws Exception {
        // mb-2 is sent without auth_token. The requests the tests expect show that the service
        // subscribes only in-1 and mb-1, so the relay's mb-2 token is never used.
        call("ZkmBlindPush", "sync", "{\"enabled\":true,\"relayUrl\":\"" + relay.url() + "\",\"inboxId\":\"in-1\","
            + "\"inboxAuth\":\"in-key\",\"mailboxes\":[{\"mailbox_id\":\"mb-1\",\"auth_token\":\"mb-key\"},"
            + "{\"mailbox_id\":\"mb-2\"}],\"ignoredSeqs\":" + ignoredSeqs + "}");
        service = startedPushService();
        // Both subscriptions must reach the relay first, or a post would have no subscriber.
        waitFor(() -> relay.requests().size() >= 2);
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** Waits for alert 7002 to say the text. */
    private static void alerted(String text) throws Exception {
        waitFor(() -> {
            Notification n = shadowOf(notifications()).getNotification(7002);
            // Waits for the exact text, so an earlier alert with other text under the same id does
            // not end the wait.
            return n != null && text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        });
    }

    @Test
    public void syncRunsTheServiceWhichAlertsForEachNewMessageInTheBackground() throws Exception {
        sync("[]");
        assertEquals(7001, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(List.of("welcome:in-1", MAILBOX + ":mb-1"), relay.requests());

        controller.pause();
        relay.post(MAILBOX, "mb-1");
        alerted("Neue verschlüsselte Nachricht eingegangen");
        relay.post(MAILBOX, "mb-1");
        // A second message while the alert still stands turns the text into a count.
        alerted("2 neue verschlüsselte Nachrichten");
        relay.post("welcome", "in-1");
        alerted("Neue verschlüsselte Chat- oder Gruppeneinladung");
    }

    @Test
    public void ignoredRepeatedAndForegroundSeqsRaiseNoAlert() throws Exception {
        // Seq 1 is ignored, so the first post raises no alert and the second, seq 2, gives the
        // single-message text.
        sync("[1]");
        controller.pause();
        relay.post(MAILBOX, "mb-1");
        long second = relay.post(MAILBOX, "mb-1");
        alerted("Neue verschlüsselte Nachricht eingegangen");
        // Seq 2 arrives again, as after a reconnect, and is not counted twice: the next new post
        // brings the count to 2, not 3.
        relay.deliver(MAILBOX, "mb-1", second);
        relay.post(MAILBOX, "mb-1");
        alerted("2 neue verschlüsselte Nachrichten");

        controller.resume();
        long inForeground = relay.post(MAILBOX, "mb-1");
        // seenSeqs is read by reflection to tell when the foreground post was handled, because no
        // alert comes to wait for.
        Field seenSeqs = ZkmPushService.class.getDeclaredField("seenSeqs");
        seenSeqs.setAccessible(true);
        Set<?> seen = (Set<?>) seenSeqs.get(service.get());
        waitFor(() -> seen.contains(inForeground));
        assertNull(shadowOf(notifications()).getNotification(7002));
        controller.pause();
        relay.post(MAILBOX, "mb-1");
        // After pausing again the single-message text returns, so neither the earlier count nor
        // the foreground seq carried over.
        alerted("Neue verschlüsselte Nachricht eingegangen");
    }

    /** Runs the service's queued reconnects until the relay has had the number of subscriptions. */
    private void resubscribed(int subscriptions) throws Exception {
        // Each of at most 200 rounds moves the main looper's clock 500 ms so that delayed
        // reconnects run; the loop stops early once enough subscriptions are in.
        for (int i = 0; i < 200 && relay.requests().size() < subscriptions; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    @Test
    public void reconnectsAfterTheRelayDropsOrClosesAndResubscribes() throws Exception {
        sync("[]");
        relay.drop();
        // Four requests over two connections mean both subscriptions were sent again after drop.
        resubscribed(4);
        assertEquals(2, relay.connections());
        assertEquals(List.of("welcome:in-1", MAILBOX + ":mb-1", "welcome:in-1", MAILBOX + ":mb-1"), relay.requests());

        // A clean close with code 1000 also leads to a reconnect, making the third connection.
        relay.closeConnections(1000);
        resubscribed(6);
        assertEquals(3, relay.connections());
        controller.pause();
        relay.post(MAILBOX, "mb-1");
        alerted("Neue verschlüsselte Nachricht eingegangen");
    }

    @Test
    public void syncDisabledStopsTheServiceAndAStartWithoutInboxStopsItself() throws Exception {
        // With no inboxId the plugin still starts the service with ACTION_SYNC, and the service
        // stops itself.
        call("ZkmBlindPush", "sync", "{\"enabled\":true,\"relayUrl\":\"" + relay.url() + "\"}");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(ZkmPushService.ACTION_SYNC, started.getAction());
        assertTrue(shadowOf(startedPushService().get()).isStoppedBySelf());

        call("ZkmBlindPush", "sync", "{\"enabled\":false}");
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ZkmPushService.class.getName(), stopped.getComponent().getClassName());
    }
}
