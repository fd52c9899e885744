package com.elrelix.security.ad.config;

/**
 * Ad Configuration Holder
 */
public class AdConfig {
    /** Ad Config Value Holders */
    public static String configValue = null;
}
