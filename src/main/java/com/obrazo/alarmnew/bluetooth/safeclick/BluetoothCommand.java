/*
 * Abstract step that subclasses run against an open BluetoothGatt connection.
 */
package com.obrazo.alarmnew.bluetooth.safeclick;

import android.bluetooth.BluetoothGatt;

public abstract class BluetoothCommand {

    public abstract void execute(BluetoothGatt bluetoothGatt);
}
