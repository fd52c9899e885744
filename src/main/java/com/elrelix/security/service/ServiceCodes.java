package com.elrelix.security.service;

/**
 * Error codes a VPN session ends with, sent to Flutter as error_code; codeNone is no error.
 */
public class ServiceCodes {
    public static final int codeNone = 0;
    /** Empty or missing server list. */
    public static final int codeSync = 1;
    /** No server answered. */
    public static final int codeAck = 2;
    /** Missing server credentials. */
    public static final int codeResume = 3;
    /** The engine could not be started. */
    public static final int codeFinish = 4;
    /** Empty auth tokens. */
    public static final int codePause = 5;
    /** The VPN interface threw, or the protect socket could not bind. */
    public static final int codeError = 6;
    /** No VPN interface was made. */
    public static final int codeTimeout = 7;
    /** The VPN interface could not be handed to the engine. */
    public static final int codeRetry = 8;
    /** The traffic socket could not bind. */
    public static final int codeStop = 9;
}
