/*
 * Checks MainActivity through the harness. The launcher intent loads the bridge with all three
 * plugins and no FLAG_SECURE. Screen security starts off, survives a destroyed and recreated
 * activity once set, and clears again. Resuming removes a posted message alert.
 */
package com.galdenex.zero;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {
    @Test
    public void launcherStartsTheBridgeWithThePlugins() {
        start(launcher());
        for (String name : new String[] {"ZkmSecurity", "ZkmShare", "ZkmBlindPush"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        assertFalse(secure());
    }

    @Test
    public void freshInstallReportsScreenSecurityOff() throws Exception {
        start(launcher());
        JSONObject out = call("ZkmSecurity", "getScreenSecurity", "{}");
        assertTrue(out.getBoolean("available"));
        assertFalse(out.getBoolean("enabled"));
    }

    @Test
    public void setScreenSecuritySetsTheFlagKeepsItOverARestartAndClearsIt() throws Exception {
        start(launcher());
        assertTrue(call("ZkmSecurity", "setScreenSecurity", "{\"enabled\":true}").getBoolean("enabled"));
        assertTrue(secure());

        // The old activity is destroyed and a new one started, so a secure window on the new one
        // shows that the setting outlived the activity.
        controller.pause().stop().destroy();
        start(launcher());
        assertTrue(secure());
        assertTrue(call("ZkmSecurity", "getScreenSecurity", "{}").getBoolean("enabled"));

        // Empty options turn the setting off, so a missing enabled is read as false.
        assertFalse(call("ZkmSecurity", "setScreenSecurity", "{}").getBoolean("enabled"));
        assertFalse(secure());
    }

    @Test
    public void resumingRemovesTheMessageAlert() {
        start(launcher());
        controller.pause();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // 7002 is the message alert id; the resume that follows must remove it through
        // clearNotifications.
        manager.notify(7002, new Notification());
        controller.resume();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
