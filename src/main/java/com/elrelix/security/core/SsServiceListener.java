/*
 * Ties the local proxy process's ProcessGuard callback to the CoreService that launched it.
 */
package com.elrelix.security.core;

import com.elrelix.security.process.ProcessCallback;

public final class SsServiceListener implements ProcessCallback {
    public final CoreService service;

    public SsServiceListener(CoreService service) {
        this.service = service;
    }
}
