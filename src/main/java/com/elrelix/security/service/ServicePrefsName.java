/*
 * Holds one string constant, prefsName, with no behaviour.
 */
package com.elrelix.security.service;

public class ServicePrefsName {
    public static final String prefsName = "core_service_prefs";
}
