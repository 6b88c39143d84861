/*
 * Checks and opens the per-app install permission, and downloads an APK into the cache's updates
 * folder before handing it to the system installer. downloadAndInstall validates its input, then
 * on a worker thread runs downloadApk: an HTTP GET streamed to a file, with an optional SHA-256
 * check. The worker then opens the installer on the UI thread and waits for it. Each step posts a
 * downloadProgress event with a phase. The two fields hold the throttle state for download events
 * and are reset at the start of each download. Results and errors are settled on the UI thread
 * when an activity exists.
 */
package com.welriro.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@CapacitorPlugin(name = "AndroidUpdater")
public class AndroidUpdaterPlugin extends Plugin {

    /**
     * Time in ms of the last downloading event. Because it starts at 0, the first indeterminate
     * chunk always emits, since now - 0 is at least 500.
     */
    private long lastProgressEmitAt = 0;
    /**
     * Starts at -1, which no real percent equals, so the first determinate chunk always emits.
     */
    private int lastProgressPercent = -1;

    @PluginMethod
    public void getInstallPermissionStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", canInstallPackages());
        call.resolve(result);
    }

    @PluginMethod
    public void openInstallPermissionSettings(PluginCall call) {
        if (getContext() == null) {
            call.reject("Context unavailable", "CONTEXT_UNAVAILABLE");
            return;
        }

        try {
            // The package: URI opens the settings screen for this app's own unknown-sources
            // toggle. NEW_TASK is added because the launch comes from a context rather than from
            // an activity result flow.
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("Unable to open install settings", "SETTINGS_UNAVAILABLE", error);
        }
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        final String downloadUrl = call.getString("url");
        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
            call.reject("Download URL is required", "INVALID_URL");
            return;
        }

        // The permission is checked before any bytes are fetched. The user must grant it through
        // openInstallPermissionSettings and retry.
        if (!canInstallPackages()) {
            call.reject(
                "Install permission required",
                "INSTALL_PERMISSION_REQUIRED"
            );
            return;
        }

        // Both values are normalized on the calling thread. An absent sha256 becomes "", which
        // later skips verification.
        final String fileName = sanitizeFileName(call.getString("fileName"));
        final String sha256 = normalizeHash(call.getString("sha256"));

        new Thread(() -> {
            try {
                // Resets the throttle so that a previous run's last percent or timestamp cannot
                // suppress this run's first event.
                resetProgressTracking();
                File apkFile = downloadApk(downloadUrl.trim(), fileName, sha256);
                // "started" only means the installer activity was launched, not that installation
                // finished. Any exception from the download, hash check or installer lands in the
                // catch below.
                notifyProgress("installing", 100, apkFile.length(), apkFile.length(), false, null);
                openInstallerOnMainThread(apkFile);

                JSObject result = new JSObject();
                result.put("started", true);
                resolveOnMain(call, result);
            } catch (Exception error) {
                // A progress of -1 leaves the progress field out of the payload. The error message
                // is attached only if it is non-blank.
                notifyProgress("failed", -1, 0, 0, true, error.getMessage());
                rejectOnMain(call, "Failed to download update package", "DOWNLOAD_INSTALL_FAILED", error);
            }
        }).start();
    }

    private boolean canInstallPackages() {
        // canRequestPackageInstalls exists from API 26 (O) onward, so earlier versions report
        // true. With no context the result is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        PackageManager packageManager = getContext() != null ? getContext().getPackageManager() : null;
        return packageManager != null && packageManager.canRequestPackageInstalls();
    }

    private File downloadApk(String downloadUrl, String fileName, String expectedSha256) throws Exception {
        if (getContext() == null) {
            throw new IllegalStateException("Context unavailable");
        }

        File updateDir = new File(getContext().getCacheDir(), "updates");
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            throw new IllegalStateException("Failed to create update cache directory");
        }

        File apkFile = new File(updateDir, fileName);
        // A previous file with the same name is removed first. If it cannot be removed, the update
        // aborts instead of writing over it.
        if (apkFile.exists() && !apkFile.delete()) {
            throw new IllegalStateException("Failed to clear existing update package");
        }

        notifyProgress("connecting", -1, 0, 0, true, null);

        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        // Connect timeout is 15 s and each read may block up to 30 s. A stalled stream therefore
        // fails after 30 s of silence, not after a total time limit.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod("GET");
        connection.connect();
        final int responseCode = connection.getResponseCode();
        // Any status outside 200–299, for example 304 or 404, aborts before the body is read. The
        // disconnect here covers this path because the finally block below is not yet active.
        if (responseCode < 200 || responseCode >= 300) {
            connection.disconnect();
            throw new IllegalStateException("Unexpected response code: " + responseCode);
        }

        // This is -1 when the server sends no Content-Length, which makes emitDownloadProgress
        // report indeterminate progress.
        final long totalBytes = connection.getContentLengthLong();
        try (
            InputStream inputStream = connection.getInputStream();
            FileOutputStream outputStream = new FileOutputStream(apkFile)
        ) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            long downloadedBytes = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                downloadedBytes += bytesRead;
                // Called for every chunk of up to 8 KB. The throttle inside keeps event volume
                // low.
                emitDownloadProgress(downloadedBytes, totalBytes);
            }
            outputStream.flush();
        } finally {
            connection.disconnect();
        }

        // Verification runs only when a hash was supplied. On a mismatch the file stays in the
        // cache until the next download of the same name deletes it.
        if (!expectedSha256.isEmpty()) {
            notifyProgress("verifying", 100, apkFile.length(), apkFile.length(), true, null);
            String actualSha256 = computeSha256(apkFile);
            if (!expectedSha256.equalsIgnoreCase(actualSha256)) {
                throw new IllegalStateException("APK hash mismatch");
            }
        }

        return apkFile;
    }

    private void openInstaller(File apkFile) {
        if (getContext() == null) {
            throw new IllegalStateException("Context unavailable");
        }

        // The authority packageName + ".fileprovider" must match a declared FileProvider whose
        // paths cover cache/updates, otherwise getUriForFile throws IllegalArgumentException.
        Uri apkUri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            apkFile
        );

        // ACTION_INSTALL_PACKAGE is tried first. The read-URI grant lets the installer open the
        // content URI.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);

        PackageManager packageManager = getContext().getPackageManager();
        if (packageManager != null && intent.resolveActivity(packageManager) != null) {
            getContext().startActivity(intent);
            return;
        }

        // The fallback is a plain ACTION_VIEW with the same URI and MIME type, for devices where
        // no activity handles ACTION_INSTALL_PACKAGE.
        Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
        fallbackIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (packageManager != null && fallbackIntent.resolveActivity(packageManager) != null) {
            getContext().startActivity(fallbackIntent);
            return;
        }

        // Reached only when neither intent resolves. The exception propagates to
        // downloadAndInstall's catch and becomes DOWNLOAD_INSTALL_FAILED.
        throw new ActivityNotFoundException("No activity found to install APK");
    }

    /**
     * Runs openInstaller on the UI thread and blocks the calling worker until it returns, so that
     * its exception is rethrown in the worker's try block. Without an activity, it runs on the
     * current thread.
     */
    private void openInstallerOnMainThread(File apkFile) throws Exception {
        if (getActivity() == null) {
            openInstaller(apkFile);
            return;
        }

        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Exception> errorRef = new AtomicReference<>(null);

        getActivity().runOnUiThread(() -> {
            try {
                openInstaller(apkFile);
            } catch (Exception error) {
                errorRef.set(error);
            } finally {
                latch.countDown();
            }
        });

        // There is no timeout. The worker waits for as long as the UI thread takes to run the
        // posted task.
        latch.await();

        if (errorRef.get() != null) {
            throw errorRef.get();
        }
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen, and ensures an
     * .apk suffix. For example, " my update v2 " becomes "my-update-v2.apk", and "v1.2/app"
     * becomes "v1.2-app.apk", so no path separator survives. Null or blank input gives
     * "app-update.apk".
     */
    private String sanitizeFileName(String input) {
        if (input == null || input.trim().isEmpty()) {
            return "app-update.apk";
        }

        String safeName = input.trim().replaceAll("[^a-zA-Z0-9._-]", "-");
        if (!safeName.endsWith(".apk")) {
            safeName = safeName + ".apk";
        }

        return safeName;
    }

    private String normalizeHash(String hash) {
        // Null maps to "", which downloadApk reads as "no hash to check".
        return hash == null ? "" : hash.trim().toLowerCase();
    }

    private void resetProgressTracking() {
        lastProgressEmitAt = 0;
        lastProgressPercent = -1;
    }

    private void emitDownloadProgress(long downloadedBytes, long totalBytes) {
        // Example: 1,234,567 of 2,000,000 bytes gives 61.73, which rounds to 62. The min caps it
        // at 100 if more bytes arrive than were declared. Determinate events fire when the percent
        // changes or 500 ms have passed, and indeterminate events fire only every 500 ms.
        boolean indeterminate = totalBytes <= 0;
        int progress = indeterminate
            ? -1
            : (int) Math.min(100, Math.round((downloadedBytes * 100.0) / totalBytes));
        long now = System.currentTimeMillis();
        boolean shouldEmit = indeterminate
            ? now - lastProgressEmitAt >= 500
            : progress != lastProgressPercent || now - lastProgressEmitAt >= 500;
        if (!shouldEmit) {
            return;
        }

        lastProgressEmitAt = now;
        lastProgressPercent = progress;
        notifyProgress("downloading", progress, downloadedBytes, totalBytes, indeterminate, null);
    }

    private void notifyProgress(
        String phase,
        int progress,
        long bytesDownloaded,
        long totalBytes,
        boolean indeterminate,
        String message
    ) {
        JSObject payload = new JSObject();
        payload.put("phase", phase);
        // A negative progress, meaning indeterminate or failed, is left out instead of being sent
        // as -1.
        if (progress >= 0) {
            payload.put("progress", progress);
        }
        payload.put("bytesDownloaded", bytesDownloaded);
        payload.put("totalBytes", totalBytes);
        payload.put("indeterminate", indeterminate);
        if (message != null && !message.trim().isEmpty()) {
            payload.put("message", message);
        }
        notifyListeners("downloadProgress", payload);
    }

    /**
     * Streams the file through a DigestInputStream in 8 KB reads, then formats each of the 32
     * digest bytes as two lowercase hex digits, giving 64 characters.
     */
    private String computeSha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (
            InputStream inputStream = new FileInputStream(file);
            DigestInputStream digestInputStream = new DigestInputStream(inputStream, digest)
        ) {
            byte[] buffer = new byte[8192];
            while (digestInputStream.read(buffer) != -1) {
                // Drain the stream so the digest is updated.
            }
        }

        byte[] bytes = digest.digest();
        StringBuilder result = new StringBuilder();
        for (byte current : bytes) {
            result.append(String.format("%02x", current));
        }
        return result.toString();
    }

    /**
     * The call is settled on the UI thread when an activity exists, and directly on the current
     * thread otherwise.
     */
    private void resolveOnMain(PluginCall call, JSObject result) {
        if (getActivity() == null) {
            call.resolve(result);
            return;
        }

        getActivity().runOnUiThread(() -> call.resolve(result));
    }

    private void rejectOnMain(PluginCall call, String message, String code, Exception error) {
        if (getActivity() == null) {
            call.reject(message, code, error);
            return;
        }

        getActivity().runOnUiThread(() -> call.reject(message, code, error));
    }
}
