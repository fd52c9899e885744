package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): a plain version that lets
 * the app's ad code run.
 */
public class MobileAds {
    public static volatile boolean initialized = false;

    public static void initialize(Context context) {
        initialized = true;
    }
}
