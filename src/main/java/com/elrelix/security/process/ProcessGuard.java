/*
 * Runs an external command in the app's files directory on a background thread and relaunches it
 * each time it exits. start blocks until the first launch succeeds or fails, using a semaphore.
 * stop sets the shared stopped flag, interrupts the thread, destroys the process and joins the
 * thread. The stopped flag, thread, process and launch error are volatile because the caller and
 * the worker thread both read and write them.
 */
package com.elrelix.security.process;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import cloud.freevpn.core.JniHelper;

import com.elrelix.security.util.Logger;

import java.io.IOException;
import java.util.concurrent.Semaphore;

public class ProcessGuard {
    private Context appContext = null;
    private String[] command = null;
    private volatile Thread thread = null;
    private volatile Process process = null;
    private volatile boolean stopped = false;
    private volatile IOException startException = null;

    public ProcessGuard(Context context, String[] command) {
        this.appContext = context.getApplicationContext();
        this.command = command;
    }

    /**
     * Below API level N, JniHelper.sigtermCompat and waitForCompat with 500 are called before
     * destroy. Their exceptions are printed and ignored, so destroy still runs.
     */
    private void destroyProcess() {
        if (process == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                JniHelper.sigtermCompat(process);
                JniHelper.waitForCompat(process, 500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        process.destroy();
    }


    /**
     * Setting stopped before the interrupt keeps the loop from relaunching. If the interrupt hits
     * waitFor, the worker destroys the process itself. join then waits for the worker to finish.
     */
    public void stop() {
        stopped = true;

        if (thread != null) {
            thread.interrupt();
        }

        destroyProcess();

        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing resets stopped to false, so after stop or after a run that exits within a second, a
     * new start launches nothing and returns immediately.
     */
    public ProcessGuard start(ProcessCallback callback) throws IOException {
        // The single permit is taken here so the later acquire blocks until the worker releases
        // it, either after the first launch or in finally.
        final Semaphore semaphore = new Semaphore(1);

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Cleared before the thread starts so an error from an earlier start is not rethrown.
        startException = null;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The command is relaunched each time it exits, until stop() sets stopped or
                    // it exits within a second of its launch.
                    while (!stopped) {
                        Logger.info("GuardedProcess", "startCoreService process");

                        long startTime = SystemClock.elapsedRealtime();

                        // With redirectErrorStream(true), stderr is merged into getInputStream(),
                        // so the ErrorStreamLogger sees an empty stream and every line is logged
                        // at info level.
                        process = new ProcessBuilder(command)
                                .redirectErrorStream(true)
                                .directory(appContext.getFilesDir())
                                .start();


                        new InputStreamLogger(process.getInputStream(), "GuardedProcess").start();
                        new ErrorStreamLogger(process.getErrorStream(), "GuardedProcess").start();
                        semaphore.release();

                        process.waitFor();
                        // Example: a process that dies after 400 ms of elapsed realtime sets
                        // stopped, so the loop ends instead of relaunching at once.
                        if (SystemClock.elapsedRealtime() - startTime < 1000) {
                            stopped = true;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Logger.info("GuardedProcess", "thread interrupt, destroy process");
                    destroyProcess();
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.error("GuardedProcess", "thread io exception");
                    // A ProcessBuilder.start failure is stored here. The finally release then
                    // wakes start, which rethrows it on the caller's thread.
                    startException = e;
                } finally {
                    semaphore.release();
                }
            }
        });

        thread.start();

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // This is non-null only when the launch failed before the first release. Otherwise start
        // returns while the process keeps running.
        if (startException != null) {
            throw startException;
        }


        return this;
    }
}
