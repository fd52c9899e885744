package com.elrelix.security.core.callback;

/**
 * A callback interface for handling result events.
 */
public interface ResultCallback {
    /**
     * Both values arrive together in one call; their meaning is set by each caller.
     */
    void onResult(int code, String msg);
}
