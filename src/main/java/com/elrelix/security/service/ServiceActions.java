package com.elrelix.security.service;

public class ServiceActions {
    /** Bind action that gets CoreService's ICoreService binder. */
    public static final String coreServiceAction = "com.elrelix.security.action.CORE_SERVICE";
}
