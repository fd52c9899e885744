package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

/**
 * Stand-in for Flutter's generated plugin registrant: the app's one native plugin here is
 * google_mobile_ads.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.plugins.put(GoogleMobileAdsPlugin.class, new GoogleMobileAdsPlugin());
    }
}
