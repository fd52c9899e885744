/*
 * Routes ad requests by a type key to one of three providers built in onInitialize: "1" is the
 * interstitial loader, "2" is GoogleAdProvider and "4" is the rewarded loader. An unknown type
 * does nothing, and hasAd returns false for it. The provider map is shared state. onInitialize
 * must run first, and onActivityDestroy tears down each provider and nulls the map, after which
 * every call is a no-op until onInitialize runs again.
 */
package com.elrelix.security.ad;

import androidx.annotation.Keep;

import com.elrelix.security.ad.callback.AdLoadListener;
import com.elrelix.security.ad.callback.AdShowListener;
import com.elrelix.security.ad.loader.AdProvider;
import com.elrelix.security.ad.loader.GoogleAdProvider;
import com.elrelix.security.ad.loader.InterstitialAdLoader;
import com.elrelix.security.ad.loader.RewardedAdLoader;

import java.util.HashMap;

/**
 * AdMob Google Host
 */
@Keep
public class AdmobGoogleHost {
  /**
   * Keyed by type string; null before onInitialize and after onActivityDestroy.
   */
  private HashMap<String, AdProvider> mAdProviders;

  private static final boolean DEBUG = false;
  private static final String TAG = "Google-Admob";
  
  /**
   * Every public method checks this first, so calls before init or after destroy are ignored.
   */
  private boolean hasAdProviders() {
    return mAdProviders != null && mAdProviders.size() > 0;
  }

  public void disposeAd(String adType, String adTag) {
    if (!hasAdProviders()) return;
    
    // Type "0" means all providers: the same tag and listener go to every provider.
    if ("0".equals(adType)) {
      for (AdProvider provider : mAdProviders.values()) {
        if (provider != null) {
          provider.dispose(adTag);
        }
      }
    } else {
      AdProvider provider = mAdProviders.get(adType);
      if (provider != null) {
        provider.dispose(adTag);
      }
    }
  }

  public boolean hasAd(String adType, String adTag) {
    if (!hasAdProviders()) return false;
    
    // For "0" the answer is true only if each non-null provider is ready for the tag. For example,
    // if "1" and "2" are ready but "4" is not, the loop returns false.
    if ("0".equals(adType)) {
      for (AdProvider provider : mAdProviders.values()) {
        if (provider != null && !provider.isReady(adTag)) {
          return false;
        }
      }
      return true;
    } else {
      AdProvider provider = mAdProviders.get(adType);
      if (provider != null) {
        return provider.isReady(adTag);
      }
    }
    return false;
  }

  public void loadAd(String adType, String adTag, AdLoadListener listener) {
    if (!hasAdProviders()) return;

    if ("0".equals(adType)) {
      for (AdProvider provider : mAdProviders.values()) {
        if (provider != null) {
          provider.load(adTag, listener);
        }
      }
    } else {
      AdProvider provider = mAdProviders.get(adType);
      if (provider != null) {
        provider.load(adTag, listener);
      }
    }
  }

  public void onActivityDestroy() {
    if (!hasAdProviders()) return;
    
    for (AdProvider provider : mAdProviders.values()) {
      if (provider != null) {
        provider.onDestroy();
      }
    }
    // Nulling the map makes hasAdProviders false, so later calls stop reaching the destroyed
    // providers.
    mAdProviders = null;
  }

  public void onActivityPause() {
    if (!hasAdProviders()) return;
    
    for (AdProvider provider : mAdProviders.values()) {
      if (provider != null) {
        provider.onPause();
      }
    }
  }

  public void onActivityResume() {
    if (!hasAdProviders()) return;
    
    for (AdProvider provider : mAdProviders.values()) {
      if (provider != null) {
        provider.onResume();
      }
    }
  }

  public void onInitialize(String appId, String adUnitId) {
    // An initial capacity of 3 rounds up to a table of 4 with a resize threshold of 3, so the
    // three entries below fit without a resize.
    mAdProviders = new HashMap<>(3);

    {
      InterstitialAdLoader interstitialAdLoader = new InterstitialAdLoader(null);
      interstitialAdLoader.refreshActivity(appId, adUnitId);
      mAdProviders.put("1", interstitialAdLoader);
    }
    {
      // GoogleAdProvider is set up through init rather than refreshActivity, and its init body is
      // empty.
      GoogleAdProvider googleAdProvider = new GoogleAdProvider(null);
      googleAdProvider.init(appId, adUnitId);
      mAdProviders.put("2", googleAdProvider);
    }
    {
      RewardedAdLoader rewardedAdLoader = new RewardedAdLoader(null);
      rewardedAdLoader.refreshActivity(appId, adUnitId);
      mAdProviders.put("4", rewardedAdLoader);
    }
  }

  public void showAd(String adType, String adTag, AdShowListener listener) {
    if (!hasAdProviders()) return;
    
    // Each provider holding an ad for the tag may show it, so the shared listener can hear from
    // more than one.
    if ("0".equals(adType)) {
      for (AdProvider provider : mAdProviders.values()) {
        if (provider != null) {
          provider.show(adTag, listener);
        }
      }
    } else {
      AdProvider provider = mAdProviders.get(adType);
      if (provider != null) {
        provider.show(adTag, listener);
      }
    }
  }
}
