package com.elrelix.security.service;

/**
 * The app's hidden token strings (Base64 AES ciphertext and IVs). Their values are not part of
 * this source: empty placeholders, so AesCipher.decryptBase64 answers null for each.
 */
public class EncryptedConstants {
    public static final String timePrefix = "";
    public static final String timePrefixIv = "";
    public static final String devicePrefix = "";
    public static final String devicePrefixIv = "";
    public static final String deviceInfix = "";
    public static final String deviceInfixIv = "";
}
