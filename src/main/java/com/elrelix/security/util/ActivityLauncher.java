/*
 * Starts activities without letting a failed start propagate. Each method returns true when the
 * start call returns, and false, after logging, when it throws.
 */
package com.elrelix.security.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityLauncher {
    /**
     * Starting can fail (no activity found, background limits); that is logged, not thrown.
     */
    public static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.logException("ActivityLauncher", "start failed", e);
            return false;
        }
    }

    /**
     * True only means the launch did not throw; the result comes back later with requestCode.
     */
    public static boolean startForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            Logger.logException("ActivityLauncher", "start for result failed", e);
            return false;
        }
    }
}
