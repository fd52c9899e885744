/*
 * Loads, caches and shows Google Mobile Ads rewarded ads, with separate state per caller key. load
 * reports that a request is busy, reports an ad that is already cached, or starts a request; that
 * request's LoadListener later fills the cache. show takes the cached ad, attaches full-screen,
 * paid and reward callbacks, and drops the ad from the cache at once. Every request carries a
 * UUID, so dispose can mark it cancelled and its late result is ignored. The activity used to load
 * and show comes only from refreshActivity.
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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.elrelix.security.ad.CommonLibraryProxy;
import com.elrelix.security.ad.callback.AdLoadListener;
import com.elrelix.security.ad.callback.AdShowListener;
import com.elrelix.security.ad.event.EventParams;
import com.elrelix.security.ad.util.AdHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Loads and shows RewardedAd instances keyed by the id argument. Each key holds at most one
 * cached ad and one loading flag.
 */
public class InterstitialAdLoader implements AdProvider {

    /**
     * onDestroy clears this map and sets it to null. After that, load, show, isReady and dispose
     * can't be used, because they read the maps without a null check.
     */
    private Map<String, RewardedAd> loadedAds = new HashMap<>();
    private Map<String, Boolean> loadingMap = new HashMap<>();
    private final String adUnitId;
    /**
     * Holds only the most recent request's UUID, so dispose cancels that request whatever key it
     * is given.
     */
    private String requestId;

    /**
     * Stays null until refreshActivity finds a live activity. It is passed to both RewardedAd.load
     * and show.
     */
    private Activity activity;
    private Map<String,Boolean> cancelledRequests = new HashMap<>();

    /**
     * params is ignored. The ad unit comes from AdHelper.getAdUnitId and is null when that id is
     * the placeholder.
     */
    public InterstitialAdLoader(Map<String, String> params) {
        adUnitId = AdHelper.getAdUnitId();
    }

    /**
     * Refills the cache for the same key after a dismissal. The start event is tracked after load
     * returns. So when load answers at once, because the key is busy or already cached, its result
     * event is tracked before the start event.
     */
    private void preloadAd(String id) {
        load(id, new AdLoadListener() {
            @Override
            public void onLoaded() {
                CommonLibraryProxy.getProxy().trackEvent("load_ad", EventParams.createEventMap(2, 2, 1, "0"));
            }

            @Override
            public void onError(int errorCode) {
                CommonLibraryProxy.getProxy().trackEvent("load_ad", EventParams.createEventMap(2, 2, 2, String.valueOf(errorCode)));
            }
        });
        CommonLibraryProxy.getProxy().trackEvent("load_ad", EventParams.createEventMap(1, 2, 0, "0"));
    }

    private RewardedAd getLoadedAd(String id) {
        return loadedAds.get(id);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        if (loadedAds != null) {
            loadedAds.clear();
            loadedAds = null;
        }
        if (loadingMap != null) {
            loadingMap.clear();
            loadingMap = null;
        }
    }


    @Override
    public void load(String id, AdLoadListener listener) {
        // While a request for this key is in flight, the listener gets error 1002 and no second
        // request starts.
        Boolean isLoading = loadingMap.get(id);
        if (isLoading != null && isLoading) {
            if (listener != null) {
                listener.onError(1002);
            }
            return;
        }
        RewardedAd loadedAd = getLoadedAd(id);
        if (loadedAd != null) {
            if (listener != null) {
                listener.onLoaded();
            }
        } else {
            loadingMap.put(id, true);
            requestId = UUID.randomUUID().toString();
            AdRequest adRequest = new AdRequest.Builder().build();
            // The request always uses the configured ad unit; the argument only keys the maps.
            RewardedAd.load(activity,
                    this.adUnitId,
                    adRequest,
                    new LoadListener(requestId,id, listener));
        }
    }

    @Override
    public void show(final String id, final AdShowListener listener) {
        // With no cached ad for the key, show does nothing and the listener is never called.
        final RewardedAd loadedAd = getLoadedAd(id);
        if (loadedAd != null) {
            loadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if (listener != null) {
                        listener.onAdFinished();
                    }
                    // Only a dismissal starts loading a replacement for this key; a failed show
                    // doesn't.
                    preloadAd(id);
                    Log.d("Google-Admob", "Ad was dismissed.");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    // Drop the ad reference so the ad isn't shown a second time.
                    removeLoadedAd(id);
                    if (listener != null) {
                        listener.onAdFinished();
                    }
                    Log.d("Google-Admob", "Ad failed to show.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Drop the ad reference so the ad isn't shown a second time.
                    if (listener != null) {
                        listener.onAdShown();
                    }
                    removeLoadedAd(id);
                    Log.d("Google-Admob", "Ad was shown.");
                }
            });
            loadedAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    // Paid events are reported with a fixed format and source label, not with
                    // adUnitId.
                    CommonLibraryProxy.getProxy().trackPaidEvent(adValue, "rewarded_video", "default");
                }
            });
            loadedAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    if (listener != null) {
                        listener.onUserRewarded();
                    }
                    Log.d("Google-Admob", "The user earned the reward.");
                }
            });
            // Because the ad is removed right after show is called, isReady turns false before any
            // full-screen callback arrives.
            removeLoadedAd(id);
        }
    }



    @Override
    public boolean isReady(String id) {
        return getLoadedAd(id) != null;
    }

    @Override
    public void dispose(String id) {
        // requestId is empty only before the first load. After that it names the latest request,
        // which is marked cancelled even if it has already finished.
        if(!TextUtils.isEmpty(requestId)){
            cancelledRequests.put(requestId,true);
        }
        removeLoadedAd(id);
        // Clearing the flag lets a new load for this key start at once, while the result of the
        // cancelled request is still ignored.
        loadingMap.put(id, false);
    }

    /**
     * SDK error code 2 is reported as 1001 and every other code passes through unchanged; for
     * example, 3 stays 3. error must be non-null whenever callback is set.
     */
    public void notifyLoadError(AdLoadListener callback, LoadAdError error) {
        if (callback != null) {
            int code =  error.getCode();
            callback.onError(code == 2 ? 1001 : code);
        }
    }

    void removeLoadedAd(String id) {
        RewardedAd loadedAd = getLoadedAd(id);
        if (loadedAd != null) {
            loadedAds.remove(id);
        }
    }


    /**
     * One instance exists per request. It carries the key and the request UUID so the result lands
     * in the right map entry and can be checked against cancellations.
     */
    private class LoadListener extends RewardedAdLoadCallback {

        private final AdLoadListener callback;
        private final String id;
        private final String requestId;

        public LoadListener(String requestId,String id, AdLoadListener callback) {
            this.requestId = requestId;
            this.id = id;
            this.callback = callback;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            // After onDestroy the maps are null and a late result is dropped.
            if (loadingMap == null) {
                return;
            }
            // A cancelled request only clears its key's loading flag; its listener never hears of
            // the failure.
            Boolean isCancelled = cancelledRequests.get(requestId);
            if(isCancelled!=null&&isCancelled){
                loadingMap.put(id, false);
                return;
            }
            loadingMap.put(id, false);
            notifyLoadError(callback, error);
            Log.d("Google-Admob", error.getMessage());
        }
        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            if (loadingMap == null) {
                return;
            }
            // A cancelled request's ad is discarded instead of cached, and the listener isn't
            // called.
            Boolean isCancelled = cancelledRequests.get(requestId);
            if(isCancelled!=null&&isCancelled){
                loadingMap.put(id, false);
                return;
            }

            // The ad is cached and the flag cleared before onLoaded, so a listener that calls
            // isReady or show from there finds the ad.
            loadedAds.put(id, rewardedAd);
            loadingMap.put(id, false);
            if (callback != null) {
                callback.onLoaded();
            }
        }
    }

    /**
     * appId and adUnitId are ignored. If the weak reference is empty, the previous activity is kept.
     */
    public void refreshActivity(String appId, String adUnitId) {
        WeakReference<Activity> activityRef = CommonLibraryProxy.getProxy().getActivity();
        if (activityRef != null && activityRef.get() != null) {
            activity = activityRef.get();
        }
    }
}
