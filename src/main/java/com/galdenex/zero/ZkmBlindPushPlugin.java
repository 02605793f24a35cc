package com.galdenex.zero;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Hands the web layer's push settings to ZkmPushService: stores them under the keys the service
 * reads from "zkm_blind_push_prefs", then starts or stops the service.
 */
@CapacitorPlugin(name = "ZkmBlindPush")
public class ZkmBlindPushPlugin extends Plugin {
    private static final String PREFS = "zkm_blind_push_prefs";

    @PluginMethod
    public void sync(PluginCall call) {
        // A missing or null "enabled" counts as false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        Context context = getContext();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", enabled)
            .putString("relayUrl", call.getString("relayUrl", ""))
            .putString("inboxId", call.getString("inboxId", ""))
            .putString("inboxAuth", call.getString("inboxAuth", ""))
            .putString("mailboxesJson", call.getArray("mailboxes", new JSArray()).toString())
            .putString("ignoredSeqsJson", call.getArray("ignoredSeqs", new JSArray()).toString())
            .apply();

        Intent intent = new Intent(context, ZkmPushService.class);
        if (enabled) {
            // Each start command makes the running service resubscribe with the stored settings.
            intent.setAction(ZkmPushService.ACTION_SYNC);
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.stopService(intent);
        }
        call.resolve();
    }
}
