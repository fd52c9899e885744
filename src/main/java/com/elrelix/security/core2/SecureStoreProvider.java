/*
 * Lazily creates one PrefStore over the ServicePrefsName.prefsName preferences and exposes string
 * get and put calls on it.
 */
package com.elrelix.security.core2;

import android.content.Context;

import com.elrelix.security.prefs.PrefStore;
import com.elrelix.security.service.ServicePrefsName;

public class SecureStoreProvider {
    private static SecureStoreProvider instance = null;
    private PrefStore store = null;

    private SecureStoreProvider(Context context) {
        store = new PrefStore(ServicePrefsName.prefsName, context);
    }


    /**
     * A null context returns null without creating the instance. Once created, the same instance
     * is returned for every later context.
     */
    public static synchronized SecureStoreProvider getInstance(Context context) {
        if (context == null) {
            return  null;
        }

        if(instance == null) {
            instance = new SecureStoreProvider(context.getApplicationContext());
        }

        return instance;
    }

    public String get (String key, String defaultValue) {
        return store.getValue(key, defaultValue);
    }

    public void put (String key, String value) {
        store.putValue(key, value);
    }
}
