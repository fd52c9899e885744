/*
 * Reads ad unit ids from AdIds, mapping null or the "-" placeholder to null, and starts the Mobile
 * Ads SDK.
 */
package com.elrelix.security.ad.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.elrelix.security.ad.config.AdIds;

public class AdHelper {

    /**
     * Only null and exactly "-" count as placeholders.
     */
    public static boolean isPlaceholder(String value) {
        return value == null || TextUtils.equals("-", value);
    }

    public static String getDefaultAdUnitId() {
        String adUnitId = AdIds.getAdUnitId();
        return isPlaceholder(adUnitId) ? null : adUnitId;
    }

    public static String getAdUnitId() {
        String adUnitId = AdIds.getAlternateAdUnitId();
        return isPlaceholder(adUnitId) ? null : adUnitId;
    }

    /**
     * Starts initialization without a completion listener and reports true at once.
     */
    public static boolean initAds(Context context) {
        MobileAds.initialize(context);
        return true;
    }
}
