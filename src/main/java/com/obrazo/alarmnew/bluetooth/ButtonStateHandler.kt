/*
 * Turns a message's what into a BleButtonState and applies it to the current button manager;
 * unknown codes are dropped.
 */
package com.obrazo.alarmnew.bluetooth

import android.os.Handler
import android.os.Looper
import android.os.Message

import core.AppContainer

internal class ButtonStateHandler(looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        BleButtonState.fromInteger(msg.what)?.let { newState ->
            AppContainer.instance.buttonManagerFactory.getCurrentManager().doChangeButtonState(newState)
        }
    }
}
