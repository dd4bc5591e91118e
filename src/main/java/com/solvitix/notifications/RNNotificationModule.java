/*
 * Exposes to React Native a method that posts a local notification which, when tapped, reopens the
 * app and can carry deep link extras. The constructor creates the notification channel on Android
 * O and later, and each generateLocalNotification call builds a notification on that channel.
 * Every call uses request code 1 and notification id 1, so a new notification replaces the one
 * before it.
 */
package com.solvitix.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNNotificationModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;
  /**
   * Must match the channel id given to the builder in generateLocalNotification.
   */
  private final String CHANNEL_ID = "1";
  NotificationChannel channel;
  NotificationManager notificationManager;

  public RNNotificationModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    createNotificationChannel();
  }

  private void createNotificationChannel() {
    // Channels exist only from API 26; on older devices channel and notificationManager stay null,
    // and NotificationCompat ignores the channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = "mexChannel";
      String description = "mex channel desc";
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      channel = new NotificationChannel(CHANNEL_ID, name, importance);
      channel.setDescription(description);
      notificationManager = getReactApplicationContext().getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  @ReactMethod
  public void generateLocalNotification(String message, String deepLinkStart, String deepLinkEnd) {

    // The intent reopens the current activity's own class or, with no activity attached (the app in
    // the background), the app's launch activity.
    Activity activity = getCurrentActivity();
    Intent intent = activity != null ? new Intent(activity, activity.getClass())
        : reactContext.getPackageManager().getLaunchIntentForPackage(reactContext.getPackageName());
    Bundle extras = null;
    // Extras are attached only when deepLinkStart is non-null; deepLinkEnd is stored as given,
    // even if null.
    if (deepLinkStart != null) {
      extras = new Bundle();
      extras.putString("app_name", deepLinkStart);
      extras.putString("deeplink", deepLinkEnd);
      intent.putExtras(extras);
    }

    // With the fixed request code 1 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent
    // and overwrites its extras with the latest ones.
    PendingIntent pendingIntent = PendingIntent.getActivity(reactContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT, extras);

    // The title is deepLinkStart, so a notification without a deep link has no title, only the
    // message text.
    Notification notification = new NotificationCompat.Builder(reactContext, CHANNEL_ID)
        .setContentTitle(deepLinkStart)
        .setContentText(message)
        .setStyle(new NotificationCompat.BigTextStyle()
            .bigText(message))
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setSmallIcon(R.drawable.ic_launcher)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build();

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(reactContext);
    // The fixed id 1 replaces any notification this module posted earlier.
    notificationManager.notify(1, notification);
  }

  @Override
  public String getName() {
    return "RNNotificationModule";
  }
}
