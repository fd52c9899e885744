package com.elrelix.security.service;

/**
 * Error codes a VPN session ends with, sent to Flutter as error_code; codeNone is no error.
 */
public class ServiceCodes {
    public static final int codeNone = 0;
    /** Empty or missing server list. */
    public static final int codeEmptyServerList = 1;
    /** No server answered. */
    public static final int codeNoServerReady = 2;
    /** Missing server credentials. */
    public static final int codeMissingCredentials = 3;
    /** The engine could not be started. */
    public static final int codeEngineStartFailed = 4;
    /** Empty auth tokens. */
    public static final int codeEmptyAuthToken = 5;
    /** The VPN interface threw, or the protect socket could not bind. */
    public static final int codeError = 6;
    /** No VPN interface was made. */
    public static final int codeNoVpnInterface = 7;
    /** The VPN interface could not be handed to the engine. */
    public static final int codeSendFdFailed = 8;
    /** The traffic socket could not bind. */
    public static final int codeStatSocketBindFailed = 9;
}
