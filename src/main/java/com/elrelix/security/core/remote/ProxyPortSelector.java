package com.elrelix.security.core.remote;

/**
 * Liefert den Proxy-Port je nach Modus.
 */
public class ProxyPortSelector {
    /**
     * volatile so getPort on any thread sees the latest mode.
     */
    private volatile int mode = 0;

    /**
     * 0 - 8282
     * 1 - 1080
     * sonst 1080 + Modus
     */
    public int getPort() {
        // Examples: mode 0 gives 8282, mode 1 gives 1080, mode 3 gives 1083.
        if (mode == 0) {
            return 8282;
        } else if (mode == 1) {
            return 1080;
        }
        return 1080 + mode;
    }
}
