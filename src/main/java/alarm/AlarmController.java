/*
 * Builds one AlarmRequest per alarm and hands it to the ServerClient. The request carries the id,
 * flags, stored phone number, current date and time, battery capacity and a text naming the
 * source. Button alarms get a fresh random id, while the three-argument form lets a caller such as
 * a push handler supply its own id and flags. The test-alarm setting is cached in a field, so a
 * change to it takes effect only after onTestAlarmSettingChanged runs again.
 */
package alarm;

import android.content.Context;
import android.os.BatteryManager;

import com.obrazo.alarmnew.model.request.AlarmRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import logging.AppLogger;
import se.l_t.sakerhet.R;
import server.ServerClient;
import settings.SettingsStore;

/**
 * Sends alarms to the server, from the alarm buttons and from pushes.
 */
public class AlarmController {

    /**
     * The constant's name is sent as the alarm text, so renaming a constant changes what the
     * server receives.
     */
    public enum AlarmSource {
        AlarmSourceSafeClick,
        AlarmSourcePush
    }

    private final AppLogger logger = AppLogger.getLogger(AlarmController.class);
    private final Context context;
    private final SettingsStore settings;
    private final ServerClient server;
    private boolean testAlarm;

    public AlarmController(Context context, SettingsStore settings, ServerClient server) {
        this.context = context;
        this.settings = settings;
        this.server = server;
        // The constructor reads the setting once, so testAlarm is valid from the first alarm
        // onward.
        onTestAlarmSettingChanged();
    }

    /**
     * A button alarm gets a new id.
     */
    public void triggerAlarm(AlarmSource source) {
        triggerAlarm(source, UUID.randomUUID().toString(), null);
    }

    public void triggerAlarm(AlarmSource source, String alarmId, String flags) {
        // Date and time are both formatted from this single instant, so they cannot straddle
        // midnight. Two separate clock reads at 23:59:59.999 could otherwise pair one day's date
        // with the next day's time.
        Date now = new Date();
        AlarmRequest request = new AlarmRequest();
        request.setId(alarmId);
        request.setFlags(flags);
        request.setPhonenumber(settings.getStringOrNull("phonenumber"));
        // Locale.US keeps the digits ASCII whatever the device locale is.
        request.setDayte(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now));
        request.setTime(new SimpleDateFormat("HH:mm:ss", Locale.US).format(now));
        BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        request.setBatterystrength(battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        // With test alarms on, a button alarm's text becomes the test alarm string, then ":
        // AlarmSourceSafeClick"; otherwise it is the bare source name.
        request.setText(testAlarm ? context.getString(R.string.test_alarm_text) + ": " + source.name() : source.name());
        logger.info("triggerAlarm " + request);
        server.send(request, null);
    }

    public void onTestAlarmSettingChanged() {
        // An unset key reads as false, so alarms are real until the setting is turned on.
        testAlarm = settings.getBoolean(context.getString(R.string.key_test_alarm), false);
    }
}
