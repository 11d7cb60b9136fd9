/*
 * Tests how SafeClickBii reads a Bluetooth LE button under Robolectric: which device names it
 * accepts, how a two-byte battery reading maps to a percentage, which one-byte values are press
 * and release events, and how a beep-on write is matched. Helpers build a shadow device with a
 * chosen name and a GATT characteristic holding chosen bytes, and pass them straight to one
 * SafeClickBii method.
 */
package com.obrazo.alarmnew.bluetooth.safeclick.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obrazo.alarmnew.bluetooth.safeclick.WriteCharacteristicInfo;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeClickBiiTest {

    private final SafeClickBii bii = new SafeClickBii();

    private boolean recognises(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        return bii.isBLEDeviceSafeClick(device);
    }

    private static BluetoothGattCharacteristic value(byte... bytes) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        characteristic.setValue(bytes);
        return characteristic;
    }

    /**
     * The reading goes in high byte first. For example, 3100 mV becomes 0x0C, 0x1C, because 3100
     * >> 8 is 12 and the low byte keeps 3100 - 3072 = 28.
     */
    private int percent(int millivolts) {
        return bii.readBatteryLevelInPercent(value((byte) (millivolts >> 8), (byte) millivolts));
    }

    @Test
    public void recognisesNamesOfNineteenStartingWithBiiOrConnect() {
        // Only a full 19-character name passes. That is "bii-" plus 15 characters, or "CONNECT-"
        // plus 11. A name one character short fails, as does one with another prefix or a null
        // name.
        assertTrue(recognises("bii-0123456789abcde"));
        assertTrue(recognises("CONNECT-0123456789a"));
        assertFalse(recognises("bii-0123456789abcd"));
        assertFalse(recognises("flic-0123456789abcd"));
        assertFalse(recognises(null));
    }

    @Test
    public void batteryMillivoltsFollowTheCurve() {
        // Readings at or above 3000 mV cap at 100, and readings at or below 2200 mV floor at 1.
        assertEquals(100, percent(3100));
        assertEquals(100, percent(3000));
        assertEquals(50, percent(2800));
        assertEquals(25, percent(2700));
        assertEquals(1, percent(2200));
        assertEquals(1, percent(1900));
    }

    @Test
    public void pressCodes() {
        // Value 3 is a short press and value 1 is a long press. Both also count as a release,
        // while 2 does not.
        assertTrue(bii.isShortPressedButtonEvent(value((byte) 3)) && bii.isReleasedButtonEvent(value((byte) 3)));
        assertTrue(bii.isLongPressedButtonEvent(value((byte) 1)) && bii.isReleasedButtonEvent(value((byte) 1)));
        assertFalse(bii.isShortPressedButtonEvent(value((byte) 1)) || bii.isLongPressedButtonEvent(value((byte) 3)));
        assertFalse(bii.isReleasedButtonEvent(value((byte) 2)));
    }

    @Test
    public void beepOnIsRecognisedByContent() {
        WriteCharacteristicInfo beep = bii.getBeepOnInfo().get(0);
        // A fresh object built from the beep info's UUIDs and these bytes is accepted, so the
        // match is on content, not on the instance.
        assertTrue(bii.isBeepingOn(new WriteCharacteristicInfo(beep.getServiceUUID(), beep.getCharacteristicUUID(),
            new byte[]{0x2, 0x54})));
        assertFalse(bii.isBeepingOn(bii.getBuzzOnInfo().get(0)));
    }
}
