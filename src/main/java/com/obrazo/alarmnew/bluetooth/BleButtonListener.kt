/*
 * Callbacks through which button connection results and button events reach listeners; the connect
 * callbacks also say whether the connect was manual.
 */
package com.obrazo.alarmnew.bluetooth

interface BleButtonListener {

    fun buttonCanNotFindAny(isManualConnect: Boolean)

    fun buttonNotConnection(isManualConnect: Boolean)

    fun buttonConnectionFailed(isManualConnect: Boolean, bleFailedReason: BleFailedReason)

    fun buttonConnected(isManualConnect: Boolean)

    fun buttonOutOfRange()

    fun buttonDismissBeep()

    fun buttonUpdateUI()
}
