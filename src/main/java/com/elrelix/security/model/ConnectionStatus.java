/*
 * Mutable holder for a connection attempt: the chosen server config plus its start and end times.
 * isReady becomes true only once all three have been set to usable values. A status with a config
 * but no end time is not ready, and neither is one with zero times.
 */
package com.elrelix.security.model;

public class ConnectionStatus {
    private ServerConfig config = null;
    private long start = 0;
    private long end = 0;

    public long getStart() {
        return start;
    }

    public ServerConfig getConfig() {
        return config;
    }

    /**
     * Both times must be strictly positive. For example, start 5 with end 0 still gives false,
     * even with a config set.
     */
    public boolean isReady() {
        return  config != null && end > 0 && start > 0;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setConfig(ServerConfig config) {
        this.config = config;
    }
}
