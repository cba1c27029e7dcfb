/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper. There is no GL thread without the engine: the main
 * looper serves as the one thread on which the JS callbacks run, in the order they were posted.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Cocos2dxHelper {
    private static final String TAG = "Cocos2dxHelper";

    /** The real engine keeps the activity and sets up its helpers here. */
    public static void initEx(Cocos2dxActivity activity) {
        Log.d(TAG, "initEx " + activity);
    }

    public static void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
