/*
 * Implements the ad module's host interface by handing each request to an app-wide singleton: the
 * current activity comes from the main activity, the ad unit ID from the key-value store, the
 * connection state from the core service, and events go to the analytics manager. checkConnected
 * answers later through a BooleanCallback, once the service connection completes. It reports false
 * when the service is missing, when its state cannot be read, or when the state is not 4.
 */
package com.elrelix.security.ad.bridge;

import android.app.Activity;
import android.os.RemoteException;

import com.google.android.gms.ads.AdValue;
import com.elrelix.security.MainActivity;
import com.elrelix.security.ElreLixApp;
import com.elrelix.security.ad.api.AdHost;
import com.elrelix.security.ad.api.BooleanCallback;
import com.elrelix.security.core.CoreServiceManager;
import com.elrelix.security.core2.MmkvStore;
import com.elrelix.security.model.TaskProgress;
import com.elrelix.security.util.AnalyticsManager;
import com.elrelix.security.ad.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AdBridge implements AdHost {

    @Override
    public WeakReference<Activity> getActivity() {
        return MainActivity.getActivity();
    }

    @Override
    public String getAdUnitId() {
        return MmkvStore.getInstance(ElreLixApp.getInstance()).getString(false, "key_core_process_flutter_connected_ad_unit", "");
    }

    @Override
    public void checkConnected(BooleanCallback callback) {
        // Each branch of the lambda calls the callback exactly once, so a waiting caller gets an
        // answer on every path, including a failed cross-process call.
        CoreServiceManager.getInstance(ElreLixApp.getInstance()).connect(service -> {
            if (service == null) {
                callback.onResult(false);
            } else {
                try {
                    // getState crosses a process boundary, which is why it can throw
                    // RemoteException. A null progress counts as not connected.
                    TaskProgress taskProgress = service.getState();
                    if (taskProgress != null && taskProgress.getState() == 4) {
                        callback.onResult(true);
                    } else {
                        callback.onResult(false);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    callback.onResult(false);
                }
            }
        });
    }

    @Override
    public void trackEvent(String name, HashMap<String,Object> params) {
        // Reporting moves off the calling thread. The reporter is checked inside the task, so
        // events that arrive before a reporter is set are dropped rather than failing.
        ThreadUtils.runInBackground(() -> {
            if (AnalyticsManager.getInstance().eventReporter != null) {
                AnalyticsManager.getInstance().eventReporter.report(name, params);
            }
        });
    }

    @Override
    public void trackPaidEvent(AdValue adValue, String adUnitId, String adSourceName) {
        HashMap<String,Object> params = new HashMap<>();
        // Only the micro-unit value is sent, widened to double. For example, 15000 micros is sent
        // as 15000.0, with no conversion to currency units.
        params.put("ad_value", (double) adValue.getValueMicros());
        AnalyticsManager.getInstance().logEvent("ad_paid",params);
    }


}
