/*
 * Sends calls from native code to Flutter over a MethodChannel that is created once in the
 * constructor from the given messenger and name.
 */
package com.elrelix.security.channel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class MethodChannelSender {

    private MethodChannel channel;

    public MethodChannelSender(BinaryMessenger messenger, String name) {
        channel = new MethodChannel(messenger, name);
    }

    public void invokeFlutterMethod(String method, HashMap<String, Object> params) {
        // Replies from the Flutter side are ignored.
        channel.invokeMethod(method, params, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        });
    }
}
