package com.appcrypto;

/**
 * Stand-in for the native key holder: a working 32-character AES-256 key of this project's own,
 * not the app's real key.
 */
public class Crypto {
    public static String getKey() {
        return "b7Q2m9Xc4Lr8Tz1Wk6Np3Hd5Fv0Gs7Ja";
    }
}
