/*
 * Wraps the WeChat OpenSDK for login, payment and sharing through static methods that each return
 * a status string saying only whether the request was handed to WeChat. onStart creates the shared
 * IWXAPI, registers the AppID under sdk.SDKWeixin_android, and records the screen size used to
 * scale shared images. Every public static method uses wxapi, so onStart must run first. wxShare
 * parses the share JSON and dispatches by shareType to shareLink, shareImage or shareText, which
 * each build a WXMediaMessage and send it through sendShareRequest.
 */
package org.cocos2dx.javascript.sdk.weixin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.cocos2dx.javascript.GlobalConfig;
import org.cocos2dx.javascript.service.SDKClass;
import org.cocos2dx.javascript.toolkit.AppKits;
import org.cocos2dx.javascript.toolkit.Util;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKWeixin extends SDKClass {
    private static final String TAG = "SDKWeixinLog";
    /**
     * Created in onStart and null before it; the static methods use it without a null check.
     */
    private static IWXAPI wxapi;
    private static Context mContext;

    /**
     * Screen size in pixels, 0 until onStart; shareImage passes these as the bounds for
     * Util.zoomImage when compress is true.
     */
    private static int mFrameWidth = 0;
    private static int mFrameHeight = 0;

    @Override
    public void onStart() {
        try {
            mContext = super.getContext();
            wxapi = WXAPIFactory.createWXAPI(super.getContext(), null);
            JSONObject wxConfig = new JSONObject(GlobalConfig.getConfiguration()).getJSONObject("sdk").getJSONObject("SDKWeixin_android");
            // If the config lookup throws, wxapi still exists but no app id is registered.
            wxapi.registerApp(wxConfig.getString("AppID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 用于调整分享图片大小
        mFrameWidth = super.getContext().getResources().getDisplayMetrics().widthPixels;
        mFrameHeight = super.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onDestroy() {
        wxapi.unregisterApp();
    }

    public static String wxLogin() {
        Log.d("WXLogin", "微信授权登录");
        final SendAuth.Req req;
        // The installed check comes first, so no request is built when WeChat is missing.
        if (!wxapi.isWXAppInstalled()) {
            return "未安装微信app";
        }
        req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        // true only means the request was handed to WeChat, not that the user authorized.
        if (!wxapi.sendReq(req))
            return "跳转微信失败";
        return "跳转微信成功";
    }

    /**
     * Expects string fields aid, mch_id, prepid, ns, t and sign; a parse error or any missing key
     * returns an error before anything is sent.
     */
    public static String wxPay(String jsonStr) {
        if (!wxapi.isWXAppInstalled()) {
            return "未安装微信App";
        }

        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            return "解析订单数据失败";
        }

        PayReq req = new PayReq();
        try {
            req.appId = json.getString("aid");
            req.partnerId = json.getString("mch_id");
            req.prepayId = json.getString("prepid");
            // The package value is fixed and not taken from the JSON.
            req.packageValue = "Sign=WXPay";
            req.nonceStr = json.getString("ns");
            req.timeStamp = json.getString("t");
            req.sign = json.getString("sign");
        } catch (JSONException e) {
            return "支付订单有误";
        }
        if (!wxapi.sendReq(req)) {
            return "拉起微信支付失败";
        } else {
            return "拉起微信支付成功";
        }
    }

    /**
     * Every type needs title, description and isTimeline, and then its own fields; for example
     * shareType 2 with imagePath and compress true goes to shareImage with scaling. Any missing or
     * mistyped key returns the generic share failure string.
     */
    public static String wxShare(String jsonStr) {
        if (!wxapi.isWXAppInstalled()) {
            return "未安装微信App";
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            // 1: 链接, 2: 图片, 3: 文本
            int type = json.getInt("shareType");

            // Checked before the common fields are read, so an unsupported type is reported
            // without needing title or description.
            if (type < 1 || type > 3) {
                return "暂不支持该分享";
            }

            String title = json.getString("title");
            String description = json.getString("description");
            boolean isTimeline = json.getBoolean("isTimeline");
            switch(type) {
                case 1: {
                    String url = json.getString("webpageURL");
                    String iconPath = json.getString("iconPath");
                    return shareLink(url, title, description, iconPath, isTimeline);
                }
                case 2: {
                    String imagePath = json.getString("imagePath");
                    boolean compress = json.getBoolean("compress");
                    return shareImage(imagePath, title, description, compress, isTimeline);
                }
                case 3: {
                    String text = json.getString("text");
                    return shareText(text, title, description, isTimeline);
                }
                default:
                    return "微信分享类型错误";
            }
        } catch (JSONException e) {
            return "微信分享失败";
        }
    }

    private static String shareImage(String imagePath, String title, String description, boolean compress, boolean isTimeline) {
        Bitmap image = null;
        // With compress the image is scaled to the screen bounds from onStart; otherwise the full
        // file is decoded, and a missing or unreadable file gives null.
        if (compress) {
            image = Util.zoomImage(imagePath, mFrameWidth, mFrameHeight);
        } else {
            image = BitmapFactory.decodeFile(imagePath);
        }
        if (image == null) {
            return "分享图片不存在";
        }
        WXImageObject imgObj = new WXImageObject(image);
        WXMediaMessage msg = new WXMediaMessage(imgObj);
        msg.title = title;
        msg.description = description;

        // The thumbnail is taken from the same file at 150 by 150, whatever the compress flag.
        Bitmap thumbImage = Util.extractThumbNail(imagePath, 150, 150, true);
        msg.setThumbImage(thumbImage);

        if (sendShareRequest(msg, isTimeline, "IMAGE")) {
            return "分享图片成功";
        } else {
            return "分享图片失败";
        }
    }

    private static String shareLink(String url, String title, String description, String iconPath, boolean isTimeline) {
        if (url == null) {
            return "链接为空";
        }
        WXWebpageObject webpage = new WXWebpageObject(url);
        WXMediaMessage msg = new WXMediaMessage(webpage);
        try {
            msg.title = title;
            msg.description = description;
            Bitmap thumb = null;
            // With an empty icon path, the app's own icon is found by scanning the installed
            // packages for this package name.
            if (TextUtils.isEmpty(iconPath)) {
                List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
                for (int i = 0; i < packages.size(); i++) {
                    PackageInfo pi = packages.get(i);
                    Log.d(TAG, i + " " + mContext.getPackageName() + " " + pi.packageName);
                    if (mContext.getPackageName().equals(pi.packageName)) {
                        Drawable appIcon = pi.applicationInfo.loadIcon(mContext.getPackageManager());
                        thumb = AppKits.drawableToBitmap(appIcon);
                    }
                }
            } else {
                // A non-empty iconPath is opened from the APK assets; an IOException is printed
                // and the link is still sent, with no thumbnail set.
                InputStream is = mContext.getAssets().open(iconPath);
                thumb = BitmapFactory.decodeStream(is);
                is.close();
            }
            msg.setThumbImage(thumb);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (sendShareRequest(msg, isTimeline, "LINK")) {
            return "分享链接成功";
        } else {
            return "分享链接失败";
        }
    }

    private static String shareText(String text, String title, String description, boolean isTimeline) {
        // Unlike the other share types, empty text is rejected here, before any message is built.
        if (text == null || "".equals(text)) {
            return "文本为空";
        }
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.title = title;
        msg.description = description;
        if (sendShareRequest(msg, isTimeline, "TEXT")) {
            return "分享文本成功";
        } else {
            return "分享文本失败";
        }
    }

    private static boolean sendShareRequest(WXMediaMessage msg, boolean isTimeline, String type) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is the type label followed by the current time in milliseconds, so
        // "LINK" with 123456 gives "LINK123456".
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        // isTimeline picks the Moments timeline; otherwise the message goes to a chat session.
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        return wxapi.sendReq(req);
    }
}
