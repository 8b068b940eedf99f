/*
 * Keeps one Service and one Handler in static fields. It uses them to run that service in the
 * foreground with a notification, to hold a partial wake lock while running, and to show toasts
 * from any thread. init must be called first, since the other methods read the stored service or
 * handler. setRunning pairs the steps: true posts the foreground notification on channelId and
 * acquires the wake lock, while false leaves the foreground, removing the notification, and
 * releases one hold.
 */
package com.pelrelio.teacher.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.MainActivity2;

import java.util.Timer;
import java.util.TimerTask;

public class RuntimeHelper {
    /**
     * An empty value makes showNotification build the notification without a channel.
     */
    private static String channelId = "";
    private static PowerManager.WakeLock wakeLock;
    private static Service service;
    private static Handler handler;

    /**
     * The Handler binds to the calling thread's Looper, so init must run on a thread that has one;
     * showToast later posts there.
     */
    public static void init(Service service, String channelId){
        RuntimeHelper.service = service;
        handler = new Handler();
        // Asks the java.net stack to prefer IPv4 for the whole process.
        System.setProperty("java.net.preferIPv4Stack","true");
        System.setProperty("java.net.preferIPv6Addresses","false");
    }
    public static void setChannelId(String channelId){
        RuntimeHelper.channelId = channelId;
    }
    /** true: shows the foreground notification and holds the wake lock; false: undoes both. */
    public static void setRunning(boolean running){
        if(running){
            startForegroundNotification(channelId);
            acquireWakeLock();
        }else{
            stopForegroundService(true);
            releaseWakeLock();
        }
    }
    public static void acquireWakeLock(){
        try {
            // locks on the class because wakeLock is null until first created
            synchronized (RuntimeHelper.class) {
                if(wakeLock == null){

                        wakeLock = ((PowerManager)service.getApplication().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Runtime");
                        // With reference counting, each acquire needs its own release before the
                        // lock is actually freed. setRunning(true) and setRunning(false) each
                        // perform one of these.
                        wakeLock.setReferenceCounted(true);


                }
                if (wakeLock != null)
                    wakeLock.acquire();
            }
        } catch (Exception e) { }
    }
    public static void releaseWakeLock() {
        try {
            synchronized (RuntimeHelper.class) {
                // Under reference counting, a release with no outstanding acquire throws, and the
                // catch below swallows that exception.
                if (wakeLock != null) wakeLock.release();
            }
        } catch (Exception e) {}
    }

    private static int notificationIcon() {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
            return R.drawable.notification;
        else
            return R.drawable.notification;
    }

    /**
     * Builds and posts notification 42000, and tapping it reopens MainActivity2 with the same id
     * as an extra. CLEAR_TOP with SINGLE_TOP reuses an existing instance on top instead of
     * stacking a new one. Any exception is logged and null is returned.
     */
    public static Notification showNotification(String chId, String text){
        try {
            Intent intent = new Intent(service, MainActivity2.class);
            intent.putExtra("notificationID",42000);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
            // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE to be stated.
            PendingIntent contentIntent =PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n;
            String title = service.getResources().getString(R.string.app_name);
            // notification channels exist only from API 26 on
            if(chId.equals("")||Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
               n = new NotificationCompat.Builder(service)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(notificationIcon())
                        .setAutoCancel(false)
                        .setContentTitle(title)
                        .setContentText(text)
                        .build();
                NotificationManager mNotificationManager =
                        (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(42000, n);
            }else{
                // Remembers the channel so later setRunning(true) calls post on it.
                channelId = chId;
                n = new NotificationCompat.Builder(service, chId).setContentIntent(contentIntent).setSmallIcon(notificationIcon()).setAutoCancel(false).setContentTitle(title).setContentText(text).build();
                NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(42000, n);
            }

            return n;
        }catch(Exception e){
            Log.d("Runtime",e.toString());
            Log.d("Runtime",Log.getStackTraceString(e));
        }
        return null;
    }

    public static void startForegroundNotification(String chId) {
        // Uses the same id, 42000, as showNotification, so the foreground notification replaces
        // the one just posted rather than adding a second.
        service.startForeground(42000, showNotification(chId, service.getString(R.string.app_name)));
    }
    public static void stopForegroundService(boolean s){
        // true removes the notification when the service leaves the foreground.
        service.stopForeground(s);
    }
    /**
     * The Timer fires after 100 ms on its own background thread. The Handler then moves the Toast
     * onto the thread that ran init, since toasts need a Looper thread. Each call creates a new
     * Timer.
     */
    public static void showToast(final String message) {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(service.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        timer.schedule(task, 100);
    }

}
