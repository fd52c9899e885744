/*
 * Ties the tun process's ProcessGuard callback to the CoreService that launched it.
 */
package com.elrelix.security.core;

import com.elrelix.security.process.ProcessCallback;

public final class TunServiceListener implements ProcessCallback {
    public final CoreService service;

    public TunServiceListener(CoreService service) {
        this.service = service;
    }
}
