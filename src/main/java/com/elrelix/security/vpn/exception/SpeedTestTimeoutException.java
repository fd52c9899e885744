/*
 * Checked exception with no fields; its class alone identifies the failure.
 */
package com.elrelix.security.vpn.exception;

public class SpeedTestTimeoutException extends Exception {
}
