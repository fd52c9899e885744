package com.elrelix.security.process;

/**
 * Has no methods. start takes one as a parameter.
 */
public interface ProcessCallback {
}
