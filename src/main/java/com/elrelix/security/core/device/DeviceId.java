/*
 * Produces a 16-character lowercase hex device ID. getId tries the Android ID first, then
 * Build.SERIAL, then an ID generated once and kept in SecureStoreProvider. It passes each through
 * normalizeId and takes the first one that survives. If none does, or the context is null, it
 * returns sixteen zeros.
 */
package com.elrelix.security.core.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.elrelix.security.core2.SecureStoreProvider;

import java.util.Random;
import java.util.regex.Pattern;

public class DeviceId {
    /**
     * Returns null for empty or non-hex input such as "unknown". Hex input is lowercased, then
     * left-padded with zeros or cut to its first 16 characters, so "ABC" becomes
     * "0000000000000abc".
     */
    private static String normalizeId(String id) {
        if (TextUtils.isEmpty(id)) return null;
        id = id.toLowerCase();
        if (!Pattern.matches("[a-f0-9]+", id)) return null;
        int len = id.length();
        if (len < 16) {
            for(int i=0;i<16-len;i++) {
                id = "0"+id;
            }
        } else if (len > 16){
            id = id.substring(0,16);
        }
        return id;
    }

    private static String readAndroidId(Context context) {
        if (context==null) return null;
        String androidId = null;
        try {
            // Failures reading either source are printed and become null, which lets getId fall
            // through to the next source instead of throwing.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return androidId;
    }

    private static String readSerial() {
        String serialId = null;
        try {
            serialId = Build.SERIAL;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serialId;
    }

    public static String getId(Context context) {
        if (context==null) return "0000000000000000";

        String rawId = readAndroidId(context);
        String id = normalizeId(rawId);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        rawId = readSerial();
        id = normalizeId(rawId);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        rawId = readGeneratedId(context);
        id = normalizeId(rawId);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        return "0000000000000000";
    }

    private static String readGeneratedId(Context context) {
        if (context==null) return null;
        SecureStoreProvider storeProvider = SecureStoreProvider.getInstance(context);
        if (storeProvider==null) return null;

        // A stored ID is reused, so later calls return the same generated value while the store
        // holds it.
        String id = storeProvider.get("uid_by_generate", null);
        id = normalizeId(id);
        if (!TextUtils.isEmpty(id)) return id;

        String str = "";
        // Each random value 0 to 15 becomes one lowercase hex character, so the 16-character
        // result already passes normalizeId unchanged.
        for(int i=0;i < 16;i++) {
            str = str+Integer.toHexString(new Random().nextInt(16));
        }

        storeProvider.put("uid_by_generate", str);

        return str;
    }
}
