package com.obrazo.alarmnew.bluetooth

/**
 * Empty implementations, open so subclasses override only the callbacks they need.
 */
open class DefaultButtonListener : BleButtonListener {
    override fun buttonCanNotFindAny(showAlert: Boolean) {}
    override fun buttonNotConnection(showAlert: Boolean) {}
    override fun buttonConnectionFailed(needReset: Boolean,reason: BleFailedReason) {}
    override fun buttonConnected(fromSystem: Boolean) {}
    override fun buttonOutOfRange() {}
    override fun buttonDismissBeep() {}
    override fun buttonUpdateUI() {}
}
