package com.galdenex.zero;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The launcher activity. BridgeActivity hands the launch intent to onNewIntent once the bridge is
 * loaded, so shares at launch and while the app runs take the same path.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ZkmSecurityPlugin.class);
        registerPlugin(ZkmSharePlugin.class);
        registerPlugin(ZkmBlindPushPlugin.class);
        super.onCreate(savedInstanceState);
        ZkmSecurityPlugin.applyFlagToActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ZkmSharePlugin.handleShareIntent(this, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        ZkmPushService.setAppInForeground(true);
        ZkmPushService.clearNotifications(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ZkmPushService.setAppInForeground(false);
    }
}
