package com.elrelix.security.ad.config;

/**
 * Ad ID Provider Helper
 */
public class AdIds {
    /**
     * Get Default Ad Unit ID
     * @return ad unit id
     */
    public static String getAdUnitId() {
        return "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_1";
    }

    /**
     * Get empty Ad Unit ID
     * @return empty ad unit ID
     */
    public static String getEmptyAdUnitId() {
        // TextUtils.isEmpty treats this as empty, so loadInterstitial ignores it.
        return "";
    }

    /**
     * Get Alternate Ad Unit ID
     * @return alternate ad unit ID
     */
    public static String getAlternateAdUnitId() {
        return "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_2";
    }
}
