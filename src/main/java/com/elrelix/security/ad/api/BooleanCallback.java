package com.elrelix.security.ad.api;

/**
 * Callback passed to AdHost.setListener. It receives a boolean result.
 */
public interface BooleanCallback {
    void onResult(boolean result);
}
