package com.solvitix.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import co.garvezo.GoAppActivity;
import co.garvezo.MiniAppPackage;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RNNotificationModuleTest {

    @Test
    public void postsNotificationsWithAndWithoutDeepLink() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RNNotificationModule module = moduleOf(reactContext(activity));
        ShadowNotificationManager manager = shadowOf(activity.getSystemService(NotificationManager.class));
        assertEquals("mexChannel", activity.getSystemService(NotificationManager.class).getNotificationChannel("1").getName().toString());

        module.generateLocalNotification("Door 4 is open", "locks", "locks/door/4");
        Notification withLink = manager.getNotification(1);
        assertEquals("locks", withLink.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Door 4 is open", withLink.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Door 4 is open", withLink.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(Notification.FLAG_AUTO_CANCEL, withLink.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(R.drawable.ic_launcher, withLink.getSmallIcon().getResId());
        Intent intent = shadowOf(withLink.contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), intent.getComponent().getClassName());
        assertEquals("locks", intent.getStringExtra("app_name"));
        assertEquals("locks/door/4", intent.getStringExtra("deeplink"));

        module.generateLocalNotification("Welcome", null, null);
        assertEquals(1, manager.size());
        Notification plain = manager.getNotification(1);
        assertNull(plain.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Welcome", plain.extras.getString(Notification.EXTRA_TEXT));
        // Request code 1 with FLAG_UPDATE_CURRENT: both notifications share one PendingIntent.
        assertSame(withLink.contentIntent, plain.contentIntent);
    }

    @Test
    public void withNoActivityAttachedTheNotificationOpensTheApp() throws Exception {
        ReactContext context = reactContext(null);

        moduleOf(context).generateLocalNotification("Door 4 is open", "locks", "locks/door/4");
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GoAppActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("locks/door/4", intent.getStringExtra("deeplink"));
    }

    /** The React context the host builds from MiniAppPackage, with the given current activity (or none). */
    private static ReactContext reactContext(Activity activity) throws Exception {
        File bundle = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1Goapp.bundle");
        Files.write(bundle.toPath(), new byte[]{'1'});
        return ReactInstanceManager.builder()
                .setApplication(RuntimeEnvironment.getApplication())
                .setJSBundleFile(bundle.getPath())
                .setCurrentActivity(activity)
                .addPackage(new MiniAppPackage())
                .build().createReactContext();
    }

    private static RNNotificationModule moduleOf(ReactContext context) {
        return (RNNotificationModule) context.getCatalystInstance().getNativeModule("RNNotificationModule");
    }
}
