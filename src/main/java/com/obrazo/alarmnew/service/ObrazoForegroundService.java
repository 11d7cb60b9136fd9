/*
 * Runs a foreground service whose only work is to show a notification that opens MainActivity.
 * startSelf starts it through ContextCompat.startForegroundService, and each start calls
 * onStartCommand again, which rebuilds the notification under the same id. A logout start
 * therefore replaces the running text with the logout message. It needs AppContainer.init to have
 * created the notification channel first.
 */
package com.obrazo.alarmnew.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.obrazo.alarmnew.ui.activity.MainActivity;

import core.AppContainer;
import se.l_t.sakerhet.R;

/**
 * The safety service: it keeps the app running in the foreground with its notification. With
 * ACTION_LOGOUT the notification tells the user the message that came with it.
 */
public class ObrazoForegroundService extends Service {

    public static final String ACTION_LOGOUT = "com.obrazo.alarmnew.service.ACTION_LOGOUT";
    private static final String EXTRA_MESSAGE = "message";
    private static final int NOTIFICATION_ID = 100;

    public static void startSelf(Context context) {
        startSelf(context, null, null);
    }

    public static void startSelf(Context context, String action, String message) {
        Intent intent = new Intent(context, ObrazoForegroundService.class)
            .setAction(action)
            .putExtra(EXTRA_MESSAGE, message);
        // A service started this way must call startForeground soon or the system stops the app;
        // onStartCommand always does so.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * The caller has checked the access code.
     */
    public static void stopSelf(Context context, String accessCode) {
        context.stopService(new Intent(context, ObrazoForegroundService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the system passes a null intent, which takes the default running
        // text.
        String text = intent != null && ACTION_LOGOUT.equals(intent.getAction())
            ? intent.getStringExtra(EXTRA_MESSAGE) : getString(R.string.service_running);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; with request code 0
        // and the same intent, every start reuses one PendingIntent.
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE);
        Notification notification =
            new NotificationCompat.Builder(this, AppContainer.getInstance().getNotificationChannelId())
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(openApp)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
