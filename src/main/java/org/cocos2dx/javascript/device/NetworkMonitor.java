/*
 * Pushes connectivity changes to the JavaScript layer. After init stores a context, start
 * registers one receiver for CONNECTIVITY_ACTION. Each broadcast is answered with
 * DeviceUtil.getNetworkType for the stored context, wrapped as JSON tagged requestType 102 and
 * evaluated on the GL thread through cc.InterfaceManager.handleResponse. stop unregisters and
 * clears the receiver so start can register again; context and receiver are static and shared by
 * all instances.
 */
package org.cocos2dx.javascript.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import org.cocos2dx.javascript.toolkit.DeviceUtil;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkMonitor {
    private static final String TAG = "NetworkMonitorLog";

    private static Context mActivity = null;

    private static NetworkMonitor instance = null;

    public static NetworkMonitor getInstance() {
        if (null == instance) {
            instance = new NetworkMonitor();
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
        // Only the first start registers a receiver; later calls just return "true" until stop
        // clears it.
        if (null == broadcastReceiver) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                        return;
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("requestType", 102);
                        JSONObject respData = new JSONObject();
                        // The network type is read fresh from the stored context on each
                        // broadcast; the intent's extras are not used.
                        respData.put("network", DeviceUtil.getNetworkType(mActivity));
                        ret.put("response", respData);

                        final String jsonStr = ret.toString();

                        Log.d(TAG, "call js data: " + jsonStr);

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
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // init must have stored a context before start, since registration goes through it.
            mActivity.registerReceiver(broadcastReceiver, intentFilter);
        }

        return "true";
    }

    public static String stop() {
        // stop with no receiver registered does nothing and still returns "true".
        if (broadcastReceiver != null) {
            mActivity.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        return "true";
    }
}
