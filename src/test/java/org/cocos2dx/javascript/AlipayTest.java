/*
 * Checks that an Alipay payment is refused before the user agrees and that the order is validated
 * afterwards, and that the payment's status then reaches JS.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.cocos2dx.javascript.sdk.alipay.SDKAlipay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayTest {

    @Test
    public void alipayPaysOnceAgreedAndHandsTheUnpaidStatusToJs() throws Exception {
        AppTestSupport.launch();
        // Before agreement the SDKs have not started, so the call reports missing configuration
        // even though an order is given.
        assertEquals("未配置支付宝ID或私钥", SDKAlipay.alipay("app_id=2021000000000000"));

        GlobalConfig.AppInterfaceUserAgree("");
        assertEquals("订单信息为空", SDKAlipay.alipay(""));
        assertEquals("支付宝SDK调用成功", SDKAlipay.alipay("app_id=2021000000000000&biz_content=%7B%7D"));

        List<String> responses = AppTestSupport.jsResponses();
        // The status arrives after alipay returns, so this polls up to 250 times at 20 ms, about
        // five seconds.
        for (int i = 0; i < 250 && responses.isEmpty(); i++) {
            Thread.sleep(20);
            responses = AppTestSupport.jsResponses();
        }
        assertEquals(Collections.singletonList("{\"sdkName\":\"SDKAlipay_android\",\"requestType\":4,\"response\":{\"code\":\"6001\"}}"),
                responses);
    }
}
