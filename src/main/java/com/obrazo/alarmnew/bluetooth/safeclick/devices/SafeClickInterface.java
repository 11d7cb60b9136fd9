/*
 * Lists what a device profile must supply so shared Bluetooth code can drive a button without
 * knowing its UUIDs or byte codes: how to recognise it by name, which notifications to enable,
 * which writes perform beep, buzz and post-connection actions, how to read and decode battery
 * level, and how to classify a notified characteristic as a button event. BaseSafeClick gives
 * every method a default, and SafeClickBii overrides the ones where its hardware differs.
 */
package com.obrazo.alarmnew.bluetooth.safeclick.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;

import com.obrazo.alarmnew.bluetooth.safeclick.CharacteristicNotificationInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.ReadCharacteristicInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.WriteCharacteristicInfo;

import androidx.core.util.Pair;

import java.util.List;
import java.util.UUID;

public interface SafeClickInterface {
    long beepRepeatDelay();
    CharacteristicNotificationInfo getAlarmButtonNotificationInfo();
    /**
     * A String paired with two integers; SafeClickBii returns "BLEBUTTON_BATTERYLIMIT_BIISAFE"
     * with 10 and 100, while the base returns null.
     */
    Pair<String, Pair<Integer, Integer>> getBatteryLimitInfo();
    CharacteristicNotificationInfo getBatteryNotificationInfo();
    List<WriteCharacteristicInfo> getBeepOffInfo();
    List<WriteCharacteristicInfo> getBeepOnInfo();
    ScanCallback getBleLollipopScanCallback();
    BluetoothAdapter.LeScanCallback getBlePreLollipopScanCallback();
    List<WriteCharacteristicInfo> getBuzzOffInfo();
    List<WriteCharacteristicInfo> getBuzzOnInfo();
    List<WriteCharacteristicInfo> getCommandsToExecuteAfterConnection();
    boolean isLongPressedButtonEvent(BluetoothGattCharacteristic characteristic);
    ReadCharacteristicInfo getReadBatteryInfo();
    UUID[] getServicesUUIDS();
    /**
     * Pairs a String with a write; the base returns an empty list.
     */
    List<Pair<String, WriteCharacteristicInfo>> getWriteCharacteristicIfCorrespondingSettingChanged();
    boolean handleReleaseButtonEventAsStopBeeping();
    boolean isBLEDeviceSafeClick(BluetoothDevice bluetoothDevice);
    boolean isBLEDeviceSupportResetting();
    boolean isBatteryLevelInPercent();
    /**
     * Both write-matching methods return false for null input in every implementation here.
     */
    boolean isBeepingOff(WriteCharacteristicInfo writeCharacteristicInfo);
    boolean isBeepingOn(WriteCharacteristicInfo writeCharacteristicInfo);
    boolean isBondingRequired();
    boolean isCharacteristicImmediateAlert(UUID uuid);
    boolean isFindSafeclickSupported();
    boolean isOnlyAlarmEventSupported();
    boolean isOnlyReleaseButtonEventSupported();
    boolean isPressedButtonEvent(BluetoothGattCharacteristic characteristic);
    boolean isReleasedButtonEvent(BluetoothGattCharacteristic characteristic);
    boolean isShortPressedButtonEvent(BluetoothGattCharacteristic characteristic);
    boolean isSomeEventToStopBeeping(BluetoothGattCharacteristic characteristic);
    int numberOfReadBatteryInfoRequests();
    /**
     * BaseSafeClick leaves the result at 0, while SafeClickBii computes a value from 1 to 100 out
     * of a millivolt reading.
     */
    int readBatteryLevelInPercent(BluetoothGattCharacteristic characteristic);
    boolean requireBeepAfterConnect();
    void setBleLollipopScanCallback(ScanCallback bleScanCallback);
    void setBlePreLollipopScanCallback(BluetoothAdapter.LeScanCallback bleScanCallback);
}
