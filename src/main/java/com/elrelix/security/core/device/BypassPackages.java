/*
 * Stores the set of bypass package names as one string set in MmkvStore under a single key, which
 * the getter and setter share along with the same first argument. It also checks whether the
 * platform is API level 21 or newer.
 */
package com.elrelix.security.core.device;

import android.content.Context;
import android.os.Build;

import com.elrelix.security.core2.MmkvStore;

import java.util.HashSet;
import java.util.Set;

public class BypassPackages {

    public static Set<String> getBypassPackages(Context context) {
        // A fresh empty HashSet is passed as the default value for the read.
        return MmkvStore.getInstance(context).getStringSet(
                false,
                "key_multi_process_core_service_apps_bypass_package_name",
                new HashSet<>()
        );
    }

    public static boolean setBypassPackages(Context context, Set<String> packages) {
        return MmkvStore.getInstance(context).putStringSet(
                false,
                "key_multi_process_core_service_apps_bypass_package_name",
                packages
        );
    }

    public static boolean isLollipopOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

}
