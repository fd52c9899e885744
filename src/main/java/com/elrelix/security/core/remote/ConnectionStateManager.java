package com.elrelix.security.core.remote;

import android.os.RemoteCallbackList;
import android.os.SystemClock;

import com.elrelix.security.core.CoreService;
import com.elrelix.security.core.ICoreServiceStateCallback;
import com.elrelix.security.model.TaskProgress;
import com.elrelix.security.service.ResultChecks;
import com.elrelix.security.util.Logger;
import com.elrelix.security.ad.util.ThreadUtils;
import com.elrelix.security.vpn.viewmodel.VpnViewModel;

/**
 * Bietet die Moeglichkeit, die Verbindungsevents zu abonnieren
 * und den Status abzurufen.
 */
public class ConnectionStateManager {
    private static final String logTag = ConnectionStateManager.class.getSimpleName();
    private VpnViewModel statsHolder;
    /**
     * The single status object, shared with statsHolder.setStatus and returned by getStatus. Its lock
     * guards every read and write in this class.
     */
    private final TaskProgress status = new TaskProgress();
    private volatile long connectedAt = 0L;
    private RemoteCallbackList<ICoreServiceStateCallback> callbacks;

    /**
     * Initialisiert den ConnectionStateManager mit einer Referenz auf den CoreService.
     *
     * @param service Referenz auf den CoreService
     */
    public ConnectionStateManager(CoreService service) {
        this.callbacks = new RemoteCallbackList<ICoreServiceStateCallback>();
        this.statsHolder = service.getStatsHolder();
    }

    /**
     * Registriert State Callbacks und broadcastet den aktuellen Status an sie.
     *
     * @param callback Listener, der an Status-Wechsel interessiert ist
     */
    public void register(ICoreServiceStateCallback callback) {
        callbacks.register(callback);
        // Holding the lock keeps the replayed values from mixing two updates.
        synchronized (status) {
            broadcastStatus(callback, getStatus());
        }
    }

    /**
     * Sendet den aktuellen Status an alle Listener oder an einen bestimmten Listener.
     *
     * @param first the newly registered listener to send the status to alone, or null for all
     * @param status status object
     */
    private void broadcastStatus(ICoreServiceStateCallback first, TaskProgress status) {
        // Values are copied before switching threads, so a later updateStatus cannot change what
        // this broadcast sends.
        int st = status.getState(), pct = status.getProgress(), err = status.getErrorCode();
        ThreadUtils.runInBackground(() -> {
            // Each beginBroadcast needs its finishBroadcast, and broadcasts must not overlap.
            int num = callbacks.beginBroadcast();
            if (num > 0) {
                if (first != null) {
                    try {
                        first.onStateChanged(st, err, pct);
                    } catch (Exception e2) {
                        Logger.logError(logTag,"call remote callback list occurs remote exception");
                        e2.printStackTrace();
                    }
                } else {
                    for (int i = 0; i < num; i++) {
                        try {
                            callbacks.getBroadcastItem(i).onStateChanged(st, err, pct);
                        } catch (Exception e2) {
                            Logger.logError(logTag,"call remote callback list occurs remote exception");
                            e2.printStackTrace();
                        }
                    }
                }
            }
            callbacks.finishBroadcast();
        });
    }

    /**
     * Entfernt einen Listener fuer Statusereignisse.
     *
     * @param callback Listener object.
     */
    public void unregister(ICoreServiceStateCallback callback) {
        callbacks.unregister(callback);
    }

    /**
     * Aktualisiert den Status. Ein unveraenderter Status wird ausser bei Status 2 ignoriert.
     * Callbacks werden erst nach dem Setzen dieser drei Variablen benachrichtigt.
     *
     * @param state Status
     * @param err Error code
     * @param pct Fortschritt
     */
    public void updateStatus(int state, int err, int pct) {
        synchronized (status) {
            final int oldState = status.getState();
            // A repeat of the current state is dropped together with its err and pct. Only state 2
            // is rebroadcast on every call, for example with new progress.
            if (oldState == state && oldState != 2) {
                return;
            }

            if (ResultChecks.isConnected(state)) {
                // Only reached on a state change, so duplicate updates (other than state 2) leave
                // the start time alone.
                connectedAt = SystemClock.elapsedRealtime(); // Zeitpunkt der Verbindung fuer die Verbindungsdauer
            }

            status.setState(state);
            status.setErrorCode(err);
            status.setProgress(pct);
            broadcastStatus(null, status);
            statsHolder.setStatus(status);
        }
    }

    /**
     * Veraltet. Verbindungsdauer abrufen.
     *
     * @return dauer in ms, -1 wenn nicht verbunden
     */
    @Deprecated
    public long getConnectedDuration() {
        synchronized (status) {
            if (!ResultChecks.isConnected(status.getState())) {
                return -1;
            }

            // elapsedRealtime counts deep sleep and ignores wall-clock changes, so the duration is
            // unaffected by either.
            return SystemClock.elapsedRealtime() - connectedAt;
        }
    }

    /**
     * Aktuelle Statusabrufe
     *
     * @return status
     */
    public TaskProgress getStatus() {
        synchronized (status) {
            // Returns the live object, not a copy. Callers see later updates and read it outside
            // the lock.
            return status;
        }
    }
}
