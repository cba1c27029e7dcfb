/*
 * Drives the real launch of AppActivity under Robolectric and checks what the bridge then holds:
 * the activity in each singleton, the project configuration, launch info, what agreement triggers
 * and the screen modes. Responses are read from the bridge log, which keeps growing through a
 * test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.javascript.device.BatteryMonitor;
import org.cocos2dx.javascript.device.ImageSwitcher;
import org.cocos2dx.javascript.device.NetworkMonitor;
import org.cocos2dx.javascript.sdk.alipay.SDKAlipay;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startHandsTheActivityToTheBridgeInLandscape() {
        AppActivity activity = AppTestSupport.launch();

        // The orientation is already set by setup alone, before any call from JS.
        assertEquals(6, activity.getRequestedOrientation());
        assertSame(activity, GlobalConfig.getInstance().getContext());
        assertSame(activity, ImageSwitcher.getInstance().getContext());
        assertSame(activity, BatteryMonitor.getInstance().getContext());
        assertSame(activity, NetworkMonitor.getInstance().getContext());
    }

    @Test
    public void configurationIsTheConfigurationOfProjectJson() throws Exception {
        AppTestSupport.launch();

        // Only the sdk section is read; the Weixin entry appears under both the plain key and the
        // _android key, with the same AppID.
        JSONObject sdk = new JSONObject(GlobalConfig.getConfiguration()).getJSONObject("sdk");
        assertEquals(AppTestSupport.WX_APP_ID, sdk.getJSONObject("SDKWeixin_android").getString("AppID"));
        assertEquals(AppTestSupport.WX_APP_ID, sdk.getJSONObject("SDKWeixin").getString("AppID"));
    }

    @Test
    public void launchInfoComesFromTheInfoExtraOrTheQueryOfAViewLink() {
        ActivityController<AppActivity> controller =
                Robolectric.buildActivity(AppActivity.class, new Intent().putExtra("info", "room=7")).setup();

        assertEquals("room=7", GlobalConfig.getLaunchInfo());
        // An info extra at launch both sets the info and sends one 108 response with an empty body
        // to JS.
        assertEquals(Collections.singletonList("{\"sdkName\":\"GlobalConfig\",\"requestType\":108,\"response\":{}}"),
                AppTestSupport.jsResponses());

        // For a view link the info is the query string after the question mark, here room=8.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("guandan://open?room=8")));
        assertEquals("room=8", GlobalConfig.getLaunchInfo());

        // A link without a query keeps what was there and tells the JS nothing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("guandan://open")));
        assertEquals("room=8", GlobalConfig.getLaunchInfo());
        // Two responses: one for the launch extra and one for the room=8 link.
        assertEquals(2, AppTestSupport.jsResponses().size());

        // Clearing answers "true" and leaves an empty string, not null.
        assertEquals("true", GlobalConfig.clearLaunchInfo());
        assertEquals("", GlobalConfig.getLaunchInfo());
    }

    @Test
    public void userAgreementAsksForPermissionsAndStartsTheSdks() {
        AppActivity activity = AppTestSupport.launch();

        assertEquals("true", GlobalConfig.AppInterfaceUserAgree(""));

        // Agreement asks for these five permissions in this order; none is granted in the test, so
        // none is filtered out.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The empty-order message, rather than the missing-configuration one seen before
        // agreement, shows that the SDKs have started.
        assertEquals("订单信息为空", SDKAlipay.alipay(""));
    }

    @Test
    public void screenModeSetsTheOrientationForItsTwoModes() {
        AppActivity activity = AppTestSupport.launch();

        assertEquals("true", GlobalConfig.changeScreenMode("1"));
        assertEquals(1, activity.getRequestedOrientation());
        assertEquals("true", GlobalConfig.changeScreenMode("2"));
        // Modes 1 and 2 both end with the same requested orientation; any other mode answers
        // "false".
        assertEquals(1, activity.getRequestedOrientation());
        assertEquals("false", GlobalConfig.changeScreenMode("x"));
    }
}
