/*
 * Empty checked exception subclass; it must be caught or declared where thrown.
 */
package com.elrelix.security.vpn.exception;

public class ConnectException extends Exception {
}
