/*
 * Runs two countdowns for CoreService: a remaining-time timer whose seconds left are stored in
 * MmkvStore, and a fixed 10-second disconnect timer. The remaining timer starts from the stored
 * seconds (2700 if none) and writes the seconds left back on every tick, so a new start resumes
 * from there. At zero it stores 0, raises state -100, stops the service and shows the limit
 * notification. Each start method cancels its previous timer first, so at most one of each kind
 * runs.
 */
package com.elrelix.security.core.timer;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import com.elrelix.security.ElreLixApp;
import com.elrelix.security.core.CoreService;
import com.elrelix.security.core2.MmkvStore;
import com.elrelix.security.ad.util.ThreadUtils;

public class TimerController {
    private CoreService service = null;
    private CountDownTimer remainingTimer = null;
    private CountDownTimer disconnectTimer = null;
    /**
     * Reset on every startRemainingTimer, so state 100 is raised at most once per run.
     */
    private boolean warned;

    public TimerController(CoreService service) {
        this.service = service;
    }

    public void cancelRemainingTimer() {
        if (remainingTimer != null) {
            remainingTimer.cancel();
            remainingTimer = null;
        }
    }

    public void cancelDisconnectTimer() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
    }

    public void clearConnectedAdUnit() {
        MmkvStore.getInstance(ElreLixApp.getInstance()).putString(false, "key_core_process_flutter_connected_ad_unit", "");
    }

    public void saveConnectedAdUnit(String id) {
        if (!TextUtils.isEmpty(id)) {
            MmkvStore.getInstance(ElreLixApp.getInstance()).putString(false, "key_core_process_flutter_connected_ad_unit", id);
        }
    }

    public void startRemainingTimer() {
        cancelRemainingTimer();

        int remainingTimeTotal = MmkvStore.getInstance(ElreLixApp.getInstance()).getInt(false, "key_core_process_flutter_remaining_time_total_new", 2700);
        Log.e("CoreServiceConnected", "remaining time :" + remainingTimeTotal);
        warned = false;
        // Stored seconds are turned into milliseconds, e.g. 2700 becomes 2,700,000 ms, with a tick
        // every 1000 ms.
        remainingTimer = new CountDownTimer(remainingTimeTotal * 1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors, so 299,500 ms left reads as 299 seconds.
                long secondsUntilFinished = millisUntilFinished / 1000L;
                Log.d("CoreServiceConnected", "#### onTick:" + secondsUntilFinished);
                MmkvStore.getInstance(ElreLixApp.getInstance()).putLong(false, "key_core_process_flutter_remaining_time_total_new", secondsUntilFinished);
                // Fires on the first tick with 181 to 300 seconds left; a run that starts with 180
                // or fewer stored seconds never raises 100.
                if (secondsUntilFinished <= 300L && secondsUntilFinished > 180L && !warned) {
                    warned = true;
                    TimerController.this.service.setConnectionState(100);
                }

                // True at each nonzero multiple of 2700, e.g. when a run from 5400 counts down
                // through 2700; zero is excluded.
                if (secondsUntilFinished != 0L && secondsUntilFinished % 2700L == 0L) {
                    TimerController.this.service.setConnectionState(200);
                }
            }

            @Override
            public void onFinish() {
                Log.e("CoreServiceConnected", "#### onFinish");
                MmkvStore.getInstance(ElreLixApp.getInstance()).putInt(false, "key_core_process_flutter_remaining_time_total_new", 0);
                TimerController.this.service.setConnectionState(-100);
                ThreadUtils.runDelayed(() -> {
                    TimerController.this.service.requestStop(false);
                    // The notifier may be null; the limit notification is then skipped, but the
                    // stop request has already been made.
                    if (TimerController.this.service.getConnectionNotifier() != null) {
                        TimerController.this.service.getConnectionNotifier().showLimitNotification();
                    }
                }, 150L);
            }
        };
        remainingTimer.start();
    }

    public void startDisconnectTimer() {
        cancelDisconnectTimer();
        // Ticks only log. After 10 seconds stopIfConnected(false) runs, unless
        // cancelDisconnectTimer is called first.
        disconnectTimer = new CountDownTimer(10000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("CoreServiceConnected", "#### dis onTick:" + millisUntilFinished / 1000L);
            }

            @Override
            public void onFinish() {
                Log.e("CoreServiceConnected", "#### dis onFinish");
                TimerController.this.service.stopIfConnected(false);
            }
        };
        disconnectTimer.start();
    }

    public void addRemainingTime(int seconds) {
        // Cancels first so the running timer cannot overwrite the new total on its next tick. It
        // then adds to the stored seconds and restarts from the sum, e.g. 120 stored plus 600
        // gives 720.
        cancelRemainingTimer();
        int currentTime = MmkvStore.getInstance(ElreLixApp.getInstance()).getInt(false, "key_core_process_flutter_remaining_time_total_new", 2700);
        MmkvStore.getInstance(ElreLixApp.getInstance()).putInt(false, "key_core_process_flutter_remaining_time_total_new", currentTime + seconds);
        startRemainingTimer();
    }
}
