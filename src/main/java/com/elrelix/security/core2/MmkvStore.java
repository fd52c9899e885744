/*
 * Wraps two MMKV key-value stores behind one singleton: a single-process store and a multi-process
 * store. Each getter and setter takes a boolean that picks the store, so a key written with one
 * flag can only be read back with the same flag. Getters return the supplied default when the key
 * is absent. Setters return the result of MMKV's encode.
 */
package com.elrelix.security.core2;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import java.util.Set;

public class MmkvStore {
    private static MmkvStore instance = null;
    private MMKV mainProcessStore;
    private MMKV multiProcessStore;

    private MmkvStore(Context context) {
        // MMKV.initialize must run before mmkvWithID, so these two lines must stay in this order.
        MMKV.initialize(context);
        mainProcessStore = MMKV.mmkvWithID("main_process", MMKV.SINGLE_PROCESS_MODE);
        multiProcessStore = MMKV.mmkvWithID("multi_process", MMKV.MULTI_PROCESS_MODE);
    }

    public static synchronized MmkvStore getInstance(Context context) {
        if(instance == null) {
            instance = new MmkvStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * true selects the single-process store and false selects the multi-process store. For
     * example, putLong(true, "k", 5) followed by getLong(false, "k", -1) reads the other store and
     * returns -1.
     */
    private MMKV pickStore(boolean main) {
        return main ? mainProcessStore : multiProcessStore;
    }

    public int getInt(boolean main, String key, int def) {
        return pickStore(main).decodeInt(key, def);
    }

    public long getLong(boolean main, String key, long def) {
        return pickStore(main).decodeLong(key, def);
    }

    public String getString(boolean main, String key, String def) {
        return pickStore(main).decodeString(key, def);
    }

    public Set<String> getStringSet(boolean main, String key, Set<String> def) {
        return pickStore(main).decodeStringSet(key, def);
    }

    public boolean putInt(boolean main, String key, int val) {
        return pickStore(main).encode(key, val);
    }

    public boolean putLong(boolean main, String key, long val) {
        return pickStore(main).encode(key, val);
    }


    public boolean putString(boolean main, String key, String val) {
        return pickStore(main).encode(key, val);
    }

    public boolean putStringSet(boolean main, String key, Set<String> val) {
        return pickStore(main).encode(key, val);
    }
}
