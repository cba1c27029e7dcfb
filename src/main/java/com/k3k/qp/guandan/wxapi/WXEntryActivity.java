/*
 * Receives the WeChat SDK's callback when WeChat returns to the app after a login or share
 * request. onCreate reads the app ID from the configuration JSON built by
 * GlobalConfig.getConfiguration and hands the launching intent to the SDK, which reports the
 * result through onResp. onResp packs the result into a JSON message tagged SDKWeixin_android,
 * posts a call to cc.InterfaceManager.handleResponse onto the Cocos2d-x GL thread, then closes the
 * activity.
 */
package com.k3k.qp.guandan.wxapi;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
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
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "WXEntryActivityLog";
	
	/**
	 * Stays null when the configuration lookup in onCreate throws.
	 */
	private IWXAPI wxapi = null;
	private Dialog mDialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		try {
			// getConfiguration returns "{}" when project.json can't be read, so the
			// getJSONObject("sdk") below then throws and wxapi stays null.
			JSONObject config = new JSONObject(GlobalConfig.getConfiguration());
			JSONObject wxconfig = config.getJSONObject("sdk").getJSONObject("SDKWeixin_android");
			// The third argument true asks the SDK to check the app signature; WXPayEntryActivity
			// uses the two-argument form.
			wxapi = WXAPIFactory.createWXAPI(this, wxconfig.getString("AppID"), true);
			wxapi.handleIntent(getIntent(), this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onResp: 错误码: " + resp.errCode + "["
				+ resp.errStr + "], respType: " + resp.getType());
		
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("sdkName", "SDKWeixin_android");
			
			JSONObject data = new JSONObject();
			// The login (auth) response type is what the cast to SendAuth.Resp relies on. A share
			// response is sent on as requestType 5 with the error code. Any other type sends an
			// empty response object with no requestType.
			if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH){ //用户登录
				jsonObj.put("requestType", 1);
				SendAuth.Resp wxResp = (SendAuth.Resp) resp;
				data.put("code", wxResp.code);
			} else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {		
				jsonObj.put("requestType", 5);
				data.put("code", resp.errCode);
			}
			
			jsonObj.put("response", data);
			// Built once here and captured by the Runnable, which runs later on the GL thread.
			final String jsonStr = jsonObj.toString();

			Log.d(TAG, "call cc.InterfaceManager.handleResponse data: "+jsonStr);
			Cocos2dxHelper.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// The JSON text becomes the single-quoted string argument of handleResponse,
					// so the script side receives it as text to parse.
					Cocos2dxJavascriptJavaBridge.evalString("cc.InterfaceManager.handleResponse('" + jsonStr + "')");
				}
			});	
			
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		// Reached even when building the JSON failed, so every response closes this activity; the
		// posted Runnable still runs after it closes.
		finish();
	}
}
