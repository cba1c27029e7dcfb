/*
 * Receives the WeChat SDK's payment result. onCreate reads the app ID from GlobalConfig's
 * configuration and hands the intent to the SDK. onNewIntent does the same for intents delivered
 * to an existing instance. onResp turns a payment response into a requestType 4 message whose
 * response.code is the SDK error code. It posts a call to cc.InterfaceManager.handleResponse onto
 * the Cocos2d-x GL thread and then finishes.
 */
package com.k3k.qp.guandan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.GlobalConfig;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信客户端回调activity示例
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "WXPayEntryActivityLog";

	/**
	 * Stays null when the configuration lookup in onCreate throws, which is why onNewIntent checks
	 * it before use.
	 */
	private IWXAPI wxapi = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		try {
			JSONObject config = new JSONObject(GlobalConfig.getConfiguration());
			JSONObject wxconfig = config.getJSONObject("sdk").getJSONObject("SDKWeixin_android");
			Log.d(TAG, "SDKWeixin_android : wxconfig.getString(\"AppID\") > " + wxconfig.getString("AppID") );
			// Uses the two-argument form, unlike WXEntryActivity, which passes true as a third
			// argument.
			wxapi = WXAPIFactory.createWXAPI(this, wxconfig.getString("AppID"));
			wxapi.handleIntent(getIntent(), this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * When the activity is reused, the new intent is passed on, if onCreate could read the
	 * configuration and create wxapi. setIntent keeps getIntent() in
	 * step with the intent being handled.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (wxapi != null) {
			wxapi.handleIntent(intent, this);
		}
	}
	
	@Override
	public void onReq(BaseReq baseReq) {
	}

	@Override
	public void onResp(BaseResp baseResp) {
		Log.d(TAG, "OnPayFinished : type > " + baseResp.getType() + ", errCode > " + baseResp.errCode + ", errStr > "
				+ baseResp.errStr + ",\r\ntransaction > " + baseResp.transaction + ", openId > " + baseResp.openId);
		// Only the payment response is handled. Any other response leaves this activity open,
		// because finish() is only reached inside this branch.
		if(baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			int errCode = baseResp.errCode;
			
			Log.d(TAG, "onPayFinish, errCode = "+errCode);
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("sdkName", "SDKWeixin_android");
				jsonObj.put("requestType", 4);
				
				JSONObject data = new JSONObject();
				// The error code is passed through unchanged, so the script side decides what
				// counts as success, cancellation or failure.
				data.put("code", errCode);

				jsonObj.put("response", data);
				final String jsonStr = jsonObj.toString();
				Log.d(TAG, "call javascript data "+jsonStr);
				
				// evalString must run on the thread where the script engine runs, so the call is
				// posted to the GL thread rather than made from this activity's thread.
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxJavascriptJavaBridge.evalString("cc.InterfaceManager.handleResponse('" + jsonStr + "')");
					}
				});	
				
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
			// Reached even when building the JSON fails, so every payment response closes the
			// activity.
			finish();
		}
	}
}
