package com.elrelix.security.process;

/**
 * Has no methods. start2 takes one as a parameter.
 */
public interface ProcessCallback {
}
