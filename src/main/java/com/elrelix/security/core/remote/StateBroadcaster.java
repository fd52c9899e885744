package com.elrelix.security.core.remote;

import android.os.RemoteCallbackList;

import com.elrelix.security.core.CoreService;
import com.elrelix.security.core.ICoreServiceConnectedEventCallback;
import com.elrelix.security.model.StatusInfo;
import com.elrelix.security.util.Logger;
import com.elrelix.security.ad.util.ThreadUtils;
import com.elrelix.security.vpn.viewmodel.VpnViewModel;

/**
 * Sendet StatusEvents an alle registrierten Listener.
 */
public class StateBroadcaster {
    private static final String logTag = StateBroadcaster.class.getSimpleName();
    private VpnViewModel statsHolder;
    private RemoteCallbackList<ICoreServiceConnectedEventCallback> callbacks;
    /**
     * One StatusInfo is reused for every update. It is changed under its own lock and handed to
     * statsHolder.setVpnEvent itself, not a copy.
     */
    private final StatusInfo state = new StatusInfo();

    /**
     * Initialisiert den StateBroadcaster mit einer Referenz auf den CoreService.
     *
     * @param service Referenz auf den CoreService
     */
    public StateBroadcaster(CoreService service) {
        this.callbacks = new RemoteCallbackList<>();
        this.statsHolder = service.getStatsHolder();
    }

    /**
     * Registriert einen Callback fuer Ereignisse.
     *
     * @param callback Listener, der an Ereignissen interessiert ist
     */
    public void register(ICoreServiceConnectedEventCallback callback) {
        // When the check passes, only the new listener gets getVpnEvent().getValue(), not every
        // listener. Holding the lock keeps the replayed values from mixing two updates.
        callbacks.register(callback);
        synchronized (state) {
            if (statsHolder.getVpnEvent().getValue() != null) {
                broadcastState(callback, statsHolder.getVpnEvent().getValue());
            }
        }
    }

    /**
     * Setzt den Ereigniscode, leert Meldung und Beschreibung und sendet den Status an alle.
     *
     * @param code Ereigniscode
     */
    public void reset(int code) {
        synchronized (state) {
            state.setCode(code);
            // reset clears message and detail to empty strings, never null.
            state.setMessage("");
            state.setDetail("");
            broadcastState(null, state);
            statsHolder.setVpnEvent(state);
        }
    }

    /**
     * Aktualisiert den Status und sendet die Nachricht an alle.
     *
     * @param code        Ereigniscode
     * @param message     Ereignismeldung
     * @param description Zusaetzliche Beschreibung
     */
    public void setState(int code, String message, String description) {
        synchronized (state) {
            state.setCode(code);
            state.setMessage(message);
            state.setDetail(description);
            broadcastState(null, state);
            statsHolder.setVpnEvent(state);
        }
    }

    /**
     * Sendet den aktuellen Status an alle Listener oder einen speziellen Listener.
     *
     * @param first der neu registrierte Listener, der den Status allein bekommt, oder null fuer alle
     * @param state Statusobjekt
     */
    private void broadcastState(ICoreServiceConnectedEventCallback first, StatusInfo state) {
        // Values are copied before switching threads, so a later setState cannot change what this
        // broadcast sends.
        int code = state.getCode();
        String message = state.getMessage(), detail = state.getDetail();
        // Each beginBroadcast must be paired with finishBroadcast, and broadcasts must not nest.
        // Running in the background keeps remote calls off the caller's thread.
        ThreadUtils.runInBackground(() -> {
            int num = callbacks.beginBroadcast();
            if (num > 0) {
                if (first != null) {
                    try {
                        // Exceptions are caught per listener, so one failing remote neither stops
                        // the loop nor skips finishBroadcast.
                        first.onEvent(code, message, detail);
                    } catch (Exception e2) {
                        Logger.logError(logTag,"call remote callback list occurs exception");
                        e2.printStackTrace();
                    }
                } else {
                    for (int i = 0; i < num; i++) {
                        try {
                            callbacks.getBroadcastItem(i).onEvent(code, message, detail);
                        } catch (Exception e2) {
                            Logger.logError(logTag,"call remote callback list occurs exception");
                            e2.printStackTrace();
                        }
                    }
                }
            }
            // Called even when no listener is registered, as every beginBroadcast requires.
            callbacks.finishBroadcast();
        });
    }

    /**
     * Wieder ausnehmen, wenn Sie nicht am Updates interessiert sind.
     *
     * @param callback Listener.
     */
    public void unregister(ICoreServiceConnectedEventCallback callback) {
        callbacks.unregister(callback);
    }
}
