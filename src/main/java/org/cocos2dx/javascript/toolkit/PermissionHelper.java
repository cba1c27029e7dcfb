/*
 * Narrows a set of permissions to those the activity does not hold and asks for them in one system
 * request, keeping their given order; when every one is already granted, no dialog is shown.
 */
package org.cocos2dx.javascript.toolkit;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for the runtime permissions that the app does not hold yet.
 */
public class PermissionHelper {
    /**
     * Every request uses this one code.
     */
    private static final int REQUEST_CODE = 1;

    private final Activity mActivity;

    public PermissionHelper(Activity activity) {
        mActivity = activity;
    }

    public void requestPermissions(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!AppKits.granted(mActivity, permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
