/*
 * Holds one static AdHost that the ad classes fetch through getProxy. setProxy has to run before
 * they use it, since getProxy only logs and still returns null when it is unset.
 */
package com.elrelix.security.ad;

import android.util.Log;

import com.elrelix.security.ad.api.AdHost;

/**
 * Common Library Proxy Helper
 */
public class CommonLibraryProxy {
    private static AdHost mAdmobCommonLibProxy;

    public static AdHost getProxy() {
        if (mAdmobCommonLibProxy == null) {
            Log.e("AdmobCommonLibrary", "mAdmobCommonLibProxy is null~");
        }
        return mAdmobCommonLibProxy;
    }

    public static void setProxy(AdHost adHost) {
        mAdmobCommonLibProxy = adHost;
    }
}
