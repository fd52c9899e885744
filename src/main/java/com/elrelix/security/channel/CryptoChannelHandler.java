/*
 * Exposes AES encryption to Flutter. "encrypt" passes the input and iv strings to
 * AesCipher.encryptToBytes and replies with the byte array. "decrypt" passes them to decryptBase64
 * and replies with a string. A null from either becomes an error reply with an empty code, and
 * other method names get notImplemented.
 */
package com.elrelix.security.channel;

import android.app.Activity;
import android.text.TextUtils;

import com.elrelix.security.core2.AesCipher;
import com.elrelix.security.flutter.BaseChannel;
import com.elrelix.security.ad.util.ThreadUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class CryptoChannelHandler extends BaseChannel {

    public CryptoChannelHandler(BinaryMessenger messenger, String name, Activity activity) {
        super(messenger, name, activity);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if(TextUtils.equals(call.method, "encrypt")) {
            String input = call.argument("input");
            String iv = call.argument("iv");
            // The cipher runs on a new thread per call, and the reply is posted back through
            // ThreadUtils.runOnMainThread because Flutter results are answered on the platform
            // thread.
            new Thread(() -> {
                // The cipher is fetched with the activity as context on the worker thread; only
                // the finished result moves to the main thread.
                byte[] encrypted = AesCipher.getInstance(getActivity()).encryptToBytes(input, iv);
                ThreadUtils.runOnMainThread(() -> {
                    // A null result is the only failure signal used here, and Flutter receives no
                    // detail about the cause.
                    if(encrypted == null) {
                        result.error("", null, null);
                        return;
                    }
                    result.success(encrypted);
                });
            }).start();
        } else if(TextUtils.equals(call.method, "decrypt")){
            String input = call.argument("input");
            String iv = call.argument("iv");
            new Thread(() -> {
                // Same flow as encrypt, but the reply is a String rather than bytes.
                String decrypted = AesCipher.getInstance(getActivity()).decryptBase64(input, iv);
                ThreadUtils.runOnMainThread(() -> {
                    if(decrypted == null) {
                        result.error("", null, null);
                        return;
                    }
                    result.success(decrypted);
                });
            }).start();
        } else {
            result.notImplemented();
        }
    }
}
