/*
 * Wraps one private SharedPreferences file, ProMFASettingsPrefs, with typed getters that take a
 * default for missing keys and matching setters. Every write goes through the single Editor made
 * in the constructor and is applied at once with apply(), which updates the in-memory values
 * immediately and writes to disk in the background.
 */
package com.brarifen.mfa.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/*
    Class that uses SharedPreferences to store and retrieve data.
 */
public class PreferencesManager {

    private final SharedPreferences _sharedPreferences;
    /**
     * One Editor is shared by all writes. Each put or remove is followed by apply, so no change is
     * left pending on it.
     */
    private final SharedPreferences.Editor _editor;

    public PreferencesManager(Context context) {
        _sharedPreferences = context.getSharedPreferences("ProMFASettingsPrefs", Context.MODE_PRIVATE);
        _editor = _sharedPreferences.edit();
    }

    public void putString(String key, String value) {
        _editor.putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return _sharedPreferences.getString(key, defaultValue);
    }

    public void putInt(String key, int value) {
        _editor.putInt(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return _sharedPreferences.getInt(key, defaultValue);
    }

    public void putLong(String key, long value) {
        _editor.putLong(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return _sharedPreferences.getLong(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        _editor.putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return _sharedPreferences.getBoolean(key, defaultValue);
    }

    public void putFloat(String key, float value) {
        _editor.putFloat(key, value).apply();
    }

    public float getFloat(String key, float defaultValue) {
        return _sharedPreferences.getFloat(key, defaultValue);
    }

    public void putStringSet(String key, Set<String> values) {
        _editor.putStringSet(key, values).apply();
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        // Under the SharedPreferences contract the returned set must not be modified, so copy it
        // before changing it.
        return _sharedPreferences.getStringSet(key, defaultValue);
    }

    public void remove(String key) {
        _editor.remove(key).apply();
    }

    public boolean contains(String key) {
        return _sharedPreferences.contains(key);
    }

    public void clear() {
        // Removes every key in this settings file, not only the keys written through this class.
        _editor.clear().apply();
    }
}
