/*
 * Drives the vad channel through AppHost and checks the code each ad action answers as the state
 * changes: unloaded, loading, loaded, shown while paused or resumed, disposed, and under injected
 * SDK load errors. It ends by destroying a separate ad host while two of its loads are under way,
 * then pumping so their late answers run.
 */
package com.elrelix.security.ad;

import static org.junit.Assert.assertEquals;

import com.elrelix.security.AppHost;
import com.google.android.gms.ads.FullScreenAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdChannelTest {
    private final AppHost host = new AppHost();

    /**
     * Every call uses location home; the result is the reply text, or null if none came within 2
     * s.
     */
    private String vad(String method, String adType) throws Exception {
        return host.call("vad", method, "{\"adType\":\"" + adType + "\",\"location\":\"home\"}");
    }

    @Test
    public void vad() throws Exception {
        host.boot();
        assertEquals("-1", vad("actionLoadAd", "3"));
        assertEquals("-1", vad("actionHasAd", "2"));
        // A second load while the first is pending answers 1002; the first then answers 1.
        host.engine.getDartExecutor().call("com.elrelix.security/vad", "actionLoadAd",
                java.util.Map.of("adType", "2", "location", "home"), new io.flutter.plugin.common.MethodChannel.Result() {
                    @Override public void success(Object result) { }
                    @Override public void error(String code, String message, Object details) { }
                    @Override public void notImplemented() { }
                });
        // The first load went straight to the executor with an empty Result because host.call
        // pumps until a reply, which would let it finish before this second load is sent.
        assertEquals("1002", vad("actionLoadAd", "2"));
        // Lets the pending first load complete.
        host.pump(100);
        assertEquals("1", vad("actionHasAd", "2"));
        assertEquals("1", vad("actionLoadAd", "1"));
        assertEquals("1000", vad("actionLoadAd", "4"));
        assertEquals("-1", vad("actionShowAd", "3"));
        // While paused, showing type 1 answers -1; after resume the same call answers 2.
        host.mainController.pause();
        assertEquals("-1", vad("actionShowAd", "1"));
        host.mainController.resume();
        assertEquals("2", vad("actionShowAd", "1"));
        assertEquals("-1", vad("actionShowAd", "2"));
        assertEquals("-1", vad("actionHasAd", "2"));
        assertEquals("1", vad("actionDisposeAd", "1"));
        assertEquals("-1", vad("actionHasAd", "1"));
        assertEquals("true", host.call("vad", "editUserConsent", "{}"));

        // SDK codes are mapped by each loader, then normalised.
        FullScreenAd.testLoadErrorCode = 3;
        assertEquals("1005", vad("actionLoadAd", "2"));
        assertEquals("1000", vad("actionLoadAd", "1"));
        FullScreenAd.testLoadErrorCode = 2;
        assertEquals("1001", vad("actionLoadAd", "1"));
        // The field is static and outlives this test in the shared sandbox, so it is reset.
        FullScreenAd.testLoadErrorCode = null;

        // The SDK answers loads still under way when the ads are destroyed: the answers are dropped.
        AdmobGoogleHost ads = new AdmobGoogleHost();
        ads.onInitialize(null, null);
        ads.loadAd("1", "default", null);
        ads.loadAd("2", "default", null);
        ads.onActivityDestroy();
        // Runs the late answers; nothing beyond their running without an exception is checked.
        host.pump(100);
    }
}
