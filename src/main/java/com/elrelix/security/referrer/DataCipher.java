package com.elrelix.security.referrer;

import android.text.TextUtils;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the Meta install-referrer campaign data: the referrer's utm_content is a JSON object
 * whose source.data (hex, AES-256-GCM ciphertext followed by its 16-byte tag) and source.nonce
 * (hex) decrypt, with the app's key, to the campaign JSON.
 */
public class DataCipher {
    public static final DataCipher INSTANCE = new DataCipher();

    /**
     * The app's real decryption key is not part of this source: a placeholder key of this
     * project's own, 64 hex characters (AES-256).
     */
    static final String CAMPAIGN_KEY_HEX = "5f3a9c1e7b2d4086a1c3e5f7092b4d6f8a0c2e4f6b8d1a3c5e7f9b2d4f6a8c0e";

    private DataCipher() {
    }

    /**
     * Returns the campaign JSON text, or "" when the referrer carries none or it does not decrypt.
     */
    public String decrypt(String referrer) {
        try {
            String content = queryParameter(referrer, "utm_content");
            if (TextUtils.isEmpty(content)) {
                return "";
            }
            JSONObject source = new JSONObject(content).getJSONObject("source");
            byte[] data = hexToBytes(source.getString("data"));
            byte[] nonce = hexToBytes(source.getString("nonce"));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexToBytes(CAMPAIGN_KEY_HEX), "AES"),
                    new GCMParameterSpec(128, nonce));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static String queryParameter(String query, String name) throws Exception {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(pair.substring(0, eq))) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
