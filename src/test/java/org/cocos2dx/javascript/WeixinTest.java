/*
 * Robolectric tests drive the WeChat wrapper the way the JS side would: WeChat is installed
 * through AppTestSupport, AppActivity is launched, and SDKWeixin's static login, share and pay
 * calls are checked both by the string each returns and by the intent or broadcast that went to
 * com.tencent.mm. The way back is then replayed by building WXEntryActivity or WXPayEntryActivity
 * with a response intent and reading the JSON that AppTestSupport.jsResponses collected. SDKWeixin
 * is only called after launchAgreed or installWeChat has set up the state it needs.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.k3k.qp.guandan.wxapi.WXEntryActivity;
import com.k3k.qp.guandan.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.javascript.sdk.weixin.AppRegister;
import org.cocos2dx.javascript.sdk.weixin.SDKWeixin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WeixinTest {
    /**
     * The query tail of each register and unregister broadcast, built from the same app id that
     * AppTestSupport uses, so the expectations follow that id.
     */
    private static final String APP = "appid=" + AppTestSupport.WX_APP_ID;

    /** What the app broadcast to WeChat, as the SDK's content lines. */
    private static List<String> broadcastsToWeChat() {
        List<String> contents = new ArrayList<>();
        // Every broadcast the application sent is read, whichever its target; one without the
        // "_mmessage_content" extra adds null and would break the list equality below.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            contents.add(intent.getStringExtra("_mmessage_content"));
        }
        return contents;
    }

    /** The request the app started in WeChat. */
    private static Intent sentToWeChat(AppActivity activity) {
        // getNextStartedActivity removes the intent from the queue, so each call returns a later
        // start, or null once none is left, and getComponent then throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent;
    }

    private static boolean answer(Class<? extends Activity> activity, BaseResp resp) {
        // The result is whether the entry activity finished itself after handling the response,
        // which these tests read as it having accepted the answer.
        return Robolectric.buildActivity(activity, AppTestSupport.weChatAnswer(activity, resp)).setup().get().isFinishing();
    }

    @Test
    public void registrationFollowsStartRefreshAndDestroy() throws Exception {
        AppTestSupport.installWeChat();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        GlobalConfig.AppInterfaceUserAgree("");
        new AppRegister().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        controller.destroy();

        // Setup, the agreement call, the refresh broadcast and destroy together must yield exactly
        // two registrations and then one unregistration, in this order; one broadcast more or
        // fewer fails the equality.
        assertEquals(Arrays.asList("weixin://registerapp?" + APP, "weixin://registerapp?" + APP,
                "weixin://unregisterapp?" + APP), broadcastsToWeChat());
    }

    @Test
    public void loginSendsAnAuthRequestAndHandsTheCodeToJs() throws Exception {
        AppActivity activity = AppTestSupport.launchAgreed();
        // Before WeChat is installed, login returns the not-installed message, so nothing is
        // started or sent.
        assertEquals("未安装微信app", SDKWeixin.wxLogin());
        AppTestSupport.installWeChat();

        assertEquals("跳转微信成功", SDKWeixin.wxLogin());
        // The auth request has to ask for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", sentToWeChat(activity).getStringExtra("_wxapi_sendauth_req_scope"));

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "c0de";
        assertTrue(answer(WXEntryActivity.class, resp));
        // The code from the SendAuth response reaches JS under requestType 1, nested as
        // response.code.
        assertTrue(AppTestSupport.jsResponses().contains(
                "{\"sdkName\":\"SDKWeixin_android\",\"requestType\":1,\"response\":{\"code\":\"c0de\"}}"));
    }

    @Test
    public void shareSendsEachKindAndHandsTheAnswerToJs() throws Exception {
        AppTestSupport.installWeChat();
        AppActivity activity = AppTestSupport.launchAgreed();
        File image = new File(activity.getCacheDir(), "share.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Title, description and isTimeline are sent with every share; the share that leaves them
        // out gets the failure message rather than success.
        String common = "\"title\":\"t\",\"description\":\"d\",\"isTimeline\":false";

        assertEquals("分享文本成功", SDKWeixin.wxShare("{\"shareType\":3,\"text\":\"hi\"," + common + "}"));
        assertEquals("分享链接成功", SDKWeixin.wxShare(
                "{\"shareType\":1,\"webpageURL\":\"https://example.com\",\"iconPath\":\"\"," + common + "}"));
        assertEquals("分享图片成功", SDKWeixin.wxShare(
                "{\"shareType\":2,\"imagePath\":\"" + image + "\",\"compress\":true," + common + "}"));
        assertEquals("分享图片成功", SDKWeixin.wxShare(
                "{\"shareType\":2,\"imagePath\":\"" + image + "\",\"compress\":false," + common + "}"));
        // Four shares ran, but only the first started activity is taken off the queue here.
        assertEquals("com.tencent.mm", sentToWeChat(activity).getComponent().getPackageName());
        // A missing image file is reported before anything is sent.
        assertEquals("分享图片不存在", SDKWeixin.wxShare(
                "{\"shareType\":2,\"imagePath\":\"/none.jpg\",\"compress\":true," + common + "}"));
        // An unknown shareType such as 9 gets the unsupported message, with no other fields
        // needed.
        assertEquals("暂不支持该分享", SDKWeixin.wxShare("{\"shareType\":9}"));
        assertEquals("微信分享失败", SDKWeixin.wxShare("{\"shareType\":3,\"text\":\"hi\"}"));
        assertEquals("文本为空", SDKWeixin.wxShare("{\"shareType\":3,\"text\":\"\"," + common + "}"));

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(answer(WXEntryActivity.class, resp));
        // A user cancel is passed to JS as code -2 under requestType 5, and this must be the only
        // response recorded.
        assertEquals(Collections.singletonList("{\"sdkName\":\"SDKWeixin_android\",\"requestType\":5,\"response\":{\"code\":-2}}"),
                AppTestSupport.jsResponses());
    }

    @Test
    public void paySendsThePayRequestAndHandsTheAnswerToJs() throws Exception {
        AppTestSupport.installWeChat();
        AppActivity activity = AppTestSupport.launchAgreed();
        String order = "\"aid\":\"" + AppTestSupport.WX_APP_ID + "\",\"mch_id\":\"1900000109\",\"prepid\":\"wx201410272009395522657a690389285100\",\"ns\":\"5K8264ILTKCH16CQ2502SI8ZNMTM67VS\",\"t\":\"1412000000\"";

        assertEquals("拉起微信支付成功", SDKWeixin.wxPay("{" + order + ",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}"));
        assertEquals("1900000109", sentToWeChat(activity).getStringExtra("_wxapi_payreq_partnerid"));
        // An order without sign is rejected as a bad order, while text that is not JSON fails at
        // parsing instead.
        assertEquals("支付订单有误", SDKWeixin.wxPay("{" + order + "}"));
        assertEquals("解析订单数据失败", SDKWeixin.wxPay("not json"));

        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(answer(WXPayEntryActivity.class, resp));
        assertEquals(Collections.singletonList("{\"sdkName\":\"SDKWeixin_android\",\"requestType\":4,\"response\":{\"code\":-2}}"),
                AppTestSupport.jsResponses());
        // A SendAuth response delivered to the pay entry leaves that activity open.
        assertFalse(answer(WXPayEntryActivity.class, new SendAuth.Resp()));

        // A cold start: WeChat opens the pay entry before the app has set up, and then answers again.
        Field instance = GlobalConfig.class.getDeclaredField("instance");
        // Clearing GlobalConfig's static instance through reflection recreates a start before the
        // app has set up.
        instance.setAccessible(true);
        instance.set(null, null);
        Intent answer = AppTestSupport.weChatAnswer(WXPayEntryActivity.class, resp);
        // The pay entry is set up and then given the same answer again through newIntent; it has
        // to stay open.
        assertFalse(Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().newIntent(answer).get().isFinishing());
    }
}
