/*
 * Runs the VPN session as an Android service: on a start command it probes a list of servers in
 * parallel, keeps the first that reports ready, then launches a local proxy process and a
 * tun-to-proxy process and hands the VPN interface descriptor to the second over a local socket.
 * Start and stop work is posted to one operator HandlerThread, so a session's setup and teardown
 * never interleave. Progress steps flow through updateProgress to ConnectionStateManager, and any
 * failure arrives as a code in onResult, which posts a stop. onCreate builds the handler and every
 * helper, so it must run before any command or binding.
 */
package com.elrelix.security.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import cloud.freevpn.core.JniHelper;

import com.elrelix.security.MainActivity;
import com.elrelix.security.R;
import com.elrelix.security.core2.AppInfo;
import com.elrelix.security.base.ServiceBase;
import com.elrelix.security.core.callback.ResultCallback;
import com.elrelix.security.core.device.AuthToken;
import com.elrelix.security.core.device.BypassPackages;
import com.elrelix.security.core.notification.ConnectionNotifier;
import com.elrelix.security.core.remote.ConnectionStateManager;
import com.elrelix.security.core.remote.ProxyPortSelector;
import com.elrelix.security.core.remote.ServiceBinderHolder;
import com.elrelix.security.core.remote.StateBroadcaster;
import com.elrelix.security.core.remote.StatsBroadcaster;
import com.elrelix.security.core.socket.ProtectSocketThread;
import com.elrelix.security.core.socket.TrafficStatThread;
import com.elrelix.security.core.timer.TimerController;
import com.elrelix.security.model.ConnectionStatus;
import com.elrelix.security.model.ServerConfig;
import com.elrelix.security.model.TaskProgress;
import com.elrelix.security.process.ProcessGuard;
import com.elrelix.security.service.ResultChecks;
import com.elrelix.security.service.ServiceActions;
import com.elrelix.security.service.ServiceCodes;
import com.elrelix.security.vpn.viewmodel.VpnViewModel;
import com.elrelix.security.util.ActivityLauncher;
import com.elrelix.security.util.FeatureFlags;
import com.elrelix.security.util.Logger;
import com.elrelix.security.util.ServerPinger;
import com.elrelix.security.util.ToastUtil;
import com.elrelix.security.vpn.exception.AuthException;
import com.elrelix.security.vpn.exception.ConfigException;
import com.elrelix.security.vpn.exception.ConnectException;
import com.elrelix.security.vpn.exception.EmptyServerListException;
import com.elrelix.security.vpn.exception.NetworkException;
import com.elrelix.security.vpn.exception.ProtocolException;
import com.elrelix.security.vpn.exception.SpeedTestTimeoutException;

import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class CoreService extends ServiceBase implements ResultCallback {
    private static final String TAG = CoreService.class.getSimpleName();

    /**
     * Set only by startVpn from the probe result; startSsLocal reads its host, port, password and
     * method, and stopAndNotify reads its region and host for the UI.
     */
    private ServerConfig currentServer = null;

    /**
     * Its buffer holds the session traffic totals as two longs, upload at byte offset 0 and
     * download at offset 8, which stopAndNotify reads.
     */
    private VpnViewModel statsHolder = null;

    private ProxyPortSelector proxyPortSelector = null;

    private ConnectionStateManager connectionStateManager = null;

    private StatsBroadcaster statsBroadcaster = null;

    private StateBroadcaster stateBroadcaster = null;

    private ServiceBinderHolder serviceBinderHolder = null;

    /** Local VPN Thread */
    private ProcessGuard mLocalServiceThread = null;
    private ProcessGuard mBackupSsServiceThread = null;
    /**
     * Guard for the tun-to-proxy process; set in startTun2ss once the process has started, stopped
     * in releaseResources.
     */
    private ProcessGuard mTun2SsThread = null;

    /**
     * Both threads are created and started anew for each session in startVpn and shut down in
     * releaseResources.
     */
    private ProtectSocketThread protectSocketThread = null;
    private TrafficStatThread trafficStatThread = null;

    /** VPN interface */
    private ParcelFileDescriptor tunFd = null;

    /** Thread Handler name is core-service-operator */
    private HandlerThread operatorThread = null;

    /** Thread Handler use it to execute handler request */
    private volatile Handler operatorHandler = null;

    /**
     * Started at the top of every start task and stopped in every stop task.
     */
    private ConnectionNotifier connectionNotifier = null;

    /** Calculate time for remaining time */
    private TimerController timerController = null;

    /* ********* Handler Test ********** */
    private class ServerTestTask implements Callable<ConnectionStatus> {
        /**
         * One probe per server; a null result from call is skipped by awaitBestServer.
         */
        private ServerConfig server = null;

        public ServerTestTask(ServerConfig config) {
            super();
            server = config;
        }

        @Override
        public ConnectionStatus call() {

            // Passes the two fixed limits 8000 and 6000 to ServerPinger for this one server.
            return ServerPinger.ping(server, 8000, 6000);
        }
    }

    /**
     * Thread.interrupted also clears the interrupt flag of the calling thread, so a single
     * interrupt is reported only once.
     */
    private boolean isCancelled(ExecutorService executor) {
        if (Thread.interrupted()) {
            return true;
        }
        if (executor.isShutdown()) {
            return true;
        }
        return false;
    }

    /**
     * Buckets servers by getKeyIndex, keeping the input order inside each bucket; for key indices
     * [2, 1, 2] on servers a, b, c the map is {1: [b], 2: [a, c]}.
     */
    private HashMap<Integer, List<ServerConfig>> groupByPriority(List<ServerConfig> servers) {
        HashMap<Integer, List<ServerConfig>> map = new HashMap<>();
        for (int i = 0; i < servers.size(); i++) {
            ServerConfig config = servers.get(i);

            int index = config.getKeyIndex();

            List<ServerConfig > list = map.get(index);
            if (list == null) {
                list = new ArrayList<>();
                map.put(index, list);
            }

            list.add(config);
        }

        return map;
    }

    private void submitTests(ExecutorService executor,
                             CompletionService<ConnectionStatus> completionService,
                             List<ServerConfig> servers) {
        // Stops early on cancellation, and on the first rejection, which follows shutdownNow in
        // stopTesting.
        for (ServerConfig config : servers) {
            if (isCancelled(executor)) {
                return;
            }
            try {
                completionService.submit(new ServerTestTask(config));
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Keys are sorted ascending, and the group at rank k is posted after 200 * k ms, so keys {1,
     * 2, 5} submit at 0, 200 and 400 ms; the delay follows the rank, not the key value.
     */
    private void scheduleTests(Handler handler, ExecutorService executor,
                               CompletionService<ConnectionStatus> completionService, List<ServerConfig> servers) {
        if (isCancelled(executor)) {
            return;
        }

        int delay = 0;

        HashMap<Integer, List<ServerConfig>> testServersMap = groupByPriority(servers);

        ArrayList<Integer> sortKeys = new ArrayList<>(testServersMap.keySet());
        Collections.sort(sortKeys);

        for (final int sortKey : sortKeys) {
            handler.postDelayed(() -> {
                    List<ServerConfig> list = testServersMap.get(sortKey);
                    submitTests(executor, completionService, list);
            }, 200 * delay);
            delay++;
        }
    }

    /**
     * Reads probe results in completion order and returns the first ready config, so the fastest
     * ready server wins even if a lower key is still pending. Each read blocks in take until a
     * probe finishes.
     */
    private ServerConfig awaitBestServer(ExecutorService executor,
                                         CompletionService<ConnectionStatus> completionService, int taskCount, boolean isRetry) {

        try {
            if (isCancelled(executor)) {
                return null;
            }

            for (int i = 0; i < taskCount; i++) {
                // Retries skip the per-result progress; a first pass with 4 servers reports 24,
                // 49, 74 and 99.
                if (!isRetry) {
                    updateProgress(2, ServiceCodes.codeNone, (i + 1) * 99 / taskCount);
                }

                ConnectionStatus resultServer = completionService.take().get();
                if (resultServer == null) {
                    continue;
                }

                if (resultServer.isReady()) {
                    return resultServer.getConfig();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, so the testing step always ends at 99.
            updateProgress(2, ServiceCodes.codeNone, 99);
        }

        return null;
    }

    /**
     * quit ends the handler thread and drops its delayed posts; shutdownNow interrupts running
     * probes.
     */
    private void stopTesting(HandlerThread handlerThread, ExecutorService executor) {
        try {
            handlerThread.interrupt();
            handlerThread.quit();
            executor.shutdownNow();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds its own pool and handler thread, and a failed pass recurses after a 1 s
     * pause. retryCount runs 0 to 3, so there are at most four passes; when pass 3 also finds
     * nothing, ConnectException is thrown.
     */
    private ServerConfig testServers(List<ServerConfig> servers, int retryCount) throws ConnectException, EmptyServerListException {
        if (servers == null || servers.size() == 0) {
            throw new EmptyServerListException();
        }

        final int taskCount = servers.size();

        // Ten worker threads, so with more than ten servers the extra probes queue until a worker
        // frees up.
        ExecutorService executor = Executors.newFixedThreadPool(10);
        CompletionService<ConnectionStatus> completionService = new ExecutorCompletionService<>(executor);

        // Delayed group submissions run on this separate looper, so the operator thread can block
        // in awaitBestServer meanwhile.
        HandlerThread handlerThread = new HandlerThread("core-service-testing");
        handlerThread.start();

        Handler handler = new Handler(handlerThread.getLooper());

        if (retryCount == 0) {
            // Integer division: 5 servers give 10, while 60 or more servers give 0.
            updateProgress(2, ServiceCodes.codeNone, (50 / taskCount));
        }

        scheduleTests(handler, executor, completionService, servers);

        ServerConfig resultServer = awaitBestServer(executor, completionService, taskCount, retryCount > 0);

        // Stops this pass's threads before any retry, so at most one pass's pool is alive at a
        // time.
        stopTesting(handlerThread, executor);

        if (resultServer == null) {
            if (retryCount > 2) {
                throw new ConnectException();
            } else {
                int nextRetryCount = retryCount + 1;
                Log.e(TAG, "testingV3: retry testingV3 " + nextRetryCount);
                try {
                    Thread.sleep(1000);
                    // An interrupted pause leaves resultServer null, and null is returned without
                    // throwing.
                    resultServer = testServers(servers, nextRetryCount);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.e(TAG, "best = " + (resultServer != null ? resultServer.getHost() : " null") + ", retryCount:" + retryCount);

        return resultServer;
    }
    /* ********* Handler Test ********** */

    private void releaseResources() {
        /* Release all necessary resource */
        if (protectSocketThread != null) {
            protectSocketThread.shutdown();
            protectSocketThread = null;
        }

        if (trafficStatThread != null) {
            trafficStatThread.shutdown();
            trafficStatThread = null;
        }

        if (mLocalServiceThread != null) {
            mLocalServiceThread.stop();
            mLocalServiceThread = null;
        }

        if (mTun2SsThread != null) {
            mTun2SsThread.stop();
            mTun2SsThread = null;
        }

        if (mBackupSsServiceThread != null) {
            mBackupSsServiceThread.stop();
            mBackupSsServiceThread = null;
        }

        // Nulling in finally leaves tunFd null even when close throws, so establishTun and later
        // releases start from an empty field.
        if (tunFd != null) {
            try {
                tunFd.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                tunFd = null;
            }
        }

        // Only the timers are cleared. timerController itself is created once in onCreate and kept.
        if (timerController != null) {
            // Cancels the session timers and forgets the saved ad unit.
            timerController.cancelRemainingTimer();
            timerController.cancelDisconnectTimer();
            timerController.clearConnectedAdUnit();
        }
    }

    /**
     * A stop with no result code.
     */
    private void stopVpn(boolean notifyUI) {
        stopAndNotify(ServiceCodes.codeNone, notifyUI);
    }

    /**
     * Posted to the operator thread, so it runs after any start task already queued. Region, host,
     * duration and traffic are captured before releaseResources, so the UI gets the finished
     * session's values. Steps 5 and 6 bracket the release, and connection state is reset to -1.
     */
    private void stopAndNotify(int code, boolean notifyUI) {
        operatorHandler.post(() -> {
            Logger.e(TAG,"stop vpn");
            String region = (currentServer == null) ? null : currentServer.getRegionCode();
            String ip = (currentServer == null) ? null : currentServer.getHost();
            long connectedMillis = getConnectedMillis();
            ByteBuffer traffic = statsHolder.getBuffer().getValue();
            // A missing buffer reports zero traffic both ways.
            long flowUp = (traffic == null) ? 0 : traffic.getLong(0);
            long flowDown = (traffic == null) ? 0 : traffic.getLong(8);

            updateProgress(5, code, 0);
            releaseResources();
            updateProgress(6, code, 0);
            setConnectionState(-1);
            connectionNotifier.stopForegroundNotification();

            // Only user-facing stops relaunch the main activity with action 3 and the totals;
            // onResult passes false.
            if (notifyUI) {
                PackageManager packageManager = getPackageManager();
                if (packageManager != null) {
                    Intent intent = packageManager.getLaunchIntentForPackage(AppInfo.getInstance().getPackageName());
                    intent.putExtra("key_extra_action", 3);
                    intent.putExtra("key_extra_region_code", region);
                    intent.putExtra("key_extra_server_ip", ip);
                    intent.putExtra("key_extra_connected_milli_seconds", connectedMillis);
                    intent.putExtra("key_extra_upload_total", flowUp);
                    intent.putExtra("key_extra_download_total", flowDown);
                    startActivity(intent);
                }
            }

            try {
                // Holds the operator thread 100 ms before the next queued task runs.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Do nothing
            }
        });
    }

    /**
     * Makes up to four attempts (i from 1 to 4), calling VpnService.prepare after each failure and
     * then waiting 1, 2, 3 and 4 s, up to 10 s in all. ex is cleared after any call that did not
     * throw, so only the last attempt decides: a throw gives SpeedTestTimeoutException, a null
     * result gives ProtocolException. On success the raw int fd is returned.
     */
    private int establishTun(VpnService.Builder builder) throws SpeedTestTimeoutException, ProtocolException {
        if (builder == null) {
            throw new ProtocolException();
        }

        Exception ex = null;
        for (int i = 1; i < 5; i++) {
            try {
                tunFd = builder.establish();
                ex = null;
            } catch (Exception e) {
                ex = e;
                ex.printStackTrace();
            }

            if (tunFd != null) {
                break;
            }

            VpnService.prepare(this);

            // init tun fd failed
            try {
                Thread.sleep(1000 * i);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        if (ex != null) {
            throw new SpeedTestTimeoutException();
        }

        if (tunFd == null) {
            throw new ProtocolException();
        } else {
            return tunFd.getFd();
        }
    }

    /**
     * Checks the chosen server's fields (AuthException) and the device auth values
     * (ConfigException), then launches the local proxy bound to loopback on proxyPortSelector's
     * port. startTun2ss reads the same port for its proxy address, so the port must not change
     * between the two calls.
     */
    private void startSsLocal() throws AuthException, ConfigException, IOException {
        if (currentServer == null) {
            throw new AuthException();
        }

        String host = currentServer.getHost();
        int serverPort = currentServer.getPort();
        String token = currentServer.getPassword();

        String method = currentServer.getMethod();

        // A port of 0 counts as missing, along with any empty text field.
        if (TextUtils.isEmpty(host) || serverPort == 0
                || TextUtils.isEmpty(token) || TextUtils.isEmpty(method)) {
            throw new AuthException();
        }

        String timeToken = AuthToken.buildTimeToken(CoreService.this);
        String deviceToken = AuthToken.buildDeviceToken(this);
        String periodOffset = String.valueOf(AuthToken.getPeriodOffset());
        String deviceId = AuthToken.getDeviceId(this);

        if (TextUtils.isEmpty(timeToken)
                || TextUtils.isEmpty(deviceToken)) {
            throw new ConfigException();
        }

        String[] cmd = new String[] {
                getApplicationInfo().nativeLibraryDir + "/libskycloakss-local.so",
                "-V",
                "-u",
                "-b",
                "127.0.0.1",
                "-s",
                host,
                "-p",
                String.valueOf(serverPort),
                "-l",
                String.valueOf(proxyPortSelector.getPort()),
                "-k",
                token,
                "-m",
                method,
                "-t",
                String.valueOf(600),
                "-x",
                timeToken,
                "-y",
                deviceToken,
                "-C",
                periodOffset,
                "-I",
                deviceId,
                "-M",
                AuthToken.getChannelCode(getApplicationContext())
        };

        if (FeatureFlags.isFastOpenEnabled()) {
            // Appended last, after all the value pairs.
            cmd = ArrayUtils.add(cmd, "--fast-open");
        }

        // The field is set only after start returns, so if start throws IOException the field
        // stays null.
        ProcessGuard localProcess = new ProcessGuard(CoreService.this, cmd);
        localProcess.start(new SsServiceListener(CoreService.this));
        mLocalServiceThread = localProcess;
    }

    /**
     * Retries up to 10 times, sleeping 30 << i ms before each try: 30, 60, 120 up to 15360 ms,
     * about 30.7 s in all. Sleeping before the first try gives the new process time to open its
     * socket. An fd of -1 skips every try and returns false.
     */
    private boolean sendFdToSock(int fd) {
        boolean isSent = false;
        if (fd != -1) {
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(30 << i);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The file name matches the --sock-path argument given to the tun process.
                String path = new File(getFilesDir(), "sock_path").getAbsolutePath();
                if (JniHelper.sendFd(fd, path) != -1) {
                    isSent = true;
                    Logger.e(TAG,"send fd to sock path successfully");

                    break;
                }
            }
        }

        if (!isSent) {
            Logger.e(TAG,"send fd to sock path unsuccessfully");
        }

        return isSent;
    }

    /**
     * Builds the VPN interface with an IPv4 /24 and an IPv6 /126 address and default routes for
     * both families, so all traffic enters the tun. It then starts the tun process with the
     * gateway addresses of the same subnets and the loopback proxy port. MTU 1500 is set on both
     * sides.
     */
    private void startTun2ss() throws NetworkException, SpeedTestTimeoutException, ProtocolException, IOException {
        //VPN Information
        String rootNet = "26.26.26.%s";
        final String vpn_address = String.format(Locale.ENGLISH, rootNet, 1);
        final String vpn_gw_address = String.format(Locale.ENGLISH, rootNet, 2);

        final String vpn_address6 = String.format(Locale.ENGLISH, "fdfe:dcba:9876::%s", 1);
        final String vpn_gw_address6 = String.format(Locale.ENGLISH, "fdfe:dcba:9876::%s", 2);

        final int port = proxyPortSelector.getPort();
        VpnService.Builder builder = new VpnService.Builder();
        builder.setSession(getResources().getString(R.string.common_app_name))
                .setMtu(1500)
                .addAddress(vpn_address, 24)
                .addDnsServer("8.8.8.8")
                .addAddress(vpn_address6, 126)
                .addRoute("::", 0);
        builder.addRoute("0.0.0.0", 0);

        // Apps that bypass the VPN, except this app itself
        if (BypassPackages.isLollipopOrNewer()) {
            for (String pkg : BypassPackages.getBypassPackages(CoreService.this)) {
                // This app is never added to the disallowed list, so its own traffic stays inside
                // the VPN.
                if (TextUtils.equals(pkg, AppInfo.getInstance().getPackageName())) {
                    continue;
                }

                try {
                    builder.addDisallowedApplication(pkg);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // An unknown package is logged and skipped; the rest of the list is still
                    // applied.
                    Logger.e(TAG, "disallowed proxy apps add err for invalid package name");
                }
            }
        }

        int tunFdInt = establishTun(builder);

        String[] tun2ss = new String[]{
                getApplicationInfo().nativeLibraryDir + "/libskycloaktun2ss.so",
                "--netif-ipaddr",
                vpn_gw_address,
                "--netif-netmask",
                "255.255.255.0",
                "--socks-server-addr",
                "127.0.0.1:" + port,
                "--tunfd",
                String.valueOf(tunFdInt),
                "--tunmtu",
                String.valueOf(1500),
                "--sock-path",
                "sock_path",
                "--loglevel",
                "3"
        };
        // IPv6 gateway address and UDP relay options are appended after the fixed arguments.
        tun2ss = ArrayUtils.add(tun2ss, "--netif-ip6addr");
        tun2ss = ArrayUtils.add(tun2ss, vpn_gw_address6);
        tun2ss = ArrayUtils.add(tun2ss, "--enable-udprelay");

        ProcessGuard tunProcess = new ProcessGuard(CoreService.this, tun2ss);
        tunProcess.start(new TunServiceListener(CoreService.this));
        mTun2SsThread = tunProcess;
        // The fd is sent only after tun2ss has started, over its socket. A failed send becomes
        // codeSendFdFailed in startVpn, which stops the session.
        if (!sendFdToSock(tunFdInt)) {
            throw new NetworkException();
        }
    }

    /**
     * Posted to the operator thread. The state is checked at three points: it must be disconnected
     * before starting, still testing after the probes, and connecting after the processes start.
     * If a stop changed the state in between, the task returns quietly. Each failure maps to a
     * code through onResult, whose stop is queued behind this task.
     */
    private void startVpn(List<ServerConfig> servers)  {
        operatorHandler.post(() -> {
            Logger.e(TAG,"startCoreService vpn");
            connectionNotifier.startForegroundNotification();
            connectionNotifier.cancelLimitNotification();

            if (!checkVpnPermission()) {
                // checkVpnPermission has already queued a stop and opened the permission screen;
                // step 1 reports that.
                updateProgress(1, ServiceCodes.codeNone, 0);
                return;
            }

            int state = getStatus().getState();
            if (!ResultChecks.isDisconnected(state)) {
                return;
            }

            updateProgress(2, ServiceCodes.codeNone, 0);

            // Clears anything a previous session left before probing.
            releaseResources();

            try {
                currentServer = testServers(servers, 0);
                updateProgress(2, ServiceCodes.codeNone, 100);
            } catch (EmptyServerListException e) {
                e.printStackTrace();
                onResult(ServiceCodes.codeEmptyServerList, null);
                return;
            } catch (ConnectException e) {
                e.printStackTrace();
                onResult(ServiceCodes.codeNoServerReady, null);
                return;
            }

            state = getStatus().getState();
            if (!ResultChecks.isTesting(state)) {
                return;
            }

            updateProgress(3, ServiceCodes.codeNone, 0);

            // This service is passed both as the context and as the result callback.
            protectSocketThread = new ProtectSocketThread(this, this);
            protectSocketThread.start();

            trafficStatThread = new TrafficStatThread(this, null);
            trafficStatThread.start();

            try {
                startSsLocal();
                startTun2ss();
            } catch (AuthException e) {
                e.printStackTrace();
                onResult(ServiceCodes.codeMissingCredentials, null);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                onResult(ServiceCodes.codeEngineStartFailed, null);
                return;
            } catch (ConfigException e) {
                e.printStackTrace();
                onResult(ServiceCodes.codeEmptyAuthToken, null);
                return;
            } catch (SpeedTestTimeoutException e) {
                e.printStackTrace();
                onResult(ServiceCodes.codeError, null);
                return;
            } catch (ProtocolException e) {
                e.printStackTrace();
                onResult(ServiceCodes.codeNoVpnInterface, null);
                return;
            } catch (NetworkException e) {
                e.printStackTrace();
                onResult(ServiceCodes.codeSendFdFailed, null);
                return;
            }

            state = getStatus().getState();
            if (!ResultChecks.isConnecting(state)) {
                return;
            }

            if (currentServer != null) {
                timerController.saveConnectedAdUnit(currentServer.getAdUnitLite());
            }

            String region = (currentServer != null) ? currentServer.getRegionCode() : "";
            String svrIp = (currentServer != null) ? currentServer.getHost() : "";
            // Reports connection state 300 with the chosen region and host, or empty strings when
            // no server is set.
            notifyConnectionInfo(300, region, svrIp);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // Ignore interruption
            }
            // Step 4 is reported 2 s after the processes start, and the remaining-time timer
            // begins only then.
            updateProgress(4, ServiceCodes.codeNone, 0);
            timerController.startRemainingTimer();

            //Move to foreground
            PackageManager packageManager = getPackageManager();
            if (packageManager != null) {
                Intent intent = packageManager.getLaunchIntentForPackage(AppInfo.getInstance().getPackageName());
                // Action 2 asks the main activity to come to the front.
                intent.putExtra("key_extra_action", 2);
                startActivity(intent);
            }
        });
    }

    /**
     * Steps used here are 1 for permission needed, 2 while probing with a percentage, 3 while
     * starting the processes, 4 once running, and 5 and 6 before and after a stop's release.
     */
    public void updateProgress(int step, int code, int progress) {
        connectionStateManager.updateStatus(step, code, progress);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system VPN binding goes to the superclass, the app's own action gets the holder's
        // binder, and any other action gets null.
        String action = (intent == null) ? null : intent.getAction();
        if (TextUtils.equals(VpnService.SERVICE_INTERFACE, action)) {
            return super.onBind(intent);
        }

        if (TextUtils.equals(ServiceActions.coreServiceAction, action)) {
            return serviceBinderHolder.getBinder();
        }

        return null;
    }

    @Override
    public void onRevoke() {
        //Here vpn has been revoked by system
        Logger.e(TAG,"on revoke");
        // The system took the VPN away; the stop also brings the UI forward.
        stopVpn(true);
    }

    @Override
    public void onResult(int code, String msg) {
        // msg is ignored; the code is passed to the stop, which does not relaunch the UI.
        Logger.e(TAG, "on error");
        stopAndNotify(code, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from restarting the service after it is killed.
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            String action = intent.getStringExtra("extra_key_method");
            if (TextUtils.equals(action, "extra_value_method_start")) {
                //setup the vpn server
                if (ResultChecks.isConnected(getStatus().getState())) {
                    // The stop is queued on the operator thread ahead of the start task that
                    // follows.
                    stopVpn(false);
                }

                // A missing list reaches testServers as null and ends with codeEmptyServerList.
                List<ServerConfig> servers = intent.getParcelableArrayListExtra("extra_key_vpn_server_list");
                startVpn(servers);
            } else if (TextUtils.equals(action, "extra_value_method_stop")) {
                stopVpn(true);
            } else if (TextUtils.equals(action, "extra_value_method_update_counter")) {
                int remainingTime = intent.getIntExtra("extra_key_update_counter_time", 0);
                // Only positive amounts are added, and only while connected.
                if (remainingTime > 0 && ResultChecks.isConnected(getStatus().getState())) {
                    if (timerController != null) {
                        timerController.addRemainingTime(remainingTime);
                    }
                }
            } else if (TextUtils.equals(action, "extra_value_method_disconnect_counter")) {
                if (ResultChecks.isConnected(getStatus().getState())) {
                    if (timerController != null) {
                        timerController.startDisconnectTimer();
                    }
                }
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from Android O, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            List<NotificationChannel> channels = new ArrayList<>();
            channels.add(new NotificationChannel("channel_info",
                    "VPN Info", NotificationManager.IMPORTANCE_LOW));
            channels.add(new NotificationChannel("channel_important",
                    "Important", NotificationManager.IMPORTANCE_HIGH));

            notificationManager.createNotificationChannels(channels);
        }

        // The operator thread must exist before any start, stop or destroy task is posted.
        operatorThread = new HandlerThread("core-service-operator");
        operatorThread.start();
        operatorHandler = new Handler(operatorThread.getLooper());

        statsHolder = new VpnViewModel(getApplication());
        proxyPortSelector = new ProxyPortSelector();
        connectionStateManager = new ConnectionStateManager(this);
        statsBroadcaster = new StatsBroadcaster(this);
        stateBroadcaster = new StateBroadcaster(this);
        serviceBinderHolder = new ServiceBinderHolder(this);
        connectionNotifier = new ConnectionNotifier(this);
        timerController = new TimerController(this);
    }

    @Override
    public void onDestroy() {
        // What a session left is released on the operator thread, which then ends.
        operatorHandler.post(this::releaseResources);
        // quitSafely still runs tasks already due, including the release posted above, before the
        // looper ends.
        operatorThread.quitSafely();
        super.onDestroy();
    }

    /**
     * VpnService.prepare returns an intent while the user has not granted VPN consent. In that
     * case a stop is queued and the main activity opens with action 1. Any exception shows a toast
     * and returns false.
     */
    private boolean checkVpnPermission() {
        try {
            Intent intent = VpnService.prepare(CoreService.this);
            if (intent != null) {
                // Ask the user to grant the VPN permission
                Logger.e(TAG,"vpn service need prepare");
                stopVpn(false);
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("key_extra_action", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityLauncher.start(this, intent);

                return false;
            } else {
                //ALREADY ready to start vpn
                return true;
            }
        } catch (Exception e) {
            ToastUtil.show(getApplicationContext(),
                    "Your device does not support VPN Services.\nPlease make sure your VPN permission is ON in the system settings.");
            return false;
        }
    }

    /* ****************** VPN State Callback  ******************/
    public void registerConnectedCallback(ICoreServiceConnectedCallback callback) {
        // Stats callbacks go to statsBroadcaster, event callbacks to stateBroadcaster, and state
        // callbacks to connectionStateManager.
        statsBroadcaster.register(callback);
    }

    public void unregisterConnectedCallback(ICoreServiceConnectedCallback callback) {
        statsBroadcaster.unregister(callback);
    }

    public void registerConnectedEventCallback(ICoreServiceConnectedEventCallback callback) {
        stateBroadcaster.register(callback);
    }

    public void unregisterConnectedEventCallback(ICoreServiceConnectedEventCallback callback) {
        stateBroadcaster.unregister(callback);
    }

    public void registerStateCallback(ICoreServiceStateCallback callback) {
        connectionStateManager.register(callback);
    }

    public void unregisterStateCallback(ICoreServiceStateCallback callback) {
        connectionStateManager.unregister(callback);
    }

    public void setConnectionState(int state) {
        // stopAndNotify passes -1 here once a session is released.
        stateBroadcaster.reset(state);
    }

    public void notifyConnectionInfo(int connectState, String country, String serverIp) {
        stateBroadcaster.setState(connectState, country, serverIp);
    }

    public long getConnectedMillis() {
        // Read by stopAndNotify before release, so the UI gets the full session length.
        return connectionStateManager.getConnectedDuration();
    }

    public ServerConfig getCurrentServer() {
        return currentServer;
    }

    public TaskProgress getStatus() {
        return connectionStateManager.getStatus();
    }

    public VpnViewModel getStatsHolder() {
        return statsHolder;
    }

    public ConnectionNotifier getConnectionNotifier() {
        return connectionNotifier;
    }

    public void requestStop(boolean notifyUI) {
        // Always posts a stop, whatever the current state.
        stopVpn(notifyUI);
    }

    public void stopIfConnected(boolean notifyUI) {
        // Posts a stop only while the state is connected.
        if (ResultChecks.isConnected(getStatus().getState())) {
            stopVpn(notifyUI);
        }
    }
}
