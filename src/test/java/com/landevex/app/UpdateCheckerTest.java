/*
 * Drives MainActivity's update check end to end against ShopServer. A test serves a manifest JSON
 * (versionCode, apk, and optionally versionName, notes and minVersionCode) and sometimes a package
 * file. It then launches or resumes the activity and reads the dialog that results as
 * "title|message|buttons". settle() is the synchronisation point: it waits on the checker's worker
 * executor, then drains the main looper so that whatever the worker posted runs. Static state that
 * would carry over between tests is reset by reflection in setUp: the six-hour throttle timestamp
 * and FileProvider's cache.
 */
package com.landevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private static final String APK_PATH = "/downloads/app.apk";
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppStart.installWebView();
        ShopServer.install();
        // Zeroing the static timestamp of the last check means the launch in every test really
        // fetches the manifest, instead of being skipped by the throttle.
        field(UpdateChecker.class, "lastCheckAt").setLong(null, 0L);
        // Static in the host and the library: each test has its own data folder and starts without the permission.
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        // The fields read this way are private, so access is forced.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void serve(String path, byte[] body) {
        // Keyed by request path. The https URL for the shop's host is routed to this loopback
        // server, and any path not in the map gets a 404.
        ShopServer.files.put(path, body);
    }

    private static void manifest(String json) {
        serve(ShopServer.MANIFEST_PATH, json.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] apk() throws Exception {
        // A relative path, resolved against the working directory, so the test runs from the
        // module root, where the build leaves this version 8 package.
        return Files.readAllBytes(Paths.get("target/update-apk/app-v8.apk"));
    }

    /** Waits for the checker's worker thread to finish what it was given, then runs what it posted. */
    private void settle() throws Exception {
        // The checker is read from the live activity's private field, so each controller's own
        // worker is awaited.
        Object checker = field(MainActivity.class, "updateChecker").get(controller.get());
        ((ExecutorService) field(UpdateChecker.class, "worker").get(checker)).submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    private void resume() throws Exception {
        controller.pause().resume();
        settle();
    }

    /** The showing dialog as "title|message|buttons", or null. */
    private static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog still returns a dialog after it is dismissed, so only a dialog that is
        // still showing counts.
        return dialog == null || !dialog.isShowing() ? null : describe((AlertDialog) dialog);
    }

    private static String describe(AlertDialog dialog) {
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        TextView message = dialog.findViewById(android.R.id.message);
        // A hidden or missing message leaves an empty segment, so the button labels keep their
        // positions. For example, the offer renders as "发现新版本 1.7|修复了若干问题|立即更新|以后再说".
        text.append('|').append(message == null || message.getVisibility() != View.VISIBLE ? "" : message.getText());
        // Only the positive and negative buttons are read, in that order, and each only if it is
        // visible.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (dialog.getButton(which).getVisibility() == View.VISIBLE) text.append('|').append(dialog.getButton(which).getText());
        }
        return text.toString();
    }

    private void click(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The main looper is idled first so the click's handler runs, then settle waits for any
        // work that handler gave the worker.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /** Serves the version 8 package as the given version, and taps 立即更新 in the offer. */
    private void downloadAdvertised(int versionCode) throws Exception {
        // The test relies on the relative name app.apk resolving to APK_PATH on the shop's host.
        manifest("{\"versionCode\":" + versionCode + ",\"apk\":\"app.apk\"}");
        serve(APK_PATH, apk());
        launch();
        click(DialogInterface.BUTTON_POSITIVE);
    }

    private File downloaded() {
        // The path where the checker is expected to keep the downloaded package, under the app's
        // cache folder.
        return new File(controller.get().getCacheDir(), "update/app-update.apk");
    }

    @Test
    public void newerVersionIsOfferedAndNotCheckedAgainWithinSixHours() throws Exception {
        manifest("{\"versionCode\":8,\"apk\":\"app.apk\",\"versionName\":\"1.7\",\"notes\":\"修复了若干问题\"}");
        launch();

        // versionName is appended to the title and notes become the message; with no
        // minVersionCode the offer has both buttons and can be dismissed.
        assertEquals("发现新版本 1.7|修复了若干问题|立即更新|以后再说", shown());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        ShadowDialog.getLatestDialog().dismiss();
        resume();
        // A resume right after the launch is within six hours, so the request count stays at the
        // launch's single manifest fetch.
        assertEquals(1, ShopServer.requests.get());
    }

    @Test
    public void belowMinVersionCodeTheUpdateIsMandatory() throws Exception {
        manifest("{\"versionCode\":8,\"apk\":\"app.apk\",\"minVersionCode\":8}");
        launch();

        // With minVersionCode 8 and no notes, the title has no version, the standard message
        // appears, the 以后再说 button is dropped and the dialog cannot be cancelled.
        assertEquals("发现新版本|新版本已发布，更新后继续使用。|立即更新", shown());
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void sameVersionOrApkElsewhereShowsNothing() throws Exception {
        // None of these may produce a dialog: versionCode 7, a package on another host, plain http
        // on the shop's host, and the shop's host with an explicit port.
        String[] manifests = {
                "{\"versionCode\":7,\"apk\":\"app.apk\"}",
                "{\"versionCode\":8,\"apk\":\"https://cdn.shop.example/app.apk\"}",
                "{\"versionCode\":8,\"apk\":\"http://" + ShopServer.HOST + "/app.apk\"}",
                "{\"versionCode\":8,\"apk\":\"https://" + ShopServer.HOST + ":8443/app.apk\"}",
        };
        launch();
        for (String json : manifests) {
            // Reset each round so that every resume fetches the next manifest despite the
            // throttle.
            field(UpdateChecker.class, "lastCheckAt").setLong(null, 0L);
            manifest(json);
            resume();
            assertNull(json, shown());
        }
    }

    @Test
    public void failedCheckIsTriedAgainAtTheNextResume() throws Exception {
        // With no manifest served the fetch gets a 404: the request is counted but no dialog
        // appears.
        launch();
        assertEquals(1, ShopServer.requests.get());
        assertNull(shown());

        manifest("{\"versionCode\":8,\"apk\":\"app.apk\"}");
        // A failed check must not start the six-hour wait, so the next resume fetches again and
        // offers the update.
        resume();
        assertEquals("发现新版本|新版本已发布，更新后继续使用。|立即更新|以后再说", shown());
    }

    @Test
    public void downloadShowsProgressAndKeepsThePackage() throws Exception {
        downloadAdvertised(8);

        // The progress dialog may be dismissed by now, so every dialog shown so far is searched.
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> describe((AlertDialog) d).startsWith("正在下载新版本|")));
        assertArrayEquals(apk(), Files.readAllBytes(downloaded().toPath()));
        assertTrue(shown().startsWith("下载好了|"));
    }

    @Test
    public void packageBelowTheAdvertisedVersionOrNoPackageIsDeletedAndRetried() throws Exception {
        // The version 8 package advertised as 9 must be rejected and deleted, leaving a retry
        // offer.
        downloadAdvertised(9);
        assertEquals("下载没成功|请检查网络后再试，也可以到网站「客户端下载」重新下载。|重试|取消", shown());
        assertFalse(downloaded().exists());

        serve(APK_PATH, "not a package".getBytes(StandardCharsets.UTF_8));
        int requests = ShopServer.requests.get();
        // Retry re-downloads the package only, one more request rather than another manifest
        // fetch, and a body that is not a package fails the same way.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(requests + 1, ShopServer.requests.get());
        assertTrue(shown().startsWith("下载没成功|"));
        assertFalse(downloaded().exists());
    }

    @Test
    public void installAsksForPermissionOnceRemindsThenHandsTheApkToTheInstaller() throws Exception {
        downloadAdvertised(8);
        assertTrue(shown().startsWith("下载好了|"));

        // Without the install permission, the first tap sends the user to the unknown-sources
        // setting for this package.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.landevex.app", settings.getDataString());
        int requests = ShopServer.requests.get();
        // Returning still without permission shows the reminder and does not touch the network.
        resume();
        assertTrue(shown().startsWith("还差一步|"));
        assertEquals(requests, ShopServer.requests.get());

        click(DialogInterface.BUTTON_POSITIVE);
        // The second settings intent is consumed so that the next started activity is the
        // installer's.
        shadowOf(controller.get()).getNextStartedActivity();
        shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
        resume();
        // Once the permission is granted, resume hands the kept package to the installer through
        // the FileProvider content URI, with a read grant so the installer can open it.
        Intent install = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getDataString().startsWith("content://com.landevex.app.fileprovider/"));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
