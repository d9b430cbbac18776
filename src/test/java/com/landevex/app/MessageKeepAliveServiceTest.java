/*
 * Checks MessageKeepAliveService through its lifecycle. A start is expected to replace the old
 * mifan_keep_alive channel with the min-importance, silent mifan_keep_alive_quiet channel. It then
 * goes to the foreground as notification 4611 of type specialUse, opening MainActivity when
 * tapped, and sets the static running flag, which destroy clears. A refused foreground start or a
 * removed task is expected to make the service stop itself. The flag is reset in setUp because it
 * is static and shared with MainActivityTest.
 */
package com.landevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.ServiceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class MessageKeepAliveServiceTest {

    private final NotificationManager notifications =
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        MessageKeepAliveService.running = false;
    }

    @Test
    public void startGoesToTheForegroundSilentlyAndDestroyClearsTheFlag() {
        // The old channel is created at default importance first, so the test can see that a start
        // deletes it.
        notifications.createNotificationChannel(
                new NotificationChannel("mifan_keep_alive", "old", NotificationManager.IMPORTANCE_DEFAULT));
        ServiceController<MessageKeepAliveService> controller =
                Robolectric.buildService(MessageKeepAliveService.class).create();
        MessageKeepAliveService service = controller.get();

        // A null intent, flags 0 and start id 1 are what a restart without a redelivered intent
        // passes in. START_NOT_STICKY keeps the system from restarting the service after it is
        // killed.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));

        NotificationChannel quiet = notifications.getNotificationChannel("mifan_keep_alive_quiet");
        assertEquals(NotificationManager.IMPORTANCE_MIN, quiet.getImportance());
        assertNull(quiet.getSound());
        // Sound, vibration, lights and badge must all be off.
        assertFalse(quiet.shouldVibrate() || quiet.shouldShowLights() || quiet.canShowBadge());
        assertNull(notifications.getNotificationChannel("mifan_keep_alive"));

        ShadowService shadow = shadowOf(service);
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals(4611, shadow.getLastForegroundNotificationId());
        assertEquals("mifan_keep_alive_quiet", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_notify, notification.getSmallIcon().getResId());
        assertEquals("示例商店通知接收中", shadowOf(notification).getContentTitle());
        assertEquals(Notification.GROUP_ALERT_SUMMARY, notification.getGroupAlertBehavior()); // setSilent
        // The content intent's saved intent shows where a tap on the notification leads.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.getForegroundServiceType());
        assertTrue(MessageKeepAliveService.running);

        controller.destroy();
        assertFalse(MessageKeepAliveService.running);
    }

    @Test
    public void refusedForegroundStartStopsTheService() {
        MessageKeepAliveService service = Robolectric.buildService(MessageKeepAliveService.class).create().get();
        // Makes startForeground throw, as the platform does when a foreground start is not allowed
        // at that moment.
        shadowOf(service).setThrowInStartForeground(new IllegalStateException("refused"));

        service.onStartCommand(null, 0, 1);

        assertTrue(shadowOf(service).isStoppedBySelf());
        // After a refusal the flag must stay false, so MainActivity's resume will ask for the
        // service again.
        assertFalse(MessageKeepAliveService.running);
    }

    @Test
    public void removingTheTaskStopsTheService() {
        MessageKeepAliveService service = Robolectric.buildService(MessageKeepAliveService.class).create().get();
        // A null intent is enough, because removing the task stops the service whatever the
        // intent.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
