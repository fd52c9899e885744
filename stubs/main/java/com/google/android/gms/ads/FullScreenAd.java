package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): a plain version that lets
 * the app's ad code run.
 * Shared part of its full-screen ads: a load answers later on the main thread, failing a null or
 * empty ad unit with code 1; a show reports shown, the reward (rewarded kinds), one paid event,
 * then dismissed.
 */
public abstract class FullScreenAd {
    /** Paid value of one shown ad, in micros. */
    public static final long PAID_VALUE_MICROS = 1500;
    /** Set only by a test: the code every later load fails with (null: loads succeed). */
    public static volatile Integer testLoadErrorCode = null;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback contentCallback;
    private OnPaidEventListener paidEventListener;

    protected static <T> void load(String adUnitId, T ad, AdLoadCallback<T> callback) {
        Integer testCode = testLoadErrorCode;
        mainHandler.post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id"));
            } else if (testCode != null) {
                callback.onAdFailedToLoad(new LoadAdError(testCode, "Failed by test"));
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    protected void present(Activity activity, OnUserEarnedRewardListener rewardListener) {
        FullScreenContentCallback callback = contentCallback;
        OnPaidEventListener paid = paidEventListener;
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(new RewardItem());
            }
            if (paid != null) {
                paid.onPaidEvent(new AdValue(PAID_VALUE_MICROS));
            }
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
