/*
 * Sends a JSON response to JS by evaluating a handleResponse call on the GL thread.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class Constants {
    private static final String TAG = "ConstantsLog";

    /**
     * Hands the JSON to cc.InterfaceManager.handleResponse, run on the GL thread.
     */
    public static void sendResponseTOJS(JSONObject jsonObj) {
        final String jsonStr = jsonObj.toString();

        Log.d(TAG, "call js data: " + jsonStr);

        // evalString is queued rather than run here, so the response reaches JS only when the GL
        // thread takes it, while the log line above is written at once.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // 在GL线程中执行js回调
                Cocos2dxJavascriptJavaBridge.evalString("cc.InterfaceManager.handleResponse('" + jsonStr + "')");
            }
        });
    }
}
