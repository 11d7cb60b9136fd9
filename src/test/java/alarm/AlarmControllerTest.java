/*
 * Robolectric tests that trigger alarms through the shared AppContainer's AlarmController and
 * check the AlarmRequest models that a StubServer receives. Each test starts its own server. It
 * also stores a phone number under the same key LoginManager writes after a successful login, and
 * the alarm is expected to carry that number.
 */
package alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.obrazo.alarmnew.model.request.AlarmRequest;

import core.AppContainer;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import se.l_t.sakerhet.R;
import settings.SettingsStore;
import stubserver.StubServer;
import testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
public class AlarmControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = AppContainer.getInstance().getSettingsStore();
    private final AlarmController alarms = AppContainer.getInstance().getAlarmController();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTest.startServer();
        settings.putString("phonenumber", "0701234567");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AlarmRequest nextAlarm(int count) {
        // Waits until exactly count alarms have arrived and returns the last one. The server keeps
        // earlier requests, so count is the running total within a test.
        AppTest.waitFor(() -> server.received(AlarmRequest.class).size() == count);
        List<AlarmRequest> received = server.received(AlarmRequest.class);
        return received.get(count - 1);
    }

    @Test
    public void aButtonAlarmReachesTheServer() {
        alarms.triggerAlarm(AlarmController.AlarmSource.AlarmSourceSafeClick);
        AlarmRequest alarm = nextAlarm(1);
        assertNotNull(alarm.getId());
        assertEquals("0701234567", alarm.getPhonenumber());
        // Only the lengths of the date and time are checked, 10 and 8 characters, not their
        // values.
        assertEquals(10, alarm.getDayte().length());
        assertEquals(8, alarm.getTime().length());
        assertEquals("AlarmSourceSafeClick", alarm.getText());
    }

    @Test
    public void aTestAlarmSaysSo() {
        settings.putBoolean(context.getString(R.string.key_test_alarm), true);
        // Each change of the setting is followed by this call, and the next alarm's text shows
        // whether the controller took the change up.
        alarms.onTestAlarmSettingChanged();
        alarms.triggerAlarm(AlarmController.AlarmSource.AlarmSourceSafeClick);
        assertEquals("Test alarm: AlarmSourceSafeClick", nextAlarm(1).getText());
        settings.putBoolean(context.getString(R.string.key_test_alarm), false);
        alarms.onTestAlarmSettingChanged();
        alarms.triggerAlarm(AlarmController.AlarmSource.AlarmSourceSafeClick);
        assertEquals("AlarmSourceSafeClick", nextAlarm(2).getText());
    }
}
