/*
 * Bare checked exception; throwers must declare it and catchers match on type.
 */
package com.elrelix.security.vpn.exception;

public class ProtocolException extends Exception {
}
