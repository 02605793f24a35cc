/*
 * Base for the Robolectric tests. start builds MainActivity from an intent and sets controller and
 * activity, which secure, call and the tests then read, so start must come first. call drives a
 * plugin as Capacitor's JS would: it posts a JSON message to the androidBridge interface, then
 * pumps the main looper until the WebView evaluates the reply for that callback id.
 */
package com.galdenex.zero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does and calls its plugins the way Capacitor's JS does. */
@Config(shadows = ShadowServiceWorkerController.class)
public abstract class AppHarness {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Grows with each call on this instance, so every call waits for its own reply; ids start at
     * 1.
     */
    private int callbackId;

    @Before
    public void installWebView() {
        // A current WebView package with a version name is set before each test, ahead of the
        // bridge that start builds.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    protected static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.galdenex.zero");
    }

    protected void start(Intent intent) {
        // setup() runs create, start and resume, so MainActivity.onResume has already marked the
        // app as in the foreground when start returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    protected boolean secure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /** Runs ZkmPushService from the intent that the app last started it with. */
    protected static ServiceController<ZkmPushService> startedPushService() {
        // getNextStartedService takes the oldest queued start off the queue, so a second call
        // reads a later start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(ZkmPushService.class, intent).create().startCommand(0, 1);
    }

    /** Sends one call through the androidBridge interface and returns the data it resolves, if any. */
    protected JSONObject call(String pluginId, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        WebView webView = activity.getBridge().getWebView();
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        String[] js = new String[1];
        // The loop ends only when the last evaluated script names this id. A reply to another call
        // evaluated afterwards would hide this one, so calls go one at a time.
        waitFor(() -> (js[0] = shadowOf(webView).getLastEvaluatedJavascript()) != null
            && js[0].contains("\"callbackId\":\"" + id + "\""));
        // The reply JSON is taken from between the first '(' and the last ')', so a script
        // f({...}) yields {...}.
        JSONObject reply = new JSONObject(js[0].substring(js[0].indexOf('(') + 1, js[0].lastIndexOf(')')));
        if (!reply.getBoolean("success")) throw new AssertionError(reply);
        return reply.optJSONObject("data");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper, tests the condition, then sleeps 10 ms so work from
        // other threads can be posted before the next round.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }
}
