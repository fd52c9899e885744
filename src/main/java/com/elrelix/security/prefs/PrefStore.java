/*
 * Reads and writes string values in one private SharedPreferences file named by the caller.
 */
package com.elrelix.security.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in one named SharedPreferences file.
 */
public class PrefStore {
    private final SharedPreferences prefs;

    public PrefStore(String name, Context context) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getValue(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putValue(String key, String value) {
        // apply writes to disk in the background, but getValue sees the new value at once.
        prefs.edit().putString(key, value).apply();
    }
}
