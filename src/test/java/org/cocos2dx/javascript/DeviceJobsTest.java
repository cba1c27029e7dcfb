/*
 * Exercises the device-side calls of GlobalConfig through a launched activity: identifiers,
 * connectivity, the network and battery monitors, other apps and the clipboard. Robolectric
 * shadows provide the system state, and reports to JS are read back from the bridge log, which
 * keeps growing through a test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    @Test
    public void deviceIdentity() {
        AppActivity activity = AppTestSupport.launch();
        // The serial is derived from this ANDROID_ID, so the expected value below holds only for
        // it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

        assertEquals("4032AF8D61035123906E58E067140CC5", GlobalConfig.getMachineSerial());
        String guid = GlobalConfig.getGUID();
        // 36 characters is the hyphenated UUID form; the second call returns the same value, kept
        // from the first.
        assertEquals(36, guid.length());
        assertEquals(guid, GlobalConfig.getGUID());
        // Robolectric starts with a connected active network, so this is "true" until the network
        // is removed below.
        assertEquals("true", GlobalConfig.isNetworkConnected());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("false", GlobalConfig.isNetworkConnected());
    }

    @Test
    public void networkMonitorReportsEachConnectivityChangeUntilStopped() {
        AppActivity activity = AppTestSupport.launch();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        assertEquals("true", GlobalConfig.beginNetworkMonitor());
        activity.sendBroadcast(change);
        // Idling here runs the first broadcast's receiver while the network is still active;
        // without it, both broadcasts would be handled after the removal and both would report
        // none.
        AppTestSupport.jsResponses();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(change);
        // The default network reports as mobile; with no active network the type is none.
        assertEquals(Arrays.asList("{\"requestType\":102,\"response\":{\"network\":\"mobile\"}}",
                "{\"requestType\":102,\"response\":{\"network\":\"none\"}}"), AppTestSupport.jsResponses());

        assertEquals("true", GlobalConfig.stopNetworkMonitor());
        activity.sendBroadcast(change);
        // After stopping, the third broadcast adds nothing, so the count stays at the two earlier
        // reports.
        assertEquals(2, AppTestSupport.jsResponses().size());
    }

    @Test
    public void batteryMonitorReportsThePercentage() {
        AppActivity activity = AppTestSupport.launch();

        assertEquals("true", GlobalConfig.beginBatteryMonitor());
        // 37 of a scale of 50 reports as 74 percent, that is 37 * 100 / 50.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // A scale of 0 sends nothing to JS, as the single response below shows.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 0));
        GlobalConfig.stopBatteryMonitor();

        assertEquals(Collections.singletonList("{\"requestType\":101,\"response\":{\"battery\":74}}"),
                AppTestSupport.jsResponses());
    }

    @Test
    public void otherAppsAreFoundAndLaunchedWithTheInfo() {
        AppActivity activity = AppTestSupport.launch();
        // The package, its activity and a MAIN/LAUNCHER filter are all registered so that the
        // package manager can resolve a launch intent for it.
        ComponentName launcher = new ComponentName("com.example.other", "com.example.other.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = launcher.getPackageName();
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        assertEquals("true", GlobalConfig.isApplicationInstalled("{\"packageName\":\"com.example.other\"}"));
        assertEquals("false", GlobalConfig.isApplicationInstalled("{\"packageName\":\"com.example.none\"}"));
        assertEquals("false", GlobalConfig.isApplicationInstalled("not json"));

        assertEquals("true", GlobalConfig.launchApplication("{\"packageName\":\"com.example.other\",\"info\":\"room=3\"}"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        // The info field reaches the launched app as its info extra, the same extra AppActivity
        // reads at launch.
        assertEquals("room=3", started.getStringExtra("info"));
        assertEquals("false", GlobalConfig.launchApplication("{\"packageName\":\"com.example.none\"}"));
    }

    @Test
    public void clipboardKeepsTheText() {
        AppTestSupport.launch();

        assertEquals("true", GlobalConfig.setClip("{\"text\":\"abc\"}"));
        assertEquals("abc", GlobalConfig.getClip());
        // A request without text answers "false" and leaves the clip unchanged.
        assertEquals("false", GlobalConfig.setClip("{}"));
        assertEquals("abc", GlobalConfig.getClip());
    }
}
