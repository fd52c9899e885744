/*
 * Runs a local Unix-domain server at files/stat_path that receives traffic totals and turns them
 * into per-second rates for the VpnViewModel taken from CoreService. Each connection carries one
 * 16-byte little-endian message: the sent total, then the received total, as two longs. A single
 * worker handles messages in arrival order. It keeps the previous totals in a TrafficCounter and
 * publishes new rates and the raw sample at most once per second. Accept, rebind and shutdown work
 * as in the protect socket thread: closing the server socket ends the loop once running is false.
 */
package com.elrelix.security.core.socket;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemClock;

import com.elrelix.security.core.CoreService;
import com.elrelix.security.core.callback.ResultCallback;
import com.elrelix.security.model.TrafficCounter;
import com.elrelix.security.util.Logger;
import com.elrelix.security.service.ServiceCodes;
import com.elrelix.security.vpn.viewmodel.VpnViewModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrafficStatThread extends Thread {
    private volatile boolean running = true;
    private volatile VpnViewModel reporter;
    private volatile LocalServerSocket serverSocket = null;
    private File statFile;
    private ExecutorService pool;
    private ResultCallback callback;
    /**
     * Between samples, the packet fields hold the last accepted raw sent and received totals, and
     * the byte fields hold the rates derived from them.
     */
    private TrafficCounter stats = new TrafficCounter();
    private long lastUpdateTime = SystemClock.elapsedRealtime();

    public TrafficStatThread(CoreService service, ResultCallback callback) {
        super();
        reporter = service.getStatsHolder();
        this.callback = callback;
        statFile = new File(service.getFilesDir(),"stat_path");
        // With one worker, stats and lastUpdateTime are touched by one thread at a time after
        // construction, and samples are applied in the order they were accepted.
        pool = Executors.newFixedThreadPool(1);
    }

    private void closeSocket() {
        if (serverSocket==null) return;
        try {
            serverSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            serverSocket = null;
        }
    }

    private void acceptLoop() {
        bindServerSocket();

        while (running) {
            try {
                final LocalSocket socket = serverSocket.accept();

                pool.execute(()->{
                    InputStream input = null;
                    try {
                        input = socket.getInputStream();
                        byte[] bs = new byte[16];
                        // A single read must return all 16 bytes. A short read is thrown as an
                        // error, so the message is dropped without touching stats.
                        int count = input.read(bs);
                        if (count != 16) {
                            throw new IOException("unexpected traffic stat length");
                        }

                        ByteBuffer buffer = ByteBuffer.wrap(bs).order(ByteOrder.LITTLE_ENDIAN);
                        // Offsets 0 and 8 read the two longs in little-endian order. For example,
                        // bytes 10 27 00 00 00 00 00 00 at offset 0 give tx = 10,000.
                        long tx = buffer.getLong(0);
                        long rx = buffer.getLong(8);

                        long elapsed = SystemClock.elapsedRealtime() - lastUpdateTime;
                        // Samples arriving within a second of the thread's start or of the last
                        // accepted one are dropped
                        // without storing their totals, so the next delta spans the whole
                        // interval. Example: previous total 50,000, new total 150,000 and 2,000 ms
                        // elapsed give 100,000 * 1000 / 2,000 = 50,000 bytes per second.
                        if (elapsed > 1000) {
                            // The packet fields still hold the previous totals here, because they
                            // are overwritten only after both rates are computed. Reversing these
                            // steps would make every rate zero.
                            stats.setBytesUp((tx - stats.getPacketsUp())*1000 / elapsed);
                            stats.setBytesDown((rx - stats.getPacketsDown())*1000 / elapsed);
                            stats.setPacketsUp(tx);
                            stats.setPacketsDown(rx);
                            // The clock is read again after the update, so the next window is
                            // measured from this moment.
                            lastUpdateTime = SystemClock.elapsedRealtime();
                            // The same TrafficCounter instance is passed on every update and is
                            // changed in place by the next accepted sample.
                            reporter.setTraffic(stats);
                            // The raw sample keeps the totals CoreService reports when it stops.
                            reporter.setBuffer(buffer);
                        }
                    } catch (Exception e) {
                        Logger.error("TrafficThread","error when receive traffic stat", e);
                        e.printStackTrace();
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    try {
                        socket.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });

            } catch (Exception ex) {
                Logger.error("TrafficThread","error when accept socket", ex);
                ex.printStackTrace();
                if (running) {
                    // Any accept error while still running closes the server socket and binds it
                    // again. If that bind fails, running is cleared and the loop ends.
                    rebind();
                } else {
                    break;
                }
            }
        }
    }

    private void requestStop() {
        running = false;
        closeSocket();
    }

    private void bindServerSocket() {
        // Binding fails on an existing path, so any socket file left by an earlier bind is removed
        // first.
        statFile.delete();
        try {
            LocalSocket socket = new LocalSocket();
            socket.bind(new LocalSocketAddress(statFile.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            serverSocket = new LocalServerSocket(socket.getFileDescriptor());
        } catch (Exception e) {
            Logger.error("TrafficThread","unable to bind", e);
            e.printStackTrace();
            reportBindFailure();
        }
    }

    private void reportBindFailure() {
        requestStop();
        if (callback!=null) {
            callback.onResult(ServiceCodes.codeStatSocketBindFailed, null);
        }
    }

    private void rebind() {
        closeSocket();
        bindServerSocket();
    }

    public void shutdown() {
        requestStop();
        // The single worker finishes any queued message before the pool stops; no new ones are
        // accepted.
        pool.shutdown();
    }

    @Override
    public void run() {
        acceptLoop();
    }
}
