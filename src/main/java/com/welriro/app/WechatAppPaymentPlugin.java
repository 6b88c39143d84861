/*
 * Starts WeChat app payments from the web layer and relays their outcome as a paymentResult event.
 * load stores this object in a static field and registers the SDK with the app id from string
 * resources. pay checks that id, rejects requests whose appId differs, registers lazily if needed,
 * checks that WeChat is installed and supports the API, validates the fields, and sends a PayReq.
 * It resolves with started true once the request is sent. The actual result arrives later through
 * the static notifyPaymentResult, which forwards it to the listeners of the most recently loaded
 * instance.
 */
package com.welriro.app;

import android.text.TextUtils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatAppPayment")
public class WechatAppPaymentPlugin extends Plugin {

    /**
     * Volatile, so a call to notifyPaymentResult from another thread sees the instance assigned in
     * load.
     */
    private static volatile WechatAppPaymentPlugin instance;

    /**
     * Stays null when the app id resource was blank at load time. pay then tries registerWechatApi
     * again.
     */
    private IWXAPI wxApi;

    @Override
    public void load() {
        super.load();
        instance = this;
        registerWechatApi();
    }

    private String configuredAppId() {
        // Trimmed, so a whitespace-only resource counts as not configured.
        return getContext().getString(R.string.wechat_app_id).trim();
    }

    private boolean registerWechatApi() {
        String appId = configuredAppId();
        if (TextUtils.isEmpty(appId)) {
            return false;
        }

        // The third argument asks the SDK to check the app signature. registerApp must follow
        // before requests are sent.
        wxApi = WXAPIFactory.createWXAPI(getContext(), appId, true);
        wxApi.registerApp(appId);
        return true;
    }

    @PluginMethod
    public void pay(PluginCall call) {
        String configuredAppId = configuredAppId();
        if (TextUtils.isEmpty(configuredAppId)) {
            call.reject("微信 APP 支付 AppID 未配置", "WECHAT_APP_ID_NOT_CONFIGURED");
            return;
        }

        String requestAppId = call.getString("appId");
        // A missing appId is rejected as well, because equals(null) is false.
        if (!configuredAppId.equals(requestAppId)) {
            call.reject("微信 APP 支付 AppID 与当前构建不匹配", "WECHAT_APP_ID_MISMATCH");
            return;
        }

        if (wxApi == null && !registerWechatApi()) {
            call.reject("微信 APP 支付初始化失败", "WECHAT_INIT_FAILED");
            return;
        }

        if (!wxApi.isWXAppInstalled()) {
            call.reject("未安装微信", "WECHAT_NOT_INSTALLED");
            return;
        }

        // A value of 0 or less is treated as the installed WeChat lacking app payment support.
        if (wxApi.getWXAppSupportAPI() <= 0) {
            call.reject("当前微信版本不支持 APP 支付", "WECHAT_UNSUPPORTED");
            return;
        }

        String partnerId = call.getString("partnerId");
        String prepayId = call.getString("prepayId");
        String packageValue = call.getString("packageValue");
        String nonceStr = call.getString("nonceStr");
        String timeStamp = call.getString("timeStamp");
        String sign = call.getString("sign");

        // packageValue must be exactly "Sign=WXPay". Every other field only needs to be non-empty;
        // its contents are passed through unchecked.
        if (
            TextUtils.isEmpty(partnerId) ||
            TextUtils.isEmpty(prepayId) ||
            !"Sign=WXPay".equals(packageValue) ||
            TextUtils.isEmpty(nonceStr) ||
            TextUtils.isEmpty(timeStamp) ||
            TextUtils.isEmpty(sign)
        ) {
            call.reject("微信 APP 支付参数不完整", "WECHAT_PAYMENT_PARAMS_INVALID");
            return;
        }

        PayReq request = new PayReq();
        request.appId = configuredAppId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;

        // Success here only means WeChat accepted the request. The payment outcome arrives later
        // through notifyPaymentResult.
        if (!wxApi.sendReq(request)) {
            call.reject("微信未能打开支付收银台", "WECHAT_SEND_FAILED");
            return;
        }

        JSObject result = new JSObject();
        result.put("started", true);
        call.resolve(result);
    }

    /**
     * Does nothing if no instance has loaded yet, so a result delivered before load is dropped.
     */
    public static void notifyPaymentResult(int errCode, String errStr) {
        WechatAppPaymentPlugin plugin = instance;
        if (plugin == null) {
            return;
        }

        JSObject payload = new JSObject();
        payload.put("errCode", errCode);
        if (!TextUtils.isEmpty(errStr)) {
            payload.put("errStr", errStr);
        }
        // The final true retains the event until a listener is attached, so a result arriving
        // while the web layer is not listening is not lost. errStr is omitted when empty.
        plugin.notifyListeners("paymentResult", payload, true);
    }
}
