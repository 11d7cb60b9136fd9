/*
 * Holds one server-decided setting as an immutable value read from the SETTING table. The flags
 * are boxed Booleans, but SettingRepository.findByType always fills them from integer columns, so
 * they are never null there.
 */
package com.obrazo.alarmnew.storage.database.greendao;

/**
 * A setting the server decides for this user: its value, and whether the user may see and change
 * it.
 */
public class Setting {

    private final String type;
    private final Boolean boolValue;
    private final Boolean visible;
    private final Boolean changeable;

    public Setting(String type, Boolean boolValue, Boolean visible, Boolean changeable) {
        this.type = type;
        this.boolValue = boolValue;
        this.visible = visible;
        this.changeable = changeable;
    }

    public String getType() {
        return type;
    }

    public Boolean getBoolValue() {
        return boolValue;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Boolean getChangeable() {
        return changeable;
    }
}
