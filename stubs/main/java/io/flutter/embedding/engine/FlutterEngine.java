package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine (a host program, not rebuilt): it holds the DartExecutor that
 * the channels talk through, and the plugins GeneratedPluginRegistrant adds.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    public final Map<Class<?>, Object> plugins = new HashMap<>();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
