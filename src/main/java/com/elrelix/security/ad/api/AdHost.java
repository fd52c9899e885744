/*
 * Declares what the ad loaders need from the app: a connectivity check, an ad unit id, event and
 * paid-event tracking, and a weak reference to the current activity.
 */
package com.elrelix.security.ad.api;

import android.app.Activity;

import com.google.android.gms.ads.AdValue;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public interface AdHost {
    void checkConnected(BooleanCallback callback);
    String getAdUnitId();
    void trackEvent(String eventType, HashMap<String, Object> eventValues);
    void trackPaidEvent(AdValue adValue, String adUnitId, String adSourceName);
    WeakReference<Activity> getActivity();
}
