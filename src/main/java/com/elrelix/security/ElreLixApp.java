/*
 * Starts the app's services when the process starts. It keeps a static reference to itself, set in
 * the constructor, and sets the logger channel in every process. Only in the main process does it
 * start the Kochava tracker, referrer tracking and the trial check, and then install the ad
 * bridge. isNewUser starts as true and is replaced by the trial-period result during tracker
 * setup; MainActivity reads it to decide whether to load ads.
 */
package com.elrelix.security;

import android.app.Application;
import android.content.Context;

import com.kochava.tracker.Tracker;
import com.elrelix.security.ad.CommonLibraryProxy;
import com.elrelix.security.ad.bridge.AdBridge;
import com.elrelix.security.core2.AppInfo;
import com.elrelix.security.util.Logger;
import com.elrelix.security.util.ProcessUtil;
import com.elrelix.security.referrer.ReferrerTracker;
import com.elrelix.security.trial.TrialGate;

public class ElreLixApp extends Application {

    /**
     * Assigned in the constructor, so getInstance returns null only before the framework has built
     * the Application.
     */
    private static ElreLixApp instance = null;
    /**
     * Stays true in secondary processes, because initTracker never runs there.
     */
    public static boolean isNewUser = true;

    public ElreLixApp() {
        instance = this;
    }

    public static ElreLixApp getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        e.p.a.l(this);
    }

    private void initPlaceholder(){
    }

    private void initAds() {
        CommonLibraryProxy.setProxy(new AdBridge());


    }

    private void initTracker() {
        Tracker.getInstance().startWithAppGuid(getApplicationContext(), "YOUR_KOCHAVA_APP_GUID");
        ReferrerTracker.getInstance().start();
        // The result is dropped here; MainActivity calls this again when it needs the answer.
        TrialGate.isInListedCountry(this);
        isNewUser = TrialGate.isWithinTrialPeriod();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.setChannel(AppInfo.getInstance().getChannelCode());
        initPlaceholder();
        // Secondary processes stop here: they get the logger channel but no tracker and no ads.
        if (!ProcessUtil.isMainProcess(this)) {
            return;
        }
        initTracker();
        initAds();
    }

}
