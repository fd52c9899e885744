/*
 * End-to-end VPN tests driven through `AppHost`, which is booted before each test and closed after
 * it. `AppHost` keeps a growing list of output lines. Tests make calls by channel and method with
 * JSON arguments, subscribe with `listen`, and then search the lines with `has` and `waitFor`,
 * often only from a recorded index onward. Each test connects to its own local port, so one test's
 * output cannot be mistaken for another's. The tests cover connecting, stopping, revoking, start
 * failures, the countdown timer, delayed disconnect, traffic reporting, app bypass and cancelling
 * a subscription.
 */
package com.elrelix.security.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.elrelix.security.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.List;

import stubs.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        host.boot();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The stop's lines, printed from index from on. */
    private void assertStopped(int from) {
        // A finished stop shows state 6, a connected event reset to empty node and address with
        // event -1, and notification 1001 cancelled.
        assertTrue(host.waitFor(from, "\"state\":6", 8000));
        assertTrue(host.waitFor(from, "event core_service/connected/event {\"node\":\"\",\"address\":\"\",\"event\":-1}", 3000));
        assertTrue(host.waitFor(from, "notification 1001 cancelled", 3000));
    }

    @Test
    public void connect() throws Exception {
        // Subscribes first so the launch event raised during connect is recorded.
        host.listen("core_service/state/event/launch/event");
        host.connect(18401);
        assertTrue(host.has("activity VpnConsent OK"));
        assertTrue(host.has("{\"progress\":0,\"error_code\":0,\"state\":3}"));
        assertTrue(host.has("{\"node\":\"R18401\",\"address\":\"127.0.0.1\",\"event\":300}"));
        assertTrue(host.has("\"state\":4"));
        assertTrue(host.waitFor("event core_service/state/event/launch/event 1", 2000));
        assertTrue(host.has("notification 1001 "));
        // The server comes back as a JSON string inside the reply, so its quotes appear escaped.
        assertTrue(host.call("core_service/connected", "getVpnServer", null).contains("\\\"region_code\\\":\\\"R18401\\\""));
        assertEquals("true", host.call("core_service/connected", "isConnected", null));
        // Server testing leaves no handler thread behind.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("core-service-testing")));
    }

    @Test
    public void stop() throws Exception {
        host.connect(18402);
        host.listen("core_service/state/event/launch/event");
        // Lines recorded before the stop are skipped, so only output caused by `stopVpn` can
        // match.
        int from = host.lines.size();
        host.call("core_service/operate", "stopVpn", null);
        assertTrue(host.waitFor(from, "\"state\":5", 5000));
        assertStopped(from);
        // The stop report carries action 3 with the region code and server address of the finished
        // connection.
        assertTrue(host.waitFor(from, "\"key_extra_action\":3", 2000));
        assertTrue(host.has("\"key_extra_region_code\":\"R18402\""));
        assertTrue(host.has("\"key_extra_server_ip\":\"127.0.0.1\""));
        assertTrue(host.has("\"key_extra_action\":3"));
        // The launch event reports 2 after a stop, against 1 after a connect.
        assertTrue(host.waitFor("event core_service/state/event/launch/event 2", 2000));
    }

    @Test
    public void revoke() throws Exception {
        host.connect(18403);
        int from = host.lines.size();
        // A revoke takes the same stop path as `stopVpn`, including the action-3 report.
        host.core.get().onRevoke();
        assertStopped(from);
        assertTrue(host.waitFor(from, "\"key_extra_action\":3", 2000));
    }

    @Test
    public void failures() throws Exception {
        host.listen("core_service/state/event");
        // Only port 18404 gets a server in this test; 18405 below has none.
        host.serve(18404);
        host.call("core_service/operate", "startVpn", AppHost.detail(18404));
        host.pump(500);
        // A null prepare result means `VpnService.prepare` reports the VPN as already granted, so
        // no consent activity is needed.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        // Unparseable detail JSON is rejected by the call itself with an empty error.
        assertEquals("error \"\"", host.call("core_service/operate", "startVpn", "{\"detail\":\"{bad\"}"));
        // An empty detail object ends in state 6 with error code 1.
        host.call("core_service/operate", "startVpn", "{\"detail\":\"{}\"}");
        assertTrue(host.waitFor("{\"progress\":0,\"error_code\":1,\"state\":6}", 5000));
        host.call("core_service/operate", "startVpn", AppHost.detail(18405));
        // A port with no server ends in state 6 with error code 2; the 15 s wait leaves time for
        // the attempt to run out.
        assertTrue(host.waitFor("{\"progress\":0,\"error_code\":2,\"state\":6}", 15000));
    }

    @Test
    public void timers() throws Exception {
        host.call("kv_store", "encodeLongMulti", "{\"key\":\"remaining_time_total_new\",\"value\":302}");
        host.connect(18406);
        host.call("core_service/operate", "updateCountDownTimer", "{\"seconds\":100}");
        host.pump(200);
        long remaining = Long.parseLong(host.call("kv_store", "decodeLongMulti",
                "{\"key\":\"remaining_time_total_new\",\"defaultValue\":0}"));
        // 302 stored plus 100 added gives 402 seconds, less whatever has already ticked down since
        // connecting.
        assertTrue(remaining > 390 && remaining <= 402);
        // Leaves about 250 seconds on the timer, at which point event 100 is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(remaining - 250));
        host.pump(200);
        assertTrue(host.has("\"event\":100}"));
        int from = host.lines.size();
        // Running 260 more seconds takes the timer past zero, which raises event -100 and stops
        // the VPN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(260));
        assertTrue(host.waitFor("\"event\":-100}", 3000));
        assertStopped(from);
        Notification limit = shadowOf(notifications()).getNotification(1004);
        host.listen("core_service/state/event/launch/event");
        // Delivering notification 1004's saved intent to the main activity raises launch event
        // -100.
        host.mainController.newIntent(shadowOf(limit.contentIntent).getSavedIntent());
        assertTrue(host.waitFor("event core_service/state/event/launch/event -100", 2000));
    }

    @Test
    public void disconnect() throws Exception {
        host.connect(18407);
        // The call returns true, and the stop follows after more than 8 and at most 10 seconds of
        // the looper clock.
        assertEquals("true", host.call("core_service/operate", "disconnectDownTimer", null));
        host.pump(200);
        int from = host.lines.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        host.pump(200);
        assertFalse(host.has(from, "\"state\":5"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertStopped(from);
    }

    private static void sample(File statPath, long sent, long received) throws Exception {
        try (SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(statPath.toPath()))) {
            // `flip` sets the limit to 16 and the position to 0, so the whole sample is written.
            channel.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(sent).putLong(received).flip());
        }
    }

    @Test
    public void traffic() throws Exception {
        host.connect(18408);
        host.listen("core_service/connected/info/event");
        File statPath = new File(host.core.get().getFilesDir(), "stat_path");
        sample(statPath, 10240, 20480);
        // The first sample only sets the baseline totals, so the test waits until it is stored.
        while (host.core.get().getStatsHolder().getTraffic().getValue() == null) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two looper seconds go by, so the next sample is not dropped and the rates are (30720 −
        // 10240) / 2 = 10240 up and (61440 − 20480) / 2 = 20480 down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        sample(statPath, 30720, 61440);
        long end = System.currentTimeMillis() + 3000;
        while (!host.has("\"txTotal\":30720") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            host.pump(0);
        }
        assertTrue(host.has(0, "connected/info/event", "\"rx\":20480", "\"tx\":10240", "\"rxTotal\":61440", "\"txTotal\":30720"));
        // 20480 / 1024 = 20.0 KB/s down and 10240 / 1024 = 10.0 KB/s up.
        assertTrue(host.has("notification 1001 Security VPN: Download 20.0 KB/s, upload 10.0 KB/s"));
        host.call("core_service/operate", "stopVpn", null);
        // The stop report carries the last totals from the socket.
        assertTrue(host.waitFor("\"key_extra_upload_total\":30720", 5000));
        assertTrue(host.has("\"key_extra_download_total\":61440"));
    }

    @Test
    public void bypass() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.browser";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(host.app.getPackageManager()).installPackage(other);
        host.call("core_service/apps_bypass", "setAppsBypassPackageName",
                "{\"appsBypassPackageName\":[\"org.example.browser\",\"com.elrelix.security\"]}");
        host.connect(18409);
        // The private config of the last builder passed to `establish` is read by reflection.
        Object config = ReflectionHelpers.getField(ShadowVpnBuilder.lastEstablished, "mConfig");
        List<String> disallowed = ReflectionHelpers.getField(config, "disallowedApplications");
        // Only the other package reaches the disallowed list; the app's own package from the
        // request does not.
        assertEquals(List.of("org.example.browser"), disallowed);
    }

    @Test
    public void cancel() throws Exception {
        host.connect(18410);
        host.pump(200);
        // Cancels the state subscription, so nothing on that channel is recorded afterwards.
        host.command("cancel core_service/state/event");
        int from = host.lines.size();
        host.call("core_service/operate", "stopVpn", null);
        // Waits for the stop to finish so that any state events it would raise have had time to
        // appear.
        host.waitFor("event core_service/connected/event {\"node\":\"\",\"address\":\"\",\"event\":-1}", 5000);
        assertFalse(host.has(from, "event core_service/state/event"));
    }
}
