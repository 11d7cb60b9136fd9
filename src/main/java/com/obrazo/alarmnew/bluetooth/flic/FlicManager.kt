/*
 * Drives one Flic button as the app's safe-click alarm trigger. It finds or reconnects the button,
 * turns its click events into alarm requests, keeps listeners and a status notification in step
 * with the link state, and retries with a growing back-off. All work goes through a state machine:
 * changeState either queues a state value as a message on the button thread's handler or runs
 * doChangeButtonState at once, and each state branch may chain into the next. Connection callbacks
 * from the Flic library and the pairing listener feed states into that machine, while listener
 * callbacks, notifications and the alarm are posted to the main-thread handler. All mutable state
 * lives in the companion object, so every FlicManager instance shares it and each constructor
 * overwrites the context, thread and listener.
 */
package com.obrazo.alarmnew.bluetooth.flic

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log

import com.obrazo.alarmnew.bluetooth.BleButtonListener
import com.obrazo.alarmnew.bluetooth.BleButtonState
import com.obrazo.alarmnew.bluetooth.BleFailedReason
import com.obrazo.alarmnew.bluetooth.ButtonManager
import com.obrazo.alarmnew.bluetooth.ButtonManagerType
import com.obrazo.alarmnew.bluetooth.ButtonStateHandler
import com.obrazo.alarmnew.bluetooth.ButtonUIHandler
import com.obrazo.alarmnew.bluetooth.safeclick.helper.NonUICountDownTimer
import com.obrazo.alarmnew.ui.activity.MainActivity

import flic.FlicApi
import flic.FlicButton
import flic.FlicButtonListener
import flic.FlicConnectionListener

import alarm.AlarmController

import settings.SettingsStore

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import se.l_t.sakerhet.R

import core.AppContainer

import logging.AppLogger

/**
 * Must be constructed before any other member is used, because the init block assigns the lateinit
 * companion fields that every method reads.
 */
class FlicManager(appContext: Context) : ButtonManager {

    init {
        context = appContext
        buttonAddress = ""
        // The saved address is reused only when the last connected button was handled by this
        // manager type. Otherwise buttonAddress stays empty and getConnectedButton returns null
        // until a scan finds a button.
        val safeClickAddress =
            userSettings.getString(context.getString(R.string.key_last_connected_safe_click), null)
        val safeClickManager = userSettings.getString(
            context.getString(R.string.key_last_connected_safe_click_manager),
            null
        )
        if (safeClickManager != null) {
            // valueOf throws IllegalArgumentException if the stored name is not an enum constant,
            // which would abort construction.
            if (ButtonManagerType.valueOf(safeClickManager) == ButtonManagerType.FlicManager) {
                if (!safeClickAddress.isNullOrEmpty()) {
                    buttonAddress = safeClickAddress
                }
            }
        }
        // The thread must be started before its looper is read for the handler. Every queued state
        // change and reconnect runnable then runs on it, one at a time.
        threadButton = HandlerThread(TAG)
        threadButton.start()
        handlerButton = ButtonStateHandler(threadButton.looper)
        // Stays NOT_USED until initializeButtonAndConnect or a library callback queues another
        // state.
        buttonState = BleButtonState.BUTTON_NOT_USED

        // One listener object is attached in addButton and in the CONNECTING branch, and detached
        // on disconnect, clear and NOT_USED, so all of those calls must see this same instance.
        flicButtonListener = object : FlicButtonListener {
            override fun onButtonSingleOrDoubleClickOrHold(
                button: FlicButton?,
                wasQueued: Boolean,
                lastQueued: Boolean,
                timestamp: Long,
                isSingleClick: Boolean,
                isDoubleClick: Boolean,
                isHold: Boolean
            ) {
                LOG.info(
                    "Button action: " +
                            "Single - $isSingleClick " +
                            "Double - $isDoubleClick " +
                            "Hold - $isHold"
                )

                // The pattern setting is read on every event, so changing it takes effect on the
                // next click without reconnecting.
                val pattern = userSettings.getString(
                    context.getString(R.string.key_safe_click_pattern),
                    context.getString(R.string.default_safe_click_pattern)
                )

                // Any other pattern value matches no branch, and the event is only logged.
                when (pattern) {
                    "200" ->
                        if (isHold) {
                            LOG.info("HoldClick activated, Sending Alarm!")
                            // Under this pattern any hold fires the alarm. Removing a still-queued
                            // alarm runnable before posting keeps at most one pending on the main
                            // thread.
                            handlerUI.removeCallbacks(runnableActivateAlarm)
                            handlerUI.post(runnableActivateAlarm)
                        }

                    "111" ->
                        if (tripleClickCounter == 0) {
                            // The first event opens a TRIPLE_CLICK_WAIT_PERIOD window, and its
                            // onFinish clears the count. The first event adds at most 2, so the
                            // alarm can only fire on a later event inside the window; for example,
                            // a double then a single gives 3. A window left running by an alarm
                            // is replaced, as under "112".
                            tripleClickWaitTimer?.cancel()
                            tripleClickWaitTimer = object : NonUICountDownTimer(
                                threadButton.looper, ButtonManager.TRIPLE_CLICK_WAIT_PERIOD,
                                ButtonManager.COUNT_DOWN_FOR_CLICK_TICK_CALLBACK
                            ) {
                                override fun onTick(millisUntilFinished: Long) {}
                                override fun onFinish() {
                                    LOG.info("TripleClickTimer timeout, reseting $tripleClickCounter clicks")
                                    tripleClickCounter = 0
                                    tripleClickWaitTimer = null
                                }
                            }.start()
                            if (isSingleClick) {
                                tripleClickCounter++
                            }

                            if (isDoubleClick) {
                                tripleClickCounter += 2
                            }
                        } else {
                            // With a window open, the event's clicks are added. When the window
                            // has lapsed, the count is reset and this event is not counted.
                            if (tripleClickWaitTimer != null) {
                                if (isSingleClick) {
                                    tripleClickCounter++
                                }
                                if (isDoubleClick) {
                                    tripleClickCounter += 2
                                }
                                if (tripleClickCounter >= 3) {
                                    LOG.info("TripleClick activated, Sending Alarm!")
                                    handlerUI.removeCallbacks(runnableActivateAlarm)
                                    handlerUI.post(runnableActivateAlarm)
                                    tripleClickCounter = 0
                                }
                            } else {
                                tripleClickCounter = 0
                            }
                        }

                    "112" -> {
                        // Under this pattern the alarm needs two clicks and then a hold inside one
                        // LONG_CLICK_WAIT_PERIOD window. For example, single (count 1, window
                        // opens), single (count 2), then hold fires; a double (count 2) followed
                        // by a hold fires too. A hold as the first event opens no window and is
                        // ignored.
                        if (currentClickNumber == 0) {
                            if (!isHold) {
                                if (isSingleClick) {
                                    currentClickNumber++
                                } else {
                                    if (isDoubleClick) {
                                        currentClickNumber += 2
                                    }
                                }
                                // Starting a new sequence replaces a window left running from an
                                // earlier sequence, such as one that just fired the alarm.
                                if (longPressWaitTimer != null) {
                                    longPressWaitTimer!!.cancel()
                                    longPressWaitTimer = null
                                    LOG.info("Alarm Canceled, longpress aborted...")
                                }
                                // When this window ends without an alarm, the count is cleared and
                                // the next event starts a new sequence.
                                longPressWaitTimer = object : NonUICountDownTimer(
                                    threadButton.looper, ButtonManager.LONG_CLICK_WAIT_PERIOD,
                                    ButtonManager.COUNT_DOWN_FOR_CLICK_TICK_CALLBACK
                                ) {
                                    override fun onTick(millisUntilFinished: Long) {}
                                    override fun onFinish() {
                                        LOG.info("DoubleClickAndHold timeout, resetting $currentClickNumber clicks")
                                        currentClickNumber = 0
                                        longPressWaitTimer = null
                                    }
                                }.start()
                            }
                        } else {
                            // Only a count of 1 is advanced here. A double or a hold at that point
                            // restarts the sequence from 0, and a single at count 2 leaves the
                            // count unchanged.
                            if (currentClickNumber == 1) {
                                if (isSingleClick) {
                                    currentClickNumber++
                                } else {
                                    if (isDoubleClick || isHold) {
                                        currentClickNumber = 0
                                    }
                                }
                            }
                        }
                        // Checked after the counting above, so a hold arriving at count 2 fires
                        // even though that branch left the count alone.
                        if (longPressWaitTimer != null && currentClickNumber == 2) {
                            if (isHold) {
                                LOG.info("DoubleClickAndHold activated, Sending Alarm!")
                                handlerUI.removeCallbacks(runnableActivateAlarm)
                                handlerUI.post(runnableActivateAlarm)
                                currentClickNumber = 0
                            }
                        }
                    }
                }
            }

            override fun onConnect(button: FlicButton) {
                // connection states 2 and 3 mean the button is connected
                if (button.connectionState() == 3 || button.connectionState() == 2) {
                    // Cancels the pending retry runnables, so a connection that succeeds on its
                    // own is not followed by a stale CONNECTING or CONNECT_FAILED check.
                    if (buttonState == BleButtonState.BUTTON_CONNECTING) {
                        handlerButton.removeCallbacks(runnableStartWorkWithButton)
                        handlerButton.removeCallbacks(runnableConnectWithButton)
                    }
                    // Queued on the button handler, so the transition runs on the button thread
                    // after any state message already waiting there.
                    changeState(BleButtonState.BUTTON_CONNECTED, true)
                }
                LOG.info("Flic button connected")
            }

            override fun onDisconnect(button: FlicButton) {
                LOG.info("Flic button disconnected")
                val bleAdapter =
                    (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                // The adapter decides what follows. With Bluetooth on, the DISCONNECTED branch
                // schedules a reconnect; with it off, BT_OFF shows the notification instead.
                if (bleAdapter != null && bleAdapter.isEnabled) {
                    changeState(BleButtonState.BUTTON_DISCONNECTED, true)
                } else {
                    LOG.info("Bluetooth is turned off")
                    changeState(BleButtonState.BUTTON_BT_OFF, true)
                }
            }
        }

        // Hands the library the button thread's handler only after every field above has been
        // assigned.
        FlicApi.init(appContext, handlerButton)
    }

    /**
     * Duplicates are detected by identity with ===, so registering the same listener twice keeps
     * one weak reference. References whose target was collected are pruned later by the notify
     * methods.
     */
    override fun addListener(listener: BleButtonListener) {
        for (ble in ButtonManager.listeners) {
            if (ble.get() != null && ble.get() === listener) return
        }

        ButtonManager.listeners.add(WeakReference(listener))
    }

    /**
     * Matches with equals rather than identity. Cleared references are left for the notify methods
     * to prune.
     */
    override fun removeListener(listener: BleButtonListener) {
        for (ble in ButtonManager.listeners) {
            if (ble.get() != null && ble.get() == listener) {
                ButtonManager.listeners.remove(ble)
            }
        }
    }

    /**
     * Chooses the first state from device support, the safe-click setting, the Bluetooth adapter
     * and the last saved manager type. The returns only leave this method; the chosen state is
     * queued on the button handler.
     */
    override fun initializeButtonAndConnect(addNewButton: Boolean) {
        LOG.info("initializeButtonAndConnect, addNewButton:$addNewButton")
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            LOG.info("initializeButtonAndConnect, this device does not support bluetooth le")
            return
        } else {
            val isSafeClickOn =
                userSettings.getBoolean(context.getString(R.string.key_safe_click), false)
            LOG.info("initializeButtonAndConnect, isSafeClickOn is $isSafeClickOn")
            // Stored before the later early returns, so the states that follow know whether this
            // attempt is for a new button.
            addNewBleButton = addNewButton
            if (!isSafeClickOn) {
                changeState(BleButtonState.BUTTON_NOT_USED, true)
                return
            } else {
                val bleAdapter =
                    (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                if (bleAdapter == null || !bleAdapter.isEnabled) {
                    LOG.info("initializeButtonAndConnect, bluetooth is disabled")
                    // Asks the user to enable Bluetooth. FLAG_ACTIVITY_NEW_TASK is required when
                    // starting an activity from a non-activity context. No state is queued, so
                    // nothing here retries after the user answers.
                    val enableBTIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    enableBTIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(enableBTIntent)
                    return
                } else {
                    val safeClickManager = userSettings.getString(
                        context.getString(R.string.key_last_connected_safe_click_manager),
                        null
                    )
                    if (!safeClickManager.isNullOrEmpty()) {
                        // A button last handled by another manager type is never reconnected here;
                        // a fresh scan starts instead.
                        if (ButtonManagerType.valueOf(safeClickManager) != ButtonManagerType.FlicManager) {
                            LOG.info("initializeButtonAndConnect, scanning for new button")
                            changeState(BleButtonState.BUTTON_SCAN, true)
                            return
                        } else {
                            if (buttonAddress.isNotEmpty()) {
                                LOG.info("initializeButtonAndConnect, scanning for previously connected button")
                                changeState(BleButtonState.BUTTON_SCAN_TO_CONNECT_GIVEN_BUTTON, true)
                                return
                            } else {
                                changeState(BleButtonState.BUTTON_SCAN, true)
                                return
                            }
                        }
                    } else {
                        changeState(BleButtonState.BUTTON_SCAN, true)
                        return
                    }
                }
            }
        }
    }

    /**
     * Resets the library and forgets the stored button, then applies CLEAR synchronously.
     * Listeners are therefore detached and the notification cancelled before this returns.
     */
    override fun clear() {
        val flicAPI = FlicApi.instance()
        flicAPI.reset()
        if (flicAPI.buttons().isNotEmpty()) {
            val flic = getConnectedButton()
            if (flic != null) {
                flic.removeEventListener(flicButtonListener)
                flicAPI.forgetButton(flic)
            }
        }
        changeState(BleButtonState.BUTTON_CLEAR, false)
    }

    override fun getButtonState(): BleButtonState {
        return buttonState
    }

    override fun getButtonType(): Int {
        return R.string.flicmanager
    }

    override fun requestUpdateButtonBatteryLevel() {
    }

    /**
     * -1 means no button is known for the stored address, and getDrawableBatteryLevel relies on
     * that value.
     */
    override fun getButtonBatteryLevel(): Int {
        val flic = getConnectedButton()
        return if (flic != null) {
            flic.lastKnownBatteryLevel().level()
        } else -1
    }

    /**
     * Splits the range above the configured minimum into four equal steps. With the default
     * minimum 60, each step is 10: a level of 60 or less gives the 0 icon, 65 gives 25, 78 gives
     * 50, 88 gives 75 and 95 gives 100. Returns 0, not a drawable, when no connected button is
     * known.
     */
    override fun getDrawableBatteryLevel(): Int {
        val flic = getConnectedButton()
        if (flic != null && isButtonConnected() && getButtonBatteryLevel() > -1) {
            val battery = flic.lastKnownBatteryLevel()
            val min = userSettings.getInt("BLEBUTTON_BATTERYLIMIT", 60)
            val level = (100f - min) / 4f
            if (battery.level() <= min) {
                return R.drawable.safeclick_battery_0
            } else {
                if (battery.level() <= min + level) {
                    return R.drawable.safeclick_battery_25
                } else {
                    if (battery.level() <= min + 2 * level) {
                        return R.drawable.safeclick_battery_50
                    } else {
                        if (battery.level() <= min + 3 * level) {
                            return R.drawable.safeclick_battery_75
                        } else {
                            return R.drawable.safeclick_battery_100
                        }
                    }
                }
            }
        } else return 0
    }

    override fun buzzButton() {
        // not implemented
    }

    override fun getButtonConnectedString(): CharSequence {
        return context.getText(R.string.safeclickGen3IsConnectedLabel)
    }

    override fun isButtonClickPatternSupported(): Boolean {
        return true
    }

    override fun isFindButtonSupported(): Boolean {
        return false
    }

    /**
     * Uses the same states 2 and 3 as onConnect. getConnectedButton on its own does not check the
     * link.
     */
    override fun isButtonConnected(): Boolean {
        val flic = getConnectedButton()
        return flic != null && (flic.connectionState() == 3 || flic.connectionState() == 2)
    }

    override fun beepButtonOn(isReconnection: Boolean) {
        // not implemented
    }

    override fun beepButtonOff() {
        // not implemented
    }

    override fun showDisconnectedButtonNotification(
        bleButtonState: BleButtonState,
        isTimerNotification: Boolean
    ) {
        // Timer mode only schedules. The state's value travels as arg1 of a delayed message to the
        // main-thread handler, after any earlier pending message with this code is removed. The
        // delay setting is in seconds, so the default 15 gives 15000 ms.
        if (isTimerNotification) {
            val millis = TimeUnit.SECONDS.toMillis(
                userSettings.getInt(
                    "BLEBUTTON_RECONNECT_BEEPLIMIT",
                    15
                ).toLong()
            )
            LOG.info("showButtonDisconnectedNotification runnable postDelayed,bleButtonState:$bleButtonState,millis:$millis")
            val messageCode = ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION
            handlerUI.removeMessages(messageCode)
            handlerUI.sendMessageDelayed(
                Message.obtain(handlerUI, messageCode, bleButtonState.value, 0),
                millis
            )
        } else if (isNotificationVisible && buttonStateForVisibleNotification == bleButtonState &&
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.any { it.id == 101 }
        ) {
            // Skipped when a notification for the same state was posted and id 101 is still in the
            // status bar. If the user dismissed it, it is posted again.
            LOG.info("!showButtonDisconnectedNotification,bleButtonState:$bleButtonState,isNotificationVisible:$isNotificationVisible,buttonStateForVisibleNotification:$buttonStateForVisibleNotification")
        } else {
            LOG.info("showSafeclickDisconnectedNotification,safeClickState:$bleButtonState")
            Log.d(
                TAG,
                "showDisconnectedSafeClickNotification,safeClickState:$bleButtonState"
            )
            // Tapping opens MainActivity. The action set below tells it which case raised the
            // notification; the plain lost-connection case carries no action.
            val disconnectedSafeClickNotifyIntent =
                Intent(context, MainActivity::class.java)
            val notificationBuilder =
                NotificationCompat.Builder(
                    context,
                    AppContainer.instance.notificationChannelId
                )
                    .setSmallIcon(R.drawable.notification_icon)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.primary))
            notificationBuilder.setSound(
                RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION
                )
            )
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            val contentTitle: String
            val contentText: String
            if (bleButtonState == BleButtonState.BUTTON_NOT_FOUND_TO_CONNECT) {
                disconnectedSafeClickNotifyIntent.action = ButtonManager.BLE_BUTTON_NOT_FOUND_TO_CONNECT
                contentTitle =
                    context.getString(R.string.safeclick_not_found_to_connect)
                contentText = getNotFoundConnectInstruction()
                notificationBuilder.setContentTitle(contentTitle)
                notificationBuilder.setContentText(contentText)
            } else if (bleButtonState == BleButtonState.BUTTON_BT_OFF) {
                disconnectedSafeClickNotifyIntent.action = ButtonManager.BLE_BUTTON_NOT_FOUND_TO_CONNECT
                contentTitle =
                    context.getString(R.string.safeclick_not_found_to_connect)
                contentText = context.getString(R.string.safeclick_bt_off)
                notificationBuilder.setContentTitle(contentTitle)
                notificationBuilder.setContentText(contentText)
            } else {
                contentTitle = context.getString(R.string.app_name)
                contentText =
                    context.getString(R.string.safeclick_connection_lost)
                notificationBuilder.setContentTitle(contentTitle)
                notificationBuilder.setContentText(contentText)
            }
            // FLAG_IMMUTABLE is passed from Android 12 on, where every PendingIntent must declare
            // its mutability.
            notificationBuilder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    disconnectedSafeClickNotifyIntent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
                )
            )
            try {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Connected and disconnected notifications share id 101, so each one replaces the
                // other instead of stacking.
                notificationManager.notify(101, notificationBuilder.build())
                isNotificationVisible = true
                buttonStateForVisibleNotification = bleButtonState
            } catch (npe: NullPointerException) {
                LOG.error("NullPointerException in during of showButtonDisconnectedNotification,ex:", npe)
            }
        }
    }

    override fun getNotFoundConnectInstruction(): String {
        return context.getString(R.string.flic_not_found_to_connect_instruction)
    }

    override fun showConnectedButtonNotification(
        bleButtonState: BleButtonState,
        isTimerNotification: Boolean
    ) {
        // Schedules under the same message code as the disconnected notification, so a timer call
        // from either method replaces the other's pending message.
        if (isTimerNotification) {
            val millis = TimeUnit.SECONDS.toMillis(
                userSettings.getInt(
                    "BLEBUTTON_RECONNECT_BEEPLIMIT",
                    15
                ).toLong()
            )
            LOG.info("showButtonConnectedNotification runnable postDelayed,bleButtonState:$bleButtonState,millis:$millis")
            val messageCode = ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION
            handlerUI.removeMessages(messageCode)
            handlerUI.sendMessageDelayed(
                Message.obtain(handlerUI, messageCode, bleButtonState.value, 0),
                millis
            )
        } else if (isNotificationVisible && buttonStateForVisibleNotification == bleButtonState) {
            // Unlike the disconnected variant, this check ignores the status bar. A dismissed
            // notification for the same state is not shown again until another notification or a
            // cancel resets the tracking fields.
            LOG.info("!showButtonConnectedNotification,bleButtonState:$bleButtonState,isNotificationVisible:$isNotificationVisible,buttonStateForVisibleNotification:$buttonStateForVisibleNotification")
        } else {
            LOG.info("showButtonConnectedNotification,bleButtonState:$bleButtonState")
            Log.d(
                TAG,
                "showButtonConnectedNotification,bleButtonState:$bleButtonState"
            )
            val connectedBleButtonNotifyIntent =
                Intent(context, MainActivity::class.java)
            val notificationBuilder =
                NotificationCompat.Builder(
                    context,
                    AppContainer.instance.notificationChannelId
                )
                    .setSmallIcon(R.drawable.notification_icon)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.primary))
            notificationBuilder.setSound(
                RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION
                )
            )
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            if (bleButtonState == BleButtonState.BUTTON_CONNECTED) {
                connectedBleButtonNotifyIntent.action = ButtonManager.BLE_BUTTON_CONNECTED
            }
            val contentTitle = context.getString(R.string.app_name)
            val contentText =
                context.getString(R.string.safeclickGen3IsConnectedLabel)
            notificationBuilder.setContentTitle(contentTitle)
            notificationBuilder.setContentText(contentText)
            notificationBuilder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    connectedBleButtonNotifyIntent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
                )
            )
            try {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(101, notificationBuilder.build())
                isNotificationVisible = true
                buttonStateForVisibleNotification = bleButtonState
            } catch (npe: NullPointerException) {
                LOG.error("NullPointerException in during of showButtonConnectedNotification,ex:", npe)
            }
        }
    }

    /**
     * True only for a reconnect attempt: no new button is being added and an address is already
     * known.
     */
    override fun haveWeTriedWorkWithPreviousConnectedButton(): Boolean {
        return !addNewBleButton && buttonAddress.isNotEmpty()
    }

    /**
     * The new state is stored before the branch runs, so a nested changeState(..., false) sees it
     * as the previous state. pairedButton is looked up from the address as it was on entry, before
     * any branch updates buttonAddress. Every call ends with a debounced updateUI.
     */
    override fun doChangeButtonState(newButtonState: BleButtonState) {
        LOG.info("changeState, newBleButtonStatus:$newButtonState, prevBleButtonStatus:$buttonState")

        val previousButtonState = buttonState
        val flicApi = FlicApi.instance()

        val pairedButton = getConnectedButton()

        buttonState = newButtonState

        when (newButtonState) {
            // With a known button, this connects, keeps the button's address, drops any click
            // sequence in progress and moves to CONNECTING. With no button it falls back to a
            // scan.
            BleButtonState.BUTTON_SCAN_TO_CONNECT_GIVEN_BUTTON ->
                if (pairedButton != null) {
                    pairedButton.connect()
                    buttonAddress = pairedButton.bdAddr()
                    cancelWorkWithButtonPattern()
                    changeState(BleButtonState.BUTTON_CONNECTING, true)
                } else {
                    changeState(BleButtonState.BUTTON_SCAN, true)
                }

            BleButtonState.BUTTON_SCAN -> {
                // Counts consecutive failed scans. Only a return through CAN_NOT_FIND_ANY
                // increments, so any other path restarts at 1. That branch stops at 5, which gives
                // five scans before CONNECT_FAILED.
                if (previousButtonState == BleButtonState.BUTTON_CAN_NOT_FIND_ANY) {
                    scanAttempts++
                } else {
                    scanAttempts = 1
                }

                LOG.info("scanAttempts:$scanAttempts")

                startScanning()

            }

            // Only states 0 and 1 start a connect attempt, and runnableConnectWithButton checks
            // the result after the back-off delay. States 2 and 3 go straight to CONNECTED. A
            // missing button leaves the state as CONNECTING with nothing scheduled.
            BleButtonState.BUTTON_CONNECTING ->
                if (pairedButton != null) {
                    val state = pairedButton.connectionState()
                    if (state == 0 || state == 1) {
                        // The time of the first failure is kept until the button connects, so
                        // the back-off keeps growing across the retries of one outage.
                        if (timeOfTheFirstDisconnect == null) {
                            timeOfTheFirstDisconnect = System.currentTimeMillis()
                        }
                        pairedButton.connect()
                        pairedButton.addEventListener(flicButtonListener)
                        LOG.info("Trying to connect to FlicButton.")
                        // getDelayBeforeReconnect needs timeOfTheFirstDisconnect to be set, which
                        // the lines above ensure.
                        handlerButton.postDelayed(
                            runnableConnectWithButton,
                            getDelayBeforeReconnect()
                        )
                    }
                    if (state == 2 || state == 3)
                        changeState(BleButtonState.BUTTON_CONNECTED, true)
                }

            // Schedules runnableStartWorkWithButton after the back-off delay. When this branch is
            // entered synchronously from FAILED_NO_NEED_RESET, the previous state is that one, so
            // nothing is scheduled here.
            BleButtonState.BUTTON_DISCONNECTED ->
                if (previousButtonState != BleButtonState.BUTTON_FAILED_NO_NEED_RESET) {
                    if (timeOfTheFirstDisconnect == null) timeOfTheFirstDisconnect =
                        System.currentTimeMillis()
                    pairedButton?.removeEventListener(flicButtonListener)
                    handlerButton.postDelayed(
                        runnableStartWorkWithButton,
                        getDelayBeforeReconnect()
                    )
                }

            // Listeners hear about the failure first. With a known button, a failure right after
            // CONNECTING or CONNECTED is treated as out of range, and any other prior state
            // retries the saved button. Without one, the not-found notification is shown. The
            // nested calls run synchronously, so they follow this state directly.
            BleButtonState.BUTTON_CONNECT_FAILED -> {
                notifyButtonNotConnected(addNewBleButton)
                if (haveWeTriedWorkWithPreviousConnectedButton() || pairedButton != null) {
                    if (previousButtonState == BleButtonState.BUTTON_CONNECTING || previousButtonState == BleButtonState.BUTTON_CONNECTED) {
                        notifyButtonOutOfRange()
                        changeState(BleButtonState.BUTTON_FAILED_NO_NEED_RESET, false)
                    } else {
                        changeState(BleButtonState.BUTTON_SCAN_TO_CONNECT_GIVEN_BUTTON, false)
                    }

                } else {
                    changeState(BleButtonState.BUTTON_NOT_FOUND_TO_CONNECT, true)
                }
            }

            BleButtonState.BUTTON_FAILED_NO_NEED_RESET -> {
                // A reconnect attempt shows the notification now and falls into DISCONNECTED. A
                // first-time attempt turns the safe-click setting off instead. Listeners get the
                // NoNeedReset failure in both cases.
                if (haveWeTriedWorkWithPreviousConnectedButton()) {
                    showDisconnectedButtonNotification(
                        BleButtonState.BUTTON_FAILED_NO_NEED_RESET,
                        false
                    )
                    changeState(BleButtonState.BUTTON_DISCONNECTED, false)

                } else {
                    disableButtonOption()
                }
                notifyButtonConnectionFailed(addNewBleButton, BleFailedReason.NoNeedReset)
            }

            BleButtonState.BUTTON_NOT_FOUND_TO_CONNECT -> {
                showDisconnectedButtonNotification(BleButtonState.BUTTON_NOT_FOUND_TO_CONNECT, false)
            }

            // Persists the address, class name and manager type that the constructor and
            // initializeButtonAndConnect read on the next start. It also clears the scan count and
            // the first-disconnect time, so the next outage restarts the back-off at its first
            // tier.
            BleButtonState.BUTTON_CONNECTED ->
                if (pairedButton != null) {
                    addButton(pairedButton)
                    notifyButtonConnected(addNewBleButton)
                    cancelDisconnectedButtonNotification()
                    userSettings.putString(context.getString(R.string.key_last_connected_safe_click), buttonAddress)
                    userSettings.putString(context.getString(R.string.key_last_connected_safe_click_classname), FlicButton::class.java.simpleName)
                    userSettings.putString(context.getString(R.string.key_last_connected_safe_click_manager), ButtonManagerType.FlicManager.name)
                    addNewBleButton = false
                    scanAttempts = 0
                    timeOfTheFirstDisconnect = null
                    showConnectedButtonNotification(newButtonState, false)
                } else {
                    changeState(BleButtonState.BUTTON_CONNECT_FAILED, true)
                }

            BleButtonState.BUTTON_BT_OFF -> {
                notifyButtonNotConnected(addNewBleButton)
                showDisconnectedButtonNotification(BleButtonState.BUTTON_BT_OFF, false)
            }

            // Detaches the listener from every button the library holds and empties that
            // collection. NOT_USED tells listeners the button is not connected, while CLEAR only
            // removes the notification.
            BleButtonState.BUTTON_NOT_USED, BleButtonState.BUTTON_CLEAR -> {
                for (flicButton in flicApi.buttons()) {
                    flicButton.removeEventListener(flicButtonListener)
                }
                flicApi.buttons().clear()
                scanAttempts = 0
                if (newButtonState == BleButtonState.BUTTON_NOT_USED) {
                    notifyButtonNotConnected(addNewBleButton)
                } else {
                    cancelDisconnectedButtonNotification()
                }
            }

            BleButtonState.BUTTON_CAN_NOT_FIND_ANY -> {
                // Resets the library before the next scan. scanAttempts was set by the SCAN branch
                // that ran before this failure.
                flicApi.reset()
                if (scanAttempts == 5) {
                    changeState(BleButtonState.BUTTON_CONNECT_FAILED, true)
                } else {
                    changeState(BleButtonState.BUTTON_SCAN, true)
                }
            }
            else -> {
            }
        }
        updateUI()
    }

    /**
     * With useHandler true, the state's value is queued as a message on the button thread and this
     * returns at once. With false, the transition runs now on the calling thread; the state
     * branches use this to chain states without another trip through the queue.
     */
    private fun changeState(newButtonState: BleButtonState, useHandler: Boolean) {
        if (useHandler) {
            handlerButton.sendEmptyMessage(newButtonState.value)
        } else {
            doChangeButtonState(newButtonState)
        }
    }

    /**
     * Debounces UI refreshes. Each call restarts a 500 ms wait, so a burst of state changes within
     * that time yields a single buttonUpdateUI per listener.
     */
    private fun updateUI() {
        handlerUI.removeCallbacks(runnableUpdateUI)
        handlerUI.postDelayed(runnableUpdateUI, 500)
    }

    private fun startScanning() {
        // Clears every pending message and runnable on the button handler, including queued states
        // and reconnect runnables, so nothing left from an earlier attempt runs during the scan.
        handlerButton.removeCallbacksAndMessages(null)
        val flicAPI = FlicApi.instance()
        flicAPI.startPairing(object : FlicConnectionListener {
            override fun onAskToAcceptPairRequest() {
                LOG.info("Waiting for the user to press pair & connect a Flic button")
            }

            override fun onConnected() {
                LOG.info("Connected to a Flic button. Pairing now")
            }

            override fun onComplete(result: Int, subCode: Int, flicButton: FlicButton?) {
                // Results 4 and 5 count as a scan that found nothing and go through the retry
                // counter. Any other non-zero result fails at once.
                if (result == 0) {
                    LOG.info("Paired successfully with a Flic button")
                    changeState(BleButtonState.BUTTON_CONNECTED, true)
                } else {
                    LOG.info("Failed to connect to a Flic button - ${FlicApi.errorName(result)}")
                    if (result == 4 || result == 5) {
                        changeState(BleButtonState.BUTTON_CAN_NOT_FIND_ANY, true)
                    } else {
                        changeState(BleButtonState.BUTTON_CONNECT_FAILED, true)
                    }
                }
            }

            // The discovered address is stored before CONNECTING, so getConnectedButton can find
            // the button when that state runs.
            override fun onDiscovered(bluetoothAddress: String) {
                buttonAddress = bluetoothAddress
                LOG.info("Found a Flic button. Trying to connect")
                changeState(BleButtonState.BUTTON_CONNECTING, true)
            }

            override fun onDiscoveredAlreadyPairedButton(flicButton: FlicButton) {
                LOG.info("Already paired with a Flic button")
                LOG.info(flicButton.connectionState().toString())
                // Only a paired button in state 0 is taken up. Other states leave this manager's
                // state unchanged.
                if (flicButton.connectionState() == 0) {
                    buttonAddress = flicButton.bdAddr()
                    changeState(BleButtonState.BUTTON_CONNECTING, true)
                }
            }
        })
    }

    /**
     * Each notify method posts its callback to the main thread and drops references whose listener
     * was collected.
     */
    private fun notifyButtonNotConnected(isNewBLEButton: Boolean) {
        for (ble in ButtonManager.listeners) {
            val bleHolder = ble.get()
            if (bleHolder != null) {
                handlerUI.post {
                    bleHolder.buttonNotConnection(isNewBLEButton)
                }
            } else {
                ButtonManager.listeners.remove(ble)
            }
        }
    }

    private fun notifyButtonConnectionFailed(
        isNewBLEButton: Boolean,
        reason: BleFailedReason
    ) {
        for (ble in ButtonManager.listeners) {
            val bleHolder = ble.get()
            if (bleHolder != null) {
                handlerUI.post {
                    bleHolder.buttonConnectionFailed(isNewBLEButton, reason)
                }
            } else {
                ButtonManager.listeners.remove(ble)
            }
        }
    }


    private fun notifyButtonConnected(isNewBLEButton: Boolean) {
        for (ble in ButtonManager.listeners) {
            val bleHolder = ble.get()
            if (bleHolder != null) {
                handlerUI.post {
                    bleHolder.buttonConnected(isNewBLEButton)
                }
            } else {
                ButtonManager.listeners.remove(ble)
            }
        }
    }

    private fun notifyButtonOutOfRange() {
        for (ble in ButtonManager.listeners) {
            val bleHolder = ble.get()
            if (bleHolder != null) {
                handlerUI.post {
                    bleHolder.buttonOutOfRange()
                }
            } else {
                ButtonManager.listeners.remove(ble)
            }
        }
    }

    private fun notifyUpdateUI() {
        for (ble in ButtonManager.listeners) {
            val bleHolder = ble.get()
            if (bleHolder != null) {
                handlerUI.post {
                    bleHolder.buttonUpdateUI()
                }
            } else {
                ButtonManager.listeners.remove(ble)
            }
        }
    }

    /**
     * Returns the button the library knows for the stored address, whether connected or not.
     * Returns null when no address is stored or the library has no button for it.
     */
    private fun getConnectedButton(): FlicButton? {
        val flicAPI = FlicApi.instance()
        return if (buttonAddress.isNotEmpty()) flicAPI.getButtonByAddress(buttonAddress) else null
    }

    /**
     * Keeps the button in the companion and attaches the shared click and connection listener.
     */
    private fun addButton(flicButton: FlicButton) {
        FlicManager.flicButton = flicButton
        flicButton.addEventListener(flicButtonListener)
        flicButton.setTriggers(511)
    }

    /**
     * Chooses the retry delay from how long ago the first failure happened;
     * timeOfTheFirstDisconnect must be set or the !! throws. With the defaults, 30 minutes after
     * the first failure gives 10 s; 2 hours (7200 s, above 3600 but within 90000) gives 60 s; 26
     * hours (93600 s) gives 300 s. The settings are in seconds and the result is in milliseconds.
     */
    private fun getDelayBeforeReconnect(): Long {
        val flicDisconnectedLast =
            System.currentTimeMillis() - timeOfTheFirstDisconnect!!
        val seconds = TimeUnit.MILLISECONDS.toSeconds(
            flicDisconnectedLast
        )
        val firstPeriod = userSettings.getLong(
            context.getString(R.string.key_scan_period1),
            3600
        )
        val delay: Long = if (seconds <= firstPeriod) {
            userSettings.getLong(
                context.getString(R.string.key_scan_time1),
                10
            )
        } else {
            val secondPeriod = userSettings.getLong(
                context.getString(R.string.key_scan_period2),
                24 * 3600
            )
            if (seconds <= firstPeriod + secondPeriod) {
                userSettings.getLong(
                    context.getString(R.string.key_scan_time2),
                    60
                )
            } else {
                userSettings.getLong(
                    context.getString(R.string.key_scan_time3),
                    5 * 60
                )
            }
        }
        val delayMills = delay * 1000
        LOG.info("getDelayBeforeReconnect:$delayMills")
        return delayMills
    }

    /**
     * Also drops a scheduled notification message, so a pending timer notification cannot reappear
     * after the cancel.
     */
    private fun cancelDisconnectedButtonNotification() {
        LOG.info("cancelDisconnectedButtonNotification")
        handlerUI.removeMessages(ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(101)
        isNotificationVisible = false
    }

    /**
     * Cancels both click windows and zeroes both counters, so a new connection starts click
     * detection from scratch.
     */
    private fun cancelWorkWithButtonPattern() {
        if (longPressWaitTimer != null) {
            longPressWaitTimer!!.cancel()
            longPressWaitTimer = null
        }
        if (tripleClickWaitTimer != null) {
            tripleClickWaitTimer!!.cancel()
            tripleClickWaitTimer = null
        }
        currentClickNumber = 0
        tripleClickCounter = 0
    }

    /**
     * With the setting off, the next initializeButtonAndConnect goes to NOT_USED.
     */
    private fun disableButtonOption() {
        LOG.info("disableButtonOption")
        userSettings.putBoolean(context.getString(R.string.key_safe_click), false)
        cancelDisconnectedButtonNotification()
    }

    /**
     * Posted from DISCONNECTED after the back-off to start a new connect cycle. onConnect removes
     * it only while the state is CONNECTING.
     */
    private val runnableStartWorkWithButton = Runnable {
        changeState(BleButtonState.BUTTON_CONNECTING, true)
    }

    /**
     * Runs after the back-off that CONNECTING scheduled. A button outside states 0 and 1 goes
     * through CONNECTING again, which then moves to CONNECTED for states 2 and 3. A button still
     * in 0 or 1, or no button at all, counts as a failed connect.
     */
    private val runnableConnectWithButton = Runnable {
        val flic = getConnectedButton()
        if (flic != null) {
            if (flic.connectionState() != 0 && flic.connectionState() != 1) {
                changeState(BleButtonState.BUTTON_CONNECTING, true)
            } else {
                changeState(BleButtonState.BUTTON_CONNECT_FAILED, true)
            }
        } else {
            changeState(BleButtonState.BUTTON_CONNECT_FAILED, true)
        }
    }

    private val runnableUpdateUI = Runnable {
        notifyUpdateUI()
    }

    /**
     * Posted on the main-thread handler by the click patterns.
     */
    private val runnableActivateAlarm = Runnable {
        AppContainer.instance.alarmController.triggerAlarm(AlarmController.AlarmSource.AlarmSourceSafeClick)
    }

    /**
     * Companion fields act as process-wide state shared by all instances. The lateinit fields
     * throw UninitializedPropertyAccessException if read before the first constructor runs.
     */
    companion object {
        const val TAG = "FlicManager"

        /**
         * Listener callbacks, notification timers and the alarm all go through this main-looper
         * handler.
         */
        private var handlerUI: Handler = ButtonUIHandler(Looper.getMainLooper())

        private val userSettings: SettingsStore = AppContainer.instance.settingsStore

        private lateinit var buttonAddress: String
        private lateinit var context: Context
        private lateinit var handlerButton: Handler
        private lateinit var threadButton: HandlerThread
        private lateinit var buttonState: BleButtonState
        private lateinit var flicButtonListener: FlicButtonListener

        private var flicButton: FlicButton? = null

        private var isNotificationVisible = false
        private var addNewBleButton = false
        private var buttonStateForVisibleNotification = BleButtonState.BUTTON_NOT_USED

        private const val DELAY_BEFORE_CONNECTING_ATTEMPT = 500L
        internal var longPressWaitTimer: NonUICountDownTimer? = null
        internal var tripleClickWaitTimer: NonUICountDownTimer? = null
        /**
         * Set on the first failed connect or disconnect of an outage and cleared only in
         * CONNECTED; the back-off grows with its age.
         */
        private var timeOfTheFirstDisconnect: Long? = null
        /**
         * Click counts for the double-click-and-hold and triple-click patterns. They change only
         * in the listener, the timers' onFinish and cancelWorkWithButtonPattern.
         */
        internal var currentClickNumber = 0
        internal var tripleClickCounter = 0

        private var scanAttempts = 0

        internal val LOG = AppLogger.getLogger(javaClass)
    }
}
