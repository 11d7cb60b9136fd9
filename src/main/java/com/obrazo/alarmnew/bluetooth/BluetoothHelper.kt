/*
 * Reports whether the device declares Bluetooth Low Energy. @JvmStatic lets Java callers use it
 * without going through INSTANCE.
 */
package com.obrazo.alarmnew.bluetooth

import android.content.Context
import android.content.pm.PackageManager

object BluetoothHelper {

    @JvmStatic
    fun isBleSupported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
}
