package com.obrazo.alarmnew.bluetooth

/**
 * Passed with buttonConnectionFailed alongside isManualConnect, giving the cause of the failure.
 */
enum class BleFailedReason {
    NeedReset,
    NoNeedReset,
    CanNotFoundToConnect,
    TooFar
}
