package io.flutter.plugins.googlemobileads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the google_mobile_ads Flutter plugin (host side): it keeps the native ad factories
 * registered on an engine, and builds a native ad view when the Dart side asks for a factory id.
 */
public class GoogleMobileAdsPlugin {
    public interface NativeAdFactory {
        NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions);
    }

    private final Map<String, NativeAdFactory> nativeAdFactories = new HashMap<>();

    private static GoogleMobileAdsPlugin of(FlutterEngine engine) {
        return (GoogleMobileAdsPlugin) engine.plugins.get(GoogleMobileAdsPlugin.class);
    }

    public static boolean registerNativeAdFactory(FlutterEngine engine, String factoryId, NativeAdFactory factory) {
        GoogleMobileAdsPlugin plugin = of(engine);
        if (plugin == null || plugin.nativeAdFactories.containsKey(factoryId)) {
            return false;
        }
        plugin.nativeAdFactories.put(factoryId, factory);
        return true;
    }

    public static NativeAdFactory unregisterNativeAdFactory(FlutterEngine engine, String factoryId) {
        GoogleMobileAdsPlugin plugin = of(engine);
        return plugin == null ? null : plugin.nativeAdFactories.remove(factoryId);
    }

    /** What the Dart side's NativeAd(factoryId: ...) reaches; null for an unknown factory. */
    public static NativeAdView createNativeAd(FlutterEngine engine, String factoryId, NativeAd nativeAd) {
        GoogleMobileAdsPlugin plugin = of(engine);
        NativeAdFactory factory = plugin == null ? null : plugin.nativeAdFactories.get(factoryId);
        return factory == null ? null : factory.createNativeAd(nativeAd, new HashMap<>());
    }
}
