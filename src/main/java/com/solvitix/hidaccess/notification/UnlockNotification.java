/*
 * Builds the ongoing, low-priority notification for lock scanning, and on Android 8.0 and later
 * creates its channel first. Each call returns a new Notification.
 */
package com.solvitix.hidaccess.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The notification shown while scanning for locks in the foreground.
 */
public class UnlockNotification {

    /**
     * The channel and the builder share this id, and changing it creates a separate channel with
     * its own user settings.
     */
    public static final String CHANNEL_ID = "hid_unlock_scanning";

    public static Notification create(Context context) {
        // Notification channels exist from Android 8.0; earlier versions take the builder's
        // channel id and ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created again on every call, which Android allows for an id that
            // already exists. IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Lock scanning",
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        // setOngoing stops users from swiping the notification away, and PRIORITY_LOW matches the
        // channel's low importance on versions before 8.0.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Mobile access")
                .setContentText("Scanning for locks nearby")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
