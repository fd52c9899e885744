/*
 * Loads and shows AdMob interstitial ads, keeping at most one loaded ad per caller id. load flags
 * the id, asks the SDK using the proxy's ad unit and hands the result to AdLoadCallback, which
 * stores the ad or maps the error code. show attaches callbacks, displays the ad in the proxy's
 * activity and drops it from the map. After a dismissal, scheduleReload starts a chain
 * (ReloadTask, CheckAndLoadTask, ResultCallback, LoadRetryRunnable) that calls loadInterstitial
 * for the same id once the proxy reports true. dispose and onDestroy stop pending results from
 * being stored.
 */
package com.elrelix.security.ad.loader;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.elrelix.security.ad.CommonLibraryProxy;
import com.elrelix.security.ad.callback.AdLoadListener;
import com.elrelix.security.ad.callback.AdShowListener;
import com.elrelix.security.ad.config.AdConfig;
import com.elrelix.security.ad.event.EventParams;
import com.elrelix.security.ad.util.AdHelper;
import com.elrelix.security.ad.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * AdProvider Google Implementation
 */
public class GoogleAdProvider implements AdProvider {
  /**
   * An entry is removed once its ad is shown, fails to show or is disposed.
   */
  private Map<String, InterstitialAd> loadedAds = new HashMap<>();
  /**
   * True while an SDK load is pending for the id; load answers 1002 to any further request until
   * it clears.
   */
  private Map<String, Boolean> loadingFlags = new HashMap<>();
  /**
   * Request ids marked by dispose; AdLoadCallback drops any result whose request id is here.
   */
  private Map<String, Boolean> cancelledRequests = new HashMap<>();
  private final String defaultAdUnitId = AdHelper.getDefaultAdUnitId();
  /**
   * Read once at construction, so the proxy must be set before this provider is created.
   */
  private WeakReference<Activity> activityRef = CommonLibraryProxy.getProxy().getActivity();
  /**
   * Only the newest request id is kept, so dispose marks just that request as cancelled, whichever
   * id it was made for.
   */
  private String lastRequestId;

  public GoogleAdProvider(Map<String, String> params) {
  }

  public void init(String appId, String adUnitId) {
  }

  /**
   * Load Interstitial Ad
   *
   * @param id
   */
  final void loadInterstitial(String id) {
    // Null or empty ids start no load and track no event.
    if (TextUtils.isEmpty(id)) return;
    load(id, new AdLoadListener() {
      @Override
      public void onLoaded() {
        CommonLibraryProxy.getProxy().trackEvent("load_ad", EventParams.createEventMap(2, 1, 1, "0"));
      }

      @Override
      public void onError(int code) {
        CommonLibraryProxy.getProxy().trackEvent("load_ad", EventParams.createEventMap(2, 1, 2, String.valueOf(code)));
      }
    });
    // The start event (action 1, result 0) is tracked after load returns. load calls the listener
    // synchronously for a cached ad or for 1002, so a result event (action 2) can be recorded
    // before it.
    CommonLibraryProxy.getProxy().trackEvent("load_ad", EventParams.createEventMap(1, 1, 0, "0"));
  }

  /**
   * Schedule Reload Task for provided Ad unit id.
   *
   * @param id
   */
  private void scheduleReload(String id) {
    // Reloading after dismissal is skipped only when location is exactly "c2". A null or empty
    // value keeps reloading.
    if (!TextUtils.isEmpty(AdConfig.location) && AdConfig.location.equals("c2")) {
      return;
    }
    // After 500 ms the ReloadTask moves the connectivity check to a background thread.
    ThreadUtils.runDelayed(new ReloadTask(GoogleAdProvider.this, id), 500);
  }

  /**
   * Get Ad unit ID from the proxy, falling back to the default one
   *
   * @return ad unit id
   */
  private String getAdUnitId() {
    try {
      // Any exception here, including one from a null proxy, falls through to the default id.
      String adUnitId = CommonLibraryProxy.getProxy().getAdUnitId();
      if (!TextUtils.isEmpty(adUnitId)) {
        // A non-empty value is appended to a fixed publisher prefix; a null or empty value uses
        // the default id.
        return "ca-app-pub-XXXXXXXXXXXXXXXX/" + adUnitId;
      }
    } catch (Exception ignored) {
    }
    return defaultAdUnitId;
  }

  /**
   * On AdLoad Error handler callback
   *
   * @param listener
   * @param error
   */
  public void handleLoadError(AdLoadListener listener, LoadAdError error) {
    if (listener == null) return;
    // SDK codes 0, 1, 2, 3, 8, 10 and 9 map to 1003, 1004, 1001, 1005, 1008, 1006 and 1007. For
    // example, code 2 becomes 1001. Any other code is passed through unchanged.
    if (0 == error.getCode()) {
      listener.onError(1003);
    } else if (1 == error.getCode()) {
      listener.onError(1004);
    } else if (2 == error.getCode()) {
      listener.onError(1001);
    } else if (3 == error.getCode()) {
      listener.onError(1005);
    } else if (8 == error.getCode()) {
      listener.onError(1008);
    } else if (10 == error.getCode()) {
      listener.onError(1006);
    } else if (9 == error.getCode()) {
      listener.onError(1007);
    } else {
      listener.onError(error.getCode());
    }
  }

  /**
   * Remove/Clear the provided Ad loaded Reference
   */
  void removeLoadedAd(String id) {
    InterstitialAd loadedAd = getLoadedAd(id);
    if (loadedAd != null) {
      loadedAds.remove(id);
    }
  }

  /**
   * Get Loaded Ad Reference
   *
   * @param id
   * @return {@code InterstitialAd}
   */
  private InterstitialAd getLoadedAd(String id) {
    return loadedAds.get(id);
  }

  @Override
  public void load(String id, AdLoadListener listener) {
    // Cases are checked in order. A pending load reports 1002 and returns, a cached ad reports
    // onLoaded without a new request, and otherwise a fresh SDK request starts.
    InterstitialAd loadedAd = getLoadedAd(id);
    Boolean flag = loadingFlags.get(id);
    if (flag != null && flag) {
      if (listener != null) {
        listener.onError(1002);
      }
      return;
    } else if (loadedAd != null) {
      if (listener != null) {
        listener.onLoaded();
      }
    } else {
      // The flag is set before the SDK call, so a second load for this id before the callback gets
      // 1002.
      loadingFlags.put(id, true);
      AdRequest adRequest = new AdRequest.Builder().build();
      // Each request gets a new UUID. AdLoadCallback carries it so that dispose can cancel this
      // request.
      lastRequestId = UUID.randomUUID().toString();
      String adUnitId = getAdUnitId();
      InterstitialAd.load(activityRef.get(),
        adUnitId,
        adRequest, new AdLoadCallback(lastRequestId, id, listener));
    }
  }

  @Override
  public void show(String id, AdShowListener listener) {
    InterstitialAd loadedAd = getLoadedAd(id);
    // With no cached ad, nothing is shown and the listener is never called.
    if (loadedAd == null) {
      return;
    }
    loadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        if (listener != null) {
          listener.onAdDismissed();
        }
        // The listener hears of the dismissal before the slot is cleared and a reload is scheduled
        // for the same id.
        removeLoadedAd(id);
        scheduleReload(id);
        Log.d("Google-Admob", "The ad was dismissed.");
      }

      @Override
      public void onAdFailedToShowFullScreenContent(AdError adError) {
        // A show failure removes the ad but neither notifies the listener nor schedules a reload.
        removeLoadedAd(id);
        Log.d("Google-Admob", "The ad failed to show.");
      }

      @Override
      public void onAdShowedFullScreenContent() {
        if (listener != null) {
          listener.onAdShown();
        }
        Log.d("Google-Admob", "The ad was shown.");
      }
    });
    loadedAd.setOnPaidEventListener(new OnPaidEventListener() {
      @Override
      public void onPaidEvent(AdValue adValue) {
        // Every paid event is reported with the fixed labels "interstitial" and "default".
        CommonLibraryProxy.getProxy().trackPaidEvent(adValue, "interstitial", "default");
      }
    });
    // If the activity is gone, the ad stays cached with these callbacks attached, and isReady
    // still reports true.
    if (activityRef.get() != null) {
      loadedAd.show(activityRef.get());
      Log.d("Google-Admob", "disposeInterstitialAd.");
      // The ad is removed right after show is called, so isReady is false while it is on screen
      // and the removal on dismissal finds nothing.
      removeLoadedAd(id);
    }
  }

  @Override
  public boolean isReady(String id) {
    InterstitialAd loadedAd = getLoadedAd(id);
    return loadedAd != null;
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onResume() {
  }

  @Override
  public void dispose(String id) {
    // The request is marked cancelled before the flag is cleared, so a result still in flight is
    // discarded instead of stored.
    if (!TextUtils.isEmpty(lastRequestId)) {
      cancelledRequests.put(lastRequestId, true);
    }
    removeLoadedAd(id);
    // Clearing the flag lets the next load for this id start a new request at once.
    loadingFlags.put(id, false);
  }

  @Override
  public void onDestroy() {
    if (loadedAds != null) {
      loadedAds.clear();
      loadedAds = null;
    }
    if (loadingFlags != null) {
      loadingFlags.clear();
      loadingFlags = null;
    }
  }

  /**
   * Bound to one request: requestId decides cancellation, and id names the map slot to fill.
   */
  private class AdLoadCallback extends InterstitialAdLoadCallback {
    private final String requestId;
    private final AdLoadListener listener;
    /**
     * The caller's map key, not the SDK ad unit.
     */
    private final String id;

    public AdLoadCallback(String requestId, String id, AdLoadListener listener) {
      this.requestId = requestId;
      this.id = id;
      this.listener = listener;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
      // After onDestroy the maps are null and a late result is dropped.
      if (loadingFlags == null) {
        return;
      }
      // A cancelled result only clears the flag; the ad is not stored and the listener is not
      // called.
      Boolean flag = cancelledRequests.get(requestId);
      if (flag != null && flag) {
        loadingFlags.put(id, false);
        return;
      }
      // The ad is stored before the flag clears and the listener runs, so onLoaded already sees
      // isReady as true.
      loadedAds.put(id, ad);
      loadingFlags.put(id, false);
      if (listener != null) {
        listener.onLoaded();
      }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
      if (loadingFlags == null) {
        return;
      }
      Boolean flag = cancelledRequests.get(requestId);
      if (flag != null && flag) {
        loadingFlags.put(id, false);
        return;
      }
      // The flag clears before the error is reported, so a listener that calls load again from
      // onError starts a new request instead of getting 1002.
      loadingFlags.put(id, false);
      handleLoadError(listener, error);
    }
  }
}
