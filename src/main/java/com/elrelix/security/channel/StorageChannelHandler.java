/*
 * Maps Flutter storage calls onto MmkvStore for strings and longs. Each key from Flutter gets a
 * prefix before it reaches the store. Calls without "Multi" pass true with the main prefix; the
 * "Multi" calls pass false with the core prefix. The same Flutter key therefore lands under
 * different stored keys, and every reply carries MmkvStore's return value directly.
 */
package com.elrelix.security.channel;

import android.app.Activity;
import android.text.TextUtils;

import com.elrelix.security.core2.MmkvStore;
import com.elrelix.security.flutter.BaseChannel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class StorageChannelHandler extends BaseChannel {

    /**
     * A Flutter key "theme" is stored as "key_main_process_flutter_theme", or under the core
     * prefix for the Multi calls.
     */
    private static final String STORE_PROCESS_PREFIX_MAIN = "key_main_process_flutter_";
    private static final String STORE_PROCESS_PREFIX_CORE = "key_core_process_flutter_";

    public StorageChannelHandler(BinaryMessenger messenger, String name, Activity activity) {
        super(messenger, name, activity);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if(TextUtils.equals(call.method, "encodeString")) {
            String key = call.argument("key");
            String value = call.argument("value");
            // A null or empty key gets an error reply with an empty code before the store is
            // touched.
            if(TextUtils.isEmpty(key)) {
                result.error("", null, null);
                return;
            }
            result.success(MmkvStore.getInstance(getActivity()).putString(true, STORE_PROCESS_PREFIX_MAIN + key, value));
        } else if(TextUtils.equals(call.method, "decodeString")) {
            String key = call.argument("key");
            String defaultValue = call.argument("defaultValue");
            if(TextUtils.isEmpty(key)) {
                result.error("", null, null);
                return;
            }
            result.success(MmkvStore.getInstance(getActivity()).getString(true, STORE_PROCESS_PREFIX_MAIN + key, defaultValue));
        } else if(TextUtils.equals(call.method, "encodeLong")) {
            String key = call.argument("key");
            // Read as Number because Flutter's standard codec sends small integers as Integer and
            // large ones as Long; longValue handles both. The value must be present, and this
            // branch has no key check.
            Number value = call.argument("value");
            result.success(MmkvStore.getInstance(getActivity()).putLong(true, STORE_PROCESS_PREFIX_MAIN + key, value.longValue()));
        } else if(TextUtils.equals(call.method, "decodeLong")) {
            String key = call.argument("key");

            // The default arrives the same way and must also be present, since longValue is called
            // on it.
            Number defaultValue = call.argument("defaultValue");
            if(TextUtils.isEmpty(key)) {
                result.error("", null, null);
                return;
            }
            result.success(MmkvStore.getInstance(getActivity()).getLong(true, STORE_PROCESS_PREFIX_MAIN + key, defaultValue.longValue()));
        } else if(TextUtils.equals(call.method, "encodeLongMulti")) {
            String key = call.argument("key");
            Number value = call.argument("value");
            // Writes with the false flag and the core prefix, so decodeLong on the same key does
            // not see this value.
            result.success(MmkvStore.getInstance(getActivity()).putLong(false, STORE_PROCESS_PREFIX_CORE + key, value.longValue()));
        } else if(TextUtils.equals(call.method, "decodeLongMulti")) {
            String key = call.argument("key");
            Number defaultValue = call.argument("defaultValue");
            if(TextUtils.isEmpty(key)) {
                result.error("", null, null);
                return;
            }
            result.success(MmkvStore.getInstance(getActivity()).getLong(false, STORE_PROCESS_PREFIX_CORE + key, defaultValue.longValue()));
        }
    }
}
