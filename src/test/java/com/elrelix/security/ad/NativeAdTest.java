/*
 * Checks the seven native ad factories and when the app initialises the mobile ads library. A
 * factory must fill headline, body and call to action from a full asset, hide body and call to
 * action when only a headline is given, and make no view once MainActivity is destroyed. The gate
 * test varies the SIM operator and the stored first-open time and watches MobileAds.initialized.
 */
package com.elrelix.security.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.elrelix.security.AppHost;
import com.elrelix.security.MainActivity;
import com.elrelix.security.core2.MmkvStore;
import com.elrelix.security.trial.TrialGate;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    private final AppHost host = new AppHost();

    @Test
    public void factories() throws Exception {
        host.boot();
        JSONObject full = new JSONObject("{\"headline\":\"H\",\"body\":\"B\",\"callToAction\":\"Go\",\"icon\":true}");
        JSONObject bare = new JSONObject("{\"headline\":\"H\"}");
        String[] ids = {"listTile", "homeBottomTile", "summaryNative", "connectedSuccessNative",
            "disconnectNative", "moreTimeNative", "speedUpNative"};
        for (String id : ids) {
            host.nativeAd(id, full);
            assertTrue(id, host.has("nativeAd " + id + " headline=\"H\"/visible body=\"B\"/visible callToAction=\"Go\"/visible"));
            host.nativeAd(id, bare);
            // With only a headline, the call to action keeps the text Open but is hidden.
            assertTrue(id, host.has("nativeAd " + id + " headline=\"H\"/visible body=\"\"/hidden callToAction=\"Open\"/hidden"));
        }
        host.mainController.pause().stop().destroy();
        for (String id : ids) {
            assertNull(host.nativeAd(id, full));
        }
    }

    @Test
    public void adsGate() throws Exception {
        host.boot();
        assertTrue(MobileAds.initialized);

        // Cleared so each new activity setup shows whether it initialises the library.
        MobileAds.initialized = false;
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("60201");
        // Cleared so the gate is worked out again with the new SIM operator.
        TrialGate.cachedResult = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(MobileAds.initialized);

        shadowOf(tm).setSimOperator("31026");
        TrialGate.cachedResult = null;
        // First opened 4 days ago, 4*24*3600*1000 = 345,600,000 ms before now; onCreate then runs
        // again with that value stored.
        MmkvStore.getInstance(host.app).putLong(true, "key_main_process_flutter_first_open_app_time",
                System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        host.app.onCreate();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(MobileAds.initialized);

        // One day ago, 86,400,000 ms, with the same operator: now the library initialises.
        MmkvStore.getInstance(host.app).putLong(true, "key_main_process_flutter_first_open_app_time",
                System.currentTimeMillis() - 24 * 3600 * 1000L);
        host.app.onCreate();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MobileAds.initialized);
    }
}
