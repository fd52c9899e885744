/*
 * Probes VPN servers for Flutter in two ways: connectSpeedTest measures every server and logs the
 * outcomes to analytics, while findBestVPNServer replies with the region id of the first server
 * found ready; networkAvailable is a plain synchronous check. Both probing paths decode the JSON
 * config on a new thread, then set up a ten-thread pool, a completion service over it and a
 * dedicated handler thread. scheduleTests posts delayed batch submissions to the handler while the
 * caller blocks on the completion service, and shutdownTesting must follow to stop the work on
 * both threads.
 */
package com.elrelix.security.channel;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elrelix.security.ad.event.MetricsParams;
import com.elrelix.security.flutter.BaseChannel;
import com.elrelix.security.model.ConnectionStatus;
import com.elrelix.security.model.ServerConfig;
import com.elrelix.security.vpn.exception.EmptyServerListException;
import com.elrelix.security.util.AnalyticsManager;
import com.elrelix.security.util.Logger;
import com.elrelix.security.util.NetworkUtils;
import com.elrelix.security.util.ServerPinger;
import com.elrelix.security.ad.util.ThreadUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

// 服务器测速通道
public class ConnectSpeedTestChannel extends BaseChannel {
    private static final String TAG = ConnectSpeedTestChannel.class.getSimpleName();

    public ConnectSpeedTestChannel(BinaryMessenger messenger, String path, Activity activity) {
        super(messenger, path, activity);
    }

    // 执行服务器测速
    private void runSpeedTest(List<ServerConfig> serverList) throws EmptyServerListException {
        // Null and empty lists are rejected before any pool or thread exists, so that path needs
        // no shutdown.
        if (serverList == null || serverList.size() == 0) {
            throw new EmptyServerListException();
        }
        // total fixes how many completed futures collectResults takes: one per server in the list.
        int total = serverList.size();
        // At most ten pings run at once; with 25 servers the first ten start together and the rest
        // queue until a slot frees.
        ExecutorService executor = Executors.newFixedThreadPool(10);
        CompletionService<ConnectionStatus> completionService = new ExecutorCompletionService<>(executor);
        // Submissions run on this handler thread so the calling thread is free to block on
        // results.
        HandlerThread handlerThread = new HandlerThread("connect-speed-testing");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        // 提交测试任务
        scheduleTests(handler, executor, completionService, serverList);
        // 等待测试结果
        List<ConnectionStatus> statuses = collectResults(executor, completionService, total);
        // 结束测试
        shutdownTesting(handlerThread, executor);
        // 上报测速结果
        reportResults(statuses);
    }

    // 执行服务器测速并返回最先可用的服务器
    private ServerConfig findBestServer(List<ServerConfig> serverList) throws EmptyServerListException {
        if (serverList == null || serverList.size() == 0) {
            throw new EmptyServerListException();
        }
        // awaitBestServer may stop before taking total results, as soon as one server reports
        // ready.
        int total = serverList.size();
        ExecutorService executor = Executors.newFixedThreadPool(10);
        CompletionService<ConnectionStatus> completionService = new ExecutorCompletionService<>(executor);
        HandlerThread handlerThread = new HandlerThread("connect-speed-testing-v3");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        // 提交测试任务
        scheduleTests(handler, executor, completionService, serverList);
        // 等待测试结果
        ServerConfig serverConfig = awaitBestServer(executor, completionService, total);
        // 结束测试
        shutdownTesting(handlerThread, executor);
        // Null when no completed task reported ready, when waiting was interrupted or when a task
        // threw.
        return serverConfig;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (TextUtils.equals(call.method, "connectSpeedTest")) {
            // Runs on its own thread because runSpeedTest blocks until every ping finishes.
            String detail = call.argument("detail");
            Thread thread = new Thread(() -> {
                VpnConfig bean;
                try {
                    Gson gson = new GsonBuilder().serializeNulls().create();
                    bean = gson.fromJson(detail, VpnConfig.class);
                } catch (Exception e) {
                    bean = null;
                    e.printStackTrace();
                }
                // A null detail or JSON that fails to parse answers with an empty error code.
                if (bean == null) {
                    ThreadUtils.runOnMainThread(() -> result.error("", null, null));
                    return;
                }
                Logger.debug(TAG, "ConnectSpeedTestChannel@" + (bean.vpnServerList == null ? 0 : bean.vpnServerList.size()));
                try {
                    // Outcomes of this path go to analytics through reportResults, not back
                    // through result; an empty or missing list just prints the stack trace.
                    runSpeedTest(bean.vpnServerList);
                } catch (EmptyServerListException e) {
                    e.printStackTrace();
                }
            }, "connect_speed_thread");
            thread.start();
        } else if (TextUtils.equals(call.method, "findBestVPNServer")) {
            String detail = call.argument("detail");
            Thread thread = new Thread(() -> {
                VpnConfig bean;
                try {
                    Gson gson = new GsonBuilder().serializeNulls().create();
                    bean = gson.fromJson(detail, VpnConfig.class);
                } catch (Exception e) {
                    bean = null;
                    e.printStackTrace();
                }
                if (bean == null) {
                    ThreadUtils.runOnMainThread(() -> result.error("", null, null));
                    return;
                }

                try {
                    // Blocks until a ready server answers or all pings finish; the reply, the
                    // region id or an error, is posted to the main thread.
                    ServerConfig serverConfig = findBestServer(bean.vpnServerList);
                    // 发送到UI界面
                    ThreadUtils.runOnMainThread(() -> {
                        if (serverConfig != null) {
                            result.success(serverConfig.getRegionUuid());
                        } else {
                            result.error("", null, null);
                        }
                    });
                } catch (EmptyServerListException e) {
                    e.printStackTrace();
                    ThreadUtils.runOnMainThread(() -> result.error("", null, null));
                }
            }, "connect_speed_thread");
            thread.start();
        } else if (TextUtils.equals(call.method, "networkAvailable")) {
            result.success(NetworkUtils.isNetworkAvailable(getContext()));
        }
    }

    /**
     * Thread.interrupted clears the flag as it reads it, so an interrupt seen here is consumed and
     * later blocking calls will not see it.
     */
    private boolean isAborted(ExecutorService executor) {
        // 1，当前线程是否被中断？
        if (Thread.interrupted()) {
            return true;
        }
        // 2，executor是否被中断？
        if (executor.isShutdown()) {
            return true;
        }
        return false;
    }

    // 提交测试
    private void submitBatch(ExecutorService executor, CompletionService<ConnectionStatus> completionService, List<ServerConfig> serverList) {
        // Runs on the handler thread; it stops before submitting once that thread is interrupted
        // or the pool is shut down, and a rejected submission also ends the rest of the batch.
        for (ServerConfig server : serverList) {
            if (isAborted(executor)) {
                break;
            }
            try {
                // 通过CompletionService提交测速任务
                completionService.submit(new SpeedTestTask(server));
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    // 测速任务调度
    private void scheduleTests(Handler handler, ExecutorService executor, CompletionService<ConnectionStatus> completionService, List<ServerConfig> serverList) {
        // Batches go out in ascending key order, 200 ms apart regardless of gaps between keys:
        // keys 0, 3 and 7 are submitted at 0, 200 and 400 ms. Sorting matters because HashMap key
        // order is unspecified.
        if (isAborted(executor)) {
            return;
        }
        HashMap<Integer, List<ServerConfig>> groupByBatchIndexMaps = groupServersByBatchIndex(serverList);
        // 调度：每批间隔200毫秒
        ArrayList<Integer> batchIndexes = new ArrayList<>(groupByBatchIndexMaps.keySet());
        Collections.sort(batchIndexes);
        int i = 0;
        for (int batchIndex : batchIndexes) {
            // Each post captures its key and the shared map; batches not yet due when
            // shutdownTesting calls quit are dropped.
            handler.postDelayed(() -> {
                List<ServerConfig> list = groupByBatchIndexMaps.get(batchIndex);
                submitBatch(executor, completionService, list);
            }, i * 200);
            ++i;
        }
    }

    // 汇总测试结果
    private List<ConnectionStatus> collectResults(ExecutorService executor, CompletionService<ConnectionStatus> completionService, int total) {
        // Takes exactly total futures in completion order, so faster servers come first; a null
        // status is skipped but still counts toward total.
        List<ConnectionStatus> result = new ArrayList<>();
        try {
            if (isAborted(executor)) {
                return result;
            }
            for (int i = 0; i < total; ++i) {
                Future<ConnectionStatus> completedFuture = completionService.take();
                // get does not block because the future is done; a task that threw surfaces as
                // ExecutionException and ends collection with what was gathered so far, as does an
                // interrupt.
                ConnectionStatus status = completedFuture.get();
                if (status != null) {
                    result.add(status);
                    System.out.println(TAG + ": i:" + i + "," + status.getStart() + "," + status.getConfig().getHost() + ", " + status.getConfig().getRegionUuid());
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }

    // 查找最佳服务器
    private ServerConfig awaitBestServer(ExecutorService executor, CompletionService<ConnectionStatus> completionService, int total) {
        // Returns the config of the first task to complete with a ready status, which is the
        // earliest ready answer, not a comparison of all servers; unfinished tasks are left for
        // shutdownTesting.
        try {
            if (isAborted(executor)) {
                return null;
            }
            for (int i = 0; i < total; ++i) {
                Future<ConnectionStatus> completedFuture = completionService.take();
                ConnectionStatus status = completedFuture.get();
                if (status == null) {
                    continue;
                }
                if (status.isReady()) {
                    return status.getConfig();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 结束测速
    private void shutdownTesting(HandlerThread handlerThread, ExecutorService executor) {
        try {
            // interrupt sets the handler thread's flag, so a batch being submitted at that moment
            // sees it in isAborted and stops.
            handlerThread.interrupt();
            // quit ends the handler thread and drops its pending batches. shutdownNow interrupts
            // running pings and discards queued tasks.
            handlerThread.quit();
            executor.shutdownNow();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    // 上报测试结果
    private void reportResults(List<ConnectionStatus> statusList) {
        // An empty list logs nothing, not even the summary event.
        if (statusList == null || statusList.size() <= 0) {
            return;
        }
        // On the main thread: one connect_speed_result per status that has a config, then one
        // connect_available_result summary.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                int availableCount = 0;
                for (ConnectionStatus status : statusList) {
                    if (status == null) {
                        continue;
                    }
                    ServerConfig config = status.getConfig();
                    if (config == null) {
                        continue;
                    }
                    // Any status that is not ready counts as an error and does not add to
                    // availableCount.
                    boolean error = !status.isReady();
                    if (!error) {
                        ++availableCount;
                    }
                    HashMap<String, Object> params = MetricsParams.createRequestMap(
                        config.getHost(),
                        config.getRegionUuid(),
                        (int) status.getStart(),
                        error);
                    AnalyticsManager.getInstance().logEvent("connect_speed_result", params);
                }
                // For example, 3 ready servers out of 8 log (true, 3); none ready logs (false, 0).
                HashMap<String, Object> params = MetricsParams.createStatusMap(availableCount > 0, availableCount);
                AnalyticsManager.getInstance().logEvent("connect_available_result", params);
            }
        });
    }

    // 将服务器按批次序号分组
    private HashMap<Integer, List<ServerConfig>> groupServersByBatchIndex(List<ServerConfig> serverList) {
        // Keeps list order inside each group: keys [1, 0, 1] map 0 to the second server and 1 to
        // the first and third.
        HashMap<Integer, List<ServerConfig>> maps = new HashMap<>();
        for (int i = 0; i < serverList.size(); ++i) {
            ServerConfig config = serverList.get(i);
            int key = config.getKeyIndex();
            List<ServerConfig> serverConfigs = maps.get(key);
            if (serverConfigs == null) {
                serverConfigs = new ArrayList<>();
                maps.put(key, serverConfigs);
            }
            serverConfigs.add(config);
        }
        return maps;
    }

    /**
     * Pings one server with the fixed arguments 8000 and 6000; the returned status is what the
     * completion service hands back to the collectors.
     */
    private class SpeedTestTask implements Callable<ConnectionStatus> {
        private ServerConfig server;

        public SpeedTestTask(ServerConfig server) {
            this.server = server;
        }

        @Override
        public ConnectionStatus call() {
            return ServerPinger.ping(server, 8000, 6000);
        }
    }
}
