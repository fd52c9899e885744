package com.elrelix.security.core.remote;

import android.os.RemoteCallbackList;

import com.elrelix.security.core.CoreService;
import com.elrelix.security.core.ICoreServiceConnectedCallback;
import com.elrelix.security.model.TrafficCounter;
import com.elrelix.security.util.Logger;
import com.elrelix.security.ad.util.ThreadUtils;
import com.elrelix.security.vpn.viewmodel.VpnViewModel;

/**
 * Sendet Traffic Stats an alle Listener.
 * To get stats, register yourself to this broadcaster.
 */
public class StatsBroadcaster {
    private static final String logTag = StatsBroadcaster.class.getSimpleName();
    private VpnViewModel statsHolder;
    private RemoteCallbackList<ICoreServiceConnectedCallback> callbacks;

    /**
     * Initialisiert den StatsBroadcaster mit einer Referenz auf den CoreService.
     *
     * @param service Referenz auf den CoreService
     */
    public StatsBroadcaster(CoreService service) {
        this.callbacks = new RemoteCallbackList<>();
        this.statsHolder = service.getStatsHolder();
        // Every counter this lambda receives goes to all listeners, not just the newest.
        statsHolder.getTraffic().observe(service, counter -> {
            broadcastStats(null, counter);
        });
    }

    /**
     * Registriert Statistik-Callbacks.
     *
     * @param callback Listener that interests in stats changes
     */
    public void register(ICoreServiceConnectedCallback callback) {
        callbacks.register(callback);
        // On registration, only the new listener gets the counter from getValue(), and only when
        // it is non-null.
        if (statsHolder.getTraffic().getValue() != null) {
            broadcastStats(callback, statsHolder.getTraffic().getValue());
        }
    }

    /**
     * Sendet die aktuellen Statistiken an alle Listener oder einen speziellen Listener.
     *
     * @param first der neu registrierte Listener, der die Statistiken allein bekommt, oder null fuer alle
     * @param counter Statistikobjekt
     */
    private void broadcastStats(ICoreServiceConnectedCallback first, TrafficCounter counter) {
        // Each beginBroadcast needs its finishBroadcast, and broadcasts must not overlap.
        ThreadUtils.runInBackground(() -> {
            int num = callbacks.beginBroadcast();
            if (num > 0) {
                if (first != null) {
                    try {
                        // Failures are caught per listener, so one dead remote neither stops the
                        // loop nor skips finishBroadcast.
                        first.onTrafficChanged(counter.getBytesUp(), counter.getBytesDown(), counter.getPacketsUp(), counter.getPacketsDown());
                    } catch (Exception e2) {
                        Logger.logError(logTag,"call remote callback list occurs exception");
                        e2.printStackTrace();
                    }
                } else {
                    for (int i = 0; i < num; i++) {
                        try {
                            callbacks.getBroadcastItem(i).onTrafficChanged(counter.getBytesUp(), counter.getBytesDown(), counter.getPacketsUp(), counter.getPacketsDown());
                        } catch (Exception e2) {
                            Logger.logError(logTag,"call remote callback list occurs exception");
                            e2.printStackTrace();
                        }
                    }
                }
            }
            callbacks.finishBroadcast();
        });
    }

    /**
     * Wieder ausnehmen, wenn Sie nicht am Statistiken interessiert sind.
     *
     * @param callback Listener.
     */
    public void unregister(ICoreServiceConnectedCallback callback) {
        callbacks.unregister(callback);
    }
}
