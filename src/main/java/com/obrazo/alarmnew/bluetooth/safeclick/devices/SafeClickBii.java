/*
 * Profile for the Bii button: a custom service that carries an alarm-button characteristic, a
 * command characteristic and a battery characteristic. Devices are matched by their name. Button
 * notifications are decoded from their first byte, with 1 as a long press and 3 as a short press,
 * and both count as releases. Beep, buzz and post-connection actions are each a single two-byte
 * write to the command characteristic. Battery is read in millivolts and mapped to a percentage
 * through a piecewise curve.
 */
package com.obrazo.alarmnew.bluetooth.safeclick.devices;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.text.TextUtils;

import com.obrazo.alarmnew.bluetooth.safeclick.CharacteristicNotificationInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.ReadCharacteristicInfo;
import com.obrazo.alarmnew.bluetooth.safeclick.WriteCharacteristicInfo;

import androidx.core.util.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class SafeClickBii extends BaseSafeClick {
    private static final UUID BUTTON_ALARM_SERVICE = UUID.fromString("f2fea014-bb42-43f7-ae61-ba414c2943b4");
    private static final UUID BUTTON_ALARM_CHAR = UUID.fromString("1d4a7fc5-c68b-436f-86fb-ff5ad6f384fe");
    private static final UUID COMMAND_MESSAGE_CHAR = UUID.fromString("b026d86e-71fa-49c2-9c84-34032f84f7bd");
    private static final UUID BATTERY_LEVEL_CHAR = UUID.fromString("cb44f169-1246-4cb4-83eb-3fa5228554ec");

    public SafeClickBii() {
        servicesUUIDS = new UUID[]{BUTTON_ALARM_SERVICE};
    }

    private byte[] getBytesForBeepOn() {
        // Builds a new array on each call, so the array handed out with a write cannot alter the
        // one isBeepingOn later compares against.
        return new byte[]{(byte) 0x2, (byte) 0x54};
    }

    @Override
    public long beepRepeatDelay() {
        return TimeUnit.SECONDS.toMillis(5);
    }

    @Override
    public CharacteristicNotificationInfo getAlarmButtonNotificationInfo() {
        // Uses the four-argument constructor, so this subscribes as a notification, not an
        // indication.
        return new CharacteristicNotificationInfo(BUTTON_ALARM_SERVICE, BUTTON_ALARM_CHAR, DESCRIPTOR_UUID_CHARACTERISTIC_UPDATE_NOTIFICATION,
                true);
    }

    @Override
    public boolean isLongPressedButtonEvent(BluetoothGattCharacteristic characteristic) {
        Integer eventCode = getIntValueOfCharacteristic(characteristic);
        // A first byte of 1 is a long press; null, which is returned below API 18, gives false.
        return eventCode != null && eventCode == 1;
    }

    @Override
    public Pair<String, Pair<Integer, Integer>> getBatteryLimitInfo() {
        return new Pair<>("BLEBUTTON_BATTERYLIMIT_BIISAFE", new Pair<>(10, 100));
    }

    @Override
    public List<WriteCharacteristicInfo> getBeepOffInfo() {
        // This device has no beep-off write, and isBeepingOff likewise always returns false.
        return new ArrayList<WriteCharacteristicInfo>();
    }

    @Override
    public List<WriteCharacteristicInfo> getBeepOnInfo() {
        final ArrayList<WriteCharacteristicInfo> list = new ArrayList<>();
        final WriteCharacteristicInfo writeCharacteristicInfo = new WriteCharacteristicInfo(
                BUTTON_ALARM_SERVICE, COMMAND_MESSAGE_CHAR, getBytesForBeepOn()); // beep
        list.add(writeCharacteristicInfo);
        return list;
    }

    @Override
    public List<WriteCharacteristicInfo> getBuzzOffInfo() {
        return new ArrayList<WriteCharacteristicInfo>();
    }

    @Override
    public List<WriteCharacteristicInfo> getBuzzOnInfo() {
        final ArrayList<WriteCharacteristicInfo> list = new ArrayList<>();
        final WriteCharacteristicInfo writeCharacteristicInfo = new WriteCharacteristicInfo(
                BUTTON_ALARM_SERVICE, COMMAND_MESSAGE_CHAR, new byte[] { 0x2, 0x23 }); // buzz
        list.add(writeCharacteristicInfo);
        return list;
    }

    @Override
    public List<WriteCharacteristicInfo> getCommandsToExecuteAfterConnection() {
        ArrayList<WriteCharacteristicInfo> list = new ArrayList<>();
        list.add(
                new WriteCharacteristicInfo(BUTTON_ALARM_SERVICE, COMMAND_MESSAGE_CHAR, new byte[] { 0x2, 0x53 })
        );
        return list;
    }

    @Override
    public ReadCharacteristicInfo getReadBatteryInfo() {
        // Battery comes from the custom service rather than the standard Battery service used by
        // BaseSafeClick.
        return new ReadCharacteristicInfo(BUTTON_ALARM_SERVICE, BATTERY_LEVEL_CHAR);
    }

    @Override
    public boolean isBLEDeviceSafeClick(BluetoothDevice bluetoothDevice) {
        boolean result = super.isBLEDeviceSafeClick(bluetoothDevice);
        // The base check always returns false, so the name alone decides: it must be non-empty,
        // exactly 19 characters long and, in lower case, start with "bii" or "connect"; a
        // 19-character name starting "BII" matches, while an 18-character one does not.
        if (result == false && bluetoothDevice != null && TextUtils.isEmpty(bluetoothDevice.getName()) == false) {
            String lowerCaseString = bluetoothDevice.getName().toLowerCase();
            if (lowerCaseString.length() == 19 && (lowerCaseString.startsWith("bii") || lowerCaseString.startsWith("connect"))) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean isBeepingOff(WriteCharacteristicInfo writeCharacteristicInfo) {
        return false;
    }

    @Override
    public boolean isOnlyReleaseButtonEventSupported() {
        return true;
    }

    @Override
    public boolean isShortPressedButtonEvent(BluetoothGattCharacteristic characteristic) {
        Integer eventCode = getIntValueOfCharacteristic(characteristic);
        return eventCode != null && eventCode == 3;
    }

    @Override
    public boolean isReleasedButtonEvent(BluetoothGattCharacteristic characteristic) {
        Integer eventCode = getIntValueOfCharacteristic(characteristic);
        // Both long (1) and short (3) presses count as a release, so a code of 2 or any other
        // value is neither.
        return eventCode != null && (eventCode == 3 || eventCode == 1);
    }

    @Override
    public boolean isBeepingOn(WriteCharacteristicInfo writeCharacteristicInfo) {
        if (writeCharacteristicInfo == null)
            return false;
        else
            return (writeCharacteristicInfo.getServiceUUID().equals(BUTTON_ALARM_SERVICE) &&
                    writeCharacteristicInfo.getCharacteristicUUID().equals(COMMAND_MESSAGE_CHAR) &&
                    Arrays.equals(writeCharacteristicInfo.getValue(), getBytesForBeepOn()));
    }

    @Override
    public boolean isCharacteristicImmediateAlert(UUID uuid) {
        // The command characteristic here plays the role the standard Immediate Alert Level
        // characteristic has in BaseSafeClick.
        return uuid != null && COMMAND_MESSAGE_CHAR.equals(uuid);
    }

    @Override
    public boolean isBatteryLevelInPercent() {
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int readBatteryLevelInPercent(BluetoothGattCharacteristic characteristic) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final byte[] rawValue = characteristic.getValue();
            // The value must hold at least two bytes, or getShort throws BufferUnderflowException;
            // they are read as a big-endian signed short, so bytes 0x0B 0xB8 give 3000 mV, then
            // 3.0 V, then 1.0, then 100.
            final ByteBuffer bb = ByteBuffer.wrap(rawValue);
            // value is reported in millivolts
            final double voltage = ((double) bb.getShort()) / 1000;
            // Scales the 0 to 1 fraction to a whole percentage with half-up rounding; for example,
            // 2.85 V gives 0.625 and then 63.
            return (int) Math.round(voltage2Percentage(voltage) * 100);
        } else
            return 0;
    }

    private double voltage2Percentage(double v) {
        double p;
        // Piecewise linear curve that is continuous at the joins: 3.0 V and above is full, 2.7 V
        // maps to 0.25, 2.2 V maps to 0.01, and anything below 2.2 V stays at 0.01, so a finite
        // reading never falls under 1 percent; the final branch is reached only for NaN.
        if (v >= 3d) {
            p = 1d;
        } else if (v < 3d && v >= 2.7) {
            p = 0.25 + (v - 2.7) * 2.5;
        } else if (v >= 2.2 && v < 2.7) {
            p = 0.01 + (v - 2.2) * 0.48;
        } else if (v < 2.2) {
            p = 0.01;
        } else {
            p = 0d;
        }
        return p;
    }

}
