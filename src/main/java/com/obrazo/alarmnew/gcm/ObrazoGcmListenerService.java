/*
 * Receives Firebase data messages, parses their "message" field as a Push and routes it by its
 * command. An error report is started on the command executor, an alarm trigger is posted to the
 * main thread, and the two logout commands log the user out, may start the foreground service and
 * are dispatched to the container. Any other text is offered to the container first and shown as a
 * notification only if nothing handled it, and all of this is skipped while logged out. onNewToken
 * marks a new token as unsent and sends it only when a user is logged in.
 */
package com.obrazo.alarmnew.gcm;

import alarm.AlarmController;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.obrazo.alarmnew.model.Push;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import command.ErrorReportCommand;

import compat.ForegroundRule;

import core.AppContainer;

import logging.AppLogger;

import se.l_t.sakerhet.R;

public class ObrazoGcmListenerService extends FirebaseMessagingService {

    /**
     * Bound to the main looper so that alarm triggering runs on the main thread, not on the worker
     * thread that delivers Firebase messages.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private static void triggerAlarm(Push push) {
        // Send trigger alarm
        AppContainer.getInstance().getAlarmController().triggerAlarm(AlarmController.AlarmSource.AlarmSourcePush,
            push.getAlarmId(), push.getFlags());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLogger mLog = AppLogger.getLogger(getClass());

        mLog.info("push data message id:" + remoteMessage.getMessageId() +
            ",sent time:" + remoteMessage.getSentTime() +
            ",ttl:" + remoteMessage.getTtl() +
            ",current time:" + System.currentTimeMillis());

        // Check logged in
        if (!AppContainer.getInstance().getLoginManager().isLoggedIn()) {
            // A message that arrives while logged out is dropped before parsing, so it is neither
            // dispatched nor shown.
            mLog.info("onMessageReceived User is not logged in");
            return;
        }

        String message = remoteMessage.getData().get("message");
        if (TextUtils.isEmpty(message)) {
            return;
        }

        try {
            mLog.info(message);

            // Covert the message to push object
            Gson gson = new GsonBuilder().create();
            Push push = null;
            try {
                // On malformed JSON the error is logged and push stays null, so every command
                // branch is skipped and the raw text still goes to dispatchMessage and, if
                // unhandled, to a notification.
                push = gson.fromJson(message, Push.class);
            } catch (JsonSyntaxException e) {
                mLog.error("JsonSyntaxException", e);
            }

            // Commands are compared in lower case, so "ErrorReport" and "ERRORREPORT" both select
            // this branch; each branch returns, so only one command runs per message.
            if (push != null && push.getCommand() != null && TextUtils.equals(push.getCommand().toLowerCase(),
                "errorreport")) {
                ErrorReportCommand errorReport = new ErrorReportCommand(AppContainer.getInstance().getCommandContext(),
                    getString(R.string.comment_report_problem_via_push), push, null);
                AppContainer.getInstance().getCommandExecutor().startCommand(errorReport);
                return;
            }

            if (push != null && push.getCommand() != null && TextUtils.equals(push.getCommand().toLowerCase(),
                "triggeralarm")) {
                // Send trigger alarm
                final Push alarmPush = push;
                // The lambda captures the final copy alarmPush because push is assigned twice
                // above and so cannot be captured itself.
                mainHandler.post(() -> {
                    triggerAlarm(alarmPush);
                });

                return;
            }

            if (push != null && push.getCommand() != null
                && TextUtils.equals(push.getCommand().toLowerCase(), "loggedinonotherdevice")) {
                Log.d(getClass().getName(), "PUSH_TYPE_LOGGED_IN_ON_OTHER_DEVICE, foreground:"
                    + AppContainer.getInstance().isInForeground());
                // Follows the same sequence as the account-revoked branch below (logout, then the
                // service start when allowed, then dispatchPush); only the message text given to
                // the service differs.
                AppContainer.getInstance().getLoginManager().logout();

                // If the app is in the background this behavior is different
                if (ForegroundRule.requiresForeground() && AppContainer.getInstance().isInForeground()
                    || !ForegroundRule.requiresForeground()) {
                    ObrazoForegroundService.startSelf(getApplicationContext(),
                        ObrazoForegroundService.ACTION_LOGOUT,
                        getString(R.string.message_logged_in_on_other_device));
                }
                AppContainer.getInstance().dispatchPush(push);
                return;
            }

            if (push != null && push.getCommand() != null
                && TextUtils.equals(push.getCommand().toLowerCase(), "accountrevoked")) {
                Log.d(getClass().getName(), "PUSH_TYPE_ACCOUNT_REVOKED, foreground:"
                    + AppContainer.getInstance().isInForeground());

                AppContainer.getInstance().getLoginManager().logout();

                if (ForegroundRule.requiresForeground() && AppContainer.getInstance().isInForeground()
                    || !ForegroundRule.requiresForeground()) {
                    ObrazoForegroundService.startSelf(getApplicationContext(),
                        ObrazoForegroundService.ACTION_LOGOUT,
                        getString(R.string.message_account_revoked));
                }
                AppContainer.getInstance().dispatchPush(push);
                return;
            }

            // Show a notification unless the message was handled elsewhere
            if (AppContainer.getInstance().dispatchMessage(message)) {
                return;
            }

            NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // With a fixed id, each new notification replaces the previous one instead of
            // stacking.
            final int NOTIFICATION_ID = 102;

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("message", message);

            // Android 12 (API level S) and later require a PendingIntent to declare its
            // mutability, so FLAG_IMMUTABLE is added only there; FLAG_CANCEL_CURRENT with request
            // code 0 replaces the older intent, so a tap opens MainActivity with the latest
            // message extra.
            int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | immutableFlag);

            // The pattern alternates off and on times in milliseconds: no delay, vibrate 100,
            // pause 200, vibrate 300.
            long[] vibrate = new long[]{0, 100, 200, 300};

            NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, AppContainer.getInstance().getNotificationChannelId())
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setVibrate(vibrate)
                    .setContentIntent(contentIntent)
                    .setColor(ContextCompat.getColor(getBaseContext(), R.color.primary));

            notificationManager.notify(NOTIFICATION_ID,
                mBuilder.build());
        } catch (Throwable e) {
            // Anything thrown while handling the message, errors included, is logged here and not
            // rethrown.
            mLog.error("throwable in onMessageReceived ", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Mark the token as not sent yet
        AppContainer container = AppContainer.getInstance();
        // The flag is cleared before the login check, so a token refreshed while logged out stays
        // marked as not sent.
        container.getSettingsStore().putBoolean("IS_PUSH_TOKEN_SENT", false);

        // Check logged in first
        if (AppContainer.getInstance().getLoginManager().isLoggedIn()) {
            container.getPushTokenSender().sendToken();
        }
    }

    public interface PushCallback {
        void onPush(Push push);

        void onMessage(String message);
    }
}
