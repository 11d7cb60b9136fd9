/*
 * Names one characteristic to read by its service and characteristic UUIDs, with value equality
 * over both.
 */
package com.obrazo.alarmnew.bluetooth.safeclick;

import java.util.UUID;

public final class ReadCharacteristicInfo {
    private UUID serviceUUID;
    private UUID characteristicUUID;

    public ReadCharacteristicInfo(UUID serviceUUID, UUID characteristicUUID) {
        super();
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReadCharacteristicInfo that = (ReadCharacteristicInfo) o;

        // Both UUIDs must be non-null here and in hashCode, since each is dereferenced directly; a
        // null field throws NullPointerException.
        if (!serviceUUID.equals(that.serviceUUID)) return false;
        return characteristicUUID.equals(that.characteristicUUID);

    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    @Override
    public int hashCode() {
        // Combines the two UUID hashes with the usual 31 multiplier over the same fields equals
        // compares; changing either UUID through a setter changes the hash, so an instance held in
        // a hash-based collection should not be changed.
        int result = serviceUUID.hashCode();
        result = 31 * result + characteristicUUID.hashCode();
        return result;
    }

    public void setCharacteristicUUID(UUID characteristicUUID) {
        this.characteristicUUID = characteristicUUID;
    }

    public void setServiceUUID(UUID serviceUUID) {
        this.serviceUUID = serviceUUID;
    }
}
