package com.obrazo.alarmnew.bluetooth

/**
 * Callbacks for button connection events. DefaultButtonListener gives empty versions so callers
 * override only what they need.
 */
interface BleButtonListener {

    fun buttonCanNotFindAny(showAlert:Boolean)

    fun buttonNotConnection(showAlert: Boolean)

    fun buttonConnectionFailed(needReset:Boolean,bleFailedReason: BleFailedReason)

    fun buttonConnected(fromSystem: Boolean)

    fun buttonOutOfRange()

    fun buttonDismissBeep()

    fun buttonUpdateUI()
}
