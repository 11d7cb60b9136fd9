/*
 * Describes one characteristic write: the service, the characteristic and the bytes to write, with
 * equality by both UUIDs and by array content.
 */
package com.obrazo.alarmnew.bluetooth.safeclick;

import java.util.Arrays;
import java.util.UUID;

public final class WriteCharacteristicInfo {
    private UUID serviceUUID;
    private UUID characteristicUUID;
    private byte[] value;

    public WriteCharacteristicInfo(UUID serviceUUID, UUID characteristicUUID, byte value) {
        super();
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        // Wraps the single byte in a one-element array so it compares equal to an array-based
        // instance; for example, byte 2 equals new byte[]{2}.
        this.value = new byte[1];
        this.value[0] = value;
    }

    public WriteCharacteristicInfo(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        super();
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        // Keeps the caller's array reference without copying, so later changes to that array
        // change this instance's value, equality and hash.
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WriteCharacteristicInfo that = (WriteCharacteristicInfo) o;

        if (!serviceUUID.equals(that.serviceUUID)) return false;
        if (!characteristicUUID.equals(that.characteristicUUID)) return false;
        // Compares contents, not references, so two separately built arrays holding the same bytes
        // are equal.
        return Arrays.equals(value, that.value);

    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        int result = serviceUUID.hashCode();
        result = 31 * result + characteristicUUID.hashCode();
        // Arrays.hashCode is content-based, which keeps the hash consistent with equals.
        result = 31 * result + Arrays.hashCode(value);
        return result;
    }

    public void setCharacteristicUUID(UUID characteristicUUID) {
        this.characteristicUUID = characteristicUUID;
    }

    public void setServiceUUID(UUID serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
