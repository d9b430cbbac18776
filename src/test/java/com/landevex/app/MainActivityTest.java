/*
 * Checks MainActivity under Robolectric, mostly through what it leaves behind: the AppLaunch
 * plugin, the launch overlay over android.R.id.content, the message channel, the permission
 * request and the service intents the shadow application records. setUp resets shared static state
 * before each test: the WebView package the Bridge needs, an empty ShopServer, and the keep-alive
 * service's static running flag. overlay() finds the overlay by the drawable it was inflated from.
 * hideFromWeb() drives the web-to-native path the way the page would, then waits for the bridge's
 * reply.
 */
package com.landevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppStart.installWebView();
        ShopServer.install();
        // The flag is static and outlives a test in the same JVM, so without this reset a service
        // started in an earlier test would stop resume from asking for it.
        MessageKeepAliveService.running = false;
    }

    /**
     * Returns null once the overlay is gone, because the remaining last child no longer has a
     * background created from R.drawable.launch_window.
     */
    private static View overlay(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last.getBackground() != null
                && shadowOf(last.getBackground()).getCreatedFromResId() == R.drawable.launch_window ? last : null;
    }

    /** Plays the web layer: posts to androidBridge what Capacitor's native-bridge.js posts for AppLaunch.hide. */
    private static void hideFromWeb(MainActivity activity, String callbackId) {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"AppLaunch\",\"methodName\":\"hide\",\"options\":{}}");
        // Wall-clock limit of 5 s (5_000_000_000 ns): the bridge may take the message off the main
        // thread, so the main looper is idled repeatedly until JavaScript containing the callback
        // id has been evaluated, or the assertion fails.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (webView.getLastEvaluatedJavascript() == null || !webView.getLastEvaluatedJavascript().contains(callbackId)) {
            assertTrue("the bridge answered the call", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startRegistersPluginLaysOverlayCreatesChannelAndAsksForPermissionAndService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.getBridge().getPlugin("AppLaunch"));
        assertNotNull(overlay(activity));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class)
                .getNotificationChannel(MainActivity.MESSAGE_CHANNEL_ID).getImportance());
        // POST_NOTIFICATIONS starts ungranted in Robolectric, so setup is expected to request
        // exactly this one permission.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The shadow only records the intent; the service itself is not created here.
        assertEquals(MessageKeepAliveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void grantedNotificationPermissionIsNotAskedAgain() {
        // Granted before the activity is built, so onCreate already sees the permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void hideFromTheWebLayerRemovesOverlayAndResolvesTheCall() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        hideFromWeb(activity, "7");

        assertNull(overlay(activity));
        // The test expects hide to swap the window background to this opaque colour as well as
        // drop the overlay.
        assertEquals(0xFFF6FAF6, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertTrue(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript().contains("\"success\":true"));
    }

    @Test
    public void fallbackRemovesOverlayAt2500msAndALaterHideChangesNothing() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Captured before setup, so the fallback deadline is measured from the launch rather than
        // from whenever setup ends. For example, if setup uses 100 ms of looper time, the next
        // line idles 2399 ms to stand 1 ms short of 2500.
        long start = SystemClock.uptimeMillis();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.idleFor(Duration.ofMillis(start + 2499 - SystemClock.uptimeMillis()));
        assertNotNull(overlay(activity));
        main.idleFor(Duration.ofMillis(1));
        assertNull(overlay(activity));

        // A distinctive background, compared by identity below, shows that a hide arriving after
        // the fallback neither resets the window background nor brings the overlay back.
        Drawable afterFallback = new ColorDrawable(0xFF000000);
        activity.getWindow().setBackgroundDrawable(afterFallback);
        hideFromWeb(activity, "8");
        main.idle();
        assertSame(afterFallback, activity.getWindow().getDecorView().getBackground());
    }

    @Test
    public void resumeRestartsOnlyAStoppedServiceAndOnlyARealFinishStopsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent asked = shadowOf(app).getNextStartedService();
        // Cleared so that every getNextStartedService below reports only what resume asks for.
        shadowOf(app).clearStartedServices();
        // Starting the service sets its static running flag, which is what resume consults.
        ServiceController<MessageKeepAliveService> keepAlive =
                Robolectric.buildService(MessageKeepAliveService.class, asked).create().startCommand(0, 1);

        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
        // Destroying the service clears the flag, so the next resume must ask for the service
        // again.
        keepAlive.destroy();
        controller.pause().resume();
        assertEquals(asked.getComponent(), shadowOf(app).getNextStartedService().getComponent());

        // A recreate is not a real finish (isFinishing is false), so the service must not be
        // stopped.
        controller.recreate();
        assertNull(shadowOf(app).getNextStoppedService());
        controller.pause().stop();
        // finish() before destroy makes isFinishing true, the only case in which destroy is
        // expected to stop the service.
        controller.get().finish();
        controller.destroy();
        assertEquals(asked.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }
}
