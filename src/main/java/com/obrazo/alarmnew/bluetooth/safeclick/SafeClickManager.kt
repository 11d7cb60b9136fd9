/*
 * Drives a SafeClick button from a scan or stored address, through bonding, connection and service
 * discovery, to a connected state. It then turns the button's notifications into alarms according
 * to the chosen click pattern. Every transition runs through doChangeButtonState, either queued on
 * the button thread or inline inside another transition. GATT callbacks, scan results and command
 * queue work are posted to that same thread; buttonState and batteryLevel are volatile because UI
 * callers read them. The last address, profile name and manager type are saved in settings, so a
 * later start can reconnect without scanning.
 */
package com.obrazo.alarmnew.bluetooth.safeclick

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

import com.obrazo.alarmnew.bluetooth.BleButtonListener
import com.obrazo.alarmnew.bluetooth.BleButtonState
import com.obrazo.alarmnew.bluetooth.BleFailedReason
import com.obrazo.alarmnew.bluetooth.BluetoothHelper
import com.obrazo.alarmnew.bluetooth.ButtonManager
import com.obrazo.alarmnew.bluetooth.ButtonManagerType
import com.obrazo.alarmnew.bluetooth.ButtonStateHandler
import com.obrazo.alarmnew.bluetooth.ButtonUIHandler
import com.obrazo.alarmnew.bluetooth.safeclick.devices.SafeClickBii
import com.obrazo.alarmnew.bluetooth.safeclick.devices.SafeClickInterface
import com.obrazo.alarmnew.bluetooth.safeclick.helper.NonUICountDownTimer
import com.obrazo.alarmnew.ui.activity.MainActivity

import alarm.AlarmController

import settings.SettingsStore

import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.TimeUnit

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import se.l_t.sakerhet.R

import core.AppContainer

import logging.AppLogger

/**
 * The SafeClick alarm buttons, over Android's BLE API. State changes run on the manager's own
 * HandlerThread through ButtonStateHandler; GATT operations run one at a time as BluetoothCommands,
 * each started when the callback of the one before has come. The device profile that recognised
 * the button decides its services, commands and events.
 */
class SafeClickManager(appContext: Context) : ButtonManager {

    private val context: Context = appContext
    private val userSettings: SettingsStore = AppContainer.instance.settingsStore
    /**
     * The thread is started at construction. Its looper serves handlerButton and the click-pattern
     * timer, so transitions, queued GATT commands and press counting all run one after another on
     * a single thread.
     */
    private val threadButton = HandlerThread(TAG).apply { start() }
    private val handlerButton: Handler = ButtonStateHandler(threadButton.looper)
    /**
     * The main-thread handler carries listener callbacks, the debounced UI update, the delayed
     * disconnected notification and the alarm trigger.
     */
    private val handlerUI: Handler = ButtonUIHandler(Looper.getMainLooper())
    /**
     * Profiles are tried in list order; the first whose isBLEDeviceSafeClick accepts a scanned
     * device becomes the profile.
     */
    private val profiles: List<SafeClickInterface> = listOf(SafeClickBii())

    @Volatile
    private var buttonState = BleButtonState.BUTTON_NOT_USED
    /**
     * An empty address means no stored button; haveWeTriedWorkWithPreviousConnectedButton depends
     * on it being non-empty.
     */
    private var buttonAddress = ""
    private var profile: SafeClickInterface? = null
    private var device: BluetoothDevice? = null
    private var gatt: BluetoothGatt? = null
    private var scanCallback: ScanCallback? = null
    private val commandQueue = LinkedList<BluetoothCommand>()
    /**
     * This is true while a GATT operation waits for its callback; queueCommand starts the next
     * command only when it is false.
     */
    private var commandInProgress = false
    @Volatile
    private var batteryLevel = -1
    /**
     * Set for each connect attempt and cleared on CONNECTED, it decides whether a failure retries
     * a stored button or ends with NOT_FOUND_TO_CONNECT.
     */
    private var addNewBleButton = false
    private var scanAttempts = 0
    /**
     * This marks the start of the current disconnected run and drives the reconnect back-off. It
     * is null while connected.
     */
    private var timeOfTheFirstDisconnect: Long? = null
    private var shortPresses = 0
    private var clickPatternTimer: NonUICountDownTimer? = null
    private var isNotificationVisible = false
    /**
     * Together with isNotificationVisible, this lets showNotification skip re-posting the
     * notification for a state already on screen.
     */
    private var buttonStateForVisibleNotification = BleButtonState.BUTTON_NOT_USED

    init {
        // A stored button is reused only when SafeClickManager connected it last.
        val lastManager = userSettings.getString(context.getString(R.string.key_last_connected_safe_click_manager), null)
        if (lastManager == ButtonManagerType.SafeClickManager.name) {
            buttonAddress = userSettings.getString(context.getString(R.string.key_last_connected_safe_click), "")
            val profileName = userSettings.getString(context.getString(R.string.key_last_connected_safe_click_classname), null)
            // firstOrNull leaves profile null when the stored name matches no profile.
            // initializeButtonAndConnect then scans instead of reconnecting.
            profile = profiles.firstOrNull { it.javaClass.simpleName == profileName }
        }
    }

    override fun addListener(listener: BleButtonListener) {
        // Identity comparison stops the same listener from being registered twice in the shared
        // weak list.
        if (ButtonManager.listeners.none { it.get() === listener }) {
            ButtonManager.listeners.add(WeakReference(listener))
        }
    }

    override fun removeListener(listener: BleButtonListener) {
        ButtonManager.listeners.removeIf { it.get() == listener }
    }

    /**
     * The same gates as FlicManager's. A stored button is reconnected unless a new one is to be
     * added; anything else starts a scan.
     */
    override fun initializeButtonAndConnect(addNewButton: Boolean) {
        LOG.info("initializeButtonAndConnect, addNewButton:$addNewButton")
        if (!BluetoothHelper.isBleSupported(context)) {
            LOG.info("initializeButtonAndConnect, this device does not support bluetooth le")
            return
        }
        // This is stored before the setting check, so even the NOT_USED path reports the caller's
        // addNewButton value to listeners.
        addNewBleButton = addNewButton
        if (!userSettings.getBoolean(context.getString(R.string.key_safe_click), false)) {
            changeState(BleButtonState.BUTTON_NOT_USED, true)
            return
        }
        val bleAdapter = bluetoothAdapter()
        if (bleAdapter == null || !bleAdapter.isEnabled) {
            LOG.info("initializeButtonAndConnect, bluetooth is disabled")
            // The intent is started from a non-activity context, so it needs
            // FLAG_ACTIVITY_NEW_TASK. The method returns without changing state and does not wait
            // for the user's answer.
            context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        val lastManager = userSettings.getString(context.getString(R.string.key_last_connected_safe_click_manager), null)
        val storedButton = lastManager == ButtonManagerType.SafeClickManager.name && profile != null
        // Example: a stored SafeClick address with addNewButton false goes straight to
        // SCAN_TO_CONNECT_GIVEN_BUTTON. With addNewButton true, it scans even though a button is
        // stored.
        changeState(
            if (storedButton && haveWeTriedWorkWithPreviousConnectedButton()) BleButtonState.BUTTON_SCAN_TO_CONNECT_GIVEN_BUTTON
            else BleButtonState.BUTTON_SCAN, true
        )
    }

    /**
     * Synchronous, so the state is CLEAR when this returns. The stored address is kept.
     */
    override fun clear() {
        changeState(BleButtonState.BUTTON_CLEAR, false)
    }

    override fun getButtonState(): BleButtonState = buttonState

    override fun getButtonType(): Int = R.string.safeclickmanager

    override fun requestUpdateButtonBatteryLevel() {
        // Nothing is queued when no profile is set or the button is not connected.
        val info = profile?.readBatteryInfo ?: return
        if (isButtonConnected()) read(info)
    }

    /**
     * -1 until the battery has been read.
     */
    override fun getButtonBatteryLevel(): Int = batteryLevel

    /**
     * 0, no drawable, while the level is unknown. The profile's battery limit setting gives the
     * level at or below which the battery is empty (default its first number); the range up to its
     * second number is split in four.
     */
    override fun getDrawableBatteryLevel(): Int {
        val limits = profile?.batteryLimitInfo
        if (!isButtonConnected() || batteryLevel < 0 || limits == null) return 0
        val min = userSettings.getInt(limits.first!!, limits.second!!.first!!)
        // The step is a float so uneven ranges split evenly. Example: a minimum setting of 20 and
        // a top limit of 100 give a step of 20. The thresholds are then 20, 40, 60 and 80, so a
        // level of 35 shows the 25 drawable and 85 shows the 100 drawable.
        val step = (limits.second!!.second!! - min) / 4f
        return when {
            batteryLevel <= min -> R.drawable.safeclick_battery_0
            batteryLevel <= min + step -> R.drawable.safeclick_battery_25
            batteryLevel <= min + 2 * step -> R.drawable.safeclick_battery_50
            batteryLevel <= min + 3 * step -> R.drawable.safeclick_battery_75
            else -> R.drawable.safeclick_battery_100
        }
    }

    override fun beepButtonOn(playNow: Boolean) {
        // Each entry becomes one queued write, sent in list order after any commands already
        // waiting.
        profile?.beepOnInfo?.forEach { write(it) }
    }

    override fun beepButtonOff() {
        profile?.beepOffInfo?.forEach { write(it) }
    }

    override fun buzzButton() {
        profile?.buzzOnInfo?.forEach { write(it) }
    }

    override fun getButtonConnectedString(): CharSequence = context.getText(R.string.safeclickIsConnectedLabel)

    override fun getNotFoundConnectInstruction(): String =
        context.getString(R.string.safeclick_not_found_to_connect_instruction)

    /**
     * The != true test is true when no profile is set, so pattern support is assumed until a
     * profile says otherwise; the find check below is false in that case.
     */
    override fun isButtonClickPatternSupported(): Boolean = profile?.isOnlyAlarmEventSupported != true

    override fun isFindButtonSupported(): Boolean = profile?.isFindSafeclickSupported == true

    override fun isButtonConnected(): Boolean = buttonState == BleButtonState.BUTTON_CONNECTED

    /**
     * Example: address "" gives false, and so does any stored address while a new button is being
     * added.
     */
    override fun haveWeTriedWorkWithPreviousConnectedButton(): Boolean = !addNewBleButton && buttonAddress.isNotEmpty()

    /**
     * The previous state is read before buttonState is overwritten, because several branches
     * decide on it.
     */
    override fun doChangeButtonState(newState: BleButtonState) {
        LOG.info("changeState, newBleButtonStatus:$newState, prevBleButtonStatus:$buttonState")
        val prevState = buttonState
        buttonState = newState
        when (newState) {
            BleButtonState.BUTTON_SCAN_TO_CONNECT_GIVEN_BUTTON -> {
                // This uses the stored address without scanning. A null adapter leaves device
                // null, and connect() then falls back to a scan.
                device = bluetoothAdapter()?.getRemoteDevice(buttonAddress)
                changeState(BleButtonState.BUTTON_CONNECTING, false)
            }

            // scanAttempts counts the scans in a row that found nothing.
            BleButtonState.BUTTON_SCAN -> {
                scanAttempts = if (prevState == BleButtonState.BUTTON_CAN_NOT_FIND_ANY) scanAttempts + 1 else 1
                startScanning()
            }

            // With MAX_SCAN_ATTEMPTS at 3 and 10-second scans, three empty scans in a row, about
            // 30 seconds, end in CONNECT_FAILED; fewer start another scan.
            BleButtonState.BUTTON_CAN_NOT_FIND_ANY ->
                changeState(
                    if (scanAttempts >= MAX_SCAN_ATTEMPTS) BleButtonState.BUTTON_CONNECT_FAILED else BleButtonState.BUTTON_SCAN,
                    true
                )

            BleButtonState.BUTTON_CONNECTING -> connect()

            BleButtonState.BUTTON_BONDING -> {
                // The receiver is registered before createBond so the bond broadcast cannot be
                // missed. It is unregistered here if the bond never starts, and by bondReceiver
                // itself otherwise.
                context.registerReceiver(bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                if (device?.createBond() != true) {
                    context.unregisterReceiver(bondReceiver)
                    changeState(BleButtonState.BUTTON_BOND_FAILED, false)
                }
            }

            // A bond failure takes the connect-failure path, so a stored button is retried and a
            // new one is reported as not found.
            BleButtonState.BUTTON_BOND_FAILED -> changeState(BleButtonState.BUTTON_CONNECT_FAILED, false)

            BleButtonState.BUTTON_DISCOVERING_SERVICES ->
                if (gatt?.discoverServices() != true) changeState(BleButtonState.BUTTON_CONNECT_FAILED, false)

            BleButtonState.BUTTON_CONNECTED -> {
                // The address, profile name and manager type are persisted here because init and
                // initializeButtonAndConnect read exactly these three keys on the next start.
                buttonAddress = device!!.address
                userSettings.putString(context.getString(R.string.key_last_connected_safe_click), buttonAddress)
                userSettings.putString(context.getString(R.string.key_last_connected_safe_click_classname), profile!!.javaClass.simpleName)
                userSettings.putString(context.getString(R.string.key_last_connected_safe_click_manager), ButtonManagerType.SafeClickManager.name)
                // The flag is captured before it is reset because the listener lambda runs later
                // on the main thread and would otherwise read false.
                val isNewButton = addNewBleButton
                addNewBleButton = false
                scanAttempts = 0
                timeOfTheFirstDisconnect = null
                notifyListeners { it.buttonConnected(isNewButton) }
                // The cancel must come before the show. Both use the same notification id, and
                // cancel clears isNotificationVisible; in the reverse order, the connected
                // notification would be removed at once.
                cancelDisconnectedButtonNotification()
                showConnectedButtonNotification(newState, true)
            }

            // A stored button is tried again after the back-off; the reconnect is scheduled here.
            BleButtonState.BUTTON_DISCONNECTED -> {
                closeGatt()
                // Only the first disconnect of a run sets the time, so the back-off keeps growing
                // across repeated failed reconnects.
                if (timeOfTheFirstDisconnect == null) timeOfTheFirstDisconnect = System.currentTimeMillis()
                showDisconnectedButtonNotification(newState, true)
                // The reconnect reuses the stored address through SCAN_TO_CONNECT_GIVEN_BUTTON
                // rather than scanning.
                handlerButton.postDelayed(runnableReconnect, getDelayBeforeReconnect())
            }

            // A stored button that cannot be reached counts as out of range and is tried again; a
            // new one that cannot be found or connected ends the attempt.
            BleButtonState.BUTTON_CONNECT_FAILED -> {
                closeGatt()
                if (haveWeTriedWorkWithPreviousConnectedButton()) {
                    notifyListeners { it.buttonOutOfRange() }
                    changeState(BleButtonState.BUTTON_DISCONNECTED, false)
                } else {
                    changeState(BleButtonState.BUTTON_NOT_FOUND_TO_CONNECT, true)
                }
            }

            BleButtonState.BUTTON_NOT_FOUND_TO_CONNECT -> {
                val isNewButton = addNewBleButton
                notifyListeners { it.buttonConnectionFailed(isNewButton, BleFailedReason.CanNotFoundToConnect) }
                showDisconnectedButtonNotification(newState, false)
            }

            BleButtonState.BUTTON_BT_OFF -> {
                // BT_OFF schedules no reconnect; nothing here restarts the button once Bluetooth
                // returns.
                closeGatt()
                val isNewButton = addNewBleButton
                notifyListeners { it.buttonNotConnection(isNewButton) }
                showDisconnectedButtonNotification(newState, false)
            }

            BleButtonState.BUTTON_NOT_USED, BleButtonState.BUTTON_CLEAR -> {
                // Pending reconnects and scan timeouts are removed first, so neither can revive
                // the button after it is turned off or cleared.
                handlerButton.removeCallbacks(runnableReconnect)
                handlerButton.removeCallbacks(runnableScanTimeout)
                stopScanning()
                closeGatt()
                cancelWorkWithButtonPattern()
                scanAttempts = 0
                batteryLevel = -1
                // NOT_USED tells listeners, while CLEAR only removes the disconnected
                // notification; neither touches the stored address.
                if (newState == BleButtonState.BUTTON_NOT_USED) {
                    val isNewButton = addNewBleButton
                    notifyListeners { it.buttonNotConnection(isNewButton) }
                } else {
                    cancelDisconnectedButtonNotification()
                }
            }

            else -> {
            }
        }
        // Every transition, including each nested inline one, asks for a UI update; updateUI
        // merges them into one.
        updateUI()
    }

    /**
     * With isTimerNotification the notification is shown after BLEBUTTON_RECONNECT_BEEPLIMIT
     * seconds, unless a connection cancels it first.
     */
    override fun showDisconnectedButtonNotification(newState: BleButtonState, isTimerNotification: Boolean) {
        if (isTimerNotification) {
            // The delay is read from settings on each call and defaults to 15 seconds. Removing
            // earlier messages restarts the timer, so only the latest state, carried in arg1, is
            // shown.
            val millis = TimeUnit.SECONDS.toMillis(userSettings.getInt("BLEBUTTON_RECONNECT_BEEPLIMIT", 15).toLong())
            val messageCode = ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION
            handlerUI.removeMessages(messageCode)
            handlerUI.sendMessageDelayed(Message.obtain(handlerUI, messageCode, newState.value, 0), millis)
            return
        }
        when (newState) {
            // A failed connect and Bluetooth being off share the same action and title; only the
            // text differs.
            BleButtonState.BUTTON_NOT_FOUND_TO_CONNECT -> showNotification(
                newState, ButtonManager.BLE_BUTTON_NOT_FOUND_TO_CONNECT,
                context.getString(R.string.safeclick_not_found_to_connect), getNotFoundConnectInstruction(), true
            )
            BleButtonState.BUTTON_BT_OFF -> showNotification(
                newState, ButtonManager.BLE_BUTTON_NOT_FOUND_TO_CONNECT,
                context.getString(R.string.safeclick_not_found_to_connect), context.getString(R.string.safeclick_bt_off), true
            )
            else -> showNotification(
                newState, null, context.getString(R.string.app_name), context.getString(R.string.safeclick_connection_lost), true
            )
        }
    }

    override fun showConnectedButtonNotification(newState: BleButtonState, dismissable: Boolean) {
        showNotification(
            newState, ButtonManager.BLE_BUTTON_CONNECTED, context.getString(R.string.app_name),
            context.getString(R.string.safeclickIsConnectedLabel), dismissable
        )
    }

    private fun showNotification(state: BleButtonState, action: String?, title: String, text: String, dismissable: Boolean) {
        // The skip needs both the same state and the notification still being active, so a
        // notification the user has dismissed is posted again.
        if (isNotificationVisible && buttonStateForVisibleNotification == state &&
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.any { it.id == NOTIFICATION_ID }
        ) {
            LOG.info("notification for $state is shown already")
            return
        }
        val intent = Intent(context, MainActivity::class.java).setAction(action)
        // Request code 0 is reused for every notification, but intents with different actions give
        // different PendingIntents, because the action is part of intent equality.
        val notification = NotificationCompat.Builder(context, AppContainer.instance.notificationChannelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(dismissable)
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
            .build()
        // Id 101 is shared by the connected and disconnected notifications of every manager.
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
        isNotificationVisible = true
        buttonStateForVisibleNotification = state
    }

    private fun cancelDisconnectedButtonNotification() {
        // Removing the delayed message as well stops a pending disconnected notification from
        // appearing after the button connects. The cancel removes whichever notification holds the
        // shared id.
        handlerUI.removeMessages(ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        isNotificationVisible = false
    }

    /**
     * When true, the state is queued on handlerButton and runs later; when false, it runs at once
     * inside the transition already running.
     */
    private fun changeState(newState: BleButtonState, useHandler: Boolean) {
        if (useHandler) {
            // The state travels as the message's what value. It runs after everything already
            // queued on handlerButton, including posted GATT callbacks.
            handlerButton.sendEmptyMessage(newState.value)
        } else {
            // Inline changes nest: CONNECT_FAILED calling DISCONNECTED runs the inner transition
            // fully before the outer one calls updateUI.
            doChangeButtonState(newState)
        }
    }

    /**
     * Transitions within 500 ms of each other lead to one buttonUpdateUI call.
     */
    private fun updateUI() {
        handlerUI.removeCallbacks(runnableUpdateUI)
        // Example: transitions at 0, 100 and 300 ms each reschedule the update, which fires once
        // at 800 ms.
        handlerUI.postDelayed(runnableUpdateUI, 500)
    }

    /**
     * Callbacks are posted to the main thread; listeners that were collected are dropped.
     */
    private fun notifyListeners(event: (BleButtonListener) -> Unit) {
        for (reference in ButtonManager.listeners) {
            val listener = reference.get()
            // The listener is resolved now, so the posted lambda keeps it strongly reachable until
            // it runs.
            if (listener != null) handlerUI.post { event(listener) } else ButtonManager.listeners.remove(reference)
        }
    }

    private fun bluetoothAdapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Pending state changes are dropped first, so that a stale one cannot follow the new scan.
     */
    private fun startScanning() {
        // This drops every runnable posted to handlerButton as well, such as a pending reconnect,
        // a scan timeout or a queued GATT command.
        handlerButton.removeCallbacksAndMessages(null)
        stopScanning()
        val scanner = bluetoothAdapter()?.bluetoothLeScanner
        if (scanner == null) {
            // A null scanner is treated as Bluetooth being off, because the adapter returns no LE
            // scanner while disabled.
            changeState(BleButtonState.BUTTON_BT_OFF, true)
            return
        }
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Matching runs on the scan callback's thread; the rest is posted. The state is
                // checked again there because results can still arrive after the scan has moved
                // on.
                val found = profiles.firstOrNull { it.isBLEDeviceSafeClick(result.device) } ?: return
                handlerButton.post {
                    if (buttonState == BleButtonState.BUTTON_SCAN) {
                        LOG.info("Found a SafeClick, ${found.javaClass.simpleName}")
                        handlerButton.removeCallbacks(runnableScanTimeout)
                        stopScanning()
                        device = result.device
                        profile = found
                        changeState(BleButtonState.BUTTON_CONNECTING, false)
                    }
                }
            }
        }
        scanCallback = callback
        scanner.startScan(callback)
        // If no SafeClick turns up within SCAN_PERIOD, runnableScanTimeout moves the state to
        // CAN_NOT_FIND_ANY.
        handlerButton.postDelayed(runnableScanTimeout, SCAN_PERIOD)
    }

    private fun stopScanning() {
        val callback = scanCallback ?: return
        scanCallback = null
        bluetoothAdapter()?.bluetoothLeScanner?.stopScan(callback)
    }

    private fun connect() {
        val button = device
        if (button == null || profile == null) {
            // This is queued rather than run inline, so the current transition finishes before the
            // scan starts.
            changeState(BleButtonState.BUTTON_SCAN, true)
            return
        }
        if (profile!!.isBondingRequired && button.bondState != BluetoothDevice.BOND_BONDED) {
            // After BOND_BONDED, bondReceiver queues CONNECTING again, and this check then passes
            // because the device is bonded.
            changeState(BleButtonState.BUTTON_BONDING, false)
            return
        }
        // The old handle is closed first so only one GATT client is open. autoConnect false makes
        // a direct attempt that fails instead of waiting indefinitely.
        closeGatt()
        // Callbacks compare against this field, so events from a closed handle are ignored.
        gatt = button.connectGatt(context, false, gattCallback)
    }

    private fun closeGatt() {
        // commandInProgress is reset with the queue. Otherwise commands queued after a reconnect
        // would wait for a callback from the closed connection.
        commandQueue.clear()
        commandInProgress = false
        gatt?.close()
        gatt = null
    }

    /**
     * Runs after services are discovered: the button's notification is enabled, the profile's
     * commands are written and the battery is read. CONNECTED follows when the last has completed.
     */
    private fun setUpButton() {
        val buttonProfile = profile!!
        buttonProfile.alarmButtonNotificationInfo?.let { info ->
            queueCommand(command(info.serviceUUID, info.characteristicUUID) { gatt, characteristic ->
                val descriptor = characteristic.getDescriptor(info.descriptorUUID)
                // This chain stops at the first false: the descriptor must exist, local
                // notification must be set, and only then is the descriptor written. A false
                // result makes command skip to the next entry.
                descriptor != null && gatt.setCharacteristicNotification(characteristic, info.isEnabled) && run {
                    descriptor.value = when {
                        !info.isEnabled -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        info.isIndication -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    }
                    gatt.writeDescriptor(descriptor)
                }
            })
        }
        // The order is the notification first, then the profile's writes, then the battery reads.
        // When the queue runs dry during DISCOVERING_SERVICES, runNextCommand moves the state to
        // CONNECTED.
        buttonProfile.commandsToExecuteAfterConnection.forEach { write(it) }
        repeat(buttonProfile.numberOfReadBatteryInfoRequests()) { read(buttonProfile.readBatteryInfo) }
    }

    private fun read(info: ReadCharacteristicInfo) {
        queueCommand(command(info.serviceUUID, info.characteristicUUID) { gatt, characteristic ->
            gatt.readCharacteristic(characteristic)
        })
    }

    private fun write(info: WriteCharacteristicInfo) {
        queueCommand(command(info.serviceUUID, info.characteristicUUID) { gatt, characteristic ->
            characteristic.value = info.value
            gatt.writeCharacteristic(characteristic)
        })
    }

    /**
     * An operation that does not start, or whose characteristic the button lacks, is skipped, since
     * no callback would come for it.
     */
    private fun command(
        serviceUUID: UUID,
        characteristicUUID: UUID,
        operation: (BluetoothGatt, BluetoothGattCharacteristic) -> Boolean
    ) = object : BluetoothCommand() {
        override fun execute(bluetoothGatt: BluetoothGatt) {
            val characteristic = bluetoothGatt.getService(serviceUUID)?.getCharacteristic(characteristicUUID)
            if (characteristic == null || !operation(bluetoothGatt, characteristic)) {
                LOG.info("GATT operation on $characteristicUUID did not start")
                // Posting lets execute return before the next command starts, rather than
                // recursing through the whole queue.
                handlerButton.post { runNextCommand() }
            }
        }
    }

    private fun queueCommand(command: BluetoothCommand) {
        // Posting moves the queue update onto the button thread, so callers such as beepButtonOn
        // on the main thread never touch the queue directly.
        handlerButton.post {
            commandQueue.add(command)
            if (!commandInProgress) runNextCommand()
        }
    }

    /**
     * Runs on handlerButton, after a command's callback.
     */
    private fun runNextCommand() {
        val bluetoothGatt = gatt
        val command = commandQueue.poll()
        // An empty queue, or no open GATT, leaves no command running. During DISCOVERING_SERVICES
        // that marks the end of setup; in any other state the manager just goes idle.
        commandInProgress = command != null && bluetoothGatt != null
        if (commandInProgress) {
            command!!.execute(bluetoothGatt!!)
        } else if (buttonState == BleButtonState.BUTTON_DISCOVERING_SERVICES) {
            changeState(BleButtonState.BUTTON_CONNECTED, false)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(bluetoothGatt: BluetoothGatt, status: Int, newState: Int) {
            handlerButton.post {
                // A callback from a handle that closeGatt has already replaced is dropped here.
                if (bluetoothGatt != gatt) return@post
                when {
                    status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED ->
                        changeState(BleButtonState.BUTTON_DISCOVERING_SERVICES, false)
                    // Only a loss after CONNECTED leads to DISCONNECTED and a reconnect, or to
                    // BT_OFF if the adapter has been switched off.
                    newState == BluetoothProfile.STATE_DISCONNECTED && buttonState == BleButtonState.BUTTON_CONNECTED ->
                        changeState(
                            if (bluetoothAdapter()?.isEnabled == true) BleButtonState.BUTTON_DISCONNECTED else BleButtonState.BUTTON_BT_OFF,
                            false
                        )
                    // A disconnect during connecting or discovery counts as a failed attempt.
                    newState == BluetoothProfile.STATE_DISCONNECTED ->
                        changeState(BleButtonState.BUTTON_CONNECT_FAILED, false)
                }
            }
        }

        override fun onServicesDiscovered(bluetoothGatt: BluetoothGatt, status: Int) {
            handlerButton.post {
                if (status == BluetoothGatt.GATT_SUCCESS) setUpButton() else changeState(BleButtonState.BUTTON_CONNECT_FAILED, false)
            }
        }

        override fun onDescriptorWrite(bluetoothGatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // The queue advances whatever the status, so one failed write does not stall the
            // commands behind it.
            handlerButton.post { runNextCommand() }
        }

        override fun onCharacteristicWrite(bluetoothGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handlerButton.post { runNextCommand() }
        }

        // The value is read here, before another callback can change the characteristic.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(bluetoothGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val buttonProfile = profile
            // Only a successful read of the profile's battery characteristic sets the level. Other
            // reads leave it unchanged but still advance the queue. For percent profiles, the
            // first byte is taken as an unsigned value, so 75 means 75 percent.
            val level = if (status == BluetoothGatt.GATT_SUCCESS && buttonProfile != null &&
                characteristic.uuid == buttonProfile.readBatteryInfo.characteristicUUID
            ) {
                if (buttonProfile.isBatteryLevelInPercent) characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                else buttonProfile.readBatteryLevelInPercent(characteristic)
            } else null
            handlerButton.post {
                if (level != null) batteryLevel = level
                runNextCommand()
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(bluetoothGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The event is decoded on the callback thread but handled on the button thread, where
            // the press count lives.
            val buttonProfile = profile ?: return
            val isShortPress = buttonProfile.isShortPressedButtonEvent(characteristic)
            val isLongPress = buttonProfile.isLongPressedButtonEvent(characteristic)
            handlerButton.post { onButtonEvent(isShortPress, isLongPress) }
        }
    }

    private val bondReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            // A missing extra reads as BOND_NONE and counts as failure. BOND_BONDING matches
            // neither branch, so the receiver stays registered for the final result.
            when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                BluetoothDevice.BOND_BONDED -> {
                    context.unregisterReceiver(this)
                    // The receiver runs on the main thread, so the state is queued onto
                    // handlerButton rather than run inline.
                    changeState(BleButtonState.BUTTON_CONNECTING, true)
                }
                BluetoothDevice.BOND_NONE -> {
                    context.unregisterReceiver(this)
                    changeState(BleButtonState.BUTTON_BOND_FAILED, true)
                }
            }
        }
    }

    /**
     * The click patterns mean what they mean for FlicManager: "200" a long press, "111" three short
     * presses within TRIPLE_CLICK_WAIT_PERIOD, "112" two short presses and then a long one within
     * LONG_CLICK_WAIT_PERIOD. The window opens with the first short press; when it closes, the
     * presses counted so far are dropped.
     */
    private fun onButtonEvent(isShortPress: Boolean, isLongPress: Boolean) {
        LOG.info("Button action: Short - $isShortPress Long - $isLongPress")
        val pattern = userSettings.getString(
            context.getString(R.string.key_safe_click_pattern),
            context.getString(R.string.default_safe_click_pattern)
        )
        // Any other pattern string ignores every press.
        when (pattern) {
            "200" -> if (isLongPress) activateAlarm()
            "111" -> if (isShortPress) {
                // Example: three short presses inside the window raise the alarm. If the window
                // ends after two, the count drops to 0 and the next press opens a new window.
                countShortPress(ButtonManager.TRIPLE_CLICK_WAIT_PERIOD, 3)
                if (shortPresses == 3) activateAlarm()
            }
            "112" -> if (isShortPress) {
                countShortPress(ButtonManager.LONG_CLICK_WAIT_PERIOD, 2)
            } else if (isLongPress) {
                // A long press ends the attempt; it raises the alarm only after two short ones.
                if (shortPresses == 2) activateAlarm() else cancelWorkWithButtonPattern()
            }
        }
    }

    private fun countShortPress(window: Long, maxCount: Int) {
        if (clickPatternTimer == null) {
            clickPatternTimer = object : NonUICountDownTimer(
                threadButton.looper, window, ButtonManager.COUNT_DOWN_FOR_CLICK_TICK_CALLBACK
            ) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    LOG.info("Click pattern timeout, resetting $shortPresses presses")
                    // onFinish runs on the button thread's looper, the same thread that counts
                    // presses.
                    clickPatternTimer = null
                    shortPresses = 0
                }
            }.start()
        }
        // The count is capped. Under "112", a third short press keeps it at 2, so a following long
        // press still raises the alarm.
        shortPresses = minOf(shortPresses + 1, maxCount)
    }

    private fun cancelWorkWithButtonPattern() {
        clickPatternTimer?.cancel()
        clickPatternTimer = null
        shortPresses = 0
    }

    /**
     * The alarm is raised on the main thread; removing the callback first keeps at most one
     * pending.
     */
    private fun activateAlarm() {
        LOG.info("Click pattern completed, Sending Alarm!")
        // The pattern is reset before the alarm is posted, so a press right afterwards starts a
        // fresh count.
        cancelWorkWithButtonPattern()
        handlerUI.removeCallbacks(runnableActivateAlarm)
        handlerUI.post(runnableActivateAlarm)
    }

    /**
     * The back-off grows with how long the button has been away, from the settings in seconds:
     * by default 10 s during the first hour, 60 s during the next day, then 300 s.
     */
    private fun getDelayBeforeReconnect(): Long {
        // Example with the defaults: two hours after the first disconnect, 7200 seconds is past
        // 3600 but within 3600 + 86400, so the delay is 60 seconds. The time is never null here,
        // because BUTTON_DISCONNECTED sets it just before calling.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - timeOfTheFirstDisconnect!!)
        val firstPeriod = userSettings.getLong(context.getString(R.string.key_scan_period1), 3600)
        val secondPeriod = userSettings.getLong(context.getString(R.string.key_scan_period2), 24 * 3600)
        val delay = when {
            seconds <= firstPeriod -> userSettings.getLong(context.getString(R.string.key_scan_time1), 10)
            seconds <= firstPeriod + secondPeriod -> userSettings.getLong(context.getString(R.string.key_scan_time2), 60)
            else -> userSettings.getLong(context.getString(R.string.key_scan_time3), 5 * 60)
        }
        LOG.info("getDelayBeforeReconnect:${delay}s")
        return TimeUnit.SECONDS.toMillis(delay)
    }

    private val runnableScanTimeout = Runnable {
        // This runs on handlerButton and changes state inline, so scanAttempts is counted before
        // the next scan is decided.
        stopScanning()
        changeState(BleButtonState.BUTTON_CAN_NOT_FIND_ANY, false)
    }

    private val runnableReconnect = Runnable {
        // This runs inline because the runnable already runs on handlerButton.
        changeState(BleButtonState.BUTTON_SCAN_TO_CONNECT_GIVEN_BUTTON, false)
    }

    private val runnableUpdateUI = Runnable {
        notifyListeners { it.buttonUpdateUI() }
    }

    private val runnableActivateAlarm = Runnable {
        // The one-argument form gives every button alarm a fresh random id.
        AppContainer.instance.alarmController.triggerAlarm(AlarmController.AlarmSource.AlarmSourceSafeClick)
    }

    companion object {
        const val TAG = "SafeClickManager"
        private const val NOTIFICATION_ID = 101
        /**
         * SCAN_PERIOD is one scan's length in milliseconds; with MAX_SCAN_ATTEMPTS, a new button
         * gets about 30 seconds of scanning before failing.
         */
        private const val SCAN_PERIOD = 10_000L
        private const val MAX_SCAN_ATTEMPTS = 3
        private val LOG = AppLogger.getLogger(SafeClickManager::class.java)
    }
}
