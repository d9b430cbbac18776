/*
 * Runs a foreground service whose only job is to post one silent, minimal notification so the
 * process stays in the foreground. Each start recreates the quiet channel, removes the older
 * channel id, builds a notification that reopens MainActivity, and calls startForeground. The
 * shared running flag becomes true only after that succeeds and false on destruction, and
 * MainActivity reads it to avoid redundant starts. If the foreground start is refused the service
 * stops itself, and removing the task or a system kill also ends it without a restart.
 */
package com.landevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * 前台服务：以一条静默通知保持进程，便于后台接收消息。
 */
public class MessageKeepAliveService extends Service {

    private static final String CHANNEL_ID = "mifan_keep_alive_quiet";
    private static final String OLD_CHANNEL_ID = "mifan_keep_alive";
    private static final int NOTIFICATION_ID = 4611;

    /** 服务是否已成功进入前台。 */
    static volatile boolean running = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);

        // 创建静默 channel —— IMPORTANCE_MIN 不响铃也不震动
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "后台接收消息",
                    NotificationManager.IMPORTANCE_MIN
            );
            channel.setShowBadge(false);          // 不在桌面图标上显示角标
            channel.setSound(null, null);         // 完全无声
            channel.enableVibration(false);       // 不震动
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); // 锁屏不显示
            // Runs on every start; recreating a channel with an existing id does not reset
            // settings the user changed on it.
            nm.deleteNotificationChannel(OLD_CHANNEL_ID);
            nm.createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Recent Android requires FLAG_IMMUTABLE on pending intents; SINGLE_TOP reuses the
        // activity when it is already on top instead of stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)   // 单色状态栏图标
                .setContentTitle("示例商店通知接收中")
                .setContentIntent(pendingIntent)
                .setOngoing(false)                    // 可清除
                .setSilent(true)                      // 完全静音
                .setOnlyAlertOnce(true)               // 首次显示一次后不再弹
                .setVisibility(NotificationCompat.VISIBILITY_SECRET) // 锁屏不显示
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();

        // Android 14+ 需要声明前台服务类型
        int fgType;
        // API 34 is Android 14, where a foreground service must declare a type; 0 means no type on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            fgType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        } else {
            fgType = 0;
        }
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, fgType);
            running = true;
        } catch (RuntimeException ignored) {
            // When the foreground start is refused, running stays false, so the next resume in
            // MainActivity tries again.
            stopSelf();
        }
        // 被系统杀死后不自动重建；下次打开 App 时再启动。
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
