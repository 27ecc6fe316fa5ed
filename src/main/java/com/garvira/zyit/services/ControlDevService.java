package com.garvira.zyit.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.garvira.MainActivity;
import com.garvira.MainApplication;
import com.garvira.R;

import java.util.ArrayList;

/**
 * Shows the devices JS used last in a notification; tapping one opens MainActivity with the extras
 * page and device, which MainActivity hands to mCallback.
 */
public class ControlDevService extends Service {
    public static final String CHANNEL_ONE_ID = "com.garvira.devlist";
    private static final int NOTIFY_ID = 1001;
    public static Callback mCallback;

    public interface Callback {
        void call(Intent intent);
    }

    public static void updateDevList(ArrayList<Bundle> devList) {
        Context c = MainApplication.getInstance();
        if (c == null) return;
        NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ONE_ID, "设备列表",
                    NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, CHANNEL_ONE_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(c.getString(R.string.app_name))
                .setOngoing(true);
        for (int i = 0; i < devList.size() && i < 3; i++) {
            Bundle dev = devList.get(i);
            Intent intent = new Intent(c, MainActivity.class)
                    .putExtra("page", "DevControl")
                    .putExtra("device", dev)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.addAction(0, dev.getString("devName"), PendingIntent.getActivity(c, i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (devList.isEmpty()) manager.cancel(NOTIFY_ID);
        else manager.notify(NOTIFY_ID, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
