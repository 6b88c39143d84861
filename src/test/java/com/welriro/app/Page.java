package com.welriro.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Stands in for the web page: posts Capacitor messages to the bridge and reads what it answers through evaluateJavascript. */
final class Page {

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final Bridge bridge = activity.getBridge();
    private final ShadowWebView webView = shadowOf(bridge.getWebView());
    private final List<JSONObject> answers = new ArrayList<>();
    private String lastScript;
    private int callbacks;

    /** Posts a plugin call as Capacitor's JS does and returns its callback id. */
    String send(String pluginId, String methodName, JSObject options) {
        String callbackId = "c" + ++callbacks;
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", options);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Calls a plugin method and waits for its answer: {success, data | error}. */
    JSONObject call(String pluginId, String methodName, JSObject options) {
        String callbackId = send(pluginId, methodName, options);
        for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; pump()) {
            for (JSONObject answer : answers) {
                if (callbackId.equals(answer.optString("callbackId"))) {
                    answers.remove(answer);
                    return answer;
                }
            }
        }
        throw new AssertionError("No answer to " + pluginId + "." + methodName);
    }

    /** Registers a listener for an event and returns its callback id. */
    String listen(String pluginId, String eventName) {
        JSObject options = new JSObject();
        options.put("eventName", eventName);
        return send(pluginId, "addListener", options);
    }

    /** The data of each answer that reached the page for this callback id within half a second. */
    List<JSONObject> events(String callbackId) {
        for (long deadline = System.currentTimeMillis() + 500; System.currentTimeMillis() < deadline; ) {
            pump();
        }
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject answer : answers) {
            if (callbackId.equals(answer.optString("callbackId"))) {
                events.add(answer.optJSONObject("data"));
            }
        }
        return events;
    }

    /** Runs what waits on the main thread, keeping each script that reaches the page. */
    void pump() {
        try {
            Thread.sleep(5);
            for (ShadowLooper looper = shadowOf(Looper.getMainLooper()); ; looper.runOneTask()) {
                String script = webView.getLastEvaluatedJavascript();
                if (script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                    answers.add(new JSONObject(script.substring(28, script.length() - 1)));
                }
                lastScript = script;
                if (looper.isIdle()) {
                    return;
                }
            }
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }
}
