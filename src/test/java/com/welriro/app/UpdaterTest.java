/*
 * Robolectric tests of the AndroidUpdater plugin through Page. The first test checks that the
 * install permission gates both its status and the download. The second checks that the settings
 * intent targets this package. The third serves a fixed file from a local HttpServer, downloads it
 * with a matching SHA-256, and checks the stored file, the installer intent and the progress
 * events. It then checks that a wrong hash fails with a "failed" progress event.
 */
package com.welriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private final Page page = new Page();
    /**
     * The shadow package manager lets the tests switch the install permission and register an
     * installer activity.
     */
    private final ShadowPackageManager packageManager = shadowOf(page.activity.getPackageManager());

    private JSONObject call(String methodName, JSObject options) {
        return page.call("AndroidUpdater", methodName, options);
    }

    @Test
    public void installPermissionGatesStatusAndDownload() throws Exception {
        packageManager.setCanRequestPackageInstalls(false); // Robolectric keeps it from an earlier test
        assertFalse(call("getInstallPermissionStatus", new JSObject()).getJSONObject("data").getBoolean("granted"));
        JSObject options = new JSObject();
        options.put("url", " ");
        // A blank url is refused as INVALID_URL.
        assertEquals("INVALID_URL", call("downloadAndInstall", options).getJSONObject("error").getString("code"));
        options.put("url", "http://127.0.0.1:9/update.apk");
        // The url is now well formed, so the error expected is the permission one.
        assertEquals("INSTALL_PERMISSION_REQUIRED", call("downloadAndInstall", options).getJSONObject("error").getString("code"));

        packageManager.setCanRequestPackageInstalls(true);
        assertTrue(call("getInstallPermissionStatus", new JSObject()).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void openInstallPermissionSettingsOpensThisPackagesScreen() throws Exception {
        assertTrue(call("openInstallPermissionSettings", new JSObject()).getBoolean("success"));
        Intent settings = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings intent names this app's own package in a package: URI.
        assertEquals("package:com.welriro.app", settings.getDataString());
    }

    @Test
    public void downloadAndInstallVerifiesTheUpdateAndOpensTheInstaller() throws Exception {
        // Fixed content of 200000 bytes gives a known length and a digest computed below.
        byte[] apk = new byte[200000];
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        packageManager.setCanRequestPackageInstalls(true);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallActivity");
        // An activity that accepts ACTION_INSTALL_PACKAGE for content APK data gives the install
        // intent a target to resolve to.
        packageManager.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        packageManager.addIntentFilterForActivity(installer, filter);
        // The progress listener is registered before the download, so every phase event is kept.
        String progress = page.listen("AndroidUpdater", "downloadProgress");
        StringBuilder sha256 = new StringBuilder();
        for (byte current : MessageDigest.getInstance("SHA-256").digest(apk)) {
            // The digest is written as uppercase hex, and the test expects the plugin to accept
            // that case.
            sha256.append(String.format("%02X", current));
        }

        JSObject options = new JSObject();
        options.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.apk");
        options.put("fileName", "welriro 2");
        options.put("sha256", sha256);
        JSONObject answer = call("downloadAndInstall", options);
        assertTrue(answer.toString(), answer.getJSONObject("data").getBoolean("started"));
        // The file name "welriro 2" is stored as "welriro-2.apk" in the cache's updates folder.
        File stored = new File(page.activity.getCacheDir(), "updates/welriro-2.apk");
        assertEquals(apk.length, stored.length());
        Intent install = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer gets the file through the app's fileprovider authority, not a file path.
        assertEquals("content://com.welriro.app.fileprovider/updates/welriro-2.apk", install.getDataString());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<String> phases = new ArrayList<>();
        for (JSONObject event : page.events(progress)) {
            // Each event is written as phase plus progress, with -1 when progress is absent, for
            // example "connecting-1".
            phases.add(event.getString("phase") + event.optInt("progress", -1));
        }
        // Only the first event and the last three are pinned down, because the number of
        // downloading events in between isn't fixed.
        assertEquals(Arrays.asList("connecting-1", "downloading100", "verifying100", "installing100"),
            Arrays.asList(phases.get(0), phases.get(phases.size() - 3), phases.get(phases.size() - 2), phases.get(phases.size() - 1)));

        // "00" can't equal the digest, so verification fails and the call is rejected.
        options.put("sha256", "00");
        JSONObject mismatch = call("downloadAndInstall", options);
        assertEquals("DOWNLOAD_INSTALL_FAILED", mismatch.getJSONObject("error").getString("code"));
        // events returns every answer for this callback id, including those from the first
        // download, so the last one is the newest.
        List<JSONObject> events = page.events(progress);
        JSONObject failed = events.get(events.size() - 1);
        assertEquals("failed", failed.getString("phase"));
        assertEquals("APK hash mismatch", failed.getString("message"));
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }
}
