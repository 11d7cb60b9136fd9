/*
 * Robolectric tests of FlicManager that drive AppTest's simulated Flic button and move time with
 * AppTest.advance, while a StubServer collects the alarms. setUp turns on BLE and the safe click
 * setting, makes FlicManager the factory's current manager and registers a listener that counts
 * connected and out-of-range callbacks. The tests follow the manager's state, its static counters,
 * notification 101 and the stored settings.
 */
package com.obrazo.alarmnew.bluetooth.flic

import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.preference.PreferenceManager
import com.obrazo.alarmnew.bluetooth.BleButtonState
import com.obrazo.alarmnew.bluetooth.ButtonManagerType
import com.obrazo.alarmnew.bluetooth.DefaultButtonListener
import com.obrazo.alarmnew.model.request.AlarmRequest
import core.AppContainer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.l_t.sakerhet.R
import stubserver.StubServer
import testsupport.AppTest

@RunWith(RobolectricTestRunner::class)
class FlicManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val container = AppContainer.instance
    private lateinit var server: StubServer
    private lateinit var manager: FlicManager
    private var connectedCalls = 0
    private var outOfRangeCalls = 0
    private val listener = object : DefaultButtonListener() {
        override fun buttonConnected(isManualConnect: Boolean) {
            connectedCalls++
        }

        override fun buttonOutOfRange() {
            outOfRangeCalls++
        }
    }

    @Before
    fun setUp() {
        server = AppTest.startServer()
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(context.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        container.settingsStore.putBoolean(context.getString(R.string.key_safe_click), true)
        // This must come before getCurrentManager below so that the cast to FlicManager holds.
        container.buttonManagerFactory.setCurrentManager(ButtonManagerType.FlicManager)
        container.buttonManagerFactory.addListener(listener)
        manager = container.buttonManagerFactory.getCurrentManager() as FlicManager
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun waitForState(state: BleButtonState) = AppTest.waitFor { manager.getButtonState() == state }

    /** Advances the clock a second at a time, so that a delay the button thread posts late still passes. */
    private fun advanceUntil(seconds: Int = 120, condition: () -> Boolean) {
        // Stops early once the condition holds. Otherwise it gives up after the given number of
        // simulated seconds, 120 by default, and leaves the last check to AppTest.waitFor.
        for (second in 0 until seconds) {
            if (condition()) break
            AppTest.advance(Duration.ofSeconds(1))
            Thread.sleep(20)
        }
        AppTest.waitFor(condition)
    }

    private fun alarms() = server.received(AlarmRequest::class.java)

    @Test
    fun pairingConnectsAndSavesTheButton() {
        AppTest.pairFlicButton()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        AppTest.waitFor { connectedCalls == 1 && notifications.getNotification(101) != null }
        // Pairing leaves the button's address, and the name of the manager that holds it, in the
        // settings.
        assertEquals("80:E4:DA:70:00:01", container.settingsStore.getString(context.getString(R.string.key_last_connected_safe_click)))
        assertEquals("FlicManager", container.settingsStore.getString(context.getString(R.string.key_last_connected_safe_click_manager)))
    }

    private fun setPattern(pattern: String) =
        container.settingsStore.putString(context.getString(R.string.key_safe_click_pattern), pattern)

    @Test
    fun eachPatternTriggersOneAlarm() {
        val button = AppTest.pairFlicButton()
        // mapOf keeps insertion order, so the patterns run as listed. "111" is a double click plus
        // a click, three presses in all; "112" is two clicks and then a hold.
        val presses = mapOf<String, () -> Unit>(
            "200" to { button.hold() },
            "111" to { button.doubleClick(); button.click() },
            "112" to { button.click(); button.click(); button.hold() })
        for ((pattern, press) in presses) {
            setPattern(pattern)
            // Counting from the size before each press makes every pattern show that it adds
            // exactly one alarm, not a leftover from the previous pattern.
            val before = alarms().size
            press()
            AppTest.waitFor { alarms().size == before + 1 }
        }
        assertTrue(alarms().all { it.text == "AlarmSourceSafeClick" })
    }

    @Test
    fun aTripleClickSoonAfterAnAlarmSendsAnother() {
        val button = AppTest.pairFlicButton()
        setPattern("111")
        repeat(3) { button.click() }
        AppTest.waitFor { alarms().size == 1 }
        AppTest.advance(Duration.ofSeconds(2))
        button.click()
        button.click()
        AppTest.waitFor { FlicManager.tripleClickCounter == 2 }
        // The window of the first triple click would end here.
        AppTest.advance(Duration.ofMillis(1100))
        // Gives the button thread real time to handle the advanced clock before the next click.
        Thread.sleep(100)
        button.click()
        AppTest.waitFor { alarms().size == 2 }
    }

    @Test
    fun aHoldFirstIsIgnoredUnder112() {
        val button = AppTest.pairFlicButton()
        setPattern("112")
        button.hold()
        button.click()
        // A count of 1 after a hold and a click means the hold did not start the pattern.
        AppTest.waitFor { FlicManager.currentClickNumber == 1 }
    }

    @Test
    fun aWindowThatTimesOutResetsTheCount() {
        val button = AppTest.pairFlicButton()
        setPattern("111")
        button.click()
        button.click()
        AppTest.waitFor { FlicManager.tripleClickCounter == 2 }
        // 3.1 s without a third click ends the window: the counter returns to 0 and the wait timer
        // is cleared.
        AppTest.advance(Duration.ofMillis(3100))
        AppTest.waitFor { FlicManager.tripleClickCounter == 0 && FlicManager.tripleClickWaitTimer == null }
    }

    @Test
    fun aButtonOutOfRangeIsReportedAndReconnectsWhenBack() {
        val button = AppTest.pairFlicButton()
        button.goOutOfRange()
        waitForState(BleButtonState.BUTTON_DISCONNECTED)
        // After the loss, the manager starts a reconnect attempt by itself once enough simulated
        // time has passed.
        advanceUntil { manager.getButtonState() == BleButtonState.BUTTON_CONNECTING }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        advanceUntil { outOfRangeCalls == 1 && notifications.getNotification(101) != null &&
            shadowOf(notifications.getNotification(101)).contentText == context.getString(R.string.safeclick_connection_lost) }
        // The reconnect attempt ends without finding the button, and the state stays disconnected
        // until the button returns.
        waitForState(BleButtonState.BUTTON_DISCONNECTED)
        button.comeBackInRange()
        waitForState(BleButtonState.BUTTON_CONNECTED)
    }

    @Test
    fun aLaterOutageStartsAgainFromTheShortestReconnectDelay() {
        // The longer retry delay applies from 1 s into an outage, as the manager's clock runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong(context.getString(R.string.key_scan_period1), 0).commit()
        // The period was written with commit straight into the default preferences that
        // SettingsStore also reads, so it is stored before pairing starts.
        val button = AppTest.pairFlicButton()
        button.goOutOfRange()
        waitForState(BleButtonState.BUTTON_DISCONNECTED)
        advanceUntil { manager.getButtonState() == BleButtonState.BUTTON_CONNECTING }
        button.comeBackInRange()
        waitForState(BleButtonState.BUTTON_CONNECTED)
        // This is real time, not simulated, so the connection lasts past the 1 s mark on the
        // manager's clock before the second outage starts.
        Thread.sleep(1100)
        button.goOutOfRange()
        // The eleven one-second steps below leave room for the shorter delay only. Reaching
        // connecting therefore shows that the new outage is timed from its own start.
        waitForState(BleButtonState.BUTTON_DISCONNECTED)
        // key_scan_time1's 10 s, not key_scan_time2's 60 s
        advanceUntil(11) { manager.getButtonState() == BleButtonState.BUTTON_CONNECTING }
    }

    @Test
    fun fiveFailedPairingsEndInNotFound() {
        // No simulated button is paired, so the connect attempts find nothing.
        manager.initializeButtonAndConnect(true)
        advanceUntil { manager.getButtonState() == BleButtonState.BUTTON_NOT_FOUND_TO_CONNECT }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        AppTest.waitFor { notifications.getNotification(101) != null }
        assertEquals(context.getString(R.string.safeclick_not_found_to_connect),
            shadowOf(notifications.getNotification(101)).contentTitle)
    }

    @Test
    fun theBatteryDrawableFollowsTheLevel() {
        val button = AppTest.pairFlicButton()
        button.setBatteryLevel(55)
        // A level of 55 already shows the lowest battery icon, and 95 shows the full one.
        assertEquals(R.drawable.safeclick_battery_0, manager.getDrawableBatteryLevel())
        button.setBatteryLevel(95)
        assertEquals(R.drawable.safeclick_battery_100, manager.getDrawableBatteryLevel())
    }
}
