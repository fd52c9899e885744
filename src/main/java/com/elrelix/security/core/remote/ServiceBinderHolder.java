/*
 * Supplies the ICoreService binder that clients get when they bind to CoreService. Every stub
 * method forwards straight to the CoreService passed to the constructor and adds no logic of its
 * own. Calls from other processes arrive on binder threads, so the CoreService methods reached
 * here can run off the main thread.
 */
package com.elrelix.security.core.remote;

import com.elrelix.security.core.CoreService;
import com.elrelix.security.core.ICoreService;
import com.elrelix.security.core.ICoreServiceConnectedCallback;
import com.elrelix.security.core.ICoreServiceConnectedEventCallback;
import com.elrelix.security.core.ICoreServiceStateCallback;
import com.elrelix.security.model.ServerConfig;
import com.elrelix.security.model.TaskProgress;

/**
 * Haelt den Binder-Stub, der die Aufrufe an den CoreService weiterleitet.
 */
public class ServiceBinderHolder {
    private CoreService service;
    /**
     * Created during field initialisation, before the constructor sets service. The stub's methods
     * read service only when they are called, which happens after getBinder hands the stub out.
     */
    private ICoreService.Stub binder = new ICoreService.Stub() {
        @Override
        public ServerConfig getInfo() {
            return service.getCurrentServer();
        }

        @Override
        public void registerConnectedCallback(ICoreServiceConnectedCallback callback) {
            service.registerConnectedCallback(callback);
        }

        @Override
        public TaskProgress getState() {
            return service.getStatus();
        }

        @Override
        public void unregisterConnectedCallback(ICoreServiceConnectedCallback callback) {
            service.unregisterConnectedCallback(callback);
        }

        @Override
        public void registerEventCallback(ICoreServiceConnectedEventCallback callback) {
            service.registerConnectedEventCallback(callback);
        }

        @Override
        public void registerStateCallback(ICoreServiceStateCallback callback) {
            service.registerStateCallback(callback);
        }

        @Override
        public void unregisterEventCallback(ICoreServiceConnectedEventCallback callback) {
            service.unregisterConnectedEventCallback(callback);
        }

        @Override
        public void unregisterStateCallback(ICoreServiceStateCallback callback) {
            service.unregisterStateCallback(callback);
        }
    };

    /**
     * Initialisiert den ServiceBinderHolder mit einer Referenz auf den CoreService.
     *
     * @param service Referenz auf den CoreService
     */
    public ServiceBinderHolder(CoreService service) {
        this.service = service;
    }

    /**
     * Returns the same stub on every call, so all clients talk to one binder.
     */
    public ICoreService.Stub getBinder() {
        return binder;
    }
}
