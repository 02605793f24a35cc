/*
 * Lets the web layer switch the window's FLAG_SECURE on or off, which blocks screenshots and hides
 * content in recent-app previews. The choice is kept in private preferences so the static helpers
 * can apply it again whenever a window needs it. setScreenSecurity stores the value, applies it to
 * the current activity on the UI thread and only then resolves.
 */
package com.galdenex.zero;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ZkmSecurity")
public class ZkmSecurityPlugin extends Plugin {
    private static final String PREFS = "zkm_security_prefs";
    private static final String KEY_SCREEN_SECURE = "screen_secure_enabled";

    public static boolean isEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_SCREEN_SECURE, false);
    }

    /**
     * Reads the stored value rather than taking one, so any caller gets the current setting.
     */
    public static void applyFlagToActivity(Activity activity) {
        if (activity == null || activity.getWindow() == null) return;
        if (isEnabled(activity)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @PluginMethod
    public void getScreenSecurity(PluginCall call) {
        JSObject out = new JSObject();
        out.put("available", true);
        out.put("enabled", isEnabled(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void setScreenSecurity(PluginCall call) {
        // getBoolean can return null; comparing with TRUE maps a null or missing value to false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SCREEN_SECURE, enabled)
            .apply();

        Activity activity = getActivity();
        if (activity != null) {
            // Window flags must change on the UI thread, and the call resolves only after the flag
            // is applied.
            activity.runOnUiThread(() -> {
                applyFlagToActivity(activity);
                JSObject out = new JSObject();
                out.put("enabled", enabled);
                call.resolve(out);
            });
            return;
        }

        // With no activity the value is only stored and takes effect the next time
        // applyFlagToActivity runs.
        JSObject out = new JSObject();
        out.put("enabled", enabled);
        call.resolve(out);
    }
}
