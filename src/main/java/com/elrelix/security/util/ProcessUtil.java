package com.elrelix.security.util;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

public class ProcessUtil {
    /**
     * The main process is the one named after the package; CoreService runs in ":core".
     */
    public static boolean isMainProcess(Context context) {
        return TextUtils.equals(Application.getProcessName(), context.getPackageName());
    }
}
