/*
 * Re-arms two daily repeating wake-up alarms that broadcast the power save start and stop actions
 * to this package, at hours and minutes kept in SettingsStore. reschedule always cancels both
 * alarms first. It arms them again only when power save is on and the interval mode is chosen.
 * Calling it after any related setting change therefore leaves at most one pair armed, at the
 * current times.
 */
package powersave;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import se.l_t.sakerhet.R;
import settings.SettingsStore;

/**
 * Arms the daily start and stop alarms of power save mode while the mode with a time interval is
 * chosen, and cancels them otherwise.
 */
public class PowerSaveScheduler {

    private static final String ACTION_START = "se.l_t.sakerhet.POWER_SAVE_START";
    private static final String ACTION_STOP = "se.l_t.sakerhet.POWER_SAVE_STOP";

    private final Context context;
    private final SettingsStore settings;

    public PowerSaveScheduler(Context context, SettingsStore settings) {
        this.context = context;
        this.settings = settings;
    }

    public void reschedule() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent start = alarm(ACTION_START);
        PendingIntent stop = alarm(ACTION_STOP);
        alarmManager.cancel(start);
        alarmManager.cancel(stop);
        // List position 2 is "on with a time interval", the same rule as in SettingsFragment.
        if (settings.getBoolean(context.getString(R.string.key_power_save), false)
            && settings.getInt(context.getString(R.string.key_power_save_enabled_list_position), 0) > 1) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTime(R.string.key_power_save_start_hour,
                R.string.key_power_save_start_minute), AlarmManager.INTERVAL_DAY, start);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTime(R.string.key_power_save_stop_hour,
                R.string.key_power_save_stop_minute), AlarmManager.INTERVAL_DAY, stop);
        }
    }

    private PendingIntent alarm(String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // The two intents differ only in their action. That is enough for the platform to treat
        // them as separate PendingIntents, even though both use request code 0.
        return PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The next time of day, from now on, at the stored hour and minute.
     */
    private long nextTime(int hourKey, int minuteKey) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, settings.getInt(context.getString(hourKey), 0));
        time.set(Calendar.MINUTE, settings.getInt(context.getString(minuteKey), 0));
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Example: a stored 07:30 read at 08:00 is already past, so the alarm goes to 07:30
        // tomorrow. A time equal to now also moves a day on, and unset keys give midnight.
        if (time.getTimeInMillis() <= System.currentTimeMillis()) {
            time.add(Calendar.DAY_OF_YEAR, 1);
        }
        return time.getTimeInMillis();
    }
}
