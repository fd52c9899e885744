/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, using one key read once from
 * Crypto.getKey() and an IV string supplied on each call. A lazily created singleton holds the
 * key. The public methods convert between text, Base64 and raw bytes and delegate to the private
 * cipher methods. Every failure prints its stack trace and returns null instead of throwing.
 */
package com.elrelix.security.core2;

import android.content.Context;
import android.util.Base64;

import com.appcrypto.Crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static AesCipher instance = null;
    private String key = null;
    private AesCipher(Context context) {
        key = Crypto.getKey();
    }

    /**
     * Returns null when the key bytes are not a valid AES length (16, 24 or 32) or the UTF-8 IV is
     * not 16 bytes, because Cipher.init throws and the exception is caught.
     */
    private String decryptBytes(byte[] decodedBytes, String iv) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF8")));
            return new String(c.doFinal(decodedBytes), "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shares its key and IV rules with decryptBytes. The ciphertext is padded to a multiple of 16
     * bytes, so 5 input bytes become 16 and 16 become 32.
     */
    private byte[] encryptBytes(byte[] bytes, String iv) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("UTF8")));
            return c.doFinal(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The application context is used so the singleton holds no Activity.
     */
    public static synchronized AesCipher getInstance(Context context) {
        if(instance == null) {
            instance = new AesCipher(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * NO_WRAP decoding expects input with no line breaks. Malformed Base64 also yields null.
     */
    public String decryptBase64(String base64, String iv) {
        try {
            byte[] decodedBytes = Base64.decode(base64, Base64.NO_WRAP);
            return decryptBytes(decodedBytes, iv);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] encryptToBytes(String text, String iv) {
        try {
            byte[] bytes = text.getBytes("UTF8");
            return encryptBytes(bytes, iv);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
