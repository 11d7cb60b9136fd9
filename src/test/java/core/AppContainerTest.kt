/*
 * Simulates an app restart with a saved button and power save on, and checks that
 * AppContainer.startServices acts on both. BLE is reported present and the adapter enabled. The
 * settings then name the last device, its class SafeClickBii, its manager SafeClickManager, and
 * power-save mode 2. After init and startServices, a GATT client on the saved device and two
 * scheduled alarms show that both parts ran.
 */
package core

import android.app.AlarmManager
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.l_t.sakerhet.R
import testsupport.AppTest

@RunWith(RobolectricTestRunner::class)
class AppContainerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val settings = AppContainer.instance.settingsStore

    @Test
    fun startServicesReconnectsTheSavedButtonAndArmsPowerSave() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        settings.putBoolean(app.getString(R.string.key_safe_click), true)
        settings.putString(app.getString(R.string.key_last_connected_safe_click), "00:11:22:AA:BB:CC")
        settings.putString(app.getString(R.string.key_last_connected_safe_click_classname), "SafeClickBii")
        settings.putString(app.getString(R.string.key_last_connected_safe_click_manager), "SafeClickManager")
        settings.putBoolean(app.getString(R.string.key_power_save), true)
        // Every value is stored before init and startServices so they find it as saved state.
        settings.putInt(app.getString(R.string.key_power_save_enabled_list_position), 2)

        // As at the next start of the app.
        AppContainer.instance.init(app as application.BaseApplication)
        AppContainer.instance.startServices()

        val device = adapter.getRemoteDevice("00:11:22:AA:BB:CC")
        // The reconnect happens asynchronously, so the test polls the shadow device until it holds
        // a GATT client.
        AppTest.waitFor { shadowOf(device).bluetoothGatts.isNotEmpty() }
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }
}
