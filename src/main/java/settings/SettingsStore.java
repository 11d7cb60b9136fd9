/*
 * Typed reads return the given default when a key is unset. Each write takes effect in memory at
 * once and is saved to disk in the background, so a read that follows already sees it.
 */
package settings;

import android.content.SharedPreferences;

import java.util.function.Supplier;

import logging.AppLogger;

/**
 * The app's settings, kept in the default SharedPreferences that SettingsFragment's preferences use
 * too. The preferences are looked up on each call, so a store keeps working when the application
 * context it reads from is replaced.
 */
public class SettingsStore {

    private final AppLogger logger = AppLogger.getLogger(SettingsStore.class);
    private final Supplier<SharedPreferences> preferences;

    public SettingsStore(Supplier<SharedPreferences> preferences) {
        this.preferences = preferences;
    }

    /**
     * An unset key reads as the empty string.
     */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return preferences.get().getString(key, defaultValue);
    }

    public String getStringOrNull(String key) {
        // Passing null as the default lets callers such as LoginManager's id lookup tell an unset
        // key from a stored empty string.
        return getString(key, null);
    }

    /**
     * As with SharedPreferences, reading a key that was stored under another type throws
     * ClassCastException.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.get().getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.get().getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.get().getLong(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.get().getFloat(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply returns before the disk write ends; nothing here waits for it or reports a failed
        // write.
        preferences.get().edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.get().edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.get().edit().putString(key, value).apply();
    }

    public void onKeyChanged(String key) {
        // Only logs the key; it changes no stored value.
        logger.debug("setting changed: " + key);
    }
}
