/*
 * Checks, through the vad channel, whether showing an ad leaves a new one loaded, by location and
 * before and after a VPN connection, and the load_ad events the native side sends on
 * firebase/analytics.
 */
package com.elrelix.security.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrelix.security.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdReloadTest {
    private final AppHost host = new AppHost();

    private String vad(String method, String adType, String location) throws Exception {
        return host.call("vad", method, "{\"adType\":\"" + adType + "\",\"location\":\"" + location + "\"}");
    }

    /**
     * Load, show, then 1.5 s of pumping so a reload started by the show can finish before the
     * caller asks actionHasAd.
     */
    private String showAndWait(String location) throws Exception {
        vad("actionLoadAd", "2", location);
        String shown = vad("actionShowAd", "2", location);
        host.pump(1500);
        return shown;
    }

    @Test
    public void reload() throws Exception {
        host.boot();
        assertEquals("-1", showAndWait("home"));
        assertEquals("-1", vad("actionHasAd", "2", "home"));
        assertTrue(host.has("flutter firebase/analytics ad_paid {\"ad_value\":1500"));

        // Brings a local server up on 18601 and drives the VPN to state 4 before the next shows.
        host.connect(18601);
        assertEquals("-1", showAndWait("c2"));
        assertEquals("-1", vad("actionHasAd", "2", "home"));
        assertEquals("-1", showAndWait("home"));
        // After connecting, showing at home leaves a type-2 ad loaded, unlike the first show at
        // home.
        assertEquals("1", vad("actionHasAd", "2", "home"));
        assertTrue(host.has(0, "flutter firebase/analytics load_ad", "\"action\":1", "\"type\":1", "\"result\":0"));
        assertTrue(host.has(0, "flutter firebase/analytics load_ad", "\"action\":2", "\"type\":1", "\"result\":1"));
        host.close();
    }

    @Test
    public void preload() throws Exception {
        host.boot();
        vad("actionLoadAd", "1", "home");
        assertEquals("2", vad("actionShowAd", "1", "home"));
        // Gives the reload after the type-1 show time to report.
        host.pump(300);
        assertTrue(host.has(0, "flutter firebase/analytics load_ad", "\"action\":2", "\"type\":2", "\"result\":1"));
        assertEquals("1", vad("actionHasAd", "1", "home"));
    }
}
