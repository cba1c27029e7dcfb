package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does, reads what reached the JS, and plays the WeChat app. */
final class AppTestSupport {
    static final String WX_APP_ID = "wx0000000000000000";
    private static final String PREFIX = "cc.InterfaceManager.handleResponse('";

    static AppActivity launch() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Launches the app and agrees, as JS does once the user accepts: the engine and SDKs start. */
    static AppActivity launchAgreed() {
        AppActivity activity = launch();
        GlobalConfig.AppInterfaceUserAgree("");
        return activity;
    }

    /**
     * Runs the GL thread's work, then gives the string that each handleResponse call got, its
     * single-quoted JS literal read as JS reads it.
     */
    static List<String> jsResponses() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> responses = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            String literal = item.msg.substring(PREFIX.length(), item.msg.length() - 2);
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < literal.length(); i++) {
                char c = literal.charAt(i);
                value.append(c == '\\' ? literal.charAt(++i) : c);
            }
            responses.add(value.toString());
        }
        return responses;
    }

    /** Installs the WeChat app with the signature its SDK checks. */
    static void installWeChat() throws ReflectiveOperationException {
        Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        field.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) field.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** WeChat's answer to the app's wxapi activity, as WeChat sends it. */
    static Intent weChatAnswer(Class<?> activity, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=" + WX_APP_ID;
        int sdkVersion = 638067200;
        return new Intent(RuntimeEnvironment.getApplication(), activity).putExtras(bundle)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, "com.tencent.mm"));
    }
}
