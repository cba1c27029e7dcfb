/*
 * Registers the app with the WeChat SDK each time this receiver gets a broadcast, using the AppID
 * under sdk.SDKWeixin in the global configuration.
 */
package org.cocos2dx.javascript.sdk.weixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.GlobalConfig;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向微信注册app用的BroadcastReceiver
 */
public class AppRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // No app id is given here; it is supplied through registerApp on the next line.
            IWXAPI api = WXAPIFactory.createWXAPI(context, null);
            api.registerApp(new JSONObject(GlobalConfig.getConfiguration()).getJSONObject("sdk").getJSONObject("SDKWeixin").getString("AppID"));
        } catch (JSONException e) {
            // A missing config key skips registration.
            e.printStackTrace();
        }
    }
}
