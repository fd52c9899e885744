/*
 * Exercises the app's method channels through AppHost after a fresh boot per test: key-value
 * storage and its key prefixes, AES encryption against a cipher computed here, platform info and
 * store links, an install referrer decoded into ad-paid info, the installed-app list and bypass
 * list, speed testing against a local server, and analytics forwarded to Dart across threads and
 * after release.
 */
package com.elrelix.security.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.appcrypto.Crypto;
import com.elrelix.security.AppHost;
import com.elrelix.security.core2.MmkvStore;
import com.elrelix.security.referrer.ReferrerTracker;
import com.elrelix.security.util.AnalyticsManager;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private final AppHost host = new AppHost();

    /**
     * A fresh boot resets the app singletons, the trial gate and the referrer data before each
     * test.
     */
    @Before
    public void setUp() throws Exception {
        host.boot();
    }

    @Test
    public void kvStore() throws Exception {
        host.call("kv_store", "encodeString", "{\"key\":\"name\",\"value\":\"v1\"}");
        host.call("kv_store", "encodeLong", "{\"key\":\"small\",\"value\":7}");
        // Larger than Integer.MAX_VALUE (2147483647), so it checks the long path keeps the whole
        // value.
        host.call("kv_store", "encodeLong", "{\"key\":\"big\",\"value\":5000000000}");
        // The Multi variant writes to a different store, as the checks after the restart show.
        host.call("kv_store", "encodeLongMulti", "{\"key\":\"shared\",\"value\":9}");
        // An empty key is refused with an error whose code is empty.
        assertEquals("error \"\"", host.call("kv_store", "decodeString", "{\"key\":\"\",\"defaultValue\":\"\"}"));
        // A restart of the app opens the stores afresh.
        ReflectionHelpers.setStaticField(MmkvStore.class, "instance", null);
        MmkvStore store = MmkvStore.getInstance(host.app);
        // Read straight from the store: plain keys live under key_main_process_flutter_ with the
        // first argument true, Multi keys under key_core_process_flutter_ with false.
        assertEquals("v1", store.getString(true, "key_main_process_flutter_name", null));
        assertEquals(9, store.getLong(false, "key_core_process_flutter_shared", 0));
        assertEquals("\"v1\"", host.call("kv_store", "decodeString", "{\"key\":\"name\",\"defaultValue\":\"\"}"));
        assertEquals("7", host.call("kv_store", "decodeLong", "{\"key\":\"small\",\"defaultValue\":0}"));
        assertEquals("5000000000", host.call("kv_store", "decodeLong", "{\"key\":\"big\",\"defaultValue\":0}"));
        assertEquals("9", host.call("kv_store", "decodeLongMulti", "{\"key\":\"shared\",\"defaultValue\":0}"));
        // decodeLong looks only in the plain store, where shared was never written, so the default
        // comes back.
        assertEquals("0", host.call("kv_store", "decodeLong", "{\"key\":\"shared\",\"defaultValue\":0}"));
    }

    @Test
    public void security() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The expected text is AES-CBC with PKCS5 padding, the key from Crypto.getKey() and the
        // IV's bytes, Base64 without line breaks, and the channel must match it exactly.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Crypto.getKey().getBytes(), "AES"),
                new IvParameterSpec("abcdefghijklmnop".getBytes()));
        String expected = Base64.encodeToString(cipher.doFinal("plain text".getBytes()), Base64.NO_WRAP);
        assertEquals("\"" + expected + "\"", host.call("security", "encrypt", "{\"input\":\"plain text\",\"iv\":\"abcdefghijklmnop\"}"));
        assertEquals("\"plain text\"", host.call("security", "decrypt", "{\"input\":\"" + expected + "\",\"iv\":\"abcdefghijklmnop\"}"));
        // A 15-byte IV is one short of the 16-byte block CBC needs here, and the answer is an
        // error with an empty code.
        assertEquals("error \"\"", host.call("security", "encrypt", "{\"input\":\"plain text\",\"iv\":\"abcdefghijklmno\"}"));
        // A method the channel does not handle answers notImplemented.
        assertEquals("notImplemented", host.call("security", "sign", "{}"));
    }

    @Test
    public void app() throws Exception {
        JSONObject info = new JSONObject(host.call("app", "platformInfo", "{}"));
        assertEquals("1.1.200", info.getString("versionName"));
        assertEquals(10120, info.getInt("versionCode"));
        assertEquals("com.elrelix.security", info.getString("applicationId"));
        assertEquals(16, info.getString("did").length());
        assertFalse(info.getBoolean("debug"));
        for (String key : new String[] {"cnl", "mcc", "mnc", "os_lang", "os_country", "simCountryIso"}) {
            assertTrue(key, info.has(key));
        }
        // With no activity resolving the market URL the answer is false; once one in
        // com.android.vending resolves it, true.
        assertEquals("false", host.call("app", "openAppStoreWithUrl", "{\"url\":\"market://details?id=x\"}"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(view, store);
        assertEquals("true", host.call("app", "openAppStoreWithUrl", "{\"url\":\"market://details?id=x\"}"));
        // No VPN has been started in this test, and the answer is false.
        assertEquals("false", host.call("app", "checkConnectedAvailability", "{}"));
        assertEquals("true", host.call("app", "isFirstInstall", "{}"));
        // With referrer data emptied by boot, all five campaign fields come back empty.
        JSONObject paid = new JSONObject(host.call("app", "adPaidInfo", "{}"));
        assertEquals(5, paid.length());
        for (String key : new String[] {"adId", "campaignId", "campaignName", "campaignGroupId", "campaignGroupName"}) {
            assertEquals("", paid.getString(key));
        }
    }

    @Test
    public void referrer() throws Exception {
        // Campaign JSON encrypted with AES-GCM, a 128-bit tag and a 12-byte nonce under a fixed
        // 32-byte key; the hex ciphertext and nonce go into utm_content, URL-encoded, for the
        // channel to decode.
        String campaign = "{\"ad_id\":\"6001\",\"campaign_id\":\"6002\",\"campaign_name\":\"winter\","
                + "\"campaign_group_id\":\"6003\",\"campaign_group_name\":\"group\"}";
        byte[] nonce = "0123456789ab".getBytes();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("5f376148216f49bce31b10df15259c3e46e0873717ad8cb1734c329bc46b68ab"), "AES"),
                new GCMParameterSpec(128, nonce));
        String content = "{\"app\":1,\"t\":1700000000,\"source\":{\"data\":\"" + toHex(cipher.doFinal(campaign.getBytes()))
                + "\",\"nonce\":\"" + toHex(nonce) + "\"}}";
        String referrer = "utm_source=apps.facebook.com&utm_campaign=fb4a&utm_content="
                + URLEncoder.encode(content, StandardCharsets.UTF_8.name());
        // Installs the store package and makes binding its referrer service return the referrer
        // built above.
        installPlayStore(referrer);
        ReferrerTracker.getInstance().start();
        // Up to 3 s for the tracker to bind the service and store the referrer.
        long end = System.currentTimeMillis() + 3000;
        while (ReferrerTracker.getInstance().referrerData.isEmpty() && System.currentTimeMillis() < end) {
            host.pump(20);
        }
        JSONObject paid = new JSONObject(host.call("app", "adPaidInfo", "{}"));
        // Each campaign field maps from snake case to camel case, e.g. campaign_group_name to
        // campaignGroupName.
        assertEquals("6001", paid.getString("adId"));
        assertEquals("6002", paid.getString("campaignId"));
        assertEquals("winter", paid.getString("campaignName"));
        assertEquals("6003", paid.getString("campaignGroupId"));
        assertEquals("group", paid.getString("campaignGroupName"));
    }

    /** A Play Store stand-in: the package and its bound install-referrer service. */
    private void installPlayStore(String referrer) {
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        vending.versionCode = 90000000;
        vending.applicationInfo = new ApplicationInfo();
        vending.applicationInfo.packageName = vending.packageName;
        shadowOf(host.app.getPackageManager()).installPackage(vending);
        ComponentName component = new ComponentName(vending.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = component.getPackageName();
        service.serviceInfo.name = component.getClassName();
        // Lets the bind action, with this component, resolve to the referrer service.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component), service);
        // Binding to that component gets this binder; its c answers every request with a Bundle
        // holding the referrer under install_referrer.
        shadowOf(host.app).setComponentNameAndServiceForBindService(component, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                return details;
            }
        });
    }

    private static byte[] hex(String hex) {
        // Two hex digits per byte: "5f3a" gives 0x5f, 0x3a; an odd last digit is ignored. parseInt
        // gives 0 to 255 and the cast turns 128 to 255 into negative bytes.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a byte unsigned in two digits: -1 gives ff, 10 gives 0a.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void appsBypass() throws Exception {
        // The flags decide the outcome: a user app and an updated system app are listed, a plain
        // system app is not, nor is the app itself.
        install("org.example.user", 0);
        install("org.example.system", ApplicationInfo.FLAG_SYSTEM);
        install("org.example.updated", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        // An icon with no intrinsic size still gives a listed app.
        install("org.example.plain", 0);
        // A ColorDrawable reports no intrinsic width or height.
        shadowOf(host.app.getPackageManager()).setUnbadgedApplicationIcon("org.example.plain", new ColorDrawable(0xFF43A047));
        String apps = host.call("core_service/apps_bypass", "getInstalledLocalAppsInfo", null);
        assertTrue(apps.contains("\"packageName\":\"org.example.user\""));
        assertTrue(apps.contains("\"packageName\":\"org.example.updated\""));
        assertTrue(apps.contains("\"packageName\":\"org.example.plain\""));
        // Icons come back as byte arrays inside the list, which json prints as <n bytes>.
        assertTrue(apps.contains("bytes>"));
        assertFalse(apps.contains("org.example.system\""));
        assertFalse(apps.contains("\"com.elrelix.security\""));
        assertEquals("true", host.call("core_service/apps_bypass", "isSupportAppsBypass", null));
        // The duplicate a.b is kept once; the order is not fixed, so the pattern accepts either.
        host.call("core_service/apps_bypass", "setAppsBypassPackageName", "{\"appsBypassPackageName\":[\"a.b\",\"c.d\",\"a.b\"]}");
        assertTrue(host.call("core_service/apps_bypass", "getAppsBypassPackageName", null).matches("\\[\"(a.b\",\"c.d|c.d\",\"a.b)\"\\]"));
        // Arguments without the list clear it.
        host.call("core_service/apps_bypass", "setAppsBypassPackageName", "{}");
        assertEquals("[]", host.call("core_service/apps_bypass", "getAppsBypassPackageName", null));
    }

    private void install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    @Test
    public void speedTest() throws Exception {
        // Only 18501 listens; 18502 has no server, so connecting to it fails.
        host.serve(18501);
        host.call("core_service/connect_speed_test", "connectSpeedTest", AppHost.detail(18501, 18502));
        // The result arrives as a native-to-Dart call, printed as a flutter line.
        assertTrue(host.waitFor("connect_available_result {\"a_c\":1,\"is_a\":1}", 10000));
        // t_out differs between the reachable and the unreachable server.
        assertTrue(host.has(0, "flutter firebase/analytics connect_speed_result", "\"rg\":\"u18501\"", "\"t_out\":2"));
        assertTrue(host.has(0, "flutter firebase/analytics connect_speed_result", "\"rg\":\"u18502\"", "\"t_out\":1"));
        // The reachable server wins whatever its place in the list.
        assertEquals("\"u18501\"", host.call("core_service/connect_speed_test", "findBestVPNServer", AppHost.detail(18502, 18501)));
        // An error when no server answers, and when detail holds no server list.
        assertEquals("error \"\"", host.call("core_service/connect_speed_test", "findBestVPNServer", AppHost.detail(18502)));
        assertEquals("error \"\"", host.call("core_service/connect_speed_test", "findBestVPNServer", "{\"detail\":\"{}\"}"));
        assertEquals("true", host.call("core_service/connect_speed_test", "networkAvailable", null));
        // Testing leaves no handler thread behind.
        Thread.sleep(200);
        // Any speed-test thread still alive would carry a name starting with
        // connect-speed-testing.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("connect-speed-testing")));
        // A detail that fails to parse is answered on the main thread, as every reply.
        for (String method : new String[] {"connectSpeedTest", "findBestVPNServer"}) {
            // Copy-on-write so a callback on any thread can add while the test thread reads.
            List<Boolean> onMain = new CopyOnWriteArrayList<>();
            // {bad is not valid JSON, so parsing fails before any test starts.
            host.engine.getDartExecutor().call("com.elrelix.security/core_service/connect_speed_test", method,
                    Map.of("detail", "{bad"), new MethodChannel.Result() {
                        @Override public void success(Object result) { }
                        @Override public void error(String code, String message, Object details) {
                            onMain.add(Looper.myLooper() == Looper.getMainLooper());
                        }
                        @Override public void notImplemented() { }
                    });
            long end = System.currentTimeMillis() + 2000;
            while (onMain.isEmpty() && System.currentTimeMillis() < end) {
                host.pump(20);
            }
            // Exactly one error reply, and on the main looper.
            assertEquals(List.of(true), onMain);
        }
    }

    @Test
    public void analytics() throws Exception {
        List<Boolean> onMain = new ArrayList<>();
        // Replaces the printing listener boot set, so this test records instead: true only for an
        // opened call that arrives on the main looper.
        host.engine.getDartExecutor().setDartListener((channel, method, arguments) ->
                onMain.add(Looper.myLooper() == Looper.getMainLooper() && method.equals("opened")));
        HashMap<String, Object> params = new HashMap<>();
        params.put("screen", "home");
        // Logged from a background thread, joined so the event is handed over before the pump.
        Thread background = new Thread(() -> AnalyticsManager.getInstance().logEvent("opened", params));
        background.start();
        background.join();
        // The pump delivers the event on the main looper.
        host.pump(0);
        assertEquals(List.of(true), onMain);
        AnalyticsManager.getInstance().logEvent("opened", params);
        AnalyticsManager.getInstance().release();
        AnalyticsManager.getInstance().logEvent("opened", params);
        host.pump(0);
        // Of the two events logged around release, exactly one reached Dart, on the main looper.
        assertEquals(List.of(true, true), onMain);
        background = new Thread(() -> AnalyticsManager.getInstance().logEvent("opened", params));
        background.start();
        background.join();
        host.pump(0);
        // After release, an event from a background thread no longer reaches Dart.
        assertEquals(2, onMain.size());
    }
}
