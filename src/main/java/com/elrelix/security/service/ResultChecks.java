/*
 * Classifies integer session states. States 1 and 6 both count as disconnected, and a value
 * outside 1 to 6 matches none of the checks.
 */
package com.elrelix.security.service;

/**
 * Session states: 1 idle, 2 testing servers, 3 connecting, 4 connected, 5 disconnecting, 6
 * disconnected.
 */
public class ResultChecks {
    public static boolean isDisconnected(int state) {
        return state == 1 || state == 6;
    }

    public static boolean isTesting(int state) {
        return state == 2;
    }

    public static boolean isConnecting(int state) {
        return state == 3;
    }

    public static boolean isConnected(int state) {
        return state == 4;
    }

    public static boolean isDisconnecting(int state) {
        return state == 5;
    }
}
