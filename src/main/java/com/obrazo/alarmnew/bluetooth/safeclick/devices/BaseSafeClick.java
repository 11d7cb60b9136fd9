/*
 * Supplies the default device profile behind every SafeClickInterface method, built on standard
 * Bluetooth assigned-number services such as Immediate Alert and Battery. By default no
 * notifications are subscribed, no commands are written, no button events are recognised and no
 * device is matched, while battery level is read from the standard Battery Level characteristic.
 * Subclasses override the parts where their hardware differs and fill servicesUUIDS. The scan
 * callbacks are plain state, stored by the setters and returned by the getters. Two protected
 * helpers decode a characteristic's value, either as an unsigned first byte or as a hex string.
 */
package com.obrazo.alarmnew.bluetooth.safeclick.devices;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.os.Build;

import com.obrazo.alarmnew.bluetooth.safeclick.CharacteristicNotificationInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.ReadCharacteristicInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.WriteCharacteristicInfo;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BaseSafeClick implements SafeClickInterface {
    protected static final UUID ASSIGNED_NUMBER_SERVICE_LINK_LOSS = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    protected static final UUID ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT = UUID.fromString("00001802-0000-1000-8000-00805F9B34FB");
    protected static final UUID ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL = UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB");
    protected static final UUID ASSIGNED_NUMBER_SERVICE_BATTERY = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    protected static final UUID ASSIGNED_NUMBER_CHARACTERISTIC_BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    protected static final UUID DESCRIPTOR_UUID_CHARACTERISTIC_UPDATE_NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    protected static final UUID ASSIGNED_NUMBER_SERVICE_DEVICE_INFORMATION = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    protected static final UUID ASSIGNED_NUMBER_SERVICE_SCAN_PARAMETERS = UUID.fromString("00001813-0000-1000-8000-00805F9B34FB");
    protected static final UUID ASSIGNED_NUMBER_SERVICE_HUMAN_INTERFACE_DEVICE = UUID.fromString("00001812-0000-1000-8000-00805F9B34FB");

    /**
     * Single-byte alert levels for the Immediate Alert Level characteristic; isBeepingOn matches
     * HIGH and isBeepingOff matches NO, while MEDIUM is matched by neither.
     */
    protected static final byte ASSIGNED_NUMBER_VALUE_HIGH_ALERT = 2;
    protected static final byte ASSIGNED_NUMBER_VALUE_MEDIUM_ALERT = 1;
    protected static final byte ASSIGNED_NUMBER_VALUE_NO_ALERT = 0;

    /**
     * Neither callback is created here; each stays null until its setter is called and is returned
     * unchanged by its getter.
     */
    protected BluetoothAdapter.LeScanCallback blePreLollipopScanCallback;
	protected ScanCallback bleLollipopScanCallback;
	
    /**
     * Null in this class until a subclass assigns it; getServicesUUIDS returns this same array,
     * not a copy.
     */
    protected UUID[] servicesUUIDS;

    @Override
    public long beepRepeatDelay() {
        // Returns -1 here, while SafeClickBii returns 5000 milliseconds.
        return -1;
    }

    @Override
    public CharacteristicNotificationInfo getAlarmButtonNotificationInfo() {
        // Null here, so callers must handle the absence of a button notification for profiles that
        // do not override this.
        return null;
    }

    @Override
    public Pair<String, Pair<Integer, Integer>> getBatteryLimitInfo() {
        return null;
    }

    @Override
    public CharacteristicNotificationInfo getBatteryNotificationInfo() {
        return null;
    }

    @Override
    public List<WriteCharacteristicInfo> getBeepOffInfo() {
        // Builds a new list on each call, so a caller can add to it without affecting later calls;
        // the other list getters here do the same.
        return new ArrayList<>();
    }

    @Override
    public List<WriteCharacteristicInfo> getBeepOnInfo() {
        return new ArrayList<>();
    }

    @Override
    public ScanCallback getBleLollipopScanCallback() {
        return bleLollipopScanCallback;
    }

    @Override
    public BluetoothAdapter.LeScanCallback getBlePreLollipopScanCallback() {
        return blePreLollipopScanCallback;
    }

    @Override
    public List<WriteCharacteristicInfo> getBuzzOffInfo() {
        return new ArrayList<>();
    }

    @Override
    public List<WriteCharacteristicInfo> getBuzzOnInfo() {
        return new ArrayList<>();
    }

    @Override
    public List<WriteCharacteristicInfo> getCommandsToExecuteAfterConnection() {
        return new ArrayList<>();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected Integer getIntValueOfCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Reads the first byte as unsigned 8-bit, giving 0 to 255, so a byte 0xFF yields 255, not
        // -1; below API 18 the result is null, which SafeClickBii treats as no event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        else
            return null;
    }

    @Override
    public ReadCharacteristicInfo getReadBatteryInfo() {
        // Standard Battery service and Battery Level characteristic; SafeClickBii replaces both
        // with its own UUIDs.
        return new ReadCharacteristicInfo(ASSIGNED_NUMBER_SERVICE_BATTERY, ASSIGNED_NUMBER_CHARACTERISTIC_BATTERY_LEVEL);
    }

    @Override
    public UUID[] getServicesUUIDS() {
        return servicesUUIDS;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected String getStringValueOfCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Formats each byte as two uppercase hex digits followed by a space, so {0x02, 0x54}
            // becomes "02 54 " with a trailing space; a null or empty value, or an API below 18,
            // gives null.
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                return stringBuilder.toString();
            } else
                return null;
        } else
            return null;
    }

    @Override
    public List<Pair<String, WriteCharacteristicInfo>> getWriteCharacteristicIfCorrespondingSettingChanged() {
        return new ArrayList<>();
    }

    @Override
    public boolean handleReleaseButtonEventAsStopBeeping() {
        // True by default; SafeClickBii does not override it.
        return true;
    }

    @Override
    public boolean isBLEDeviceSafeClick(BluetoothDevice bluetoothDevice) {
        return false;
    }

    @Override
    public boolean isBLEDeviceSupportResetting() {
        return false;
    }

    @Override
    public boolean isBatteryLevelInPercent() {
        return true;
    }

    @Override
    public boolean isBeepingOff(WriteCharacteristicInfo writeCharacteristicInfo) {
        // Null gives false; otherwise the service, the characteristic and the whole value must all
        // match, so the value must be exactly one byte equal to 0, and {0, 0} does not count as
        // beeping off.
        if (writeCharacteristicInfo == null)
            return false;
        else
            return (writeCharacteristicInfo.getServiceUUID().equals(ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT) &&
                    writeCharacteristicInfo.getCharacteristicUUID().equals(ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL) &&
                    Arrays.equals(writeCharacteristicInfo.getValue(), new byte[]{ASSIGNED_NUMBER_VALUE_NO_ALERT}));
    }

    @Override
    public boolean isBeepingOn(WriteCharacteristicInfo writeCharacteristicInfo) {
        // Same test as isBeepingOff but with the high-alert byte 2; a one-byte value of 1 makes
        // both methods return false.
        if (writeCharacteristicInfo == null)
            return false;
        else
            return (writeCharacteristicInfo.getServiceUUID().equals(ASSIGNED_NUMBER_SERVICE_IMMEDIATE_ALERT) &&
                    writeCharacteristicInfo.getCharacteristicUUID().equals(ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL) &&
                    Arrays.equals(writeCharacteristicInfo.getValue(), new byte[]{ASSIGNED_NUMBER_VALUE_HIGH_ALERT}));
    }

    @Override
    public boolean isBondingRequired() {
        return false;
    }

    @Override
    public boolean isCharacteristicImmediateAlert(UUID uuid) {
        return uuid != null && ASSIGNED_NUMBER_CHARACTERISTIC_IMMEDIATE_ALERT_LEVEL.equals(uuid);
    }

    @Override
    public boolean isFindSafeclickSupported() {
        return true;
    }

    @Override
    public boolean isLongPressedButtonEvent(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public boolean isOnlyAlarmEventSupported() {
        return false;
    }

    @Override
    public boolean isOnlyReleaseButtonEventSupported() {
        return false;
    }

    @Override
    public boolean isPressedButtonEvent(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public boolean isReleasedButtonEvent(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public boolean isShortPressedButtonEvent(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public boolean isSomeEventToStopBeeping(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public int numberOfReadBatteryInfoRequests() {
        return 1;
    }

    @Override
    public int readBatteryLevelInPercent(BluetoothGattCharacteristic characteristic) {
        // Returns 0 whatever the characteristic holds; SafeClickBii overrides it to decode its
        // millivolt reading.
        return 0;
    }

    @Override
    public boolean requireBeepAfterConnect() {
        return false;
    }

    @Override
    public void setBleLollipopScanCallback(ScanCallback bleScanCallback) {
        this.bleLollipopScanCallback = bleScanCallback;
    }

    @Override
    public void setBlePreLollipopScanCallback(BluetoothAdapter.LeScanCallback bleScanCallback) {
        this.blePreLollipopScanCallback = bleScanCallback;
    }
}
