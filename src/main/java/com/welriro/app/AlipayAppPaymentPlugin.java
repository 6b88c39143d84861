/*
 * Hands a prepared Alipay order string to the Alipay SDK's PayTask and returns the fields of its
 * result map to the web layer. The input and activity checks run on the calling thread, payV2 runs
 * on a new thread, and the call is resolved or rejected through runOnUiThread.
 */
package com.welriro.app;

import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

@CapacitorPlugin(name = "AlipayAppPayment")
public class AlipayAppPaymentPlugin extends Plugin {

    @PluginMethod
    public void pay(PluginCall call) {
        final String orderString = call.getString("orderString");
        if (TextUtils.isEmpty(orderString)) {
            call.reject("支付宝订单串为空", "ALIPAY_ORDER_INVALID");
            return;
        }

        if (getActivity() == null) {
            call.reject("支付宝支付当前不可用", "ALIPAY_NOT_AVAILABLE");
            return;
        }

        // The payment flow runs on its own thread. Both the success and failure outcomes are
        // settled back on the UI thread.
        new Thread(() -> {
            Map<String, String> payResult;
            try {
                PayTask payTask = new PayTask(getActivity());
                payResult = payTask.payV2(orderString, true);
            } catch (Exception error) {
                getActivity().runOnUiThread(
                    () -> call.reject("支付宝支付初始化失败", "ALIPAY_NOT_AVAILABLE", error)
                );
                return;
            }
            JSObject result = new JSObject();
            // If payV2 returns null, the call still resolves, with an empty object, so a missing
            // resultStatus means no result was reported.
            if (payResult != null) {
                result.put("resultStatus", payResult.get("resultStatus"));
                result.put("memo", payResult.get("memo"));
                result.put("result", payResult.get("result"));
            }
            getActivity().runOnUiThread(() -> call.resolve(result));
        }).start();
    }
}
