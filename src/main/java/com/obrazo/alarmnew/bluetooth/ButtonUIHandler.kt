/*
 * After normal dispatch, asks the current button manager to show a disconnected notification when
 * what is MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION.
 */
package com.obrazo.alarmnew.bluetooth

import android.os.Handler
import android.os.Looper
import android.os.Message

import core.AppContainer

internal class ButtonUIHandler : Handler {
    constructor(looper: Looper) : super(looper)

    override fun dispatchMessage(msg: Message) {
        super.dispatchMessage(msg)
        val currentButton = AppContainer.instance.buttonManagerFactory.getCurrentManager()
        when (msg.what) {
            ButtonManager.MESSAGE_SHOW_DISCONNECTED_BLE_BUTTON_NOTIFICATION -> {
                val state = BleButtonState.fromInteger(msg.arg1)
                // arg1 carries the state code; a value outside 0 to 21 makes fromInteger return
                // null, and the !! then throws.
                currentButton.showDisconnectedButtonNotification(state!!, false)
            }
        }
    }

    constructor(looper: Looper, callback: Callback?) : super(looper, callback)

}
