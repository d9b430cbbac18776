/*
 * Hosts the Capacitor bridge and runs start-up. It registers the launch plugin, lays a full-screen
 * overlay over the content, creates the high-importance message channel, asks for notification
 * permission where required, and starts the keep-alive foreground service. The overlay is removed
 * once, by whichever comes first: the plugin's hide call or a fixed timeout. Each resume restarts
 * the service if it is not running and gives the update checker a turn, and only a real finish
 * stops the service.
 */
package com.landevex.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    static final String MESSAGE_CHANNEL_ID = "mifan_messages";
    private static final int NOTIFICATION_PERMISSION_REQUEST = 4610;
    private static final int LAUNCH_BACKGROUND = 0xFFF6FAF6;
    private static final long LAUNCH_MAX_MS = 2500L;

    private View launchOverlay;
    private boolean launchFinished = false;
    private UpdateChecker updateChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate builds the bridge, so the plugin is available to the
        // web code from the start.
        registerPlugin(AppLaunchPlugin.class);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the content view already exists to host the overlay.
        startLaunchSplash();
        createMessageChannel();

        // Android 13+ 显示通知需要运行时授权。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
        }
        startKeepAlive();
        // Must be set here because onResume dereferences it, and onResume always follows onCreate.
        updateChecker = new UpdateChecker(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        startKeepAlive();
        updateChecker.checkIfDue();
    }

    @Override
    public void onDestroy() {
        // 用户主动结束 Activity 才停止服务。系统临时重建 Activity 时不误杀后台通道。
        if (isFinishing()) {
            stopService(new Intent(this, MessageKeepAliveService.class));
        }
        super.onDestroy();
    }

    private void startLaunchSplash() {
        View root = findViewById(android.R.id.content);
        if (root instanceof ViewGroup) {
            launchOverlay = new View(this);
            launchOverlay.setBackgroundResource(R.drawable.launch_window);
            ((ViewGroup) root).addView(launchOverlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
        // Fallback: with LAUNCH_MAX_MS at 2500, the overlay goes away after 2.5 seconds even if
        // hide is never called.
        new Handler(Looper.getMainLooper()).postDelayed(this::finishLaunch, LAUNCH_MAX_MS);
    }

    void finishLaunch() {
        // Posts to the UI thread so the view changes happen there whichever thread calls this;
        // launchFinished makes the timeout and the plugin call idempotent, so only the first one
        // acts.
        runOnUiThread(() -> {
            if (launchFinished) return;
            launchFinished = true;
            if (launchOverlay != null && launchOverlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) launchOverlay.getParent()).removeView(launchOverlay);
            }
            launchOverlay = null;
            getWindow().setBackgroundDrawable(new ColorDrawable(LAUNCH_BACKGROUND));
        });
    }

    private void createMessageChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                MESSAGE_CHANNEL_ID,
                "新消息",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("客服和订单群的新消息");
        channel.enableVibration(true);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private void startKeepAlive() {
        // Skips the start when the service already reached the foreground; the service clears this
        // flag in its onDestroy.
        if (MessageKeepAliveService.running) return;
        try {
            ContextCompat.startForegroundService(this, new Intent(this, MessageKeepAliveService.class));
        } catch (RuntimeException ignored) {
            // 前台服务启动被拒绝时忽略；下次回到前台还会重试。
        }
    }
}
