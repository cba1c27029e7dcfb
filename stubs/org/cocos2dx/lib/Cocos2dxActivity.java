/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity. The engine (GL view, renderer, JS VM) is not part
 * of this project; this is a plain Activity with the one member the app calls.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";

    /** The real engine starts its GL view and renderer here, after the user's agreement. */
    public void initEx() {
        Log.d(TAG, "initEx");
    }
}
