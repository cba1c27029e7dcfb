package org.cocos2dx.javascript;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.javascript.sdk.alipay.SDKAlipay;
import org.cocos2dx.javascript.sdk.weixin.SDKWeixin;
import org.cocos2dx.javascript.service.SDKClass;

/**
 * Holds the SDKs of this app and passes the activity and the lifecycle on to them. They are
 * started only once the user has agreed (GlobalConfig.AppInterfaceUserAgree).
 */
public class SDKWrapper {
    private static SDKWrapper instance = null;

    private final List<SDKClass> sdkClasses = Arrays.asList(new SDKWeixin(), new SDKAlipay());

    private boolean started = false;

    public static SDKWrapper getInstance() {
        if (instance == null) {
            instance = new SDKWrapper();
        }
        return instance;
    }

    public void init(Context context) {
        for (SDKClass sdk : sdkClasses) {
            sdk.init(context);
        }
    }

    public void onStart() {
        for (SDKClass sdk : sdkClasses) {
            sdk.onStart();
        }
        started = true;
    }

    /**
     * SDKs that never started (the user did not agree) have nothing to stop.
     */
    public void onDestroy() {
        if (!started) {
            return;
        }
        for (SDKClass sdk : sdkClasses) {
            sdk.onDestroy();
        }
        started = false;
    }
}
