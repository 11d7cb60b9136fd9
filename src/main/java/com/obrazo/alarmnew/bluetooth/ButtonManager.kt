/*
 * Contract each button backend implements: connecting, beeping and buzzing, battery level, state
 * changes and notifications. The constants and the listener list live in the companion, so every
 * implementation shares them.
 */
package com.obrazo.alarmnew.bluetooth

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

interface ButtonManager {

    companion object {

        const val TRIPLE_CLICK_WAIT_PERIOD: Long = 3000
        const val COUNT_DOWN_FOR_CLICK_TICK_CALLBACK: Long = 1000
        const val LONG_CLICK_WAIT_PERIOD: Long = 2000

        /**
         * Each string is the interface's simple name plus a suffix, e.g.
         * ButtonManager.BLE_BUTTON_CONNECTED, built at class load rather than as a compile-time
         * constant.
         */
        val BLE_BUTTON_NOT_FOUND_TO_CONNECT =
            ButtonManager::class.java.simpleName + ".BLE_BUTTON_NOT_FOUND_TO_CONNECT"
        val BLE_BUTTON_CONNECTION_FAILED_NEED_RESET =
            ButtonManager::class.java.simpleName + ".BLE_BUTTON_CONNECTION_FAILED_NEED_RESET"
        val BLE_BUTTON_CONNECTED = ButtonManager::class.java.simpleName + ".BLE_BUTTON_CONNECTED"

        /**
         * Entries are weak, so a listener held nowhere else can be collected and its reference
         * then returns null. Copy-on-write lets the list be iterated while listeners are added or
         * removed.
         */
        val listeners: CopyOnWriteArrayList<WeakReference<BleButtonListener>> =
            CopyOnWriteArrayList<WeakReference<BleButtonListener>>()

        /**
         * ButtonUIHandler matches this value in msg.what and reads the state from arg1.
         */
        const val MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION: Int = 1
    }

    fun getNotFoundConnectInstruction(): String?

    fun addListener(listener: BleButtonListener)
    fun beepButtonOff()
    fun beepButtonOn(playNow: Boolean)
    fun buzzButton()
    fun getButtonBatteryLevel(): Int
    fun getButtonConnectedString(): CharSequence?
    fun getButtonState(): BleButtonState?
    fun getButtonType(): Int
    fun clear()
    fun doChangeButtonState(newState: BleButtonState)
    fun getDrawableBatteryLevel(): Int

    fun haveWeTriedWorkWithPreviousConnectedButton(): Boolean
    fun initializeButtonAndConnect(addNewButton: Boolean)

    fun isButtonClickPatternSupported(): Boolean
    fun isButtonConnected(): Boolean
    fun isFindButtonSupported(): Boolean
    fun removeListener(listener: BleButtonListener)
    fun requestUpdateButtonBatteryLevel()
    fun showConnectedButtonNotification(newState: BleButtonState, isTimerNotification: Boolean)
    fun showDisconnectedButtonNotification(newState: BleButtonState, isTimerNotification: Boolean)
}
