/*
 * A singleton that bridges the Cocos2d-x script side and Android; its static methods return
 * Strings, either "true"/"false" or data, for the script to read. They reach the platform through
 * the Context stored by init, so init must run before any of them that read mActivity, which is
 * null until then. Launch info from an incoming intent is held in mLaunchInfo until script reads
 * and clears it, and its arrival is announced through sendResponse with requestType 108. Network,
 * battery, device and image work is forwarded to helper classes.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import org.cocos2dx.javascript.device.BatteryMonitor;
import org.cocos2dx.javascript.device.ImageSwitcher;
import org.cocos2dx.javascript.device.NetworkMonitor;
import org.cocos2dx.javascript.toolkit.AppKits;
import org.cocos2dx.javascript.toolkit.DeviceUtil;
import org.cocos2dx.javascript.toolkit.PermissionHelper;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalConfig {

	private static final String TAG = "GlobalConfigLog";

	/**
	 * requestType codes that identify GlobalConfig messages on the script side.
	 */
	private final static int REQUEST_TYPE_ENTER_BACKGROUND          = 102;
	private final static int REQUEST_TYPE_GET_LAUNCH_INFO           = 103;
	private final static int REQUEST_TYPE_FINISH_LAUNCHING          = 108;
	
	private final static String RESULT_TRUE  = "true";
	private final static String RESULT_FALSE = "false";

	/**
	 * Holds any Context, but changeScreenMode and AppInterfaceUserAgree cast it to AppActivity or
	 * Cocos2dxActivity, so those calls need init to have received that activity.
	 */
	private Context  mActivity	= null;

	/**
	 * Created lazily on first getInstance call; every static method reaches its state through it.
	 */
	private static GlobalConfig instance  = null;
	
	private PermissionHelper  mPermissionHelper;
	
	private final static String KEY_PACKAGE_NAME     = "packageName";
	private final static String KEY_LAUNCH_INFO      = "info";
	/**
	 * An empty string means no pending launch info; setLaunchInfo only overwrites it with
	 * non-empty text, and clearLaunchInfo resets it.
	 */
	private  String mLaunchInfo = "";
	
    public static GlobalConfig getInstance() {
        if(instance == null) {
            instance = new GlobalConfig();
        }
        return instance;
    }
	
	
	/**
	 * changeScreenMode("0") runs after mActivity is set because it casts mActivity to AppActivity;
	 * it makes sensor landscape the starting orientation.
	 */
	public void init(Context activity, PermissionHelper perhelper) {
		mActivity   = activity;
		mPermissionHelper = perhelper;
		changeScreenMode("0");
	}
	
	public Context getContext(){
		return mActivity;
	}
	
	/**
	 * Wraps a payload in the same envelope the WeChat activities build (sdkName, requestType,
	 * response), sends a null payload as an empty object, and hands the result to
	 * Constants.sendResponseTOJS.
	 */
	private void  sendResponse(int type, JSONObject response) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("sdkName", "GlobalConfig");
			jsonObj.put("requestType", type);
			
			if(response == null) {
				response = new JSONObject();
			}
			
			jsonObj.put("response", response);
			Constants.sendResponseTOJS(jsonObj);
		} catch(JSONException e) {
			Log.i(TAG, "sendResponseTOJS JSONException .");
		}
	}

	/**
	 * A VIEW intent contributes the query part of its data URI, so a URI ending in "?a=1&b=2"
	 * gives "a=1&b=2". Any other intent contributes its "info" extra, the extra that
	 * launchApplication sets when it starts another app. Empty or missing info keeps the previous
	 * value and sends no notice.
	 */
	public void setLaunchInfo(Intent intent) {
		String info = null;
		if(Intent.ACTION_VIEW.equals(intent.getAction())){
			Uri uri = intent.getData();
			info = uri != null ? uri.getQuery() : "";
		} else {
			info = intent.getStringExtra(KEY_LAUNCH_INFO);
		}
		
		if (info != null && info.length() > 0) {
			mLaunchInfo = info;
			// The notice carries an empty response; script must call getLaunchInfo to fetch the
			// text.
			sendResponse(REQUEST_TYPE_FINISH_LAUNCHING, null);
		}
	}

	public static String getLaunchInfo() {
		return GlobalConfig.getInstance().mLaunchInfo;
	}
    
	/**
	 * Always returns "true".
	 */
	public static String clearLaunchInfo() {
		GlobalConfig.getInstance().mLaunchInfo = "";
		return RESULT_TRUE;
	}

	public static String imageSwitcher(String data){
		return ImageSwitcher.getInstance().imageSwitcher(data);
	}

	/**
	 * Reads project.json through AppKits.getJson and returns only its "configuration" object as
	 * text. Any exception, such as bad JSON or a missing key, is caught and "{}" is returned, so
	 * callers find the key missing instead of seeing an exception here.
	 */
	public static String getConfiguration() {
		JSONObject configuration = new JSONObject();       
		try {
			Log.d(TAG, "[Constants.CONFIG_FILE]" + " project.json");
			String jsonString = AppKits.getJson(GlobalConfig.getInstance().mActivity, "project.json");
			JSONObject jsonObj = new JSONObject(jsonString);
			configuration = jsonObj.getJSONObject("configuration");
			Log.d(TAG, "[" + "Configuration" + "] " + configuration.toString());
		}catch(Exception e) {
			e.printStackTrace();
		}
		return configuration.toString();
	}

    public static String beginNetworkMonitor() {
		return NetworkMonitor.start();
	}

	public static String stopNetworkMonitor() {
		return NetworkMonitor.stop();
	}
	
	public static String beginBatteryMonitor() {
		return BatteryMonitor.start();
	}

	public static String stopBatteryMonitor() {
		return BatteryMonitor.stop();
	}
	
	/**
	 * Returns the upper-cased result of AppKits.md5Hex over DeviceUtil's device ID, not the ID
	 * itself.
	 */
	public static String getMachineSerial() {
		 String androidId = DeviceUtil.getDeviceId(GlobalConfig.getInstance().mActivity);
		 return AppKits.md5Hex(androidId).toUpperCase();
	}
	
	public static String isNetworkConnected() {
		return String.valueOf(DeviceUtil.isNetworkConnected(GlobalConfig.getInstance().mActivity));
	}
	
	public static String getGUID() {
		return DeviceUtil.getUUID(GlobalConfig.getInstance().mActivity);
	}
	
	/**
	 * getApplicationInfo throws for a package that isn't installed; the empty catch turns that,
	 * malformed JSON or a missing packageName key into "false".
	 */
	public static String isApplicationInstalled(String data) {
		String packageName = null;
		boolean result = false;
		Log.d(TAG, "[Constants.CONFIG_FILE]" + " isApplicationInstalled");
		try {
			JSONObject jsonObj = new JSONObject(data);
			packageName = jsonObj.getString(KEY_PACKAGE_NAME);
			if(packageName != null) {
				ApplicationInfo info = 
						GlobalConfig.getInstance().mActivity.getPackageManager().getApplicationInfo(packageName,
						PackageManager.GET_META_DATA);
				if(info != null) {
					result = true;
				}
			}
		} catch(Exception e) {
			
		}
		return result ? RESULT_TRUE : RESULT_FALSE;
	}
	
	public static String launchApplication(String data) {
		String packageName = null;
		String info = "";
		
		Log.d(TAG, "[Constants.CONFIG_FILE]" + " launchApplication");
		try {
			JSONObject jsonObj = new JSONObject(data);
			packageName = jsonObj.getString(KEY_PACKAGE_NAME);
			
			Log.d(TAG, "[Constants.CONFIG_FILE]" + " launchApplication    packageName:"+packageName);
			try {
				info = jsonObj.getString(KEY_LAUNCH_INFO);
			} catch (JSONException e) {
				Log.d(TAG, "[Constants.CONFIG_FILE]" + " launchApplication    JSONException:"+e);
			}
			
			Log.d(TAG, "[Constants.CONFIG_FILE]" + " launchApplication    info:"+info);
			
			// Searches every launcher entry on the device for one in packageName; if several
			// match, the last one in the list wins.
			Intent intent = new Intent(Intent.ACTION_MAIN, null);  
			intent.addCategory(Intent.CATEGORY_LAUNCHER);  
			 
			Log.d(TAG, "[Constants.CONFIG_FILE]" + " launchApplication    packageName:"+"2");
			   
			final PackageManager packageManager = GlobalConfig.getInstance().mActivity.getPackageManager();  
			List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);  
			
			Log.d(TAG, "[Constants.CONFIG_FILE]" + " launchApplication    packageName:"+"3");
			
			String className = null;
			for (ResolveInfo resolveInfo : resolveInfoList) {  
				if (resolveInfo.activityInfo.applicationInfo.packageName.equals(packageName)) {  
					className = resolveInfo.activityInfo.name;  
				}  
			}  
			
			Log.d(TAG, "[Constants.CONFIG_FILE]" + " launchApplication    className:"+className);
			
			if(className != null) {
				ComponentName cn = new ComponentName(packageName, className);  
				intent = new Intent();  
				intent.setComponent(cn);  
				// NEW_TASK opens the target in its own task; SINGLE_TOP means that if the target
				// activity is already at the top, it receives the intent through onNewIntent.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				// info starts as "" and getString never returns null, so the extra is always
				// added, empty when the key was missing.
				if(info != null){
					intent.putExtra(KEY_LAUNCH_INFO, info);
				}
				Log.d(TAG, "[Constants.CONFIG_FILE]" + " launchApplication    intent:"+intent);

				try {
					GlobalConfig.getInstance().mActivity.startActivity(intent);
					return RESULT_TRUE;
				} catch (ActivityNotFoundException e) {
					
				}
			}
		} catch(Exception e) {
			
		}
		// Reached when the package has no launcher entry, the JSON is malformed, or startActivity
		// throws ActivityNotFoundException.
		return RESULT_FALSE;
	}

	/**
	 * Runs the engine's initEx steps on the helper and the activity, requests five runtime
	 * permissions, then starts SDKWrapper. Any exception, including a failed cast of mActivity,
	 * stops the sequence partway and returns "false".
	 */
	public static String AppInterfaceUserAgree(String data) {
		Log.d(TAG, "AppInterfaceUserAgree");
		try {
            Cocos2dxHelper.initEx(((Cocos2dxActivity)GlobalConfig.getInstance().mActivity));
            ((Cocos2dxActivity)GlobalConfig.getInstance().mActivity).initEx();
            GlobalConfig.getInstance().mPermissionHelper.requestPermissions(
                new String[]{
                  Manifest.permission.READ_PHONE_STATE,
                  Manifest.permission.ACCESS_COARSE_LOCATION,
                  Manifest.permission.CAMERA,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE,
                  Manifest.permission.READ_EXTERNAL_STORAGE
                });
            SDKWrapper.getInstance().onStart();
			return RESULT_TRUE;
		} catch(Exception e) {
		}
        return RESULT_FALSE;
	}
	
	/**
	 * Expects JSON such as {"text":"abc"}; a missing key or malformed JSON returns "false" before
	 * the clipboard is touched.
	 */
	public static String setClip(String data) {
		try {
            ClipboardManager clipboard = (ClipboardManager)getInstance().getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            
            JSONObject jsonObj = new JSONObject(data);
			String text = jsonObj.getString("text");
			
            ClipData clip = ClipData.newPlainText(null, text);
            clipboard.setPrimaryClip(clip);
		} catch (Exception e) {
            e.printStackTrace();
            return RESULT_FALSE;
        }

        return RESULT_TRUE;
	}
	
	/**
	 * Returns the text of the first clip item, or null when the clipboard is empty or the read
	 * throws, so script gets null rather than "false".
	 */
	public static String getClip() {
		try {
            ClipboardManager clipboard = (ClipboardManager)getInstance().getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            
            if (clip != null){
                if (clip.getItemCount() > 0) {
                    return clip.getItemAt(0).getText().toString();
                }
            }
            
		} catch (Exception e) {
            e.printStackTrace();
        }

		return null;
	}
	
	// 设置屏幕方向
	public static String changeScreenMode(String data) {
		Log.d(TAG, "changeScreenMode：" + data);
	    try {
	        // Non-numeric input returns "false". Numbers other than 0 and 1 return "true" without
	        // changing the orientation.
	        int number = Integer.parseInt(data);
	        if(number == 0) { //横屏，sensorLandscape
	        	((AppActivity)GlobalConfig.getInstance().mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	        }
	        if(number == 1) { //竖屏，portrait
	        	((AppActivity)GlobalConfig.getInstance().mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	        return RESULT_TRUE;
	    } catch (Exception e) {
	    	
	    }
	    return RESULT_FALSE;
	}
}
