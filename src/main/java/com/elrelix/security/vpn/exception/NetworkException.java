/*
 * Checked exception carrying nothing beyond its type and stack trace.
 */
package com.elrelix.security.vpn.exception;

public class NetworkException extends Exception {
}
