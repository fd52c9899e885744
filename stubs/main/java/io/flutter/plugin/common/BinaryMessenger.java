package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's BinaryMessenger (the Flutter engine and its Dart code are not
 * here). Channels register their handlers with it by name; DartExecutor plays the Dart side.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);
}
