package com.elrelix.security.ad.config;

/**
 * Ad Configuration Holder
 */
public class AdConfig {
    /** Location of the latest show request */
    public static String location = null;
}
