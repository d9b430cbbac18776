/*
 * Checks a JSON manifest for a newer build, offers it in a dialog, downloads the APK into the
 * cache and hands it to the system installer. checkIfDue runs on each resume. Network and disk
 * work runs on one background thread, and every dialog change is posted back to the main thread.
 * The dialog field holds whichever dialog is current. pendingApk keeps a downloaded file across a
 * detour to the install-permission screen, so the next checkIfDue resumes installing instead of
 * checking again.
 */
package com.landevex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdateChecker {
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, so at most one check starts every six hours.
     */
    private static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * Static, so the interval spans activity re-creations within the process rather than one
     * instance; 0 means check at the next resume.
     */
    private static long lastCheckAt = 0L;

    private final Activity activity;
    /**
     * A single thread runs checks and downloads one at a time, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private File pendingApk;

    UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    void checkIfDue() {
        // Returning from the permission screen: retry installing the file already downloaded
        // rather than hitting the network.
        if (pendingApk != null) {
            installWhenAllowed(pendingApk);
            return;
        }

        long now = System.currentTimeMillis();
        // No check while a dialog is showing or inside the interval, e.g. a resume two hours after
        // the last check returns here. The time is recorded before the request, so quick repeated
        // resumes do not start duplicate requests.
        if ((dialog != null && dialog.isShowing()) || now - lastCheckAt < CHECK_INTERVAL_MS) return;
        lastCheckAt = now;

        worker.execute(() -> {
            try {
                // The timestamp parameter makes each URL distinct, so caches along the way cannot
                // serve an old manifest.
                URL manifestUrl = new URL(BuildConfig.UPDATE_MANIFEST_URL + "?t=" + System.currentTimeMillis());
                // Reads at most 64 KiB; a larger body throws and ends in the catch below.
                JSONObject manifest = new JSONObject(new String(read(manifestUrl, 64 * 1024), StandardCharsets.UTF_8));
                long latest = manifest.getLong("versionCode");
                long current = currentVersionCode();
                // An equal or older version ends quietly, and lastCheckAt stays set, so the next
                // check waits the full interval.
                if (latest <= current) return;

                // The apk field may be relative and resolves against the manifest URL, e.g.
                // "app.apk" lands in the manifest's directory.
                URL apkUrl = new URL(manifestUrl, manifest.getString("apk"));
                // The download is offered only from the manifest's own host, protocol and port;
                // any other location is dropped without a dialog.
                if (!apkUrl.getHost().equals(manifestUrl.getHost())
                        || !apkUrl.getProtocol().equals(manifestUrl.getProtocol())
                        || apkUrl.getPort() != manifestUrl.getPort())
                    return;
                // Mandatory when the installed version is below minVersionCode; a missing field
                // defaults to 0, so the update is then never mandatory.
                boolean mandatory = current < manifest.optLong("minVersionCode", 0L);
                String name = manifest.optString("versionName", "");
                String notes = manifest.optString("notes", "");
                main.post(() -> offer(apkUrl, latest, name, notes, mandatory));
            } catch (Exception ignored) {
                // Network, HTTP, JSON and package lookup failures all land here; resetting the
                // time lets the next resume retry at once.
                lastCheckAt = 0L;
                // 无网络时不骚扰用户；下次回到前台再安静重试。
            }
        });
    }

    private void offer(URL apkUrl, long versionCode, String versionName, String notes, boolean mandatory) {
        // The result arrives asynchronously, so nothing is shown once the activity is finishing or
        // destroyed.
        if (gone()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(versionName.isEmpty() ? "发现新版本" : "发现新版本 " + versionName)
                .setMessage(notes.isEmpty() ? "新版本已发布，更新后继续使用。" : notes)
                .setCancelable(!mandatory)
                .setPositiveButton("立即更新", (d, w) -> download(apkUrl, versionCode));
        // A mandatory update gets no dismiss button, and setCancelable above blocks back and
        // outside taps.
        if (!mandatory) builder.setNegativeButton("以后再说", null);
        dialog = builder.show();
    }

    private void download(URL apkUrl, long versionCode) {
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // 24 dp converted to pixels, e.g. 72 px at density 3.
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        progress.setPadding(pad, pad / 2, pad, 0);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("正在下载新版本")
                .setView(progress)
                .setCancelable(false)
                .show();

        worker.execute(() -> {
            File dir = new File(activity.getCacheDir(), "update");
            File target = new File(dir, "app-update.apk");
            try {
                // A failure to create the directory goes through the same failure dialog as a
                // network error.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("UPDATE_DIR");
                HttpURLConnection c = open(apkUrl);
                // Returns -1 when the server sends no length; the percent then stays 0 for the
                // whole download.
                long total = c.getContentLengthLong();
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[64 * 1024];
                    long downloaded = 0;
                    int lastPercent = -1;
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        downloaded += read;
                        // Example: 3,000,000 of 12,000,000 bytes gives 25. A post happens only
                        // when the whole percent changes, so the main thread sees at most 101
                        // updates rather than one per buffer.
                        int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
                        if (percent != lastPercent) {
                            main.post(() -> progress.setProgress(percent));
                            lastPercent = percent;
                        }
                    }
                } finally {
                    c.disconnect();
                }

                // The file must parse as a package carrying this app's name and at least the
                // advertised version code; otherwise the catch deletes it.
                PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(target.getPath(), 0);
                if (archive == null || !activity.getPackageName().equals(archive.packageName)
                        || versionCode(archive) < versionCode)
                    throw new IllegalStateException("UPDATE_APK_MISMATCH");

                // Only on this path is the file kept and passed on for installing.
                main.post(() -> {
                    dismiss();
                    if (!gone()) installWhenAllowed(target);
                });
            } catch (Exception ignored) {
                // Removes a partial or rejected file so it never reaches the installer; Retry
                // starts a fresh download with the same arguments.
                target.delete();
                lastCheckAt = 0L;
                main.post(() -> {
                    dismiss();
                    if (gone()) return;
                    dialog = new AlertDialog.Builder(activity)
                            .setTitle("下载没成功")
                            .setMessage("请检查网络后再试，也可以到网站「客户端下载」重新下载。")
                            .setPositiveButton("重试", (d, w) -> download(apkUrl, versionCode))
                            .setNegativeButton("取消", null)
                            .show();
                });
            }
        });
    }

    private void installWhenAllowed(File apk) {
        // From Android 8 the user must allow this app to install packages; without that, the flow
        // detours through system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            // Identical only when checkIfDue passes back the remembered file after a settings
            // visit, so the first attempt shows the full explanation and later ones a short
            // reminder.
            if (pendingApk == apk) {
                // 用户已从系统设置返回但仍未打开开关，继续提供直达入口。
                pendingApk = null;
                dialog = new AlertDialog.Builder(activity)
                        .setTitle("还差一步")
                        .setMessage("需要允许「示例商店」安装应用，才能完成更新。")
                        .setPositiveButton("去允许", (d, w) -> askInstallPermission(apk))
                        .setNegativeButton("取消", null)
                        .show();
            } else {
                dialog = new AlertDialog.Builder(activity)
                        .setTitle("下载好了")
                        .setMessage("第一次更新需要允许「示例商店」安装应用。点「去允许」后打开开关，再返回 APP 即可安装。")
                        .setPositiveButton("去允许", (d, w) -> askInstallPermission(apk))
                        .setNegativeButton("取消", null)
                        .show();
            }
            return;
        }
        // Cleared before launching the installer, so returning to the app does not start
        // installation a second time.
        pendingApk = null;
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        // The installer gets a content URI with temporary read permission rather than a raw file
        // path.
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(install);
    }

    private void askInstallPermission(File apk) {
        // Remembered so the checkIfDue that runs when the user returns retries the install.
        pendingApk = apk;
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
    }

    private boolean gone() {
        // Posted callbacks check this before touching dialogs, since the activity can end while
        // the worker runs.
        return activity.isFinishing() || activity.isDestroyed();
    }

    private void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // Always nulled, so the showing test in checkIfDue never sees a stale dialog.
        dialog = null;
    }

    private long currentVersionCode() throws PackageManager.NameNotFoundException {
        return versionCode(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
    }

    private static long versionCode(PackageInfo info) {
        // getLongVersionCode exists from Android 9; earlier releases read the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static HttpURLConnection open(URL url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setUseCaches(false);
        // Redirects are not followed, so any answer other than 200, including a 3xx, throws.
        c.setInstanceFollowRedirects(false);
        if (c.getResponseCode() != 200) {
            c.disconnect();
            throw new IllegalStateException("UPDATE_HTTP_" + c.getResponseCode());
        }
        return c;
    }

    private static byte[] read(URL url, int maxBytes) throws Exception {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                // Checked after each write, so the limit is passed by at most one 8192-byte buffer
                // before the read aborts.
                if (out.size() > maxBytes) throw new IllegalStateException("UPDATE_MANIFEST_TOO_LARGE");
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }
}
