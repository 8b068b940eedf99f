/*
 * Checks what exists once the app's service is running: its notification channel, the foreground
 * notification, the LAN server flag, a connectivity receiver and the wake lock that RuntimeHelper
 * keeps. firstScreen checks that MainActivity2 picks the register or the login fragment.
 * runtimeHelper reads RuntimeHelper's private static wakeLock by reflection, so renaming that
 * field breaks the test.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import androidx.fragment.app.Fragment;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.control.RegisterFragment;
import com.pelrelio.teacher.control.TeacherLoginFragment;
import com.pelrelio.teacher.service.RuntimeHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class StartTest extends AppFixture {
    static Fragment screen(MainActivity2 activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // Channel, foreground notification, LAN stand-in and network monitor once the service is created
    @Test
    public void serviceComesUp() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("iriscontrolteacher"));
        // Robolectric records a foreground notification only after the service has called
        // startForeground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(service.isServerRunning());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    // Register screen on first use, login screen once a teacher login is saved
    @Test
    public void firstScreen() {
        assertTrue(screen(Robolectric.buildActivity(MainActivity2.class).setup().get()) instanceof RegisterFragment);
        assertTrue(screen(launchLogin("")) instanceof TeacherLoginFragment);
    }

    // The notification opens MainActivity2, the wake lock is held while running, showToast after its timer
    @Test
    public void runtimeHelper() throws Exception {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(MainActivity2.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Field field = RuntimeHelper.class.getDeclaredField("wakeLock");
        field.setAccessible(true);
        PowerManager.WakeLock lock = (PowerManager.WakeLock) field.get(null);
        assertTrue(lock.isHeld());
        RuntimeHelper.setRunning(false);
        assertFalse(lock.isHeld());
        RuntimeHelper.showToast("hello");
        // showToast delays the toast, so nothing is shown right after the call.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Polls for up to 100 rounds of 20 ms, about 2 s. Each round sleeps so the timer can
        // elapse, then idles so the posted toast can run; if it never appears, the assert below
        // fails.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
