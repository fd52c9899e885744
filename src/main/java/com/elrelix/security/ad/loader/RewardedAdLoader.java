/*
 * Holds at most one rewarded interstitial ad, with a volatile loading flag that turns away a
 * second request while one is in flight. load reports a cached ad, refuses while busy, or starts a
 * request whose callback stores the ad. show attaches full-screen and reward callbacks; once the
 * ad is used up, it clears the ad and immediately loads a replacement. The activity for both steps
 * comes from refreshActivity, which only replaces it while no ad is cached.
 */
package com.elrelix.security.ad.loader;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.elrelix.security.ad.CommonLibraryProxy;
import com.elrelix.security.ad.callback.AdLoadListener;
import com.elrelix.security.ad.callback.AdShowListener;
import com.elrelix.security.ad.config.AdIds;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Keeps a single RewardedInterstitialAd. The id argument is ignored in every method.
 */
public class RewardedAdLoader implements AdProvider{
    /**
     * Set only by the load callback and cleared on reward, dismissal or a failed show. Non-null
     * means isReady is true.
     */
    private RewardedInterstitialAd rewardedAd;
    /**
     * volatile makes the writes from the load callbacks visible to other threads that call load.
     */
    private volatile boolean loading = false;
    private Activity activity;

    /**
     * params is ignored; the loader keeps no configuration.
     */
    public RewardedAdLoader(Map<String, String> params) {

    }

    @Override
    public void load(String id, AdLoadListener listener) {
        // When busy or already stocked there are three outcomes: loading with no ad gives 1002, an
        // ad with no load in flight gives onLoaded, and both at once give 1000.
        if(rewardedAd != null || loading) {
            if(rewardedAd == null && loading) {
                if(listener != null) {
                    listener.onError(1002);
                }
                return;
            }
            if(rewardedAd != null && !loading) {
                if(listener != null) {
                    listener.onLoaded();
                }
                return;
            }
            // Reached only when an ad is cached and loading is still true, for example when load
            // is called from inside the onLoaded callback before loading is reset.
            if(listener != null) {
                listener.onError(1000);
            }
            return;
        }
        loading = true;
        // Always requests AdIds.getEmptyAdUnitId(), whatever id was passed.
        RewardedInterstitialAd.load(activity,
             AdIds.getEmptyAdUnitId(),
                new AdRequest.Builder().build(),
                new RewardedInterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        Log.e("RewardedInterstitial","onAdFailedToLoad");
                        if(listener != null) {
                            // Every load failure is reported as 1000; the SDK's own error code
                            // isn't passed on.
                            listener.onError(1000);
                        }
                        // loading is cleared only after the listener has run, so a load called
                        // from inside onError is refused with 1002.
                        loading = false;
                    }

                    @Override
                    public void onAdLoaded(RewardedInterstitialAd
                                                   rewardedInterstitialAd) {
                        rewardedAd = rewardedInterstitialAd;
                        Log.e("RewardedInterstitial","onAdLoaded");
                        if(listener != null) {
                            listener.onLoaded();
                        }
                        loading = false;
                    }
                });
    }

    @Override
    public void show(String id, AdShowListener listener) {
        // Without a cached ad, show returns silently and the listener is never called.
        if(rewardedAd == null) {
            return;
        }

        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.i("RewardedInterstitial","onAdDismissedFullScreenContent");
                if(listener != null) {
                    listener.onAdFinished();
                }
                // A shown ad is used up, rewarded or not, so the reload is a new request.
                RewardedAdLoader.this.rewardedAd = null;
                // The replacement load uses the stored activity and only logs its result.
                RewardedAdLoader.this.load(null, new AdLoadListener() {
                    @Override
                    public void onLoaded() {
                        Log.i("RewardedInterstitial","re onLoaded");
                    }

                    @Override
                    public void onError(int errorCode) {
                        Log.i("RewardedInterstitial","re errorCode");
                    }
                });
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                Log.i("RewardedInterstitial","onAdFailedToShowFullScreenContent");
                // Ends as a dismissal does: the listener hears of it, the ad is dropped and a new
                // one is loaded.
                onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.i("RewardedInterstitial","onAdShowedFullScreenContent");
                if(listener != null) {
                    listener.onAdShown();
                }
            }
        });

        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                Log.i("RewardedInterstitial","onUserEarnedReward");
                if(listener != null) {
                    listener.onUserRewarded();
                }
                // The ad is dropped when a reward is earned, and at latest on dismissal or a
                // failed show.
                RewardedAdLoader.this.rewardedAd = null;
            }
        });
    }

    @Override
    public boolean isReady(String id) {
        // False while a load is in flight. True from the moment the ad is stored until a reward,
        // dismissal or failed show drops it.
        return rewardedAd != null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void dispose(String id) {

    }

    /**
     * Skipped while an ad is cached, so the activity that loaded the ad is also the one that shows
     * it.
     */
    public void refreshActivity(String appId, String adUnitId) {
        if(rewardedAd == null) {
            WeakReference<Activity> activityRef = CommonLibraryProxy.getProxy().getActivity();
            if (activityRef != null && activityRef.get() != null) {
                activity = activityRef.get();
            }
        }
    }

}
