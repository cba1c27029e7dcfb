/*
 * Relays battery charge changes to the JavaScript layer. Once init has stored a context, start
 * registers one receiver for ACTION_BATTERY_CHANGED on it. Each broadcast is turned into a
 * percentage, wrapped as JSON tagged requestType 101 and evaluated on the GL thread as a call to
 * cc.InterfaceManager.handleResponse. stop unregisters that receiver and clears it so a later
 * start registers afresh; the context and receiver are static, so all instances share them.
 */
package org.cocos2dx.javascript.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class BatteryMonitor {
    private static final String TAG = "BatteryMonitorLog";

    private static Context mActivity = null;

    private static BatteryMonitor instance = null;

    public static BatteryMonitor getInstance() {
        if (null == instance) {
            instance = new BatteryMonitor();
        }
        return instance;
    }

    public void init(Context context) {
        mActivity = context;
    }

    public Context getContext() {
        return mActivity;
    }

    private static BroadcastReceiver broadcastReceiver;

    public static String start() {
        // The null check makes repeated start calls register only one receiver, and start still
        // returns "true" each time.
        if (null == broadcastReceiver) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                        return;
                    }

                    int level = intent.getIntExtra("level", -1);    //获得当前电量
                    int scale = intent.getIntExtra("scale", -1);    //获得手机的最大电量
                    // Missing extras default to -1 and a zero scale would divide by zero, so such
                    // broadcasts are dropped without notifying JS.
                    if (level == -1 || scale == -1 || scale == 0) {
                        return;
                    }
                    // Integer arithmetic truncates: level 7 of scale 9 gives 700/9 = 77.
                    int battery = level*100/scale;  //电量百分比
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("requestType", 101);
                        JSONObject respData = new JSONObject();
                        respData.put("battery", battery);
                        ret.put("response", respData);

                        final String jsonStr = ret.toString();

                        Log.d(TAG, "call js data: " + jsonStr);

                        // The receiver is registered without a handler, so onReceive runs on the
                        // main thread and the script evaluation has to be posted to the GL thread.
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // 在GL线程中执行js回调
                                Cocos2dxJavascriptJavaBridge.evalString("cc.InterfaceManager.handleResponse('" + jsonStr + "')");
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // init must have stored a context before start, since registration goes through it.
            mActivity.registerReceiver(broadcastReceiver, intentFilter);
        }

        return "true";
    }

    public static String stop() {
        if (broadcastReceiver != null) {
            mActivity.unregisterReceiver(broadcastReceiver);
            // Clearing the field lets a later start register a new receiver, while stop with
            // nothing registered does nothing and returns "true".
            broadcastReceiver = null;
        }
        return "true";
    }
}
