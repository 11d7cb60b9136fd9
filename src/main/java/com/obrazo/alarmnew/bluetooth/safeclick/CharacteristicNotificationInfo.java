/*
 * Describes one characteristic subscription: the service and characteristic UUIDs, the descriptor
 * to write, whether updates are turned on, and whether they arrive as indications rather than
 * notifications. Every value can be changed through a setter except the indication flag, which
 * only the five-argument constructor sets.
 */
package com.obrazo.alarmnew.bluetooth.safeclick;

import java.util.UUID;

public final class CharacteristicNotificationInfo {
    private UUID serviceUUID;
    private UUID characteristicUUID;
    private UUID descriptorUUID;
    private boolean enabled;
    /**
     * Has no setter, so it stays fixed for the life of the instance.
     */
    private boolean isIndication;

    /**
     * Default constructor for notification (not indication)
     */
    public CharacteristicNotificationInfo(UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID, boolean enabled) {
        // Fixes isIndication to false, so every instance built through this constructor describes
        // a notification.
        this(serviceUUID, characteristicUUID, descriptorUUID, enabled, false);
    }

    public CharacteristicNotificationInfo(UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID, boolean enabled, boolean isIndication) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.descriptorUUID = descriptorUUID;
        this.enabled = enabled;
        this.isIndication = isIndication;
    }


    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public UUID getDescriptorUUID() {
        return descriptorUUID;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * true if descriptor is indication, false if notification
     */
    public boolean isIndication() {
        return isIndication;
    }

    public void setCharacteristicUUID(UUID characteristicUUID) {
        this.characteristicUUID = characteristicUUID;
    }

    public void setDescriptorUUID(UUID descriptorUUID) {
        this.descriptorUUID = descriptorUUID;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setServiceUUID(UUID serviceUUID) {
        this.serviceUUID = serviceUUID;
    }
}
