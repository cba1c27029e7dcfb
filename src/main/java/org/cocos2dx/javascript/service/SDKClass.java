package org.cocos2dx.javascript.service;

import android.content.Context;

/**
 * Base of the SDKs that SDKWrapper holds: it keeps the activity and has empty lifecycle steps for
 * a subclass to override.
 */
public abstract class SDKClass {
    private Context mContext;

    public void init(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void onStart() {
    }

    public void onDestroy() {
    }
}
