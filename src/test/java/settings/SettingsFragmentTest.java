/*
 * Exercises SettingsFragment as shown in MainActivity by driving its preferences, confirmation
 * dialogs and listener callbacks. It checks the stored settings, started activities and services,
 * alarms and requests that result. Server rows in the SETTING table, stored settings and shadow
 * system state are set up first, and open then builds the activity so the fragment reads them.
 * Helpers find preferences by resource key, wait for tagged dialog fragments, and press buttons on
 * three dialog types. After each press they idle the main looper, so handlers and whatever they
 * post have run before the next assertion.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrazo.alarmnew.bluetooth.BleFailedReason;
import com.obrazo.alarmnew.bluetooth.ButtonManagerFactory;
import com.obrazo.alarmnew.bluetooth.ButtonManagerType;
import com.obrazo.alarmnew.model.request.AlarmRequest;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.ui.activity.LoginActivity;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import alarm.AlarmController;
import core.AppContainer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import safetytimer.SafetyTimerController;
import se.l_t.sakerhet.R;
import stubserver.StubServer;
import testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = AppContainer.getInstance().getSettingsStore();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SettingsFragment fragment;

    /**
     * setup takes the activity through create, start and resume. The settings screen is the
     * fragment held in R.id.content.
     */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Returns null for a preference the fragment removed, which is how the tests detect a hidden
     * setting.
     */
    private <T extends Preference> T pref(int key) {
        return fragment.findPreference(app.getString(key));
    }

    /**
     * Each row sets one setting from the server side. BOOL_VALUE becomes its default, VISIBLE
     * false removes it, and CHANGEABLE false disables it. Rows only take effect when inserted
     * before open.
     */
    private void row(String type, boolean value, boolean visible, boolean changeable) {
        ContentValues row = new ContentValues();
        row.put("TYPE", type);
        row.put("BOOL_VALUE", value);
        row.put("VISIBLE", visible);
        row.put("CHANGEABLE", changeable);
        AppContainer.getInstance().getSettingRepository().getWritableDatabase().insert("SETTING", null, row);
    }

    /**
     * Dialog fragments are added through a transaction, so the tag may appear later. The helper
     * waits for the tag before taking the dialog.
     */
    private AlertDialog confirmDialog(FragmentManager manager, String tag) {
        AppTest.waitFor(() -> manager.findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) manager.findFragmentByTag(tag)).getDialog();
    }

    /**
     * MaterialDialog uses its own action buttons, and every constant other than positive maps to
     * NEGATIVE. TimePickerDialog falls to the platform AlertDialog branch.
     */
    private void click(Dialog dialog, int button) {
        (dialog instanceof MaterialDialog ? ((MaterialDialog) dialog).getActionButton(
            button == DialogInterface.BUTTON_POSITIVE ? DialogAction.POSITIVE : DialogAction.NEGATIVE)
            : dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
            : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        // Idling runs what the click posted to the main thread, such as dismissals and follow-up
        // dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setTimerEnd(long end) {
        // commit writes synchronously, so the fragment sees the end time at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(SafetyTimerController.KEY_END, end).commit();
    }

    private void setLocation(boolean on) {
        // Both providers are switched together so neither is left in the other state.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    @Test
    public void serverRowsSetDefaultsHideAndDisable() {
        // CONNECT_SERVICE ends up unchecked and locked, HIDE_ALARM_LOGOS and POWERSAVE hidden, and
        // BUTTON_CLICKPATTERN visible but locked. The test alarm has no row and stays enabled.
        row("CONNECT_SERVICE", false, true, false);
        row("HIDE_ALARM_LOGOS", false, false, true);
        row("POWERSAVE", true, false, true);
        row("BUTTON_CLICKPATTERN", false, true, false);
        open();
        CheckBoxPreference service = pref(R.string.key_obrazo_service);
        assertFalse(service.isChecked());
        assertFalse(service.isEnabled());
        assertNull(pref(R.string.key_hide_alarm_logos));
        assertNull(pref(R.string.key_power_save));
        assertFalse(pref(R.string.key_safe_click_pattern).isEnabled());
        assertTrue(pref(R.string.key_test_alarm).isEnabled());
    }

    @Test
    public void aHiddenClickPatternSurvivesAResumeAndAButtonConnecting() {
        row("BUTTON_CLICKPATTERN", false, false, true);
        settings.putBoolean(app.getString(R.string.key_safe_click), true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        open();
        // A pause and resume must not bring the hidden pattern back.
        controller.pause().resume();
        assertNull(pref(R.string.key_safe_click_pattern));

        // After pairing a button and a second of time, the alarm button's summary shows the
        // current manager's connected text.
        AppTest.pairFlicButton();
        AppTest.advance(Duration.ofSeconds(1));
        assertEquals(AppContainer.getInstance().getButtonManagerFactory().getCurrentManager().getButtonConnectedString(),
            pref(R.string.key_safe_click).getSummary());
    }

    @Test
    public void withoutRowsEverythingIsVisibleAndEnabled() {
        open();
        CheckBoxPreference service = pref(R.string.key_obrazo_service);
        // With no rows, the service defaults to checked.
        assertTrue(service.isChecked());
        assertTrue(service.isEnabled() && pref(R.string.key_hide_alarm_logos).isEnabled()
            && pref(R.string.key_power_save).isEnabled() && pref(R.string.key_safe_click_pattern).isEnabled());
    }

    @Test
    public void updateProfilePhotoOpensThePicker() {
        open();
        pref(R.string.key_update_profile_photo).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void sendSmsWarnsAndItsNegativeButtonUnchecks() {
        open();
        CheckBoxPreference sms = pref(R.string.key_send_sms);
        // The click checks the box first, and the warning's negative button then takes the choice
        // back.
        sms.performClick();
        assertTrue(sms.isChecked());
        click(confirmDialog(fragment.getParentFragmentManager(), "SEND_SMS_WARNING_DIALOG"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(sms.isChecked());
    }

    @Test
    public void theSafetyServiceStopsOnlyWithTheAccessCode() {
        settings.putString("accesscode", "4321");
        open();
        CheckBoxPreference service = pref(R.string.key_obrazo_service);
        // Unchecking first makes the first click turn the service on, which starts
        // ObrazoForegroundService.
        service.setChecked(false);
        service.performClick();
        assertEquals(ObrazoForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Turning the service off asks for the access code. 1111 does not match the stored 4321,
        // so a WrongPin toast shows and the box stays checked.
        service.performClick();
        MaterialDialog codeDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        codeDialog.getInputEditText().setText("1111");
        click(codeDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.WrongPin), ShadowToast.getTextOfLatestToast());
        assertTrue(service.isChecked());

        service.performClick();
        codeDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        codeDialog.getInputEditText().setText("4321");
        click(codeDialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(service.isChecked());
        assertEquals(ObrazoForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aSafetyTimerBlocksTheServiceAndLeadsToTheTimerScreen() {
        // A timer ending an hour from now counts as running.
        setTimerEnd(System.currentTimeMillis() + 3_600_000);
        open();
        pref(R.string.key_obrazo_service).performClick();
        // Accepting the warning leads to the timer screen, and the service stays on.
        click(confirmDialog(fragment.getParentFragmentManager(), "SAFETY_TIMER_WARNING_DIALOG"), DialogInterface.BUTTON_POSITIVE);
        TextView timer = activity.findViewById(R.id.safety_timer_state);
        assertTrue(timer.isShown());
        assertTrue(timer.getText().toString().startsWith("Safety timer ends"));
        assertTrue(((CheckBoxPreference) pref(R.string.key_obrazo_service)).isChecked());
    }

    @Test
    public void changeUserOpensLoginUnlessATimerIsSet() {
        open();
        pref(R.string.key_change_user).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With a timer running, the same click only shows the warning and starts no activity.
        setTimerEnd(System.currentTimeMillis() + 3_600_000);
        pref(R.string.key_change_user).performClick();
        confirmDialog(fragment.getParentFragmentManager(), "SAFETY_TIMER_WARNING_DIALOG");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theSafetyTimerStateClearsOnceItsEndHasPassed() {
        // With an end one second in the past, refreshState clears the flag saying the timer is set
        // on the server.
        setTimerEnd(System.currentTimeMillis() - 1000);
        settings.putBoolean(SafetyTimerController.KEY_SET_ON_SERVER, true);
        SafetyTimerController.refreshState();
        assertFalse(settings.getBoolean(SafetyTimerController.KEY_SET_ON_SERVER, true));
    }

    /**
     * Waits for a selection dialog in the child fragment manager and checks that OK stays disabled
     * until a choice is made. It then clicks the radio button whose text matches and confirms. A
     * showing progress dialog proves the choice was acted on.
     */
    private void choose(String tag, String label) {
        AlertDialog selection = confirmDialog(fragment.getChildFragmentManager(), tag);
        assertFalse(selection.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        RadioGroup group = selection.findViewById(R.id.radioGroup);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RadioButton) {
                // The radio circle sits on the right.
                assertEquals(View.LAYOUT_DIRECTION_RTL, group.getChildAt(i).getLayoutDirection());
            }
            if (group.getChildAt(i) instanceof RadioButton && ((RadioButton) group.getChildAt(i)).getText().equals(label)) {
                group.getChildAt(i).performClick();
            }
        }
        assertTrue(selection.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        click(selection, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theAlarmButtonAsksForLocationThenForTheManager() {
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        ButtonManagerFactory buttons = AppContainer.getInstance().getButtonManagerFactory();
        open();
        CheckBoxPreference safeClick = pref(R.string.key_safe_click);
        // With location off, the click leaves the box unchecked and shows a warning. The warning's
        // positive button opens the location source settings.
        setLocation(false);
        safeClick.performClick();
        assertFalse(safeClick.isChecked());
        click(confirmDialog(fragment.getParentFragmentManager(), "LOCATION_WARNING_DIALOG"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        setLocation(true);
        safeClick.performClick();
        assertTrue(safeClick.isChecked());
        // With location on, the box becomes checked and the manager selection dialog appears.
        choose("BUTTON_MANAGER_SELECTION_DIALOG", "Flic");
        assertEquals(ButtonManagerType.FlicManager.name(), buttons.getCurrentManager().getClass().getSimpleName());
        // The Flic manager, with Bluetooth off, asks the system to turn it on.
        AppTest.waitFor(() -> shadowOf(app).getNextStartedActivity() != null);

        // A further click makes SafeClickManager current and shows the not-connected summary.
        safeClick.performClick();
        assertEquals(ButtonManagerType.SafeClickManager.name(), buttons.getCurrentManager().getClass().getSimpleName());
        assertEquals(app.getString(R.string.safeclickIsNotConnectedLabel), safeClick.getSummary());
    }

    @Test
    public void addNewButtonWarnsThenConnectsTheChosenManager() {
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        setLocation(true);
        open();
        pref(R.string.key_add_new_safe_click).performClick();
        // The warning comes first. Accepting it checks the alarm button before the manager
        // selection dialog, which has its own tag.
        click(confirmDialog(fragment.getParentFragmentManager(), "CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(((CheckBoxPreference) pref(R.string.key_safe_click)).isChecked());
        choose("CONNECT_NEW_BUTTON_MANAGER_SELECTION_DIALOG", "SafeClick");
        // Picking SafeClick ends with an activity being started.
        AppTest.waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
    }

    @Test
    public void listenerCallbacksUpdateTheDialogsAndTheSummary() {
        open();
        CheckBoxPreference safeClick = pref(R.string.key_safe_click);
        // A connection failure shows a MaterialDialog, and an out-of-range report then shows an
        // AlertDialog.
        fragment.buttonConnectionFailed(true, BleFailedReason.NoNeedReset);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        fragment.buttonOutOfRange();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // A later report after OK shows the alert again.
        fragment.buttonOutOfRange();
        AlertDialog outOfRange = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(outOfRange.isShowing());
        // buttonConnected closes the out-of-range alert. Yet the summary and the action bar
        // subtitle both keep the not-connected label.
        fragment.buttonConnected(true);
        assertFalse(outOfRange.isShowing());
        assertEquals(app.getString(R.string.safeclickIsNotConnectedLabel), safeClick.getSummary());
        assertEquals(app.getString(R.string.safeclickIsNotConnectedLabel), activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void theClickPatternListShowsTheLabelledPatterns() {
        // Server patterns are semicolon-separated digit strings, and in these labels 1 reads as
        // short and 2 as long. So 112 becomes short, short, long. 111 has its own label, and 210
        // has none, so its entry is null.
        settings.putString("BUTTON_CLICKPATTERN", "111;210;112");
        settings.putString(app.getString(R.string.key_safe_click_pattern), "112");
        open();
        ListPreference pattern = pref(R.string.key_safe_click_pattern);
        assertEquals("Triple press", pattern.getEntries()[0]);
        assertNull(pattern.getEntries()[1]);
        assertEquals("Customised (short, short, long)", pattern.getEntries()[2]);
        assertEquals("112", pattern.getValue());
        assertEquals("Customised (short, short, long)", pattern.getSummary());
    }

    @Test
    public void anUnknownStoredPatternFallsBackToTheFirst() {
        // 222 matches no known pattern, so the value falls back to the first, 111. In the default
        // list, used when no server patterns are stored, Long press is second.
        settings.putString(app.getString(R.string.key_safe_click_pattern), "222");
        open();
        ListPreference pattern = pref(R.string.key_safe_click_pattern);
        assertEquals("111", pattern.getValue());
        assertEquals("Long press", pattern.getEntries()[1]);
    }

    @Test
    public void powerSaveStoresTheModeAndTimesAndArmsTheAlarms() {
        open();
        Preference powerSave = pref(R.string.key_power_save);
        powerSave.performClick();
        MaterialDialog modes = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The mode list lays out its rows only after the main looper runs, so the looper is idled
        // before the three rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, modes.getRecyclerView().getChildCount());
        modes.getRecyclerView().getChildAt(2).performClick();
        click(modes, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, settings.getInt(app.getString(R.string.key_power_save_enabled_list_position), 0));
        assertTrue(settings.getBoolean(app.getString(R.string.key_power_save), false));
        assertTrue(pref(R.string.key_power_save_start).isEnabled());

        pref(R.string.key_power_save_start).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 7:05 shows zero-padded as 07:05, and its hour is stored.
        picker.updateTime(7, 5);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("07:05", pref(R.string.key_power_save_start).getSummary());
        assertEquals(7, settings.getInt(app.getString(R.string.key_power_save_start_hour), 0));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Power save keeps two alarms scheduled.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        powerSave.performClick();
        modes = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Mode 0 is off. The summary says so, and both alarms are cancelled.
        modes.setSelectedIndex(0);
        click(modes, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.off), powerSave.getSummary());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void theTestAlarmSettingReachesTheAlarms() throws Exception {
        StubServer server = AppTest.startServer();
        open();
        pref(R.string.key_test_alarm).performClick();
        // Clicking the preference turns test alarms on. An alarm from the button source then sends
        // a request whose text starts with Test alarm.
        AppContainer.getInstance().getAlarmController().triggerAlarm(AlarmController.AlarmSource.AlarmSourceSafeClick);
        AppTest.waitFor(() -> server.received(AlarmRequest.class).size() == 1);
        assertTrue(server.received(AlarmRequest.class).get(0).getText().startsWith("Test alarm"));
        server.stop();
    }
}
