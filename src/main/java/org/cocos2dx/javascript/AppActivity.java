/*
 * Launcher activity that, once the engine's own creation is done, hands itself to the bridge
 * singletons and the SDK wrapper, then records launch info from the starting intent and from each
 * later one. Picker and camera results go on to the image switcher, and on destroy the SDKs stop
 * before the engine's teardown runs.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.javascript.device.BatteryMonitor;
import org.cocos2dx.javascript.device.ImageSwitcher;
import org.cocos2dx.javascript.device.NetworkMonitor;
import org.cocos2dx.javascript.toolkit.PermissionHelper;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity. It hands itself to every singleton of the bridge. The engine and the SDKs
 * start later, when JS reports the user's agreement (GlobalConfig.AppInterfaceUserAgree).
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().init(this, new PermissionHelper(this));
        ImageSwitcher.getInstance().init(this);
        BatteryMonitor.getInstance().init(this);
        NetworkMonitor.getInstance().init(this);
        SDKWrapper.getInstance().init(this);
        // Read once the singletons hold the activity; onNewIntent repeats it for links that reach
        // an activity already running.
        GlobalConfig.getInstance().setLaunchInfo(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GlobalConfig.getInstance().setLaunchInfo(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImageSwitcher.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        SDKWrapper.getInstance().onDestroy();
        super.onDestroy();
    }
}
