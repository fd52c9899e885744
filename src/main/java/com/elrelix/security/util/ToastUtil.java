package com.elrelix.security.util;

import android.content.Context;
import android.widget.Toast;

import com.elrelix.security.ad.util.ThreadUtils;

public class ToastUtil {
    /**
     * Shows a long toast on the main thread, whatever thread calls it.
     */
    public static void show(Context context, String text) {
        ThreadUtils.runOnMainThread(
                () -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }
}
