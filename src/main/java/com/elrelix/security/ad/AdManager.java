/*
 * Wraps a single AdmobGoogleHost in one process-wide instance and forwards each ad call to it
 * unchanged. The holder class delays construction until getInstance is first called.
 */
package com.elrelix.security.ad;

import com.elrelix.security.ad.callback.AdLoadListener;
import com.elrelix.security.ad.callback.AdShowListener;

/**
 * Admob Google Singleton Manager
 */
public class AdManager {
    private AdManager() {
        host = new AdmobGoogleHost();
        // Runs once, when the holder class loads; the host's providers are set up with null app
        // and ad unit ids.
        host.onInitialize(null, null);
    }

    public static AdManager getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static AdManager instance = new AdManager();
    }

    private AdmobGoogleHost host;

    public void disposeAd(String adType, String adTag) {
        host.disposeAd(adType, adTag);
    }

    public boolean hasAd(String adType, String adTag) {
        return host.hasAd(adType, adTag);
    }

    public void loadAd(String adType, String adTag, AdLoadListener listener) {
        host.loadAd(adType, adTag, listener);
    }

    public void showAd(String adType, String adTag, AdShowListener listener) {
        host.showAd(adType, adTag, listener);
    }
}
