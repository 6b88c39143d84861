/*
 * Receives the intent WeChat sends back after a payment request and hands it to the WeChat SDK.
 * The SDK calls back onReq or onResp. Pay responses are forwarded to
 * WechatAppPaymentPlugin.notifyPaymentResult, which carries them to the page.
 */
package com.welriro.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welriro.app.R;
import com.welriro.app.WechatAppPaymentPlugin;

/** WeChat starts this activity with its answer to a PayReq; the answer goes on to the page. */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object must exist before handleIntent runs. The app id is trimmed so that
        // whitespace in the string resource doesn't change it.
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_app_id).trim());
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent when the activity is reused.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // If the SDK can't handle the intent, no callback comes, so the activity closes here.
        if (!wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq request) {
        finish();
    }

    @Override
    public void onResp(BaseResp response) {
        // Only pay responses reach the plugin; other response types just close the activity.
        if (response.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WechatAppPaymentPlugin.notifyPaymentResult(response.errCode, response.errStr);
        }
        finish();
    }
}
