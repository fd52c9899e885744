/*
 * Returns constant network-behaviour switches as the strings true or false, with no state or input
 * involved. Only the proxy and VPN fallback switches return false.
 */
package com.elrelix.security.configflags;

public class NetworkConfigFlags {

    public String isCacheEnabled() {
        return "true";
    }

    public String isPrefetchEnabled() {
        return "true";
    }

    public String isCompressEnabled() {
        return "true";
    }

    public String isRetryEnabled() {
        return "true";
    }

    public String isSyncEnabled() {
        return "true";
    }

    public String isOfflineEnabled() {
        return "true";
    }

    public String isKeepAliveEnabled() {
        return "true";
    }

    public String isProxyEnabled() {
        return "false";
    }

    public String isVpnFallbackEnabled() {
        return "false";
    }

    public String isUpdateCheckEnabled() {
        return "true";
    }
}
