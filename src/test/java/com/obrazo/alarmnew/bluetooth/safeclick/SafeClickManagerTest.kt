/*
 * Robolectric tests of SafeClickManager that build a GATT service by hand, with a notifying button
 * characteristic, a writable one and a readable one. The tests feed the manager's BLE scan a
 * matching device and drive the shadow GATT through connection and notifications. The manager is
 * the factory's current one without being chosen. A listener records connected and failed
 * callbacks in order as strings, which the tests wait on or compare.
 */
package com.obrazo.alarmnew.bluetooth.safeclick

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import com.obrazo.alarmnew.bluetooth.BleButtonState
import com.obrazo.alarmnew.bluetooth.BleFailedReason
import com.obrazo.alarmnew.bluetooth.DefaultButtonListener
import com.obrazo.alarmnew.model.request.AlarmRequest
import core.AppContainer
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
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
class SafeClickManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val container = AppContainer.instance
    private val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java).adapter
    private lateinit var server: StubServer
    private lateinit var manager: SafeClickManager
    private val events = mutableListOf<String>()
    private val listener = object : DefaultButtonListener() {
        override fun buttonConnected(isManualConnect: Boolean) {
            events.add("connected")
        }

        override fun buttonConnectionFailed(isManualConnect: Boolean, reason: BleFailedReason) {
            events.add("failed $reason")
        }
    }
    /**
     * Built per test instance. characteristic() adds each characteristic to this service as it is
     * created, so the writable and readable ones need no field.
     */
    private val service = BluetoothGattService(uuid("f2fea014-bb42-43f7-ae61-ba414c2943b4"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val buttonCharacteristic = characteristic("1d4a7fc5-c68b-436f-86fb-ff5ad6f384fe", BluetoothGattCharacteristic.PROPERTY_NOTIFY)

    @Before
    fun setUp() {
        server = AppTest.startServer()
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        container.settingsStore.putBoolean(context.getString(R.string.key_safe_click), true)
        container.buttonManagerFactory.addListener(listener)
        manager = container.buttonManagerFactory.getCurrentManager() as SafeClickManager
        // The button characteristic gets a writable descriptor. It is added once per test
        // instance, because JUnit builds a new instance for each test.
        buttonCharacteristic.addDescriptor(
            BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        characteristic("b026d86e-71fa-49c2-9c84-34032f84f7bd", BluetoothGattCharacteristic.PROPERTY_WRITE)
        // The readable characteristic gets a fixed two-byte value before any connection, so the
        // value is already there when the manager reads it.
        characteristic("cb44f169-1246-4cb4-83eb-3fa5228554ec", BluetoothGattCharacteristic.PROPERTY_READ)
            .value = byteArrayOf(0x0B, 0xB8.toByte())
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun uuid(value: String) = UUID.fromString(value)

    private fun characteristic(id: String, property: Int) =
        BluetoothGattCharacteristic(uuid(id), property, 0).also { service.addCharacteristic(it) }

    private fun scanCallback(): ScanCallback {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // The scan may be registered after the call returns, so the test waits for a callback and
        // uses the first one.
        AppTest.waitFor { scanner.scanCallbacks.isNotEmpty() }
        return scanner.scanCallbacks.first()
    }

    /**
     * Plays the button: it is seen in the scan, accepts the connection and has the vendor service.
     */
    private fun connect(): BluetoothGatt {
        manager.initializeButtonAndConnect(true)
        val device: BluetoothDevice = adapter.getRemoteDevice("00:11:22:AA:BB:CC")
        // The assertions expect SafeClickBii as the stored class for a device advertising this
        // name.
        shadowOf(device).setName("bii-0123456789abcde")
        // A single all-matches result with signal strength -60, no scan record and timestamp 0.
        scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0))
        AppTest.waitFor { shadowOf(device).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(device).bluetoothGatts.first()
        // The service and the notification permission are set on the shadow before the connection
        // is reported, so discovery and notification set-up after connecting find them.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(buttonCharacteristic)
        shadowOf(gatt).notifyConnection(device.address)
        AppTest.waitFor { events.contains("connected") }
        return gatt
    }

    @Test
    fun theConnectJobConnectsAndSavesTheButton() {
        val gatt = connect()
        assertEquals(BleButtonState.BUTTON_CONNECTED, manager.getButtonState())
        assertEquals("00:11:22:AA:BB:CC", container.settingsStore.getString(context.getString(R.string.key_last_connected_safe_click)))
        assertEquals("SafeClickBii", container.settingsStore.getString(context.getString(R.string.key_last_connected_safe_click_classname)))
        assertEquals("SafeClickManager", container.settingsStore.getString(context.getString(R.string.key_last_connected_safe_click_manager)))
        // 100 is the level the manager reports after connecting, with the readable
        // characteristic's value set in setUp.
        assertEquals(100, manager.getButtonBatteryLevel())
        assertEquals(byteArrayOf(0x2, 0x53).toList(), shadowOf(gatt).latestWrittenBytes.toList())
    }

    @Test
    fun threeShortPressesTriggerOneAlarm() {
        val gatt = connect()
        // The pattern is set after connecting, and the manager is expected to use the value
        // present when the presses arrive.
        container.settingsStore.putString(context.getString(R.string.key_safe_click_pattern), "111")
        buttonCharacteristic.value = byteArrayOf(3)
        // Three change notifications with the same value stand for three presses and must yield
        // one alarm, not three.
        repeat(3) { shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, buttonCharacteristic) }
        AppTest.waitFor { server.received(AlarmRequest::class.java).size == 1 }
        assertEquals("AlarmSourceSafeClick", server.received(AlarmRequest::class.java)[0].text)
    }

    @Test
    fun aScanThatFindsNothingEndsInNotFound() {
        manager.initializeButtonAndConnect(true)
        // No scan result is ever delivered. Up to 80 simulated seconds pass, one per step, with
        // real sleeps so the manager's thread keeps up.
        for (second in 0 until 80) {
            if (events.isNotEmpty()) break
            AppTest.advance(Duration.ofSeconds(1))
            Thread.sleep(20)
        }
        AppTest.waitFor { events.isNotEmpty() }
        // Exactly one event is expected: a failure with reason CanNotFoundToConnect, with no
        // connection before it.
        assertEquals(listOf("failed CanNotFoundToConnect"), events)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(101)
        assertEquals(context.getString(R.string.safeclick_not_found_to_connect_instruction), shadowOf(notification).contentText)
    }
}
