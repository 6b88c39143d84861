/*
 * Robolectric tests of the app's start-up and of the share plugin. The first test checks that the
 * bridge holds all four plugins by registered name. It then asks the bridge's local server for the
 * root of the loaded URL and checks the HTML it returns. The second test shares a title, text and
 * url and inspects the chooser and send intents that were started. It then checks that an empty
 * share is rejected.
 */
package com.welriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.JSObject;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startHoldsThePluginsAndServesThePage() {
        Page page = new Page();
        for (String pluginId : new String[] { "AndroidUpdater", "White2Share", "WechatAppPayment", "AlipayAppPayment" }) {
            // getPlugin returns null for a name that isn't registered, so the id in the message
            // shows which one is missing.
            assertNotNull(pluginId, page.bridge.getPlugin(pluginId));
        }

        // The URL the WebView loaded is the app's local origin, which the request below is built
        // on.
        String appUrl = shadowOf(page.bridge.getWebView()).getLastLoadedUrl();
        // WebResourceRequest is an interface, so a dynamic proxy supplies the URL, method and
        // headers. Any other boolean method answers true and the rest answer null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
            getClass().getClassLoader(),
            new Class<?>[] { WebResourceRequest.class },
            (proxy, method, arguments) -> {
                switch (method.getName()) {
                    case "getUrl":
                        // Appending "/" asks for the root path, which the server answers with the
                        // app's page.
                        return Uri.parse(appUrl + "/");
                    case "getMethod":
                        return "GET";
                    case "getRequestHeaders":
                        return new HashMap<String, String>();
                    default:
                        return method.getReturnType() == boolean.class ? true : null;
                }
            }
        );
        WebResourceResponse response = page.bridge.getLocalServer().shouldInterceptRequest(request);
        // The "\\A" delimiter makes Scanner return the whole stream as one token.
        String html = new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html, html.contains("<h1>welriro</h1>"));
        assertTrue(html.contains("androidBridge"));
    }

    @Test
    public void shareOpensTheShareSheetWithTextAndUrl() throws Exception {
        Page page = new Page();
        JSObject options = new JSObject();
        options.put("title", "Invite");
        options.put("text", "Come along");
        options.put("url", "https://example.com/a");
        // Success only means the chooser was started.
        assertTrue(page.call("White2Share", "share", options).getBoolean("success"));

        Intent chooser = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Invite", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Come along\nhttps://example.com/a", send.getStringExtra(Intent.EXTRA_TEXT));

        // With neither text nor url the call fails with SHARE_CONTENT_EMPTY.
        JSONObject empty = page.call("White2Share", "share", new JSObject());
        assertFalse(empty.getBoolean("success"));
        assertEquals("SHARE_CONTENT_EMPTY", empty.getJSONObject("error").getString("code"));
    }
}
