/*
 * Registers the app's four custom Capacitor plugins before super.onCreate, since the bridge built
 * there only sees plugins registered beforehand.
 */
package com.welriro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AndroidUpdaterPlugin.class);
        registerPlugin(White2SharePlugin.class);
        registerPlugin(WechatAppPaymentPlugin.class);
        registerPlugin(AlipayAppPaymentPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
