/*
 * Listener whose seven callbacks all do nothing, so a subclass overrides only the events it needs.
 */
package com.obrazo.alarmnew.bluetooth

open class DefaultButtonListener : BleButtonListener {
    override fun buttonCanNotFindAny(isManualConnect: Boolean) {}
    override fun buttonNotConnection(isManualConnect: Boolean) {}
    override fun buttonConnectionFailed(isManualConnect: Boolean, reason: BleFailedReason) {}
    override fun buttonConnected(isManualConnect: Boolean) {}
    override fun buttonOutOfRange() {}
    override fun buttonDismissBeep() {}
    override fun buttonUpdateUI() {}
}
