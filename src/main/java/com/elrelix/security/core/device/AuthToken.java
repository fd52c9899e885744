/*
 * Builds hash-based authentication tokens from decrypted constant strings, app build values, the
 * channel code and the device ID. buildDeviceToken depends only on app values. buildTimeToken
 * embeds that device token together with the device ID and a clock value, so its result changes
 * over time. Each token is HashUtil.hash applied to one concatenated string.
 */
package com.elrelix.security.core.device;

import android.content.Context;
import android.text.TextUtils;

import com.elrelix.security.core2.AesCipher;
import com.elrelix.security.core2.AppInfo;
import com.elrelix.security.crypto.HashUtil;
import com.elrelix.security.service.EncryptedConstants;

public class AuthToken {
    public static int getPeriodOffset() {
        int buildId = AppInfo.getInstance().getBuildId();
        int revision = AppInfo.getInstance().getRevision();

        // 24 * 3600 * 30 is 2,592,000, so seg is the last digit of the quotient, 0 to 9. For
        // buildId 5,184,000 the quotient is 2, seg is 2, and revision 3 gives 5.
        int seg = (buildId / (24 * 3600 * 30) % 10);

        return seg + revision;
    }

    public static String getDeviceId(Context context) {
        return DeviceId.getId(context);
    }

    public static String getChannelCode(Context context) {
        String code = AppInfo.getInstance().getChannelCode();
        // A code that is empty, not exactly three characters or not all digits becomes "000", so
        // the device token always gets three digits here.
        if (TextUtils.isEmpty(code)) {
            return "000";
        }

        if (code.length()!=3) {
            return "000";
        }

        if (!TextUtils.isDigitsOnly(code)) {
            return "000";
        }

        return code;
    }

    public static String buildTimeToken(Context context) {
        AesCipher cipher = AesCipher.getInstance(context);

        // Dividing milliseconds by 10,000 makes this part step every ten seconds. For example,
        // 1,700,000,012,345 ms gives 170,000,001.
        String str = cipher.decryptBase64(EncryptedConstants.timePrefix, EncryptedConstants.timePrefixIv) + (System.currentTimeMillis() / 10000L) + getDeviceId(context) + buildDeviceToken(context);
        return HashUtil.hash(str);
    }

    public static String buildDeviceToken(Context context) {
        AesCipher cipher = AesCipher.getInstance(context);

        String str = cipher.decryptBase64(EncryptedConstants.devicePrefix, EncryptedConstants.devicePrefixIv) + getPeriodOffset() + cipher.decryptBase64(EncryptedConstants.deviceInfix, EncryptedConstants.deviceInfixIv) + getChannelCode(context);
        return HashUtil.hash(str);
    }
}
