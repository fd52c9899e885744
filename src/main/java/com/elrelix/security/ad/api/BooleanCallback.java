package com.elrelix.security.ad.api;

/**
 * Callback passed to AdHost.checkConnected. It receives a boolean result.
 */
public interface BooleanCallback {
    void onResult(boolean result);
}
