package com.norterix.watt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service that keeps the app alive while a conference is joined, with its notification.
 */
public class ZYITWattOngoingConferenceService extends Service {
    private static final String CHANNEL_ID = "ZYITWattOngoingConference";
    private static final int NOTIFICATION_ID = 0x5741;

    public static void launch(Context context) {
        context.startForegroundService(new Intent(context, ZYITWattOngoingConferenceService.class));
    }

    public static void abort(Context context) {
        context.stopService(new Intent(context, ZYITWattOngoingConferenceService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.watt_ongoing_conference), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.watt_ongoing_conference))
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
