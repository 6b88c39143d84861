/*
 * Robolectric tests that drive the two payment plugins through Page, as the web page would. The
 * WeChat test runs the pay method's rejections in order: app missing, bad package value, wrong app
 * id. It then checks a successful start and the order in the intent sent to com.tencent.mm.
 * Finally it feeds a cancel response into WXPayEntryActivity and checks that the page gets it as a
 * paymentResult event. The Alipay test checks the rejection of an empty order and the fields of
 * PayTask's answer.
 */
package com.welriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welriro.app.wxapi.WXPayEntryActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity and
     * answer list.
     */
    private final Page page = new Page();

    /**
     * Returns the error code of a rejected pay call. getJSONObject throws if the call succeeded
     * and the answer has no error object.
     */
    private String wechatError(JSObject order) throws Exception {
        return page.call("WechatAppPayment", "pay", order).getJSONObject("error").getString("code");
    }

    /** Stands in for the WeChat app: a com.tencent.mm package signed as the SDK expects. */
    private void installWechat() throws Exception {
        // The SDK's private signature value is read by reflection, so the fake package carries
        // exactly the signature the SDK compares against.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] { new Signature((String) signature.get(null)) };
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        // The metadata gives the package the SDK's own version and a pay entry class name, so a
        // pay request can be aimed at com.tencent.mm, as the test later checks.
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(page.activity.getPackageManager()).installPackage(wechat);
    }

    @Test
    public void wechatPaySendsTheOrderAndThePageHearsTheResult() throws Exception {
        JSObject order = new JSObject();
        order.put("appId", page.activity.getString(R.string.wechat_app_id));
        order.put("partnerId", "1900000109");
        order.put("prepayId", "wx-prepay-1");
        order.put("packageValue", "Sign=XPay");
        order.put("nonceStr", "nonce-1");
        order.put("timeStamp", "1414561699");
        order.put("sign", "signed-1");
        // WeChat is not yet installed, so the installed check fails before the order fields are
        // looked at.
        assertEquals("WECHAT_NOT_INSTALLED", wechatError(order));
        installWechat();
        // Once WeChat is installed, the package value "Sign=XPay" is refused. The next line sets
        // the value that passes.
        assertEquals("WECHAT_PAYMENT_PARAMS_INVALID", wechatError(order));
        order.put("packageValue", "Sign=WXPay");
        // Copying through JSON lets the app id change without touching the order used afterwards.
        JSObject otherApp = new JSObject(order.toString());
        otherApp.put("appId", "wx1111111111111111");
        // Any app id other than the wechat_app_id resource is refused.
        assertEquals("WECHAT_APP_ID_MISMATCH", wechatError(otherApp));

        JSONObject answer = page.call("WechatAppPayment", "pay", order);
        // started only means the request was sent to WeChat, not that payment finished.
        assertTrue(answer.toString(), answer.getJSONObject("data").getBoolean("started"));
        Intent toWechat = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWechat.getComponent().getPackageName());
        PayReq sent = new PayReq();
        // Unpacking a PayReq from the started intent's extras shows that the order fields reached
        // WeChat intact.
        sent.fromBundle(toWechat.getExtras());
        assertEquals("wx-prepay-1", sent.prepayId);
        assertEquals("signed-1", sent.sign);

        // The listener is registered before the response arrives, so the plugin has a
        // paymentResult listener to send to.
        String results = page.listen("WechatAppPayment", "paymentResult");
        PayResp response = new PayResp();
        response.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        response.errStr = "cancelled";
        Bundle extras = new Bundle();
        response.toBundle(extras);
        // The intent carries the PayResp fields from toBundle, plus the command type and message
        // fields WeChat adds, so the SDK accepts it in handleIntent.
        Intent fromWechat = new Intent().putExtras(extras)
            .putExtra("_wxapi_command_type", response.getType())
            .putExtra("_mmessage_content", "weixin://pay")
            .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_checksum", b.a("weixin://pay", Build.SDK_INT, "com.tencent.mm"));
        // setup runs onCreate, which passes the intent through the SDK to onResp.
        Robolectric.buildActivity(WXPayEntryActivity.class, fromWechat).setup();
        List<JSONObject> events = page.events(results);
        assertEquals(1, events.size());
        // ERR_USER_CANCEL reaches the page as -2, and errStr arrives unchanged.
        assertEquals(-2, events.get(0).getInt("errCode"));
        assertEquals("cancelled", events.get(0).getString("errStr"));
    }

    @Test
    public void alipayPayAnswersWithPayTasksResult() throws Exception {
        JSObject order = new JSObject();
        // An order without orderString is refused before PayTask is involved.
        assertEquals("ALIPAY_ORDER_INVALID",
            page.call("AlipayAppPayment", "pay", order).getJSONObject("error").getString("code"));

        SystemClock.sleep(5000); // PayTask answers 5000 within its first seconds
        order.put("orderString", "app_id=2021000000000000&sign=x");
        // Any present orderString reaches PayTask. Its answer comes back as data holding
        // resultStatus, memo and result.
        JSONObject result = page.call("AlipayAppPayment", "pay", order).getJSONObject("data");
        assertEquals("4000", result.getString("resultStatus"));
        assertTrue(result.has("memo") && result.has("result"));
    }
}
