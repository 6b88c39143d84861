/*
 * Shares text through Android's system share sheet: it builds one plain-text send intent from the
 * call's text and url, puts the optional title in as subject and chooser title, and starts a
 * chooser. The call resolves once the chooser has started, and is rejected when there is nothing
 * to send or the chooser can't be opened.
 */
package com.welriro.app;

import android.content.Intent;
import android.text.TextUtils;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "White2Share")
public class White2SharePlugin extends Plugin {

    @PluginMethod
    public void share(PluginCall call) {
        String title = call.getString("title");
        String text = call.getString("text");
        String url = call.getString("url");
        // The call is rejected only when text and url are both missing or empty; a missing title
        // is allowed.
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(url)) {
            call.reject("Nothing to share", "SHARE_CONTENT_EMPTY");
            return;
        }

        String content = TextUtils.isEmpty(text) ? url : TextUtils.isEmpty(url) ? text : text + "\n" + url;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);

        try {
            Intent chooser = Intent.createChooser(intent, title);
            // Starting an activity from a context that isn't an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            // Resolving means the sheet opened, not that the user shared anything.
            call.resolve();
        } catch (Exception error) {
            call.reject("Unable to open share sheet", "SHARE_UNAVAILABLE", error);
        }
    }
}
