package com.elrelix.security.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Device and install facts sent to Flutter: mobile codes from the SIM operator (or the network's
 * when the SIM has none), system locale, and whether the app was never updated.
 */
public class AppChannel {
    private static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String operator = tm.getSimOperator();
        if (TextUtils.isEmpty(operator) || operator.length() < 5) {
            operator = tm.getNetworkOperator();
        }
        return (operator == null || operator.length() < 5) ? "" : operator;
    }

    /** The three-digit mobile country code, "" when unknown. */
    public static String getMcc(Context context) {
        String operator = getOperator(context);
        return operator.isEmpty() ? "" : operator.substring(0, 3);
    }

    public static String getMnc(Context context) {
        String operator = getOperator(context);
        return operator.isEmpty() ? "" : operator.substring(3);
    }

    public static String getOsLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }

    public static String getOsCountry(Context context) {
        return Locale.getDefault().getCountry();
    }

    public static String getSimCountryIso(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        return iso == null ? "" : iso;
    }

    /** True while the installed version is the first one installed (never updated). */
    public static boolean isFirstInstall(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (Exception e) {
            return true;
        }
    }
}
