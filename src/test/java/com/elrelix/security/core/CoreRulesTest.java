/*
 * Robolectric tests for the core service's pieces, each test built on one `CoreService` created
 * for its own test instance. They check that `ConnectionStateManager` drops repeated states and
 * times the connected spell on the looper clock, and that `ProcessGuard` relaunches its process
 * only under set conditions. They also check that the broadcasters replay stored values to each
 * new listener and send each update's own values, that `TrafficStatThread` turns socket samples
 * into totals and per-second rates, and that `ICoreService` values survive a real Parcel round
 * trip. Delivery to callbacks is asynchronous, so the tests poll, sleep or drain the background
 * thread before asserting.
 */
package com.elrelix.security.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrelix.security.ad.util.ThreadUtils;
import com.elrelix.security.core.remote.ConnectionStateManager;
import com.elrelix.security.core.remote.StateBroadcaster;
import com.elrelix.security.core.remote.StatsBroadcaster;
import com.elrelix.security.core.socket.TrafficStatThread;
import com.elrelix.security.model.ServerConfig;
import com.elrelix.security.model.TaskProgress;
import com.elrelix.security.model.TrafficCounter;
import com.elrelix.security.process.ProcessGuard;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    /**
     * JUnit makes a new test object for each test method, so every test starts from a freshly
     * created service.
     */
    private final CoreService service = Robolectric.buildService(CoreService.class).create().get();

    @Test
    public void states() throws Exception {
        // `seen` is locked because callbacks arrive on another thread than the one asserting.
        ConnectionStateManager manager = new ConnectionStateManager(service);
        List<Integer> seen = new ArrayList<>();
        manager.register(new ICoreServiceStateCallback.Stub() {
            @Override
            public void onStateChanged(int state, int errorCode, int progress) {
                synchronized (seen) {
                    seen.add(state);
                }
            }
        });
        // The arguments are state, error code and progress; the second call repeats state 2 with
        // progress 20 and is still delivered, so only an identical triple counts as a repeat.
        manager.updateStatus(2, 0, 10);
        manager.updateStatus(2, 0, 20);
        manager.updateStatus(3, 0, 0);
        manager.updateStatus(3, 0, 0);
        // Before state 4 has been reached, the connected duration reads -1.
        assertEquals(-1, manager.getConnectedDuration());
        manager.updateStatus(4, 0, 0);
        // Only the looper's fake clock moves here, and the duration then reads exactly 5000, so it
        // is measured on that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(5000, manager.getConnectedDuration());
        // A repeated 4 does not restart the timer; the duration stays 5000.
        manager.updateStatus(4, 0, 0);
        assertEquals(5000, manager.getConnectedDuration());
        // Waits up to 2 s of real time for the five expected callbacks.
        long end = System.currentTimeMillis() + 2000;
        while (seen.size() < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The replay on register (state 1), then each change; the repeated 3 and 4 are dropped.
        assertEquals(List.of(1, 2, 2, 3, 4), seen);
    }

    @Test
    public void guard() throws Exception {
        File runs = new File(service.getFilesDir(), "runs");
        // Each run appends one line to `runs` and sleeps 0.3 s; the test reads the file from the
        // files directory, so it expects the process to run there.
        ProcessGuard guard = new ProcessGuard(service, new String[] {"sh", "-c", "echo run >> runs; sleep 0.3"});
        guard.start(null);
        long end = System.currentTimeMillis() + 5000;
        // Each pass idles the main looper for 200 ms, which moves its clock on and runs anything
        // posted there, such as a relaunch.
        while ((!runs.exists() || Files.readAllLines(runs.toPath()).size() < 3) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        guard.stop();
        int count = Files.readAllLines(runs.toPath()).size();
        assertTrue(count >= 3);
        // No new line within 500 ms after `stop` shows that stopping ends the relaunching.
        Thread.sleep(500);
        assertEquals(count, Files.readAllLines(runs.toPath()).size());
        // A process that exits within a second of its launch is not relaunched.
        File fast = new File(service.getFilesDir(), "fast");
        // No looper idling here, so by the looper clock this run ends well inside its first
        // second.
        new ProcessGuard(service, new String[] {"sh", "-c", "echo run >> fast"}).start(null);
        Thread.sleep(500);
        assertEquals(1, Files.readAllLines(fast.toPath()).size());
        try {
            // A command that cannot be launched makes `start` throw `IOException` straight away.
            new ProcessGuard(service, new String[] {"/nonexistent/engine"}).start(null);
            fail();
        } catch (IOException expected) {
        }
    }

    /** Waits until what the background thread was handed so far has run. */
    private static void drain() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only once the tasks handed over earlier have finished.
        ThreadUtils.runInBackground(done::countDown);
        done.await();
    }

    @Test
    public void broadcasts() throws Exception {
        // A stored event and no traffic yet; each listener registering gets the replays, no other.
        service.setConnectionState(300);
        shadowOf(Looper.getMainLooper()).idle();
        StateBroadcaster events = new StateBroadcaster(service);
        ConnectionStateManager states = new ConnectionStateManager(service);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            String name = "L" + i;
            events.register(new ICoreServiceConnectedEventCallback.Stub() {
                @Override
                public void onEvent(int code, String message, String detail) {
                    seen.add(name + " event " + code + message + detail);
                }
            });
            states.register(new ICoreServiceStateCallback.Stub() {
                @Override
                public void onStateChanged(int state, int errorCode, int progress) {
                    seen.add(name + " state " + state);
                }
            });
            // Draining after each listener keeps the replays in registration order and shows that
            // earlier listeners get nothing when a later one registers.
            drain();
            expected.addAll(List.of(name + " event 300", name + " state 1"));
        }
        // With a traffic value stored, each new stats listener gets one replay.
        service.getStatsHolder().setTraffic(new TrafficCounter());
        shadowOf(Looper.getMainLooper()).idle();
        StatsBroadcaster stats = new StatsBroadcaster(service);
        for (int i = 0; i < 8; i++) {
            String name = "L" + i;
            stats.register(new ICoreServiceConnectedCallback.Stub() {
                @Override
                public void onTrafficChanged(long up, long down, long packetsUp, long packetsDown) {
                    seen.add(name + " stats");
                }
            });
            drain();
            expected.add(name + " stats");
        }
        assertEquals(expected, seen);
        // Two updates before the first broadcast runs: each sends its own values.
        seen.clear();
        // Blocks the background thread so that both `setState` calls below are queued before
        // either broadcast runs.
        CountDownLatch hold = new CountDownLatch(1);
        ThreadUtils.runInBackground(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        events.setState(301, "A", "a");
        events.setState(302, "B", "b");
        hold.countDown();
        drain();
        // All eight listeners get both events, so each broadcast keeps the values passed to its
        // own `setState` rather than reading the latest state when it runs.
        assertEquals(8, seen.stream().filter(line -> line.endsWith("301Aa")).count());
        assertEquals(8, seen.stream().filter(line -> line.endsWith("302Bb")).count());
    }

    private static void send(File path, byte[] bytes) throws Exception {
        try (SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(path.toPath()))) {
            channel.write(ByteBuffer.wrap(bytes));
        }
        // Gives the reader thread 300 ms of real time to handle the sample before the test idles
        // the looper.
        Thread.sleep(300);
    }

    /**
     * Sixteen bytes holding two little-endian longs, the sent total and then the received total.
     */
    private static byte[] sample(long sent, long received) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(sent).putLong(received).array();
    }

    @Test
    public void stats() throws Exception {
        TrafficStatThread thread = new TrafficStatThread(service, null);
        thread.start();
        File path = new File(service.getFilesDir(), "stat_path");
        // Spins until the thread creates its socket file in the files directory.
        while (!path.exists()) {
            Thread.sleep(10);
        }
        // The socket file comes before the socket listens.
        Thread.sleep(100);
        // Moves the looper clock 2 s on before the first sample arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send(path, sample(1000, 2000));
        shadowOf(Looper.getMainLooper()).idle();
        TrafficCounter first = service.getStatsHolder().getTraffic().getValue();
        // `getPacketsUp` carries the sent total from the first sample.
        assertEquals(1000, first.getPacketsUp());
        // This sample arrives with no clock advance since the first sample, and the 10-byte one
        // below is shorter than a full sample; both are ignored.
        send(path, sample(5000, 6000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(path, new byte[10]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Two seconds after the first sample: (3000 − 1000) / 2 = 1000 up and (4000 − 2000) / 2 =
        // 1000 down, while `getPacketsDown` takes the new received total of 4000.
        send(path, sample(3000, 4000));
        shadowOf(Looper.getMainLooper()).idle();
        thread.shutdown();
        TrafficCounter counter = service.getStatsHolder().getTraffic().getValue();
        // The sample within a second and the short one were dropped: rates span the whole 2 s.
        assertEquals(1000, counter.getBytesUp());
        assertEquals(1000, counter.getBytesDown());
        assertEquals(4000, counter.getPacketsDown());
    }

    @Test
    public void binder() throws Exception {
        // The JSON keys are `ServerConfig`'s serialized field names.
        ServerConfig server = new Gson().fromJson("{\"a\":\"10.0.0.5\",\"r\":443,\"region_code\":\"JP\",\"k\":2}", ServerConfig.class);
        // Only `getState` and `getInfo` return anything; the callback methods are left empty
        // because this test does not use them.
        ICoreService.Stub stub = new ICoreService.Stub() {
            @Override public void registerStateCallback(ICoreServiceStateCallback callback) { }
            @Override public void unregisterStateCallback(ICoreServiceStateCallback callback) { }
            @Override public void registerConnectedCallback(ICoreServiceConnectedCallback callback) { }
            @Override public void unregisterConnectedCallback(ICoreServiceConnectedCallback callback) { }
            @Override public void registerEventCallback(ICoreServiceConnectedEventCallback callback) { }
            @Override public void unregisterEventCallback(ICoreServiceConnectedEventCallback callback) { }
            @Override public TaskProgress getState() { return new TaskProgress(4, 7, 55); }
            @Override public ServerConfig getInfo() { return server; }
        };
        // A binder with no local interface, so calls go through the Proxy and real Parcels.
        ICoreService remote = ICoreService.Stub.asInterface(new android.os.Binder() {
            @Override
            protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                    throws android.os.RemoteException {
                // Forwarding to `stub.transact` sends each call through the Stub's transaction
                // handling with the Parcels the Proxy wrote.
                return stub.transact(code, data, reply, flags);
            }
        });
        TaskProgress state = remote.getState();
        assertEquals(4, state.getState());
        assertEquals(7, state.getErrorCode());
        assertEquals(55, state.getProgress());
        ServerConfig info = remote.getInfo();
        // Comparing Gson output requires every serialized field to survive the Parcel round trip.
        assertEquals(new Gson().toJson(server), new Gson().toJson(info));
        assertNull(ICoreService.Stub.asInterface(null));
    }
}
