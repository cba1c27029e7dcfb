/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxJavascriptJavaBridge. No JS engine runs here, so the script
 * is logged: that log line is how a run or a test sees what reached the JS.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String value) {
        Log.d(TAG, value);
    }
}
