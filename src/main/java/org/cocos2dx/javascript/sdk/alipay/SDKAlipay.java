/*
 * Connects the Cocos JavaScript layer to the Alipay SDK. onStart stores the host context and reads
 * the app ID from the global JSON configuration, so it must run before alipay. alipay checks its
 * input, then runs the payment on a new thread. That thread wraps the SDK's result status in JSON
 * and hands it to cc.InterfaceManager.handleResponse on the GL thread, so the string alipay
 * returns only reports whether the thread started.
 */
package org.cocos2dx.javascript.sdk.alipay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.cocos2dx.javascript.GlobalConfig;
import org.cocos2dx.javascript.service.SDKClass;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKAlipay extends SDKClass {
    private static final String TAG = "SDKAlipayLog";
    private static Context mContext;

    private static String APP_ID = "";

    @Override
    public void onStart() {
        super.onStart();
        mContext = super.getContext();
        try {
            // If any key on this path is missing, the JSONException is only printed and APP_ID
            // stays empty, so alipay returns its first message and never pays.
            APP_ID = new JSONObject(GlobalConfig.getConfiguration()).getJSONObject("sdk").getJSONObject("SDKAlipay_android").getString("AppID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String alipay(String orderInfo) {
        if (TextUtils.isEmpty(APP_ID)) {
            return "未配置支付宝ID或私钥";
        }
        if (TextUtils.isEmpty(orderInfo)) {
            return "订单信息为空";
        }
        try {
            Log.e(TAG, "进入阿里支付:" + orderInfo);
            // Assumes the context from onStart is an Activity; a failed cast is caught below and
            // yields the last message.
            final Activity activity = ((Activity)mContext);
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(activity);
                    // payV2 blocks until the user finishes paying, which is why it runs on its own
                    // thread.
                    Map<String, String> rawResult = alipay.payV2(orderInfo, true);
                    Log.d(TAG, rawResult.toString());

                    String code = rawResult.get("resultStatus");
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("sdkName", "SDKAlipay_android");
                        ret.put("requestType", 4);
                        JSONObject respData = new JSONObject();
                        respData.put("code", code);
                        ret.put("response", respData);
                        final String jsonStr = ret.toString();
                        Log.d(TAG, "call cc.InterfaceManager.handleResponse data: " + jsonStr);
                        // evalString must run on the GL thread, so the callback is posted there
                        // instead of being called from the pay thread.
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("cc.InterfaceManager.handleResponse('" + jsonStr + "')");
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
            return "支付宝SDK调用成功";
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "创建订单数据有误";
    }
}
