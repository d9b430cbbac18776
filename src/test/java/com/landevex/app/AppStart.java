/*
 * The app's start here, where Robolectric is the Android host: it launches MainActivity the way the
 * launcher does, by the manifest's MAIN/LAUNCHER intent, runs the service that it asks for, lets the
 * 2.5 s launch fallback pass, and prints what a person would see. Not part of the test suite: README's
 * start command runs it by name.
 */
package com.landevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The device's WebView package, whose version Capacitor's Bridge reads: the host's part. */
    static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void start() throws Exception {
        installWebView();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch)
                .setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("Started " + launch.getComponent().flattenToShortString()
                + "; views over android.R.id.content: " + content.getChildCount() + " (the web view and the launch overlay)");

        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("Service asked for: " + service.getComponent().flattenToShortString());
        MessageKeepAliveService keepAlive = Robolectric.buildService(MessageKeepAliveService.class, service)
                .create().startCommand(0, 1).get();
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Notification channel " + channel.getId() + " \"" + channel.getName()
                    + "\", importance " + channel.getImportance());
        }
        System.out.println("Foreground notification: "
                + shadowOf(shadowOf(keepAlive).getLastForegroundNotification()).getContentTitle());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        System.out.printf("After 2.5 s: views over android.R.id.content: %d (the launch overlay is gone); window background %08X%n",
                content.getChildCount(),
                ((android.graphics.drawable.ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    }
}
