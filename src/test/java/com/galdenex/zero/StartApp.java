package com.galdenex.zero;

import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        for (String name : new String[] {"ZkmSecurity", "ZkmShare"}) {
            System.out.println("Plugin " + name + ": " + activity.getBridge().getPlugin(name).getInstance().getClass().getSimpleName());
        }
        System.out.println("getScreenSecurity: " + call("ZkmSecurity", "getScreenSecurity", "{}"));
        System.out.println("setScreenSecurity: " + call("ZkmSecurity", "setScreenSecurity", "{\"enabled\":true}"));
        boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        System.out.println("Window FLAG_SECURE: " + secure);
        System.out.println("consumePendingShare: " + call("ZkmShare", "consumePendingShare", "{}"));
    }
}
